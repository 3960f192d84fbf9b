/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import java.util.ArrayList;
import java.util.Iterator;

/** A registration request that groups several elements (registration element plus attributes). */
public class DataClientRegReqPacket implements ProtocolElement, Iterable<ProtocolElement> {

    private final ArrayList<ProtocolElement> elements = new ArrayList<>();

    public void addElement(ProtocolElement element) {
        elements.add(element);
    }

    @Override
    public Iterator<ProtocolElement> iterator() {
        return elements.iterator();
    }
}
