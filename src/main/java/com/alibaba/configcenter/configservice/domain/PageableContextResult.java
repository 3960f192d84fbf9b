package com.alibaba.configcenter.configservice.domain;

/**
 * Result of an admin call, serialized to JSON: success, code, message and, for queries, a page.
 */
public class PageableContextResult<T> {

    private boolean success;
    private int code;
    private String message;
    private Page<T> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Page<T> getData() {
        return data;
    }

    public void setData(Page<T> data) {
        this.data = data;
    }
}
