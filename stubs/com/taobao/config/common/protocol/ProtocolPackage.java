/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/** An ordered batch of protocol elements: the body of every request and response. */
public class ProtocolPackage implements Iterable<ProtocolElement>, Serializable {

    private final ArrayList<ProtocolElement> elements = new ArrayList<>();

    public void addElement(ProtocolElement element) {
        elements.add(element);
    }

    public int countElements() {
        return elements.size();
    }

    @Override
    public Iterator<ProtocolElement> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ProtocolPackage[");
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.get(i);
            sb.append(i == 0 ? "" : ", ").append(e == null ? "null" : e.getClass().getSimpleName());
        }
        return sb.append(']').toString();
    }
}
