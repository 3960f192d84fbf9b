package com.alibaba.configcenter.registry.common.event;

import java.util.List;

/**
 * Listener of registry events. Constructing one registers it with EventDispatcher for the event
 * types that interest() names, so interest() must not depend on the subclass's fields.
 */
public abstract class EventListener {

    public EventListener() {
        EventDispatcher.addEventListener(this);
    }

    public abstract List<Class<? extends Event>> interest();

    public abstract void onEvent(Event event);
}
