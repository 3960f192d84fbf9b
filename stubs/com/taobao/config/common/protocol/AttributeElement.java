/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

/** A named option such as "!Group", "!Persist" or "!ZIP". */
public class AttributeElement implements ProtocolElement {

    public String name;
    public Object value;

    public AttributeElement(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
