/*
 * Stores configuration entries in the config_info table through Spring's JdbcTemplate and keeps
 * CacheRepositoryManager's md5 map, keyed by data id and group, in step with the writes. After
 * injection, initialize reads every row's md5 into that map once and then sets a timeout on the
 * transaction template that the upsert methods use. Plain writes change the table and then refresh
 * or drop the cache entry, while the silent variants change only the table. Each upsert runs an
 * existence count and then an insert or update inside one transaction. The filtered read and
 * delete build their where clause from a map whose toString lists placeholder conditions.
 */
package com.alibaba.configcenter.configservice.persist;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.service.CacheRepositoryManager;
import com.alibaba.configcenter.configservice.util.ConfigKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 基础数据访问层实现
 * 
 * 
 */
@Repository("derbyRepository")
public class ConfigBaseDAODerbyImpl implements ConfigBaseDAO {
    
    private static Logger LOG = LoggerFactory.getLogger(ConfigBaseDAODerbyImpl.class);
    
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    /**
     * Wraps the three upsert methods so that the existence count and the write that follows run as
     * one transactional unit; its timeout is set in initialize.
     */
    @Autowired
    private TransactionTemplate txTemplate;
    
    /**
     * Holds the md5 of each config under ConfigKey.getKey(dataId, group); every write that is not
     * silent refreshes or removes an entry here after touching the table.
     */
    @Autowired
    private CacheRepositoryManager cacheRepository;
    
    public ConfigBaseDAODerbyImpl() {
        LOG.info(ConfigBaseDAODerbyImpl.class.getName() + ".<init>");
    }
    
    /**
     * Runs once after injection, because it needs both jdbcTemplate and cacheRepository. The
     * 30-second limit affects only later txTemplate transactions, not this load, which does not go
     * through txTemplate.
     */
    @PostConstruct
    public void initialize() {
        LOG.info("loading CacheRepositoryManager ...");
        ConcurrentHashMap<String, String> cacheMap = loadCacheRepository();
        cacheRepository.setCacheMap(cacheMap);
        LOG.info("CacheRepositoryManager loaded");
        // TransactionTemplate timeouts are counted in seconds, so each upsert transaction is
        // limited to 30 seconds.
        txTemplate.setTimeout(30);
    }
    
    /**
     * Inserts the row and then records its md5 in the cache under the data id and group; if the
     * insert throws, the cache is left unchanged.
     */
    @Override
    public void createConfig(ConfigInfo config) {
        silentCreateConfig(config);
        cacheRepository.refreshCache(ConfigKey.getKey(config.getDataId(), config.getGroup()), config.getMd5());
    }

    @Override
    public void silentCreateConfig(ConfigInfo config) {
        // One timestamp fills both gmt_create and gmt_modified, so a new row shows equal creation
        // and modification times.
        Timestamp createTime = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update("insert into config_info(data_id, group_id, content, md5, src_ip, gmt_create, gmt_modified, app_name) values (?,?,?,?,?,?,?,?)",
                new Object[] { config.getDataId(), config.getGroup(), config.getContent(), config.getMd5(), config.getSrcIp(), createTime, createTime, config.getAppName() });
        // do not refresh cache
    }
    
    /**
     * Deletes every row with this data id and group, whatever their src_ip, then drops the cache
     * entry for that pair.
     */
    @Override
    public void removeConfig(ConfigInfo config) {
        jdbcTemplate.update("delete from config_info where data_id=? and group_id=?", new Object[] { config.getDataId(), config.getGroup() });
        cacheRepository.removeCache(ConfigKey.getKey(config.getDataId(), config.getGroup()));
    }
    
    @Override
    public void removeConfig(ConfigInfo config, String srcIp) {
        // Only a non-blank data_id, group_id and srcIp argument go into the where clause; the cache
        // entry is removed by data_id and group alone, whatever src_ip matched.
        HashMap<String, String> params = whereClauseMap();
        if(config.getDataId() != null && config.getDataId().trim().length() != 0) params.put("data_id", config.getDataId());
        if(config.getGroup() != null && config.getGroup().trim().length() != 0) params.put("group_id", config.getGroup());
        if(srcIp != null && srcIp.trim().length() != 0) params.put("src_ip", srcIp);
        // params.toString() and params.values() walk the same unmodified HashMap, so the
        // placeholder order matches the order of the bound values. For example, dataId "d" and
        // group "g" can give "data_id=? and group_id=?" with "d", "g" bound in that same order;
        // which key comes first depends on HashMap hashing.
        jdbcTemplate.update("delete from config_info where " + params.toString(), params.values().toArray());
        cacheRepository.removeCache(ConfigKey.getKey(config.getDataId(), config.getGroup()));
    }
    
    /**
     * queryForObject expects exactly one row. Spring throws EmptyResultDataAccessException when
     * none matches, and IncorrectResultSizeDataAccessException when several do, such as rows that
     * differ only in src_ip.
     */
    @Override
    public ConfigInfo getConfig(ConfigInfo config) {
        return jdbcTemplate.queryForObject("select * from config_info where data_id=? and group_id=?", new Object[] { config.getDataId(),
                config.getGroup() }, CONFIG_INFO_ROW_MAPPER);
    }
    
    @Override
    public List<ConfigInfo> getConfigs(ConfigInfo config) {
        // Same filter building as the removal above: blank fields are left out of the where clause
        // and the values are bound in map order; with none, every config is read.
        HashMap<String, String> params = whereClauseMap();
        if(config.getDataId() != null && config.getDataId().trim().length() != 0) params.put("data_id", config.getDataId());
        if(config.getGroup() != null && config.getGroup().trim().length() != 0) params.put("group_id", config.getGroup());
        if(config.getSrcIp() != null && config.getSrcIp().trim().length() != 0) params.put("src_ip", config.getSrcIp());
        // With no filter the SQL is the plain select with an empty argument array; the isEmpty
        // check keeps the null that toString gives for an empty map out of the SQL.
        return jdbcTemplate.query("select * from config_info" + (params.isEmpty() ? "" : " where " + params), params.values().toArray(), CONFIG_INFO_ROW_MAPPER);
    }
    
    /**
     * Same single-row rule as getConfig: no match or several matches raise a Spring exception
     * instead of returning null.
     */
    @Override
    public ConfigInfo getConfigByDataIdAndGroupAndSrcIp(String dataId, String group, String srcIp) {
        return jdbcTemplate.queryForObject("select * from config_info where data_id=? and group_id=? and src_ip=?", new Object[] { dataId, group, srcIp }, CONFIG_INFO_ROW_MAPPER);
    }
    
    /**
     * Delegates to the transactional upsert keyed on data id, group and src_ip; the result is true
     * whenever no exception escapes.
     */
    @Override
    public boolean createOrUpdateConfigByDataIdAndGroupAndSrcIp(ConfigInfo config) {
        return insertOrUpdateConfigByDataIdAndGroupAndSrcIp(config);
    }
    
    /**
     * Counts rows for the pair regardless of src_ip; any count above zero, duplicates included,
     * counts as existing.
     */
    public boolean exists(ConfigInfo config) {
        int count = jdbcTemplate.queryForObject("select count(id) from config_info where data_id=? and group_id=?", new Object[] { config.getDataId(), config.getGroup() }, Integer.class);
        return count > 0;
    }
    
    /**
     * Same count, narrowed by src_ip as well, so the pair stored under another ip reads as absent.
     */
    public boolean existsByDataIdAndGroupAndSrcIp(ConfigInfo config) {
        int count = jdbcTemplate.queryForObject("select count(id) from config_info where data_id=? and group_id=? and src_ip=?", new Object[] { config.getDataId(), config.getGroup(), config.getSrcIp() }, Integer.class);
        return count > 0;
    }
    
    /**
     * Rewrites every row for the pair, whatever its current src_ip, sets src_ip to the config's
     * own value, then refreshes the cached md5.
     */
    @Override
    public void updateConfig(ConfigInfo config) {
        Timestamp modifiedTime = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update("update config_info set content=?, md5=?, src_ip=?, gmt_modified=?, app_name=? where data_id=? and group_id=?",
                new Object[] { config.getContent(), config.getMd5(), config.getSrcIp(), modifiedTime, config.getAppName(), config.getDataId(), config.getGroup() });
        cacheRepository.refreshCache(ConfigKey.getKey(config.getDataId(), config.getGroup()), config.getMd5());
    }

    /**
     * Moves an entry to a new src_ip and returns false without writing when a row already holds
     * the target ip.
     */
    @Override
    public boolean createOrUpdateConfigByIp(ConfigInfo configInfo, String ip) {
           return insertOrUpdateWithByIpTransaction(configInfo,ip);
    }
    /**
     * The where clause matches the config's current srcIp while the set clause writes ip, so the
     * row moves from one ip to the other. If no row has the current srcIp nothing changes, yet the
     * cache is still refreshed.
     */
    @Override
    public void updateConfigByIp(ConfigInfo config, String ip) {
        Timestamp modifiedTime = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update("update config_info set content=?, md5=?, src_ip=?, gmt_modified=?, app_name=? where data_id=? and group_id=? and src_ip=?",
                new Object[] { config.getContent(), config.getMd5(), ip, modifiedTime, config.getAppName(), config.getDataId(), config.getGroup(),config.getSrcIp() });
        cacheRepository.refreshCache(ConfigKey.getKey(config.getDataId(), config.getGroup()), config.getMd5());
    }
    /**
     * src_ip appears in both the set and the where clause with the same value, so it stays
     * unchanged. Only content, md5, time and app name of the matching row are written, and the
     * cache is not touched.
     */
    @Override
    public void silentUpdateConfig(ConfigInfo config) {
        Timestamp modifiedTime = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update("update config_info set content=?, md5=?, src_ip=?, gmt_modified=?, app_name=? where data_id=? and group_id=? and src_ip = ?",
                new Object[] { config.getContent(), config.getMd5(), config.getSrcIp(), modifiedTime, config.getAppName(), config.getDataId(), config.getGroup(),config.getSrcIp() });
        // do not refresh cache
    }
    
    /**
     * Leaves src_ip out of the set clause and updates only the row matched by all three keys, then
     * refreshes the cache entry for the pair.
     */
    @Override
    public void updateConfigByDataIdAndGroupAndSrcIp(ConfigInfo config) {
        Timestamp modifiedTime = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update("update config_info set content=?, md5=?, gmt_modified=?, app_name=? where data_id=? and group_id=? and src_ip=?",
                new Object[] { config.getContent(), config.getMd5(), modifiedTime, config.getAppName(), config.getDataId(), config.getGroup(),config.getSrcIp() });
        cacheRepository.refreshCache(ConfigKey.getKey(config.getDataId(), config.getGroup()), config.getMd5());
    }
    
    ///////////////////////////////////////////////////////////
    
    /**
     * loads md5 cache repository
     */
    private ConcurrentHashMap<String, String> loadCacheRepository() {
        // Reads every row once at startup in a single query; this read runs outside txTemplate.
        return jdbcTemplate.query("SELECT data_id, group_id, src_ip, md5 FROM config_info", new ResultSetExtractor<ConcurrentHashMap<String, String>>() {
            public ConcurrentHashMap<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                ConcurrentHashMap<String, String> resultMap = new ConcurrentHashMap<String, String>();
                while (rs.next()) {
                    // The key ignores src_ip, so rows sharing data id and group collapse to one
                    // entry and the row read last supplies the md5.
                    String configKey = ConfigKey.getKey(rs.getString("data_id"), rs.getString("group_id"));
                    String md5 = rs.getString("md5");
                    // Rows with a null md5 get no cache entry; ConcurrentHashMap would also reject
                    // a null value with a NullPointerException.
                    if(md5 == null){
                        continue;
                    }
                    resultMap.put(configKey, md5);
                }
                return resultMap;
            }
        });
    }
    
    ///////////////////////////////////////////////////////////
    
    private static final ConfigInfoRowMapper CONFIG_INFO_ROW_MAPPER = new ConfigInfoRowMapper();

    /**
     * Maps one config_info row to a ConfigInfo. It keeps no state, so the single static instance
     * serves every query.
     */
    static final class ConfigInfoRowMapper implements RowMapper<ConfigInfo> {
        public ConfigInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
            ConfigInfo config = new ConfigInfo();
            config.setId(rs.getLong("id"));
            config.setDataId(rs.getString("data_id"));
            config.setGroup(rs.getString("group_id"));
            config.setContent(rs.getString("content"));
            config.setMd5(rs.getString("md5"));
            config.setSrcIp(rs.getString("src_ip"));
            // getTimestamp returns null for SQL NULL, so a row maps only if both time columns are
            // non-null; the times are stored as epoch milliseconds.
            config.setCreateTimestamp(rs.getTimestamp("gmt_create").getTime());
            config.setLastModifiedTimestamp(rs.getTimestamp("gmt_modified").getTime());
            config.setAppName(rs.getString("app_name"));
            return config;
        }
    }
    
    
    ///////////////////////////////////////////////////////////
    
    @Override
    public boolean createOrUpdateConfig(ConfigInfo config) {
        // Upserts by data id and group inside one transaction; true is returned whenever no
        // exception escapes.
        return insertOrUpdateWithTransaction(config);
    }
    
    public boolean insertOrUpdateConfigByDataIdAndGroupAndSrcIp(final ConfigInfo config) {
        return txTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                try {
                    // The count and the write share one transaction callback. The cache refresh
                    // done by either branch runs inside the callback, before txTemplate commits.
                    if (existsByDataIdAndGroupAndSrcIp(config)) {
                        updateConfigByDataIdAndGroupAndSrcIp(config);
                    } else {
                        createConfig(config);
                    }
                } catch (CannotGetJdbcConnectionException e) {
                    LOG.error("[db-error] " + e.toString(), e);
                    throw e;
                }
                return Boolean.TRUE;
            }
        });
    }
    
    public boolean insertOrUpdateWithTransaction(final ConfigInfo config) {
        return txTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                try {
                    // Matches on data id and group only. An existing pair goes to updateConfig,
                    // which rewrites all of its rows; a new pair gets one insert.
                    if (exists(config)) {
                        updateConfig(config);
                    } else {
                        createConfig(config);
                    }
                } catch (CannotGetJdbcConnectionException e) {
                    LOG.error("[db-error] " + e.toString(), e);
                    throw e;
                }
                return Boolean.TRUE;
            }
        });
    }

    /**
     * For example, a config stored at srcIp "A" and moved to updatedIp "B": the count looks for
     * the pair at "B". If a row is found, false is returned; otherwise the row at "A" is rewritten
     * with src_ip "B" and true is returned.
     */
    public boolean insertOrUpdateWithByIpTransaction(final ConfigInfo config,final String updatedIp) {
        return txTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                try {
                    // The stored srcIp is swapped for updatedIp only to ask whether a row already
                    // sits at the target ip; if one does, nothing is written, srcIp is put back
                    // and false is returned.
                    String srcIp = config.getSrcIp();
                    config.setSrcIp(updatedIp);
                    if (existsByDataIdAndGroupAndSrcIp(config)) {
                        config.setSrcIp(srcIp);
                        return Boolean.FALSE;
                    }
                    config.setSrcIp(srcIp);
                    // srcIp is restored before this call because updateConfigByIp matches the row
                    // by the config's srcIp and writes updatedIp; true is returned even when no
                    // row matched.
                    updateConfigByIp(config, updatedIp);
                } catch (CannotGetJdbcConnectionException e) {
                    LOG.error("[db-error] " + e.toString(), e);
                    throw e;
                }
                return Boolean.TRUE;
            }
        });
    }
    /**
     * map whose toString renders a parameterized where clause ("key=? and ..."),
     * the values are bound in the map's iteration order
     */
    private HashMap whereClauseMap(){
        // The raw anonymous HashMap overrides only toString, so put and values work as in a plain
        // HashMap. Callers use column names as keys and the filter strings as values.
        return new HashMap(){
            @Override
            public String toString() {
                Iterator<Entry<String,String>> i = entrySet().iterator();
                // An empty map renders as null rather than an empty string; getConfigs checks
                // isEmpty before it concatenates the text.
                if (! i.hasNext())
                    return null;

                StringBuilder sb = new StringBuilder();
                for (;;) {
                    Entry<String,String> e = i.next();
                    String key = e.getKey();
                    sb.append(key);
                    sb.append('=');
                    sb.append('?');
                    // The separator is appended only when another entry follows, so three keys
                    // give "a=? and b=? and c=?" with no trailing "and".
                    if (! i.hasNext())
                        return  sb.toString();
                    sb.append(" and ");
                }
            }
        };
    }
}
