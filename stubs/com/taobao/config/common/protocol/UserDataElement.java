/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import com.taobao.config.common.Revision;

import java.util.ArrayList;
import java.util.List;

/** Data pushed to subscribers. */
public class UserDataElement implements ProtocolElement {

    public String dataId;
    public Revision revision;
    public List<Object> data = new ArrayList<>();
    public String[] clientIds;

    public UserDataElement(String dataId, Revision revision) {
        this.dataId = dataId;
        this.revision = revision;
    }

    public void addData(List<?> list) {
        data.addAll(list);
    }
}
