/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import com.taobao.config.common.Revision;

import java.util.ArrayList;
import java.util.List;

/** Data published by one publisher, at one revision. */
public class PublisherDataElement implements ProtocolElement {

    public String dataId;
    public String clientId;
    private Revision revision;
    private List<Swizzle> data;

    public PublisherDataElement(String dataId, String clientId, Revision revision, List<Swizzle> data) {
        this.dataId = dataId;
        this.clientId = clientId;
        this.revision = revision;
        this.data = (data == null) ? new ArrayList<>() : new ArrayList<>(data);
    }

    public Revision getRevision() {
        return revision;
    }

    public List<Swizzle> getShelteredData() {
        return data;
    }
}
