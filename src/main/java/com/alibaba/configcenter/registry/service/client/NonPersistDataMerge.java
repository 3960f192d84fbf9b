/*
 * Collects non-persistent data publishes, publisher removals, client disconnects and manual
 * console changes into one unbounded queue, which a single daemon thread drains in arrival order.
 * That thread maintains group2conns, the set of client connections currently contributing data to
 * each group, and fires a GroupDataChangedEvent after every change to a group's contributors.
 * Readers on other threads call getDatumData and allDataGroup while the worker mutates the map,
 * which is why both the map and the per-group queues are concurrent collections.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.alibaba.configcenter.registry.common.event.Event;
import com.alibaba.configcenter.registry.common.event.EventDispatcher;
import com.alibaba.configcenter.registry.common.event.EventListener;
import com.alibaba.configcenter.registry.common.event.Events;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.taobao.config.common.protocol.Swizzle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonPersistDataMerge extends EventListener {

    /**
     * The worker thread starts inside the constructor, so queued events are consumed as soon as
     * the instance exists; it is a daemon so it does not keep the JVM alive on shutdown.
     */
    public NonPersistDataMerge() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                run0();
            }
        });
        t.setDaemon(true);
        t.setName("com.taobao.config.server.NonPersistDataMerge");
        t.start();
    }

    @Override
    public List<Class<? extends Event>> interest() {
        List<Class<? extends Event>> types = new ArrayList<Class<? extends Event>>();
        types.add(Events.NonPersistDataPublishedEvent.class);
        types.add(Events.NonPersistPublisherRemovedEvent.class);
        types.add(Events.ClientDisconnectedEvent.class);
        types.add(Events.GroupDataMannualChangedEvent.class);
        return types;
    }

    @Override
    public void onEvent(Event event) {
        // Only enqueues, so the dispatcher's calling thread never does merge work; the queue is
        // unbounded, so offer does not fail for lack of capacity.
        dataEventQueue.offer(event);
    }

    /**
     * Number of events received but not yet taken by the worker thread.
     */
    public int pendingCount() {
        return dataEventQueue.size();
    }

    void run0() {
        // The loop has no exit; take blocks the thread until an event arrives.
        while (true) {
            try {
                Event event = dataEventQueue.take();
                if (event instanceof Events.NonPersistDataPublishedEvent) {
                    Events.NonPersistDataPublishedEvent evt = (Events.NonPersistDataPublishedEvent) event;
                    processPublish(evt.client, evt.group);
                } else if (event instanceof Events.NonPersistPublisherRemovedEvent) {
                    Events.NonPersistPublisherRemovedEvent evt = (Events.NonPersistPublisherRemovedEvent) event;
                    processUnPublish(evt.client, evt.group);
                } else if (event instanceof Events.ClientDisconnectedEvent) {
                    Events.ClientDisconnectedEvent evt = (Events.ClientDisconnectedEvent) event;
                    processRemoveClient(evt.client);
                } else if (event instanceof Events.GroupDataMannualChangedEvent){
                    Events.GroupDataMannualChangedEvent evt = (Events.GroupDataMannualChangedEvent) event;
                    // Manual changes are handled on this same thread, so they are ordered with the
                    // publish and removal events around them.
                    modifyAndPushDatumData(evt.group);
                }
            } catch (Exception e) {
                // A failure in one event is only logged, and the loop goes on to the next event
                // instead of ending the thread.
                log.warn("[data-merge-error] " + e.toString(), e);
            }
        }
    }

    /**
     * The client is added only if absent, but the change event fires either way, so republishing
     * new data for a group still triggers a push.
     */
    void processPublish(ClientConnection client, GroupId group) {
        Queue<ClientConnection> contributors = groupContributors(group);
        if (!contributors.contains(client)) {
            contributors.add(client);
        }
        EventDispatcher.fireEvent(new Events.GroupDataChangedEvent(group));
    }

    /**
     * Removing a client that is not a contributor changes nothing, yet a change event is still
     * fired.
     */
    void processUnPublish(ClientConnection client, GroupId group) {
        Queue<ClientConnection> contributors = groupContributors(group);
        contributors.remove(client);
        EventDispatcher.fireEvent(new Events.GroupDataChangedEvent(group));
    }

    /**
     * Unpublishes the client from every group it published to, firing one GroupDataChangedEvent
     * per group.
     */
    void processRemoveClient(ClientConnection client) {
        Iterator<GroupId> groupIter = client.publisherGroupsIteratorR();
        while (groupIter.hasNext()) {
            processUnPublish(client, groupIter.next());
        }
    }

    /**
     * Get-or-create: putIfAbsent returns null when our new queue was stored, so the map is read
     * again to return it; otherwise it returns the queue another thread stored first. Even a pure
     * lookup leaves an empty entry in the map.
     */
    ConcurrentLinkedQueue<ClientConnection> groupContributors(GroupId group) {
        ConcurrentLinkedQueue<ClientConnection> result = group2conns.get(group);
        if (null == result) {
            result = group2conns.putIfAbsent(group, new ConcurrentLinkedQueue<ClientConnection>());
            if (null == result) {
                return group2conns.get(group);
            }
        }
        return result;
    }

    /**
     * Merges contributors into a map keyed by originalHostId; if two contributors share a host id,
     * the one iterated later overwrites the earlier one's data.
     */
    Map<String, Swizzle> getDatumData(GroupId group) {
        Map<String, Swizzle> result = new HashMap<String, Swizzle>();

        Collection<ClientConnection> contributors = groupContributors(group);
        if (contributors.isEmpty()) {
            return result;
        }

        for (ClientConnection client : contributors) {
            result.put(client.originalHostId(), client.groupData(group));
        }

        return result;
    }

    /**
     * 该方法是专门提供给控制台手工修改临时数据而触发的临时数据重新下发
     * 首先更新所有该group下的临时数据（通过一个手工更新的flag触发）
     * 之后触发一个正常的GroupDataChangedEvent将该group的临时数据重新下发
     */
    public Map<String, Swizzle> modifyAndPushDatumData(GroupId group) {
        Map<String, Swizzle> result = new HashMap<String, Swizzle>();
        // The manual-update flag is set on the group before any contributor reloads its data.
        group.setMannualUpdated(true);
        Collection<ClientConnection> contributors = groupContributors(group);
        if (contributors.isEmpty()) {
            return result;
        }
        for (ClientConnection client : contributors) {
            // Each contributor reloads its group data and is then republished, so a group with
            // three contributors fires three change events.
            client.updateGroupDataFromConfigService(group);
            processPublish(client, group);
        }

        return result;
    }

    //whether the data should be filtered out for the mini-center
    static boolean needFilterInMiniCenter(ClientConnection client, GroupId group) {
        return client.isHSFInfo(group) || client.isNotifyInfo(group) ||
                ConfigSetting.citySeparateSet.contains(group.dataId);
    }

    /**
     * Snapshot copy of the keys, which can include groups whose contributor list has become empty.
     */
    List<GroupId> allDataGroup() {
        return new ArrayList<GroupId>(group2conns.keySet());
    }

    private final static Logger log = LoggerFactory.getLogger(NonPersistDataMerge.class);
    /**
     * Written by onEvent from any thread and drained only by the worker thread started in the
     * constructor.
     */
    final BlockingQueue<Event> dataEventQueue = new LinkedBlockingQueue<Event>();
    /**
     * Group to contributing connections; entries are created by groupContributors and are not
     * removed by any code in this class.
     */
    final ConcurrentHashMap<GroupId, ConcurrentLinkedQueue<ClientConnection>> group2conns =
            new ConcurrentHashMap<GroupId, ConcurrentLinkedQueue<ClientConnection>>();
}
