/*
 * Defines the concrete event types handed to EventDispatcher; ClientConnection fires the
 * subscriber-added, publisher-removed and data-published ones. Each event holds final references
 * to the connection, the group and, for publishes, the client's data. Constructing a
 * GroupDataChangedEvent, or its manual subclass, increments the group's revision as a side effect.
 */
package com.alibaba.configcenter.registry.common.event;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.taobao.config.common.protocol.Swizzle;

import java.util.Collections;
import java.util.List;

public class Events{
    public static class SubscriberAddedEvent extends Event {
        public final ClientConnection   client;
        public final GroupId            group;
        public final long               createTime;
        public SubscriberAddedEvent(ClientConnection client, GroupId group) {
            this.client     = client;
            this.group      = group;
            // Taken in epoch milliseconds at construction, so it records when the event object was
            // made, not when a listener handles it.
            this.createTime = System.currentTimeMillis();
        }
    }
    
    public static class NonPersistPublisherRemovedEvent extends Event {
        public final ClientConnection   client;
        public final GroupId            group;
        public NonPersistPublisherRemovedEvent(ClientConnection client, GroupId group) {
            this.client     = client;
            this.group      = group;
        }
        protected List<Event> implyEvents() {
            return Collections.emptyList();
        }
    }
    
    public static class ClientDisconnectedEvent extends Event {
        public final ClientConnection   client;
        public ClientDisconnectedEvent(ClientConnection client) {
            this.client     = client;
        }
        protected List<Event> implyEvents() {
            return Collections.emptyList();
        }
    }
    
    public static class NonPersistDataPublishedEvent extends Event {
        public final ClientConnection   client;
        public final GroupId            group;
        public final Swizzle            data;
        public NonPersistDataPublishedEvent(ClientConnection client, GroupId group, Swizzle data) {
            this.client = client;
            this.group = group;
            this.data = data;
        }
        protected List<Event> implyEvents() {
            return Collections.emptyList();
        }
    }
    
    public static class GroupDataChangedEvent extends Event {
        public final GroupId group;
        public GroupDataChangedEvent(GroupId group) {
            this.group = group;
            // Every construction bumps the group's shared revision counter, so building two of
            // these bumps it twice; e.g. revision 1 becomes 3.
            group.increaseRevision();
        }
    }

    /**
     * Goes through the same constructor and so bumps the revision too; listeners can tell it apart
     * only by its type.
     */
    public static class GroupDataMannualChangedEvent extends GroupDataChangedEvent {
        public GroupDataMannualChangedEvent(GroupId group) {
            super(group);
        }
    }
}
