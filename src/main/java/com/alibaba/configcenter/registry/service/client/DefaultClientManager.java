/*
 * Answers queries for publishers and subscribers by sending one task to every connection worker,
 * where each task scans that worker's connection snapshot, and then merging the returned lists.
 * The three regex patterns come from PatternCache and are combined into one ClientFilter.
 * Publishers are filtered inside each task by data id, group id and original host id. Subscribers
 * are collected unfiltered and filtered only after merging. If one worker's future fails, it is
 * logged and skipped, so the result can be partial.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.cache.PatternCache;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.common.info.RevisedData;
import com.alibaba.configcenter.registry.pojo.PurePublisherInfo;
import com.alibaba.configcenter.registry.pojo.PureSubscriberInfo;
import com.alibaba.configcenter.registry.service.DataService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClientManager implements ClientManager {

    private final static Logger logger = LoggerFactory.getLogger(DefaultClientManager.class);


    public DefaultClientManager(DataService dataservice) {
        this.dataService = dataservice;
    }

    private final DataService dataService;


    @Override
    public List<PurePublisherInfo> getPublisherInfo(String dataIdPattern, String groupIdPattern, String ipPattern)
                                                                                                                  throws Exception {
        final Pattern dataIdPn = PatternCache.getPattern(dataIdPattern);
        final Pattern groupIdPn = PatternCache.getPattern(groupIdPattern);
        final Pattern ipPn = PatternCache.getPattern(ipPattern);
        final ClientFilter filter = new ClientFilter(dataIdPn, groupIdPn, ipPn);
        // The same callable goes to every worker, and each call builds its own list from
        // ClientConnectionWorker.getWorker().allConnectionSnapshot().
        List<Future<List<PurePublisherInfo>>> futures =
            ClientConnectionWorkers.dispatchToAllWorkers(new Callable<List<PurePublisherInfo>>() {
                @Override
                public List<PurePublisherInfo> call() {
                    List<PurePublisherInfo> pubs = new LinkedList<PurePublisherInfo>();
                    for (ClientConnection client : ClientConnectionWorker.getWorker().allConnectionSnapshot()) {
                        // Each entry of a client's published data becomes one record, so a client
                        // publishing three groups gives three records.
                        for (Map.Entry<GroupId, RevisedData> entry : client.getPubData().entrySet()) {
                            GroupId group = entry.getKey();
                            String dataId = group.getDataId();
                            String groupId = group.getGroupId();
                            String hostId = client.originalHostId();
                            // Rejected entries are skipped before any record is built.
                            if (!filter.accept(dataId, groupId, hostId)) {
                                continue;
                            }
                            PurePublisherInfo info = new PurePublisherInfo();
                            info.setDataId(dataId);
                            info.setHostId(hostId);
                            info.setGroups(Arrays.asList(groupId));
                            info.setPersistent(group.isPersist());
                            // A connection that is not native is reported as a cluster publisher,
                            // and the host id also serves as the datum id.
                            info.setClusterPublisher(!client.isNative());
                            info.setDatumId(hostId);
                            info.setClientId(client.getPublisherClientId(group));
                            // The record carries the data taken from the RevisedData, wrapped as a
                            // one-element list.
                            info.setData(Arrays.asList(entry.getValue().getExtractData()));
                            pubs.add(info);
                        }
                    }
                    return pubs;
                }
            });
        List<PurePublisherInfo> pubs = new LinkedList<PurePublisherInfo>();
        // future.get() blocks until that worker finishes. If one worker fails, its records are
        // left out but the others are kept.
        for (Future<List<PurePublisherInfo>> future : futures) {
            try {
                pubs.addAll(future.get());
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
        return pubs;
    }


    @Override
    public List<PureSubscriberInfo> getSubscriberInfo(String dataIdPattern, String groupIdPattern, String ipPattern)
                                                                                                                    throws Exception {
        final Pattern dataIdPn = PatternCache.getPattern(dataIdPattern);
        final Pattern groupIdPn = PatternCache.getPattern(groupIdPattern);
        final Pattern ipPn = PatternCache.getPattern(ipPattern);
        final ClientFilter filter = new ClientFilter(dataIdPn, groupIdPn, ipPn);
        List<Future<List<PureSubscriberInfo>>> futures =
            ClientConnectionWorkers.dispatchToAllWorkers(new Callable<List<PureSubscriberInfo>>() {
                @Override
                public List<PureSubscriberInfo> call() {
                    List<PureSubscriberInfo> subs = new LinkedList<PureSubscriberInfo>();
                    for (ClientConnection client : ClientConnectionWorker.getWorker().allConnectionSnapshot()) {
                        // Every subscribed group of every connection becomes a record, with no
                        // filtering inside the task.
                        for (GroupId group : client.getSubscribers()) {
                            PureSubscriberInfo info = new PureSubscriberInfo();
                            info.setDataId(group.getDataId());
                            info.setGroups(Arrays.asList(group.groupId));
                            info.setHostId(client.originalHostId());
                            // The client id comes from client.getSubscriberClientId(group).
                            info.setClientId(client.getSubscriberClientId(group));
                            subs.add(info);
                        }
                    }
                    return subs;
                }
            });
        List<PureSubscriberInfo> subs = new LinkedList<PureSubscriberInfo>();
        for (Future<List<PureSubscriberInfo>> future : futures) {
            try {
                subs.addAll(future.get());
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }

        // Subscribers are filtered after merging, using the one-argument accept on each record.
        // Rejected records are removed in place through the iterator.
        for (Iterator<PureSubscriberInfo> iter = subs.iterator(); iter.hasNext();) {
            if (!filter.accept(iter.next())) {
                iter.remove();
            }
        }

        return subs;
    }

}
