/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

/** Per-call options of Connection.invokeWithCallback. */
public interface RequestControl {

    byte getProtocol();

    /** Milliseconds to wait for the response. */
    long getTimeout();
}
