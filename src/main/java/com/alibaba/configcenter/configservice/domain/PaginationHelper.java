package com.alibaba.configcenter.configservice.domain;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads one page of a query: the count query gives the total, then the fetch query reads that
 * page with Derby's OFFSET ... FETCH NEXT. Page numbers are 1-based.
 */
public class PaginationHelper<E> {

    public Page<E> fetchPage(final JdbcTemplate jdbcTemplate, final String sqlCountRows, final String sqlFetchRows,
                             final Object[] args, final int pageNo, final int pageSize, final RowMapper<E> rowMapper) {
        final Page<E> page = new Page<E>();
        page.setCurrentPage(pageNo);
        page.setPageSize(pageSize);
        Integer rowCount = jdbcTemplate.queryForObject(sqlCountRows, args, Integer.class);
        page.setTotalSize(rowCount == null ? 0 : rowCount);
        if (page.getTotalSize() == 0 || pageNo < 1 || (pageNo - 1) * pageSize >= page.getTotalSize()) {
            return page;
        }
        Object[] pageArgs = Arrays.copyOf(args, args.length + 2);
        pageArgs[args.length] = (pageNo - 1) * pageSize;
        pageArgs[args.length + 1] = pageSize;
        List<E> result = jdbcTemplate.query(sqlFetchRows + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", pageArgs, rowMapper);
        page.setResult(result);
        return page;
    }
}
