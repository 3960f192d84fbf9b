package com.alibaba.configcenter.configservice.service.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every config change event to every registered listener, on the firing thread.
 */
public class EventDispatcher {

    private static final List<EventListener> LISTENERS = new CopyOnWriteArrayList<EventListener>();

    public static void addEventListener(EventListener listener) {
        LISTENERS.add(listener);
    }

    public static void fireEvent(Event event) {
        for (EventListener listener : LISTENERS) {
            listener.onEvent(event);
        }
    }
}
