/*
 * Caches compiled regex Patterns keyed by the raw pattern string, converting each string through
 * RegexParser.regexFormat before compiling it.
 */
package com.alibaba.configcenter.registry.common.cache;

import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.alibaba.configcenter.registry.common.util.RegexParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PatternCache {

    private static final Map<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>(ConfigSetting.patternCacheCapacity);

    /**
     * 讲正则字符串转换为pattern对象
     *
     * @param patternStr
     * @return
     */
    public static Pattern getPattern(String patternStr) {

        // Null, empty or whitespace-only input yields null, not a pattern.
        if (StringUtils.isBlank(patternStr)) {
            return null;
        }

        Pattern pattern = patterns.get(patternStr);
        // Two threads that miss on the same key may both compile it; the later put just replaces
        // an equivalent pattern.
        if (null == pattern) {
            pattern = Pattern.compile(RegexParser.regexFormat(patternStr));
            // The size check runs before the put, so the map can hold capacity plus one entries,
            // 1001 with the default 1000; after that, each miss is compiled on every call and not
            // stored.
            if (patterns.size() <= ConfigSetting.patternCacheCapacity) {
                patterns.put(patternStr, pattern);
            }
        }
        return pattern;
    }
}
