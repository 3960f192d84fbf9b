/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import com.taobao.config.common.Revision;

/** Acknowledges a PublisherDataElement. */
public class UserDataResultElement implements ProtocolElement {

    public String dataId;
    public String clientId;
    public Revision revision;

    public UserDataResultElement(PublisherDataElement answered) {
        if (answered != null) {
            this.dataId = answered.dataId;
            this.clientId = answered.clientId;
            this.revision = answered.getRevision();
        }
    }
}
