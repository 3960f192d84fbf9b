/*
 * Unchecked exception for config service failures; ConfigSDKService.findConfigInfo wraps any query
 * error in it, so callers need not declare it.
 */
package com.alibaba.configcenter.configservice.service;

public class ConfigServiceServerException extends RuntimeException {

    static final long serialVersionUID = -1L;

    public ConfigServiceServerException() {
    }

    public ConfigServiceServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigServiceServerException(String message) {
        super(message);
    }

    public ConfigServiceServerException(Throwable cause) {
        super(cause);
    }
}
