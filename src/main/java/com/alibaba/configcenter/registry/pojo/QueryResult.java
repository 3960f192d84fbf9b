/*
 * An immutable answer of a registry REST query, built through Builder. The builder fixes code and
 * message when it is constructed, setData adds the optional payload, and build copies all three
 * into final fields.
 */
package com.alibaba.configcenter.registry.pojo;

/**
 * Answer of the registry's REST queries: a code, a message and the data found.
 */
public class QueryResult<T> {

    private final int code;
    private final String message;
    private final T data;

    private QueryResult(Builder<T> builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.data = builder.data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public static class Builder<T> {
        private final int code;
        private final String message;
        /**
         * Stays null when setData is never called, and then the result's data is null too.
         */
        private T data;

        public Builder(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns this so calls can chain, as in new Builder<T>(code, msg).setData(d).build().
         */
        public Builder<T> setData(T data) {
            this.data = data;
            return this;
        }

        public QueryResult<T> build() {
            return new QueryResult<T>(this);
        }
    }
}
