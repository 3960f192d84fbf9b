/*
 * Holds one publisher's group, client id and latest RevisedData; data starts as null at the
 * uninitialized revision and is replaced, not mutated, on each publish.
 */
package com.alibaba.configcenter.registry.common.info;

import com.taobao.config.common.Revision;

class PubInfo {
    PubInfo(GroupId group, String clientId) {
        super();
        this.group = group;
        this.clientId = clientId;
        this.data = new RevisedData(null, Revision.UNINITIALIZED_REVISION);
    }
    final GroupId group;
    final String clientId;
    RevisedData data;
}
