/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.impl;

import com.taobao.remoting.RequestControl;

public class RequestControlImpl implements RequestControl {

    private final byte protocol;
    private final long timeoutMs;

    public RequestControlImpl(byte protocol, long timeoutMs) {
        this.protocol = protocol;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public byte getProtocol() {
        return protocol;
    }

    @Override
    public long getTimeout() {
        return timeoutMs;
    }
}
