/*
 * Handles connection lifecycle events from the client server. When a connection opens, it may be
 * closed if the number of native clients has reached the configured limit. When a connection
 * closes, a ClientDisconnectJob is queued on the worker keyed by the remote address.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IncomingConnectionListener implements IOEventListener.ConnectionLifecycleListener {

    @Override
    public void connectionOpened(Connection conn) {
        log.info("[Connected] " + conn);

        int nativeConns = ClientConnectionWorker.allNativeClients.size();
        // The connection is closed only when both conditions hold. For example, with a limit of
        // 1000 and 1000 native clients, the new connection is closed if
        // ignoreClientConnectionsOverflow is true and kept otherwise.
        if (nativeConns >= ConfigSetting.maxClientConnections && ConfigSetting.ignoreClientConnectionsOverflow) {
            conn.close("\ufffd\ufffd\ufffd\ufffd\ufffd\u0631\ufffd\ufffd\ufffd\ufffd\u04e3\ufffd\ufffd\ufffd\u0328\ufffd\ufffd\ufffd\u04f9\ufffd\ufffd\ufffd "
                    + conn + " ,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd "
                    + ConfigSetting.maxClientConnections);
            log.info("[fire-close-connection] close {} when connection overload", new Object[] { conn });
        }
    }

    @Override
    public void connectionClosed(Connection conn) {
        normalConnClosed(conn);
    }

    void normalConnClosed(Connection conn) {
        // 关闭连接通知的时候，必须要丢进去队列，不能直接同步操作，否则会有异步问题
        ClientConnectionWorkers.dispatch(conn.getRemoteAddress(), new ClientDisconnectJob(conn));
    }


    private static final Logger log = LoggerFactory.getLogger(IncomingConnectionListener.class);
}
