/*
 * Each worker runs one daemon thread and tracks the client connections it owns. The thread factory
 * binds the worker to its thread through a ThreadLocal, so getWorker tells a running job which
 * worker it is on. Each connection is recorded twice: in the worker's plain HashMap, used only on
 * its own thread, and in the concurrent map shared by all workers.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.taobao.remoting.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread and the native clients whose jobs it runs. Its own map is touched only on its
 * thread; allNativeClients holds the clients of every worker.
 */
public class ClientConnectionWorker {

    /**
     * Concurrent because every worker thread writes to it while other threads may iterate it
     * through globalNativeClientsIter.
     */
    public static final Map<Connection, ClientConnection> allNativeClients = new ConcurrentHashMap<Connection, ClientConnection>();

    private static final ThreadLocal<ClientConnectionWorker> CURRENT = new ThreadLocal<ClientConnectionWorker>();

    final ExecutorService executor;

    private final Map<Connection, ClientConnection> nativeClients = new HashMap<Connection, ClientConnection>();

    ClientConnectionWorker(final String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            // Wraps the task so that CURRENT is set on the new thread before its first job runs.
            Thread t = new Thread(() -> {
                CURRENT.set(this);
                r.run();
            }, name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The worker whose thread is running; null off the worker threads.
     */
    public static ClientConnectionWorker getWorker() {
        return CURRENT.get();
    }

    public static Iterator<ClientConnection> globalNativeClientsIter() {
        return allNativeClients.values().iterator();
    }

    /**
     * Returns the ClientConnection this worker already has for the connection, or else creates one
     * and records it in both maps. It must run on this worker's thread.
     */
    public ClientConnection addNativeClient(Connection conn) {
        ClientConnection client = nativeClients.get(conn);
        if (client == null) {
            client = new ClientConnection(conn);
            nativeClients.put(conn, client);
            allNativeClients.put(conn, client);
        }
        return client;
    }

    ClientConnection removeNativeClient(Connection conn) {
        allNativeClients.remove(conn);
        return nativeClients.remove(conn);
    }

    public List<ClientConnection> allConnectionSnapshot() {
        // Returns a copy, so the caller can iterate it while the worker's thread adds or removes
        // clients; the copy itself must still be taken on that thread.
        return new ArrayList<ClientConnection>(nativeClients.values());
    }
}
