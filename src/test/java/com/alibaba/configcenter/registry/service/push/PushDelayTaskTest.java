/*
 * Adds push tasks for one group to a TaskManager subclass and checks how each new task merges into
 * the pending one. Destinations are unioned, and a push-to-all task absorbs later targeted ones.
 * The pending task's trigger time and create time survive the merge. Tasks are keyed by
 * PushDelayTask.taskId of the group, so another group of the same dataId gets its own entry.
 */
package com.alibaba.configcenter.registry.service.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.common.task.TaskManager;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Merging of the pending push tasks of a group, as TaskManager.addTask does it.
 */
class PushDelayTaskTest {

    @Test
    void mergedTaskKeepsItsTriggerTimeAndWidensItsDestinations() {
        Tasks tasks = new Tasks();
        String dataId = "push-delay-task-test." + UUID.randomUUID();
        GroupId group = GroupId.getSingleton(dataId, "G");
        ClientConnection a = new ClientConnection("10.0.0.1:1", "cs", "role");
        ClientConnection b = new ClientConnection("10.0.0.2:1", "cs", "role");
        PushDelayTask first = new PushDelayTask(group, a);
        // far off, so the manager's thread leaves the task alone
        long trigger = first.getTriggerTimeMs() + 3600000;
        first.setTriggerTimeMs(trigger);
        // The marked create time shows whether the merge kept the first task's profile or took the
        // new task's.
        first.pushProfileTime.createTime = 1;
        tasks.addTask(first);

        tasks.addTask(new PushDelayTask(group, b));
        PushDelayTask merged = tasks.get(group);
        // Merging two targeted tasks stays targeted, with both connections as destinations.
        assertFalse(merged.isPushToAll);
        assertEquals(Set.of(a, b), merged.dests);
        assertEquals(trigger, merged.getTriggerTimeMs());
        assertEquals(1, merged.pushProfileTime.createTime);

        tasks.addTask(new PushDelayTask(group));
        assertTrue(tasks.get(group).isPushToAll);
        // Once a task is push-to-all, a later targeted task does not narrow it back.
        tasks.addTask(new PushDelayTask(group, a));
        assertTrue(tasks.get(group).isPushToAll);
        assertEquals(trigger, tasks.get(group).getTriggerTimeMs());

        // another group of the same dataId is a task of its own
        PushDelayTask other = new PushDelayTask(GroupId.getSingleton(dataId, "H"));
        other.setTriggerTimeMs(trigger);
        tasks.addTask(other);
        assertEquals(2, tasks.taskCount());
    }

    /**
     * The subclass exists only to reach the manager's tasks map and look a task up by the same key
     * addTask uses.
     */
    private static class Tasks extends TaskManager {

        Tasks() {
            super("PushDelayTaskTest");
        }

        PushDelayTask get(GroupId group) {
            return (PushDelayTask) tasks.get(PushDelayTask.taskId(group));
        }
    }
}
