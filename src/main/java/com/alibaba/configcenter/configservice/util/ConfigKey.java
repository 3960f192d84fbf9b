package com.alibaba.configcenter.configservice.util;

/**
 * Key of a config in the md5 cache and in change events: dataId+group.
 */
public class ConfigKey {

    public static String getKey(String dataId, String group) {
        return dataId + "+" + group;
    }

    /**
     * Gives {dataId, group} back.
     */
    public static String[] parseKey(String configKey) {
        return configKey.split("\\+");
    }
}
