/*
 * Delayed push task whose id is built from the group's dataId and groupId, so a task manager can
 * merge a new task into a pending one for the same group. A task either pushes to all subscribers
 * or to a set of destinations, and merge combines the two forms. The nested processor reads the
 * group revision and push data, then hands delivery to a two-thread pool, with a semaphore of two
 * permits limiting how many PushExecuteTasks are handed off at once.
 */
package com.alibaba.configcenter.registry.service.push;

import com.alibaba.configcenter.registry.IOCFactory;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.common.task.Task;
import com.alibaba.configcenter.registry.common.task.TaskProcessor;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push task delayed by _PUSH_DELAY_ ms.
 * Tasks for the same group arriving before the push is done are merged into one push,
 * keeping the trigger time of the existing task.
 */
public class PushDelayTask extends Task {
    /**
     * Push to every subscriber; dests stays null, and merge never reads it while isPushToAll is
     * true.
     */
    public PushDelayTask(GroupId group) {
        super(taskId(group), TASK_TYPE, PUSH_DELAY);
        pushProfileTime.createTime = System.currentTimeMillis();

        this.group = group;
        isPushToAll = true;
        dests = null;
    }

    /**
     * The destination is added before the null check, so a null dest still ends in
     * IllegalArgumentException rather than a stored null.
     */
    public PushDelayTask(GroupId group, ClientConnection dest) {
        super(taskId(group), TASK_TYPE, PUSH_DELAY);
        pushProfileTime.createTime = System.currentTimeMillis();

        this.group = group;
        isPushToAll = false;
        dests = new HashSet<ClientConnection>();
        dests.add(dest);

        if (dest == null) {
            throw new IllegalArgumentException("subscribers is null");
        }
    }

    /**
     * For example, dataId "d" and groupId "g" give "PushTask[d, g]"; equal ids are what allow two
     * tasks to be merged.
     */
    static String taskId(GroupId group) {
        return "PushTask[" + group.dataId + ", " + group.groupId + "]";
    }

    @Override
    public boolean shouldProcess() {
        return super.shouldProcess();
    }

    @Override
    public void merge(Task existTask) {
        // Two single-destination tasks merge into the union of their destinations, e.g. {A} and
        // {B} give {A, B}; if either side is push-to-all, the result is push-to-all. The existing
        // task's create and trigger times are kept, so repeated events do not keep postponing the
        // push.
        PushDelayTask other = (PushDelayTask) existTask;
        if (!isPushToAll && !other.isPushToAll) {
            dests.addAll(other.dests);
        } else {
            isPushToAll = true;
        }
        pushProfileTime.createTime = other.pushProfileTime.createTime;
        this.setTriggerTimeMs(other.getTriggerTimeMs());

        log.debug("[task-merge] " + group.toString());
    }

    static class PushDataTaskProcessor implements TaskProcessor {

        /**
         * Sizes both the pool and the semaphore, so each running push thread corresponds to one
         * permit.
         */
        private static final int PUSH_THREAD = 2;

        private static final ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("pushExecuteTask-Thread");
                return t;
            }
        };
        private static final ExecutorService executePushTaskPool = Executors.newFixedThreadPool(PUSH_THREAD, threadFactory);

        private static final Semaphore semaphore = new Semaphore(PUSH_THREAD);

        @Override
        public boolean process(Task task) throws Exception {

            PushDelayTask t = (PushDelayTask) task;
            t.pushProfileTime.outQueueTime = System.currentTimeMillis();
            GroupId group = t.group;
            Revision revision = null;
            List<Swizzle> dataList = null;

            try {
                // 先获取revision，再获取data
                revision = group.revision();
                dataList = IOCFactory.getDataService().getPushData(group);
            } catch (Exception e) {
                log.error("########## get push data failed, " + group + ", " + e.toString(), e);
                // Returns false without pushing anything when the revision or data cannot be read.
                return false;
            }

            t.pushProfileTime.finishCountPushDataTime = System.currentTimeMillis();

            // isPushToAll 时推送给全部订阅者，否则逐个推送给 dests
            if (t.isPushToAll) {
                // Blocks this processor thread until a permit is free; the semaphore is passed to
                // the execute task along with the push data.
                semaphore.acquire();
                executePushTaskPool.execute(new PushExecuteTask(group, dataList, revision, t.pushProfileTime, semaphore));
            } else {
                // Each destination gets its own execute task and takes its own permit, so a large
                // destination set can block here repeatedly.
                for (ClientConnection dest : t.dests) {
                    semaphore.acquire();
                    executePushTaskPool.execute(new PushExecuteTask(group, dataList, revision, dest, t.pushProfileTime, semaphore));
                }
            }

            return true;
        }
    }

    private final static Logger log = LoggerFactory.getLogger(PushDelayTask.class);
    final static String TASK_TYPE = PushDelayTask.class.getName();
    /**
     * Delay in milliseconds passed to Task as this task's processing delay.
     */
    final static long PUSH_DELAY = 1000; // 1s
    final GroupId group;
    final Set<ClientConnection> dests;
    /**
     * Volatile because merge can switch it to true.
     */
    volatile boolean isPushToAll;
    /**
     * Records timestamps for creation, enqueue, dequeue and data-fetch completion; merge carries
     * over the existing task's creation time.
     */
    public PushProfileTime pushProfileTime = new PushProfileTime();
}
