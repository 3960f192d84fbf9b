/*
 * Serves non-persistent data as a DataSource: publisher, subscriber and data writes go straight
 * onto the ClientConnection, while reads delegate to NonPersistDataMerge, which merges each
 * group's data across its contributing connections keyed by host id.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.service.DataSource;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NonPersistDataSource implements DataSource {

    NonPersistDataSource(NonPersistDataMerge dataMerge) {
        this.dataMerge = dataMerge;
    }

    @Override
    public void addPublisher(ClientConnection client, GroupId group, String clientId, String datumId) {
        client.addPublisher(group, clientId);
    }

    @Override
    public void publishData(ClientConnection client, GroupId group, String clientID,
                            List<Swizzle> data, Revision newRev) {
        // An empty publish means the publisher is withdrawn; otherwise only the first element is
        // stored and any further elements are ignored.
        if (data.isEmpty()) {
            client.removePublisher(group, clientID);
            return;
        }
        client.publishData(group, data.get(0), newRev);
    }

    @Override
    public void addSubscriber(ClientConnection client, GroupId group, String clientId) {
        client.addSubscriber(group, clientId);
    }

    @Override
    public List<Swizzle> getData(GroupId group) throws Exception {
        // Values of the merged map, copied into a list in HashMap iteration order.
        return new ArrayList<Swizzle>(getDatumData(group).values());
    }

    @Override
    public Map<String, Swizzle> getDatumData(GroupId group) {
        return dataMerge.getDatumData(group);
    }

    @Override
    public List<Swizzle> getPushData(GroupId group) throws Exception {
        // Returns the same values as getData, collected into a LinkedList.
        List<Swizzle> result = new LinkedList<Swizzle>();

        Map<String, Swizzle> datum2data = getDatumData(group);
        for (Map.Entry<String, Swizzle> entry : datum2data.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }

    @Override
    public List<GroupId> allDataGroups() throws Exception {
        return dataMerge.allDataGroup();
    }

    static String getIp(String hostId) {
        int idx = hostId.indexOf(':');
        return idx >= 0 ? hostId.substring(0, idx) : hostId;
    }

    private final static Logger log = LoggerFactory.getLogger(NonPersistDataSource.class);
    final NonPersistDataMerge dataMerge;
}
