/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import java.util.List;

/** Entry point: creates servers. */
public class Remoting {

    private static final Remoting SERVER_MGR = new Remoting();

    private Remoting() {
    }

    public static Remoting serverMgr() {
        return SERVER_MGR;
    }

    /**
     * Starts a new server listening on bindAddress:port (null or "" for all addresses).
     * Throws RuntimeException if it cannot bind.
     */
    public RemotingServer getServer(String bindAddress, int port, List<IOEventListener> listeners,
            List<RequestProcessor<?>> processors) {
        return new RemotingServer(bindAddress, port, listeners, processors);
    }
}
