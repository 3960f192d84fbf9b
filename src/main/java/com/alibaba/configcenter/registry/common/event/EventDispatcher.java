/*
 * Routes registry events, on the firing thread, to the listeners registered for the event's exact
 * class, then recursively fires each event that implyEvents returns. A listener's exception is
 * logged and stops neither the other listeners nor the implied events. A listener registered for a
 * supertype does not see subclass events, because the lookup uses getClass.
 */
package com.alibaba.configcenter.registry.common.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each event, on the firing thread, to the listeners interested in its exact type, then
 * fires the events it implies.
 */
public class EventDispatcher {

    private static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);

    private static final Map<Class<? extends Event>, List<EventListener>> LISTENERS =
            new ConcurrentHashMap<Class<? extends Event>, List<EventListener>>();

    static void addEventListener(EventListener listener) {
        for (Class<? extends Event> type : listener.interest()) {
            // computeIfAbsent creates each type's list once even when listeners register at the
            // same time, and the copy-on-write list lets fireEvent iterate while listeners are
            // being added.
            LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<EventListener>()).add(listener);
        }
    }

    public static void fireEvent(Event event) {
        List<EventListener> listeners = LISTENERS.get(event.getClass());
        if (listeners != null) {
            for (EventListener listener : listeners) {
                try {
                    listener.onEvent(event);
                } catch (Exception e) {
                    log.error("[event-error] " + event.getClass().getSimpleName() + ", " + e.toString(), e);
                }
            }
        }
        for (Event implied : event.implyEvents()) {
            fireEvent(implied);
        }
    }
}
