/*
 * Turns group data changes and new subscribers into delayed PushDelayTasks, spread over a fixed
 * array of PushTaskManagers. The manager is picked from the dataId's hash, so every task for one
 * dataId lands in the same manager, where tasks for the same group can be merged. Also reports
 * per-manager history and pending task counts as text.
 */
package com.alibaba.configcenter.registry.service.push;

import com.alibaba.configcenter.registry.common.event.Event;
import com.alibaba.configcenter.registry.common.event.EventListener;
import com.alibaba.configcenter.registry.common.event.Events;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.service.PushDataService;

import java.util.ArrayList;
import java.util.List;

/**
 * Push service that schedules delayed push tasks ({@link PushDelayTask})
 * on a push task manager chosen by the data id.
 */
public class DefaultPushService extends EventListener implements PushDataService {
    /**
     * Must stay a power of two, because getPushTaskManager uses size minus one as a bit mask; with
     * 2 the mask is 1.
     */
    private static int DEFAULT_PUSH_MGR_SIZE = 2;
    private final PushTaskManager[] defaultPushTaskManagers = new PushTaskManager[DEFAULT_PUSH_MGR_SIZE];

    public DefaultPushService() {
        super();
        for (int i = 0; i < DEFAULT_PUSH_MGR_SIZE; ++i) {
            defaultPushTaskManagers[i] = new PushTaskManager("Default-" + i);
        }
    }

    @Override
    public void scheduleSinglePush(GroupId group, ClientConnection dest) {
        // Disconnected destinations are dropped without scheduling anything.
        if (dest.getConnection().isConnected()) {
            PushDelayTask task = new PushDelayTask(group, dest);
            assignToPushManager(task, group.dataId);
        }
    }

    @Override
    public void scheduleAllPush(GroupId group) {
        // A task without a destination pushes to every subscriber of the group.
        PushDelayTask task = new PushDelayTask(group);
        assignToPushManager(task, group.dataId);
    }

    @Override
    public String getTaskCount() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        for (int i = 0; i < defaultPushTaskManagers.length; i++) {
            // Labels are 1-based, producing text like "\ndefTaskCount-1=5,defTaskCount-2=3".
            sb.append("defTaskCount-" + (i + 1) + "=").append(defaultPushTaskManagers[i].getHistoryTasks());
            if (i + 1 < defaultPushTaskManagers.length) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    public String getPendingPushCount() {
        StringBuffer sb = new StringBuffer();
        long totalPendingCount = 0;

        sb.append("\n");
        for (int i = 0; i < defaultPushTaskManagers.length; i++) {
            long pendingCount = defaultPushTaskManagers[i].taskCount();
            totalPendingCount += pendingCount;
            sb.append("defPendingCount-" + (i + 1) + "=").append(pendingCount);
            if (i + 1 < defaultPushTaskManagers.length) {
                sb.append(",");
            }
        }
        // The pending total across all managers is appended after the per-manager counts.
        sb.append(",totalPendingCount=").append(totalPendingCount);

        return sb.toString();
    }

    @Override
    public List<Class<? extends Event>> interest() {
        List<Class<? extends Event>> types = new ArrayList<Class<? extends Event>>();
        types.add(Events.GroupDataChangedEvent.class);
        types.add(Events.SubscriberAddedEvent.class);
        return types;
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof Events.GroupDataChangedEvent) {
            Events.GroupDataChangedEvent gdce = (Events.GroupDataChangedEvent) event;
            scheduleAllPush(gdce.group);
        } else if (event instanceof Events.SubscriberAddedEvent) {
            Events.SubscriberAddedEvent sae = (Events.SubscriberAddedEvent) event;
            scheduleSinglePush(sae.group, sae.client);
        }
    }

    private void assignToPushManager(PushDelayTask task, String dataId) {
        PushTaskManager pushTaskManager = getPushTaskManager(dataId);

        pushTaskManager.addTask(task);
        // The in-queue timestamp is recorded after the task has been handed to the manager.
        task.pushProfileTime.inQueueTime = System.currentTimeMillis();
    }

    private PushTaskManager getPushTaskManager(String dataId) {
        // Masking keeps the index in range even for negative hash codes, e.g. hashCode -7 ends in
        // binary ...1001, and & 1 gives index 1.
        int idx = dataId.hashCode() & (defaultPushTaskManagers.length - 1);
        return defaultPushTaskManagers[idx];
    }
}
