/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

public class PublisherRegElement implements ProtocolElement {

    public String dataId;
    public String clientId;
    public String datumId;

    public PublisherRegElement(String dataId, String clientId, String datumId) {
        this.dataId = dataId;
        this.clientId = clientId;
        this.datumId = datumId;
    }
}
