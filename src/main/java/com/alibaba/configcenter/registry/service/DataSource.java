/*
 * Defines one data store under DataService. It mirrors DataService's operations, but publishData
 * takes a GroupId rather than a dataId, and allDataGroups takes no data-type filter.
 */
package com.alibaba.configcenter.registry.service;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.List;
import java.util.Map;

/**
 * One store of registry data behind the DataService.
 */
public interface DataSource {

    void addPublisher(ClientConnection client, GroupId group, String clientId, String datumId);

    void publishData(ClientConnection client, GroupId group, String clientID, List<Swizzle> data, Revision newRev);

    void addSubscriber(ClientConnection client, GroupId group, String clientId);

    List<Swizzle> getData(GroupId group) throws Exception;

    Map<String, Swizzle> getDatumData(GroupId group) throws Exception;

    List<Swizzle> getPushData(GroupId group) throws Exception;

    List<GroupId> allDataGroups() throws Exception;
}
