/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

public class SubscriberRegElement implements ProtocolElement {

    public String dataId;
    public String clientId;

    public SubscriberRegElement(String dataId, String clientId) {
        this.dataId = dataId;
        this.clientId = clientId;
    }
}
