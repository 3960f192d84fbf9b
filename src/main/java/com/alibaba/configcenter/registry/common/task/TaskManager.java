/*
 * Runs tasks on one background daemon thread that the constructor starts. Callers add tasks keyed
 * by id and register a processor per task type. Every 50 ms the thread snapshots the ids, takes
 * out each task whose trigger time has passed, and hands it to the processor for its type. A
 * single ReentrantLock guards both the task map and the processor map, but processing runs outside
 * the lock, so addTask can be called meanwhile. A processor returning false puts the task back for
 * a later pass; a missing processor or a thrown error ends that task.
 */
package com.alibaba.configcenter.registry.common.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {

    private static final Logger              log                 = LoggerFactory
                                                                     .getLogger(TaskManager.class);
    /**
     * Pause before each pass, so a due task waits up to about 50 ms plus the time the current pass
     * takes.
     */
    private static final long                DEFAULT_SLEEP_TIME  = 50L;

    /**
     * Holds at most one pending task per id; a newer add replaces the older one.
     */
    protected final HashMap<String, Task>    tasks;

    private final HashMap<String, TaskProcessor> processors;
    private final ReentrantLock                  lock = new ReentrantLock();

    private final Thread                     processingThread;

    private final AtomicLong                 historyTasks = new AtomicLong(0L);

    /**
     * Loops until the JVM exits; catching Throwable keeps one failed pass from ending the thread.
     */
    private class ProcessRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(DEFAULT_SLEEP_TIME);
                    processTasks();
                } catch (Throwable e) {
                    log.error(e.toString(), e);
                }
            }
        }

    }

    public TaskManager(String name) {
        this(name, 32);
    }

    public TaskManager(String name, int initCapacity) {
        this.tasks = new HashMap<String, Task>(initCapacity);
        this.processors = new HashMap<String, TaskProcessor>();
        this.processingThread = new Thread(new ProcessRunnable(), name);
        // Daemon, so this endless thread does not keep the JVM alive on its own.
        processingThread.setDaemon(true);
        processingThread.start();
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return tasks.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public int taskCount() {
        lock.lock();
        try {
            return tasks.size();
        } finally {
            lock.unlock();
        }
    }

    public void addTask(final Task newTask) {
        lock.lock();
        try {
            final String taskId = newTask.getTaskId();
            final Task existTask = tasks.get(taskId);
            if (null == existTask) {
                tasks.put(taskId, newTask);
            } else {
                // The incoming task absorbs the one it replaces via merge and takes its slot; what
                // merge keeps is up to the subclass.
                newTask.merge(existTask);
                tasks.put(taskId, newTask);
            }
        } finally {
            lock.unlock();
        }
        // Counted outside the lock and for every add, including re-adds of unfinished tasks by
        // processTasks.
        historyTasks.incrementAndGet();
    }

    public AtomicLong getHistoryTasks() {
        return historyTasks;
    }

    public void addProcessor(String type, TaskProcessor taskProcessor) {
        lock.lock();
        try {
            processors.put(type, taskProcessor);
        } finally {
            lock.unlock();
        }
    }

    public void removeProcessor(String type) {
        lock.lock();
        try {
            processors.remove(type);
        } finally {
            lock.unlock();
        }
    }

    protected TaskProcessor getProcessor(Task task) {
        lock.lock();
        try {
            return processors.get(task.getType());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Snapshot of the ids, so the pass iterates without holding the lock; ids added later wait for
     * the next pass, and ids removed meanwhile yield null from removeTask.
     */
    private Set<String> copyKeys() {
        Set<String> keys = new HashSet<String>();
        lock.lock();
        try {
            keys.addAll(tasks.keySet());
        } finally {
            lock.unlock();
        }
        return keys;
    }

    private Task removeTask(String taskId) {
        lock.lock();
        try {
            Task task = tasks.get(taskId);
            // Leaves a task that is not yet due in place and returns null; doing get, check and
            // remove under one lock stops another caller from taking the same task.
            if (null == task || !task.shouldProcess()) {
                return null;
            } else {
                return tasks.remove(taskId);
            }
        } finally {
            lock.unlock();
        }
    }

    private void processTasks() {
        Set<String> keys = copyKeys();
        for (String taskId : keys) {
            Task task = removeTask(taskId);
            if (null == task) {
                continue;
            }

            TaskProcessor processor = getProcessor(task);
            if (null == processor) {
                log.error("########## processor not found for task, so discarded. " + task);
                continue;
            }

            try {
                if (!processor.process(task)) {
                    // An unfinished task is re-added with its old, already-passed trigger time, so
                    // it runs again on the next pass about 50 ms later; if a task with the same id
                    // was added meanwhile, this one merges that task and takes its slot.
                    addTask(task);
                }
            } catch (Throwable e) {
                log.error("Task execute error : " + e.toString(), e);
            }
        }
    }

}
