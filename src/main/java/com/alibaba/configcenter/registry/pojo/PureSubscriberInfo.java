/*
 * Carries one subscriber's dataId, groups, host and client id for the registry's REST query
 * answers, each with a getter and setter.
 */
package com.alibaba.configcenter.registry.pojo;

import java.util.List;

/**
 * A live subscriber, as the registry's REST query lists it.
 */
public class PureSubscriberInfo {

    private String dataId;
    /**
     * The list is kept as given rather than copied, and it is null until set.
     */
    private List<String> groups;
    private String hostId;
    private String clientId;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
