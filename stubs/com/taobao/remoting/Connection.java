/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.util.DIYExecutor;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP connection (one MINA session). It can send requests to the peer and match the peer's
 * responses to them. Error codes given to ResponseCallback.onRemotingException: 1 time-out,
 * 2 too many bytes queued for writing, 3 not connected, 4 unsupported protocol.
 */
public class Connection {

    private static final Logger log = LoggerFactory.getLogger(Connection.class);
    private static final String SESSION_KEY = Connection.class.getName();
    private static final int TIMEOUT = 1;
    private static final int OVERFLOW = 2;
    private static final int NOT_CONNECTED = 3;
    private static final int BAD_PROTOCOL = 4;
    private static final byte HESSIAN2 = 2;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "remoting-timeout");
        t.setDaemon(true);
        return t;
    });

    private final IoSession session;
    private final String remoteAddress;
    private final int remotePort;
    private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
    private volatile byte lastRequestProtocol = HESSIAN2;

    Connection(IoSession session) {
        this.session = session;
        InetSocketAddress addr = (InetSocketAddress) session.getRemoteAddress();
        remoteAddress = addr.getAddress() != null ? addr.getAddress().getHostAddress() : addr.getHostString();
        remotePort = addr.getPort();
        session.setAttribute(SESSION_KEY, this);
    }

    /** The Connection of a session, created on first use. */
    static Connection of(IoSession session) {
        synchronized (session) {
            Connection conn = (Connection) session.getAttribute(SESSION_KEY);
            return conn != null ? conn : new Connection(session);
        }
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteSocket() {
        return remoteAddress + ":" + remotePort;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    public void close(String reason) {
        log.info("closing {}: {}", this, reason);
        session.close();
    }

    /** Protocol of the last request received from the peer (2 before any). */
    public byte lastRequestProtocol() {
        return lastRequestProtocol;
    }

    public Connection getClient() {
        return this;
    }

    /**
     * Sends request to the peer. The callback gets the peer's response, or an error if none
     * arrives within control.getTimeout() ms or if the request cannot be sent.
     */
    public void invokeWithCallback(Object request, ResponseCallback callback, RequestControl control) {
        byte protocol = control.getProtocol();
        if (protocol != HESSIAN2) {
            fail(callback, BAD_PROTOCOL, "unsupported protocol " + protocol);
            return;
        }
        if (!session.isConnected()) {
            fail(callback, NOT_CONNECTED, "not connected: " + this);
            return;
        }
        int queued = session.getScheduledWriteBytes();
        if (OverFlowWriteFuture.exceeds(queued)) {
            fail(callback, OVERFLOW, "write overflow: " + queued + " bytes queued on " + this);
            return;
        }
        ConnectionRequest req = new ConnectionRequest(request);
        long id = req.getId();
        long timeout = control.getTimeout();
        Pending p = new Pending(callback);
        pending.put(id, p);
        p.timer = TIMER.schedule(() -> {
            if (pending.remove(id, p)) {
                fail(callback, TIMEOUT, "timeout: no response to request " + id + " from " + this
                        + " within " + timeout + " ms");
            }
        }, timeout, TimeUnit.MILLISECONDS);
        session.write(new FrameCodec.Frame(protocol, req));
    }

    /** Remembers the protocol of a request that arrived from the peer. */
    void requestArrived(byte protocol) {
        lastRequestProtocol = protocol;
    }

    /** Sends a response frame to the peer. */
    void respond(long id, byte protocol, Object body) {
        session.write(new FrameCodec.Frame(protocol, ConnectionRequest.response(id, body)));
    }

    /** Completes the pending invocation that the response answers, unless it timed out. */
    void responseArrived(ConnectionRequest resp) {
        Pending p = pending.remove(resp.getId());
        if (p == null) {
            log.warn("response {} from {} matches no pending request (late or unknown)", resp.getId(), this);
            return;
        }
        ScheduledFuture<?> timer = p.timer;
        if (timer != null) {
            timer.cancel(false);
        }
        run(p.callback, () -> p.callback.handleResponse(resp.getBody()));
    }

    private void fail(ResponseCallback callback, int code, String msg) {
        run(callback, () -> callback.onRemotingException(code, msg));
    }

    /** Runs task on the callback's executor; a failure there is only logged. */
    private void run(ResponseCallback callback, Runnable task) {
        Executor executor = callback.getExecutor();
        try {
            (executor == null ? DIYExecutor.getInstance() : executor).execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log.error("response callback failed on " + this, e);
                }
            });
        } catch (RejectedExecutionException e) {
            log.error("response callback rejected on {}: {}", this, e.toString());
        }
    }

    @Override
    public String toString() {
        return "Connection[" + getRemoteSocket() + "]";
    }

    private static final class Pending {
        final ResponseCallback callback;
        volatile ScheduledFuture<?> timer;

        Pending(ResponseCallback callback) {
            this.callback = callback;
        }
    }
}
