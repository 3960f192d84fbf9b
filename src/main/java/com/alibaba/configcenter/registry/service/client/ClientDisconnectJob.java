/*
 * Runs once for a closed connection. It removes that connection's client from the worker returned
 * by ClientConnectionWorker.getWorker(). When the worker had such a client, it fires a
 * ClientDisconnectedEvent that carries the removed client.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.event.EventDispatcher;
import com.alibaba.configcenter.registry.common.event.Events;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.taobao.remoting.Connection;

/**
 * Forgets a closed connection's client on its worker; its publishers leave their groups through
 * ClientDisconnectedEvent.
 */
class ClientDisconnectJob implements Runnable {

    private final Connection conn;

    ClientDisconnectJob(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void run() {
        ClientConnection client = ClientConnectionWorker.getWorker().removeNativeClient(conn);
        // A null result means the worker held no client for this connection, so no event is fired.
        if (client != null) {
            EventDispatcher.fireEvent(new Events.ClientDisconnectedEvent(client));
        }
    }
}
