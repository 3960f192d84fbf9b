/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import java.io.Serializable;

/** Marker for anything that can be carried in a ProtocolPackage. */
public interface ProtocolElement extends Serializable {
}
