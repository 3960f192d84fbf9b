package com.alibaba.configcenter.configservice.util;

import java.util.regex.Pattern;

/**
 * String helpers of the config service.
 */
public class StringUtils {

    private static final Pattern IPV4 = Pattern
            .compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * True for a dotted IPv4 address such as 10.1.2.3.
     */
    public static boolean ipMatches(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * Prepares a registry query pattern, in which '*' is the wildcard: a blank pattern becomes
     * "*", which matches everything.
     */
    public static String likeSupport(String pattern) {
        return isBlank(pattern) ? "*" : pattern.trim();
    }
}
