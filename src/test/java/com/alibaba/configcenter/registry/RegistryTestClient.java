/*
 * Connects to a local registry port and runs one daemon thread that reads framed messages, while
 * callers write packages through send, publish and subscribe. The reader answers each message that
 * is not a response with an empty response, then puts every element of each body, whether a
 * response or a push, on a shared queue. Tests drain that queue with next. Caller threads and the
 * reader share the output stream, so each write holds the client's monitor. close shuts the
 * socket, which makes the reader's blocking read throw and end its loop.
 */
package com.alibaba.configcenter.registry;

import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherDataElement;
import com.taobao.config.common.protocol.PublisherRegElement;
import com.taobao.config.common.protocol.PublisherRegReqPacket;
import com.taobao.config.common.protocol.SubscriberRegElement;
import com.taobao.config.common.protocol.SubscriberRegReqPacket;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.impl.ConnRequestSerialization;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A registry client for the tests: it speaks the README's wire format over a plain socket,
 * answers each push of the server and queues the elements of every answer and push it gets.
 */
public class RegistryTestClient implements Closeable {

    private final Socket socket;
    private final OutputStream out;
    private final ConnRequestSerialization serialization = new ConnRequestSerialization();
    private final BlockingQueue<ProtocolElement> received = new LinkedBlockingQueue<ProtocolElement>();

    public RegistryTestClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reader starts before the constructor returns, so answers and pushes are queued from
        // the first send on. As a daemon it does not keep the JVM alive when a test never calls
        // close.
        Thread reader = new Thread(() -> readLoop(in), "RegistryTestClient");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Puts the given elements, in order, into one package and writes it as a single request with
     * the fixed protocol byte. Being synchronized, it cannot interleave on the stream with the
     * reader's replies to pushes.
     */
    public synchronized void send(ProtocolElement... elements) throws IOException {
        ProtocolPackage pp = new ProtocolPackage();
        for (ProtocolElement element : elements) {
            pp.addElement(element);
        }
        serialization.serialize(new ConnectionRequest(pp), (byte) 2, out);
    }

    /**
     * The registration and the data element go in one package, so the server gets both together.
     * The client id doubles as the datum id, and the group travels as a "!Group" attribute. For
     * example, publish("d", "G", "c", 3, "x") registers c for d in G and sends text x at revision
     * 3.
     */
    public void publish(String dataId, String group, String clientId, long revision, String data) throws IOException {
        PublisherRegReqPacket reg = new PublisherRegReqPacket();
        reg.addElement(new PublisherRegElement(dataId, clientId, clientId));
        reg.addElement(new AttributeElement("!Group", group));
        List<Swizzle> datum = new ArrayList<Swizzle>();
        datum.add(new Swizzle(data));
        send(reg, new PublisherDataElement(dataId, clientId, new Revision(revision), datum));
    }

    public void subscribe(String dataId, String group, String clientId) throws IOException {
        SubscriberRegReqPacket reg = new SubscriberRegReqPacket();
        reg.addElement(new SubscriberRegElement(dataId, clientId));
        reg.addElement(new AttributeElement("!Group", group));
        send(reg);
    }

    /**
     * The next received element of that type, dropping the others before it; null after 10 s.
     */
    public <T> T next(Class<T> type) throws InterruptedException {
        // The 10 s budget counts from the call, not from each poll. If a poll yields a wrong type
        // after 3 s, the next poll waits at most about 7 s.
        long deadline = System.currentTimeMillis() + 10000;
        for (long left = 10000; left > 0; left = deadline - System.currentTimeMillis()) {
            ProtocolElement element = received.poll(left, TimeUnit.MILLISECONDS);
            // On timeout poll returns null, and isInstance(null) is false, so the loop simply ends
            // once no time is left.
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        return null;
    }

    /**
     * The texts that a push carries, plain or gzipped.
     */
    public static List<String> texts(UserDataElement push) throws IOException {
        List<String> texts = new ArrayList<String>();
        for (Object datum : push.data) {
            // A byte array is read as a gzip stream holding a JSON list of strings. Anything else
            // must be a Swizzle whose extracted value is a String, or a cast throws
            // ClassCastException.
            if (datum instanceof byte[]) {
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream((byte[]) datum));
                for (Object text : new ObjectMapper().readValue(gzip, List.class)) {
                    texts.add((String) text);
                }
            } else {
                texts.add((String) ((Swizzle) datum).extract());
            }
        }
        return texts;
    }

    /**
     * Each frame is a four-byte length, a protocol byte, a kind byte and an eight-byte id, then
     * the body. The length counts those ten header bytes plus the body, so a length of 25 leaves a
     * 15-byte body.
     */
    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                int length = in.readInt();
                byte protocol = in.readByte();
                byte kind = in.readByte();
                long id = in.readLong();
                byte[] body = new byte[length - 10];
                in.readFully(body);
                ConnectionRequest message = serialization.deserialize(protocol, kind, id, body);
                // A push gets an empty response with the same id and protocol, written under the
                // same lock as send. Responses to the client's own requests are not answered.
                if (!message.isResponse()) {
                    synchronized (this) {
                        serialization.serialize(ConnectionRequest.response(id, new ProtocolPackage()), protocol, out);
                    }
                }
                for (ProtocolElement element : (ProtocolPackage) message.getBody()) {
                    received.add(element);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
