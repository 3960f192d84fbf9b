package com.alibaba.configcenter.registry.service.client;

/**
 * Match test over a dataId, a groupId and a client host id.
 */
interface Commond {

    /**
     * 过滤条件
     * 
     * @param dataId
     * @param groupId
     * @param clientHostId
     * @return true if matched
     */
    boolean filter(String dataId, String groupId, String clientHostId);
}
