/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

public class PublisherRegResultElement implements ProtocolElement {

    public String dataId;
    public String clientId;

    public PublisherRegResultElement(String dataId, String clientId) {
        this.dataId = dataId;
        this.clientId = clientId;
    }
}
