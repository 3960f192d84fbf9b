/*
 * Defines the registry's data operations over connected clients: registering publishers and
 * subscribers in a group, publishing data items under a revision, and reading a group's data as a
 * list, keyed by datum, or for a push.
 */
package com.alibaba.configcenter.registry.service;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.List;
import java.util.Map;

/**
 * Registry data: publishers, their data and subscribers, per group.
 */
public interface DataService {

    /**
     * Chooses which groups allDataGroups lists: those holding persistent data or those holding
     * non-persistent data.
     */
    enum DATA_TYPE {
        PERSIST, NON_PERSIST
    }

    void addPublisher(ClientConnection client, GroupId group, String clientId, String datumId);

    void publishData(ClientConnection client, String dataId, String clientId, List<Swizzle> data, Revision revision);

    void publishSyncData(ClientConnection client, String dataId, String clientId, List<Swizzle> data,
                         Revision revision, String originalCsIp);

    void addSubscriber(ClientConnection client, GroupId group, String clientId);

    List<Swizzle> getData(GroupId group) throws Exception;

    Map<String, Swizzle> getDatumData(GroupId group) throws Exception;

    List<Swizzle> getPushData(GroupId group) throws Exception;

    List<GroupId> allDataGroups(DATA_TYPE dataType) throws Exception;
}
