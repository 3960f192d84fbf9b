/*
 * Carries one publisher's fields for the registry's REST query answers, with a getter and setter
 * for each.
 */
package com.alibaba.configcenter.registry.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * A live publisher, as the registry's REST query lists it.
 */
public class PurePublisherInfo {

    private String dataId;
    private String hostId;
    /**
     * A list of group names; null until it is set.
     */
    private List<String> groups;
    private boolean persistent;
    private boolean clusterPublisher;
    private String datumId;
    private String clientId;
    /**
     * The published items as Serializable values; setData keeps the list it is given rather than a
     * copy.
     */
    private List<Serializable> data;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isClusterPublisher() {
        return clusterPublisher;
    }

    public void setClusterPublisher(boolean clusterPublisher) {
        this.clusterPublisher = clusterPublisher;
    }

    public String getDatumId() {
        return datumId;
    }

    public void setDatumId(String datumId) {
        this.datumId = datumId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<Serializable> getData() {
        return data;
    }

    public void setData(List<Serializable> data) {
        this.data = data;
    }
}
