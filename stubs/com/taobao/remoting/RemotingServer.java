/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import com.taobao.remoting.IOEventListener.ConnectionLifecycleListener;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.util.DIYExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A bound TCP server: dispatches incoming requests to processors and completes responses. */
public final class RemotingServer {

    private static final Logger log = LoggerFactory.getLogger(RemotingServer.class);

    private final IoAcceptor acceptor;
    private final List<ConnectionLifecycleListener> lifecycleListeners = new ArrayList<>();
    private final List<RequestProcessor<?>> processors;

    RemotingServer(String bindAddress, int port, List<IOEventListener> listeners,
            List<RequestProcessor<?>> processors) {
        // Listeners are checked one by one: callers may put lifecycle listeners into the raw list.
        for (Object listener : (listeners == null ? List.of() : (List<?>) listeners)) {
            if (listener instanceof ConnectionLifecycleListener l) {
                lifecycleListeners.add(l);
            }
        }
        this.processors = processors == null ? List.of() : new ArrayList<>(processors);
        InetSocketAddress address = (bindAddress == null || bindAddress.isEmpty())
                ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port);

        ByteBuffer.setUseDirectBuffers(false);
        ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
        ExecutorService io = Executors.newCachedThreadPool();
        SocketAcceptor socketAcceptor = new SocketAcceptor(Runtime.getRuntime().availableProcessors() + 1, io);
        SocketAcceptorConfig config = socketAcceptor.getDefaultConfig();
        config.setReuseAddress(true);
        config.setThreadModel(ThreadModel.MANUAL);
        config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FrameCodec()));
        try {
            socketAcceptor.bind(address, new Handler());
        } catch (IOException e) {
            io.shutdown();
            throw new RuntimeException("cannot bind " + address, e);
        }
        this.acceptor = socketAcceptor;
        log.info("remoting server listening on {}", address);
    }

    private final class Handler extends IoHandlerAdapter {

        @Override
        public void sessionOpened(IoSession session) {
            tellListeners(Connection.of(session), true);
        }

        @Override
        public void sessionClosed(IoSession session) {
            tellListeners(Connection.of(session), false);
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            FrameCodec.Frame frame = (FrameCodec.Frame) message;
            Connection conn = Connection.of(session);
            ConnectionRequest req = frame.request();
            if (req.isResponse()) {
                conn.responseArrived(req);
                return;
            }
            conn.requestArrived(frame.protocol());
            Object body = req.getBody();
            for (RequestProcessor<?> processor : processors) {
                if (processor.interest().isInstance(body)) {
                    dispatch(processor, body, new Output(conn, req.getId(), frame.protocol()));
                    return;
                }
            }
            log.warn("no processor for {} from {}, dropped",
                    body == null ? "null" : body.getClass().getName(), conn);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Connection conn = Connection.of(session);
            log.warn("closing {} after error: {}", conn, cause.toString());
            session.close();
        }
    }

    private void tellListeners(Connection conn, boolean opened) {
        for (ConnectionLifecycleListener l : lifecycleListeners) {
            try {
                if (opened) {
                    l.connectionOpened(conn);
                } else {
                    l.connectionClosed(conn);
                }
            } catch (RuntimeException e) {
                log.error("lifecycle listener failed for " + conn, e);
            }
        }
    }

    private static <T> void dispatch(RequestProcessor<T> processor, Object body, Output output) {
        T request = processor.interest().cast(body);
        Runnable task = () -> {
            try {
                processor.handleRequest(request, output);
            } catch (RuntimeException e) {
                log.error("request processor failed on " + output.conn, e);
            }
        };
        Executor executor = processor.getExecutor();
        try {
            (executor == null ? DIYExecutor.getInstance() : executor).execute(task);
        } catch (RejectedExecutionException e) {
            processor.onRejectedExecutionException(request, output);
        }
    }

    private record Output(Connection conn, long id, byte protocol) implements RequestProcessor.AppResponseOutput {

        @Override
        public Connection getConnection() {
            return conn;
        }

        @Override
        public void write(Object response) {
            conn.respond(id, protocol, response);
        }
    }
}
