/*
 * Event that carries only the config key given at construction; getEventType returns 0, which
 * matches none of Event's three type constants.
 */
package com.alibaba.configcenter.configservice.service.event;

/**
 * 配置变化事件
 *
 */
public class ConfigChangeEvent implements Event {
    private String configKey;

    public ConfigChangeEvent(String configKey) {
        this.configKey = configKey;
    }

    @Override
    public String getConfigKey() {
        return configKey;
    }

    @Override
    public int getEventType() {
        return 0;
    }
}
