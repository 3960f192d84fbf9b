package com.alibaba.configcenter.registry.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query patterns, and dataIds of the form /dubbo/&lt;service&gt;/&lt;category&gt;/..., which the
 * registry keeps under &lt;service&gt;. Only the providers category shows as a publisher.
 */
public class RegexParser {

    private static final Pattern DUBBO_PATH = Pattern.compile("^/dubbo/([^/]+)/([^/]+)(/.*)?$");

    private static final String PROVIDERS = "providers";

    /**
     * Turns a query pattern, in which '*' matches any text, into a regular expression.
     */
    public static String regexFormat(String pattern) {
        StringBuilder sb = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(".*");
            }
            if (!parts[i].isEmpty()) {
                sb.append(Pattern.quote(parts[i]));
            }
        }
        return sb.toString();
    }

    /**
     * The service of a /dubbo/&lt;service&gt;/&lt;category&gt;/... id; null for other ids.
     */
    public static String getDataId(String dubboPath) {
        Matcher m = DUBBO_PATH.matcher(dubboPath);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * True unless the id is of the form /dubbo/&lt;service&gt;/providers/...
     */
    public static boolean matchNotShowOnProvider(String dubboPath) {
        Matcher m = DUBBO_PATH.matcher(dubboPath);
        return !(m.matches() && PROVIDERS.equals(m.group(2)));
    }
}
