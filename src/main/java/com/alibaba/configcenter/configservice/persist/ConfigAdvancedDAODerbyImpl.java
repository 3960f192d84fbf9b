/*
 * Answers paged config queries against the Derby config_info table through Spring's JdbcTemplate.
 * Most methods build a count query and a fetch query that share one WHERE clause. They pass both
 * queries and their positional parameters to PaginationHelper.fetchPage, which maps rows with a
 * single shared row mapper. findAllConfigInfo instead counts the rows itself and pages with
 * Derby's OFFSET/FETCH NEXT clause. Connection failures are logged with a "[db-error]" prefix and
 * rethrown unchanged.
 */
package com.alibaba.configcenter.configservice.persist;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.domain.Page;
import com.alibaba.configcenter.configservice.domain.PaginationHelper;
import com.alibaba.configcenter.configservice.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Config's Advanced DAO for Derby
 */
@Repository("derbyAdvancedRepository")
public class ConfigAdvancedDAODerbyImpl implements ConfigAdvancedDAO {

    private static Logger LOG = LoggerFactory.getLogger(ConfigAdvancedDAODerbyImpl.class);

    /**
     * Injected by Spring and used by every query in this class.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public Page<ConfigInfo> findConfigInfoByDataIdAndGroup(final int pageNo, final int pageSize, final String dataId,
                                                           final String group) {
        final PaginationHelper<ConfigInfo> helper = new PaginationHelper<ConfigInfo>();
        try {
            // Each parameter is wrapped in '%' by SQL concatenation, so dataId "abc" matches any
            // data_id containing "abc". The same two-element array binds both the count and the
            // fetch query, so both must keep the same placeholders in the same order.
            return helper.fetchPage(jdbcTemplate,
                    "select count(ID) from config_info"
                            + " where data_id like '%'||?||'%' and group_id like '%'||?||'%' ",
                    "select ID,data_id,src_ip,group_id,content,app_name from config_info"
                            + " where data_id like '%'||?||'%' and group_id like '%'||?||'%' order by gmt_create desc ",
                    new Object[]{dataId, group}, pageNo, pageSize, BASE_CONFIG_INFO_ROW_MAPPER);
        } catch (CannotGetJdbcConnectionException e) {
            // Only connection failures are logged here; other data access exceptions propagate
            // without logging.
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    @Override
    public Page<ConfigInfo> findConfigInfoByDataId(final int pageNo, final int pageSize, final String dataId) {
        final PaginationHelper<ConfigInfo> helper = new PaginationHelper<ConfigInfo>();
        try {
            return helper.fetchPage(jdbcTemplate, "select count(ID) from config_info" + " where data_id like '%'||?||'%'",
                    "select ID,data_id,src_ip,group_id,content,app_name from config_info"
                            + " where data_id like '%'||?||'%' order by gmt_create desc ",
                    new Object[]{dataId}, pageNo, pageSize, BASE_CONFIG_INFO_ROW_MAPPER);
        } catch (CannotGetJdbcConnectionException e) {
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    @Override
    public Page<ConfigInfo> findConfigInfoByGroup(final int pageNo, final int pageSize, final String group) {
        final PaginationHelper<ConfigInfo> helper = new PaginationHelper<ConfigInfo>();
        try {
            // The selected columns are in a different order than in the other methods, which is
            // harmless because the row mapper reads columns by name.
            return helper.fetchPage(jdbcTemplate, "select count(ID) from config_info" + " where group_id like '%'||?||'%' ",
                    "select ID,data_id,group_id,src_ip, content,app_name from config_info"
                            + " where group_id like '%'||?||'%' order by gmt_create desc ",
                    new Object[]{group}, pageNo, pageSize, BASE_CONFIG_INFO_ROW_MAPPER);
        } catch (CannotGetJdbcConnectionException e) {
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    @Override
    public Page<ConfigInfo> findPublishedConfigInfoByIp(int pageNo, int pageSize, String clientIp) {
        // A blank IP means no filter, so the method returns the unfiltered listing instead.
        if (StringUtils.isBlank(clientIp)) {
            return findAllConfigInfo(pageNo, pageSize);
        }

        final PaginationHelper<ConfigInfo> helper = new PaginationHelper<ConfigInfo>();
        String sqlCountRows = "select count(ID) from config_info where ";
        String sqlFetchRows = "select ID,data_id,group_id,src_ip,content,app_name from config_info where ";
        // " 1=1 " lets each filter append " and ..." without checking whether it is the first
        // condition.
        String where = " 1=1 ";

        List<String> params = new ArrayList<String>();
        if (!StringUtils.isBlank(clientIp)) {
            where += " and src_ip like ? ";
            // Unlike the '%'||?||'%' queries above, this value gets no implicit wildcards. It
            // matches exactly unless it contains '*'.
            params.add(generateLikeArgument(clientIp));
        }
        try {
            return helper.fetchPage(jdbcTemplate, sqlCountRows + where, sqlFetchRows + where, params.toArray(),
                    pageNo, pageSize, BASE_CONFIG_INFO_ROW_MAPPER);
        } catch (CannotGetJdbcConnectionException e) {
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    @Override
    public Page<ConfigInfo> findConfigInfoLike(final int pageNo, final int pageSize,
                                               final String dataId, final String group, final String content,final String srcIP) {
        // Returns a Page with currentPage 0, totalSize 0 and an empty result. A content filter on
        // its own is not enough to run a search.
        if (StringUtils.isBlank(dataId) && StringUtils.isBlank(group) && StringUtils.isBlank(srcIP)) {
            return new Page<ConfigInfo>();
        }
        final PaginationHelper<ConfigInfo> helper = new PaginationHelper<ConfigInfo>();
        String sqlCountRows = "select count(ID) from config_info where ";
        String sqlFetchRows = "select ID,data_id,group_id,src_ip,content,app_name from config_info where ";
        String where = " 1=1 ";
        // Appended only to the fetch query, because the count query returns a single aggregate
        // row.
        String order = " order by gmt_create desc ";

        // Values are added in the same order as their placeholders are appended to the WHERE
        // clause, so positional binding lines up.
        List<String> params = new ArrayList<String>();

        if (!StringUtils.isBlank(dataId)) {
            where += " and data_id like ? ";
            params.add(generateLikeArgument(dataId));
        }
        if (!StringUtils.isBlank(group)) {
            where += " and group_id like ? ";
            params.add(generateLikeArgument(group));
        }
        if (!StringUtils.isBlank(content)) {
            where += " and content like ? ";
            params.add(generateLikeArgument(content));
        }
        if (!StringUtils.isBlank(srcIP)) {
            where += " and src_ip like ? ";
            params.add(generateLikeArgument(srcIP));
        }
        try {
            // The count query and the fetch query share the params array, so both carry exactly
            // the same set of placeholders.
            return helper.fetchPage(jdbcTemplate, sqlCountRows + where, sqlFetchRows + where + order, params.toArray(),
                    pageNo, pageSize, BASE_CONFIG_INFO_ROW_MAPPER);
        } catch (CannotGetJdbcConnectionException e) {
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    @Override
    public Page<ConfigInfo> findAllConfigInfo(final int pageNo, final int pageSize) {
        String select = "SELECT id,data_id,group_id,src_ip,content,app_name FROM config_info order by gmt_create desc OFFSET ? ROWS FETCH NEXT ? ROWS ONLY ";

        // Ceiling division for the page count. For example, 25 rows with pageSize 10 gives 25/10 =
        // 2, and 25 > 20 raises it to 3 pages.
        final int totalCount = totalConfigCount();
        int pageCount = totalCount / pageSize;
        if (totalCount > pageSize * pageCount) {
            pageCount++;
        }

        // A page number past the last page returns null, not an empty page. With zero rows,
        // pageCount is 0, so even pageNo 1 returns null.
        if (pageNo > pageCount) {
            return null;
        }
        final Page<ConfigInfo> page = new Page<ConfigInfo>();

        page.setCurrentPage(pageNo);
        page.setTotalSize(totalCount);
        try {
            // pageNo is 1-based. For example, pageNo 3 with pageSize 10 skips 20 rows and fetches
            // rows 21 to 30.
            int offsetRows = (pageNo - 1) * pageSize;
            List<ConfigInfo> resultConfigList = jdbcTemplate.query(select, new Object[]{offsetRows, pageSize},
                    BASE_CONFIG_INFO_ROW_MAPPER);
            page.setResult(resultConfigList);
            return page;
        } catch (EmptyResultDataAccessException e) {
            return page;
        } catch (CannotGetJdbcConnectionException e) {
            LOG.error("[db-error] " + e.toString(), e);
            throw e;
        }
    }

    /**
     * Counts every row in config_info without any filter; findAllConfigInfo uses it to size its
     * pages.
     */
    public int totalConfigCount() {

        String sql = " SELECT COUNT(ID) FROM config_info ";
        // Passing null as the argument array binds no parameters.
        return jdbcTemplate.queryForObject(sql, null, Integer.class);
    }

    /**
     * Turns a user pattern with '*' wildcards into a SQL LIKE pattern. For example, "app*" becomes
     * "app%", which matches values starting with "app". Input without '*' is returned unchanged.
     */
    private String generateLikeArgument(String argument) {
        String fixedArg = argument;
        if (argument.indexOf("*") >= 0) {
            fixedArg = argument.replaceAll("\\*", "%");
        }
        return fixedArg;
    }

    /**
     * One stateless mapper instance shared by all queries.
     */
    private static final BaseConfigInfoRowMapper BASE_CONFIG_INFO_ROW_MAPPER = new BaseConfigInfoRowMapper();

    /**
     * Reads every field by column name, so each SELECT using it must return id, data_id, group_id,
     * content, src_ip and app_name in any order.
     */
    static final class BaseConfigInfoRowMapper implements RowMapper<ConfigInfo> {

        @Override
        public ConfigInfo mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            ConfigInfo config = new ConfigInfo();
            config.setId(rs.getLong("id"));
            config.setDataId(rs.getString("data_id"));
            config.setGroup(rs.getString("group_id"));
            config.setContent(rs.getString("content"));
            config.setSrcIp(rs.getString("src_ip"));
            config.setAppName(rs.getString("app_name"));
            return config;
        }
    }

}
