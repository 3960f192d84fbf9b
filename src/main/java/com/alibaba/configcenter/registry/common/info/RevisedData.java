/*
 * Pairs a published payload with its revision, with both fields final. getData always hands back a
 * Swizzle, wrapping a raw value on each call, while getExtractData returns the value as stored.
 */
package com.alibaba.configcenter.registry.common.info;

import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.io.Serializable;
import java.util.Properties;

public final class RevisedData implements Serializable{
    public RevisedData(Serializable data, Revision revision) {
        super();
        this.data = data;
        this.revision = revision;
    }
    public Serializable getData() {
	  // A value that isn't already a Swizzle, such as a String stored by publishData, gets a new
	  // wrapper on every call.
	  return (data instanceof Swizzle) ? data : new Swizzle(data);
    }

    public Serializable getExtractData() {
        return data;
    }

    public Revision getRevision() {
        return revision;
    }
    
    public static boolean isSupportDataType(Serializable data) {
        // Only the exact String or Properties classes qualify, so a Properties subclass is
        // rejected; a null argument throws.
        return (data.getClass() == String.class) || (data.getClass() == Properties.class);
    }
    
    private final Serializable data;
    private final Revision revision;
    private static final long serialVersionUID = 1L;
}
