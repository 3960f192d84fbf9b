/*
 * Holds one page of query results along with the requested page number, the page size and the
 * total number of matching rows across all pages.
 */
package com.alibaba.configcenter.configservice.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Page
 */
public class Page<E> {
    static final long serialVersionUID = -1L;

    private int pageSize;
    /**
     * Total count of rows matching the query, not just the rows on this page.
     */
    private int totalSize;
    private int currentPage;

    /**
     * Starts as an empty list, so a Page that never gets setResult still returns an empty list
     * rather than null.
     */
    private List<E> result = new ArrayList<E>();

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setCurrentPage(int pageNumber) {
        this.currentPage = pageNumber;
    }

    public void setResult(List<E> result) {
        this.result = result;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalCount) {
        this.totalSize = totalCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<E> getResult() {
        return result;
    }
}
