/*
 * Static helpers for servlet handlers: finding the caller IP, turning off response caching, and
 * ending a request with an error status.
 */
package com.alibaba.configcenter.configservice.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP请求/响应处理工具类
 *
 */
public class RequestResponseUtil {
    public static final String CLIENT_APPNAME_HEADER = "Diamond-Client-AppName";

    /**
     * Prefers the X-Real-IP header and falls back to the socket peer address only when that header
     * is absent; an empty header value is still returned as is.
     */
    public static String getRemoteIp(HttpServletRequest request) {
        String nginxHeader = request.getHeader("X-Real-IP");
        return (nginxHeader == null) ? request.getRemoteAddr() : nginxHeader;
    }

    /**
     * 设置通用的http响应头信息，主要为不进行缓存
     *
     * @param response
     */
    public static void setCommonResponseHeaders(HttpServletResponse response) {
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-cache,no-store");
    }

    public static void forwardErrorPage(HttpServletRequest request, HttpServletResponse response, int errorCode) throws IOException {
        forwardErrorPage(request, response, errorCode, null);
    }

    /**
     * Sets only the status and, when a message is given, writes it to the response writer; no page
     * is rendered.
     */
    public static void forwardErrorPage(HttpServletRequest request, HttpServletResponse response, int errorCode,
                                        String errorMessage) throws IOException {
        response.setStatus(errorCode);
        if (errorMessage != null) {
            response.getWriter().print(errorMessage);
        }
    }
}
