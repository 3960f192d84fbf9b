/*
 * Keeps process-wide counts of handled requests, pushes, empty pushes and failed pushes in one
 * shared instance. Each increase is an atomic increment, so any thread may call it.
 */
package com.alibaba.configcenter.registry.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of handled requests and of pushes.
 */
public class RecordCounterHolder {

    /**
     * Created eagerly when the class loads; getHolder returns this same instance on every call.
     */
    private static final RecordCounterHolder HOLDER = new RecordCounterHolder();

    private final AtomicLong processRequestCount = new AtomicLong();
    private final AtomicLong pushCount = new AtomicLong();
    private final AtomicLong pushEmptyCount = new AtomicLong();
    private final AtomicLong pushFailedCount = new AtomicLong();

    public static RecordCounterHolder getHolder() {
        return HOLDER;
    }

    public void increaseProcessRequestCount() {
        processRequestCount.incrementAndGet();
    }

    public void increasePushCount() {
        pushCount.incrementAndGet();
    }

    public void increasePushEmptyCount() {
        pushEmptyCount.incrementAndGet();
    }

    public void increasePushFailedCount() {
        pushFailedCount.incrementAndGet();
    }
}
