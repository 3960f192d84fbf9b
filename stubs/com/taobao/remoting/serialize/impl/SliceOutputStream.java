/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.serialize.impl;

import java.io.ByteArrayOutputStream;

/** A growable in-memory output stream that frames are written into. */
public class SliceOutputStream extends ByteArrayOutputStream {
}
