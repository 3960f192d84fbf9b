/*
 * Base for a named job: a subclass supplies process(), and the object keeps a wait time in
 * milliseconds (30 * 1000 = 30000 by default) and a volatile running flag. runOnce sets the flag,
 * canRun reads it and finishRun clears it, and a change made on one thread is seen by others.
 */
package com.alibaba.configcenter.registry.common.spin;

public abstract class Spinner {
    private volatile boolean running = false;
    private final long       waitTime;
    private final String     name;

    abstract public void process();

    public Spinner(String name) {
        this.name = name;
        this.waitTime = 30 * 1000L;
    }

    public Spinner(String name, long waitTime) {
        this.name = name;
        this.waitTime = waitTime;
    }

    public void runOnce() {
        running = true;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public boolean canRun() {
        return running;
    }

    public void finishRun() {
        running = false;
    }

    public String getName() {
        return name;
    }

}
