/*
 * Declares the two queries that list live publishers and subscribers whose dataId, group and IP
 * match the given pattern strings. Either query may throw any exception.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.pojo.PurePublisherInfo;
import com.alibaba.configcenter.registry.pojo.PureSubscriberInfo;

import java.util.List;

/**
 * Queries over the connected clients.
 */
public interface ClientManager {

    List<PurePublisherInfo> getPublisherInfo(String dataIdPattern, String groupIdPattern, String ipPattern)
            throws Exception;

    List<PureSubscriberInfo> getSubscriberInfo(String dataIdPattern, String groupIdPattern, String ipPattern)
            throws Exception;
}
