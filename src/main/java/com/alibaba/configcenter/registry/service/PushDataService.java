/*
 * Defines scheduling a push of a group's data to one subscriber connection or to all of them, and
 * reports task and pending counts as strings.
 */
package com.alibaba.configcenter.registry.service;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;

/**
 * Pushes a group's data to its subscribers.
 */
public interface PushDataService {

    void scheduleSinglePush(GroupId group, ClientConnection dest);

    void scheduleAllPush(GroupId group);

    String getTaskCount();

    String getPendingPushCount();
}
