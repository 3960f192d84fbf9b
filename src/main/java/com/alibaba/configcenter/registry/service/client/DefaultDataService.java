/*
 * Implements DataService by sending every write and read to one NonPersistDataSource built over
 * the given NonPersistDataMerge, whatever the group's persistence flag. Registration first
 * resolves the group through GroupId.getSingleton. Publishing data finds the group the client
 * registered under the data id and client id. Each submission is logged to DATAMONITOR, both when
 * the publisher is found and when it is not.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.service.DataService;
import com.alibaba.configcenter.registry.service.DataSource;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDataService implements DataService {

    /**
     * Logger named DATAMONITOR that records each data submission and whether its publisher was
     * found.
     */
    private final static Logger DATAMONITOR = LoggerFactory.getLogger("DATAMONITOR");

    private final DataSource nonPersistDS;

    public DefaultDataService(NonPersistDataMerge dataMerge) {
        this.nonPersistDS = new NonPersistDataSource(dataMerge);
    }

    @Override
    public void addPublisher(ClientConnection client, GroupId group, String clientId, String datumId) {
        group = matchingGroup(client, "publisher", group);
        this.nonPersistDS.addPublisher(client, group, clientId, datumId);
    }

    @Override
    public void publishData(ClientConnection client, String dataId, String clientId, List<Swizzle> data,
                            Revision revision) {
        // The group is looked up from the client's own registration for this data id and client
        // id. If no matching publisher was registered, the data is dropped and only logged.
        GroupId group = client.getGroupIdByClientId(dataId, clientId);
        if (null != group) {
            nonPersistDS.publishData(client, group, clientId, data, revision);
            DATAMONITOR.info("[data-submit-master] {}, {}, revision={}", new Object[] { client, group, revision });
        } else {
            DATAMONITOR.info("[data-submit-master] publisher not found. {}, {}, revision={}", new Object[] { client,
                    dataId, revision });
        }
    }

    /**
     * Same path as publishData for data relayed from another server; originalCsIp only appears in
     * the log.
     */
    @Override
    public void publishSyncData(ClientConnection client, String dataId, String clientId, List<Swizzle> data,
                                Revision revision, String originalCsIp) {
        GroupId group = client.getGroupIdByClientId(dataId, clientId);
        if (null != group) {
            nonPersistDS.publishData(client, group, clientId, data, revision);
            DATAMONITOR.info("[data-submit-slave] {}, {}, revision={} from {}", new Object[] { client, group, revision,
                    originalCsIp });
        } else {
            DATAMONITOR.info("[data-submit-slave] publisher not found. {}, {}, revision={} from {}", new Object[] {
                    client, dataId, revision, originalCsIp });
        }
    }

    @Override
    public void addSubscriber(ClientConnection client, GroupId group, String clientId) {
        group = matchingGroup(client, "subscriber", group);
        this.nonPersistDS.addSubscriber(client, group, clientId);
    }

    /**
     * Turns the per-datum map into a list of its values, in the map's iteration order.
     */
    @Override
    public List<Swizzle> getData(GroupId group) throws Exception {
        Map<String, Swizzle> datum2data = getDatumData(group);
        return new ArrayList<Swizzle>(datum2data.values());
    }

    @Override
    public Map<String, Swizzle> getDatumData(GroupId group) throws Exception {
        return nonPersistDS.getDatumData(group);
    }

    @Override
    public List<Swizzle> getPushData(GroupId group) throws Exception {
        return nonPersistDS.getPushData(group);
    }

    @Override
    public List<GroupId> allDataGroups(DATA_TYPE dataType) throws Exception {
        return this.nonPersistDS.allDataGroups();
    }

    /**
     * Passes the request's data id and group id through GroupId.getSingleton, so publisher and
     * subscriber registration both store the GroupId it returns for that pair.
     */
    private GroupId matchingGroup(ClientConnection client, String type, GroupId requestGroup) {
        return GroupId.getSingleton(requestGroup.dataId, requestGroup.groupId);
    }

}
