/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.impl;

import java.util.concurrent.atomic.AtomicLong;

/** One message on a connection: a request or the response to one, with its application body. */
public class ConnectionRequest {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id;
    private final boolean response;
    private final Object body;

    /** A new request with a new id. */
    public ConnectionRequest(Object appRequest) {
        this(NEXT_ID.incrementAndGet(), false, appRequest);
    }

    private ConnectionRequest(long id, boolean response, Object body) {
        this.id = id;
        this.response = response;
        this.body = body;
    }

    /** The response to the request with this id. */
    public static ConnectionRequest response(long id, Object body) {
        return new ConnectionRequest(id, true, body);
    }

    /** A request received from a peer, which keeps the peer's id. */
    public static ConnectionRequest received(long id, Object body) {
        return new ConnectionRequest(id, false, body);
    }

    public long getId() {
        return id;
    }

    public boolean isResponse() {
        return response;
    }

    public Object getBody() {
        return body;
    }
}
