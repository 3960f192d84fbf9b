/*
 * Contract for config events: a key plus an integer type, with constants 1, 2 and 3 for added,
 * removed and updated.
 */
package com.alibaba.configcenter.configservice.service.event;

/**
 * 配置变化事件
 *
 */
public interface Event {
    public static final int EVENT_CONFIG_ADDED = 1;
    public static final int EVENT_CONFIG_REMOVED = 2;
    public static final int EVENT_CONFIG_UPDATED = 3;

    public int getEventType();

    public String getConfigKey();
}
