/*
 * Callback that receives each Event passed to onEvent by whatever dispatches events.
 */
package com.alibaba.configcenter.configservice.service.event;

/**
 * 配置变化事件监听器
 *
 */
public interface EventListener {
    public void onEvent(Event event);
}
