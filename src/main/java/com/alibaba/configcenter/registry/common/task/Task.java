/*
 * Base for a unit of deferred work keyed by id and routed by type: the constructor fixes a trigger
 * time, shouldProcess reports whether the clock has reached it, and a subclass's merge folds in an
 * earlier task that shares the id.
 */
package com.alibaba.configcenter.registry.common.task;

public abstract class Task {
    private final String taskId;

    private final String taskType;

    private long         triggerTimeMs;

    protected Task(String taskId, String type, long delayMs) {
        if (delayMs < 0)
            throw new IllegalArgumentException("delayMs < 0");
        this.taskId = taskId;
        this.taskType = type;
        // A zero delay is due at once; for example, a delay of 500 ms made at clock 1000 gives a
        // trigger of 1500.
        this.triggerTimeMs = System.currentTimeMillis() + delayMs;
    }

    abstract protected void merge(Task existTask);

    public String getType() {
        return taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    protected boolean shouldProcess() {
        return System.currentTimeMillis() >= triggerTimeMs;
    }

    public long getTriggerTimeMs() {
        return triggerTimeMs;
    }

    public void setTriggerTimeMs(long triggerTimeMs) {
        this.triggerTimeMs = triggerTimeMs;
    }

}
