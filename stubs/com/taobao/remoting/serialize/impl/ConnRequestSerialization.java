/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.serialize.impl;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.remoting.impl.ConnectionRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes and reads frames. All integers are big-endian:
 * int32 length of the rest, byte protocol (2 = Hessian 2), byte kind (0 = request,
 * 1 = response), int64 id, then the Hessian 2 encoding of the body object.
 */
public class ConnRequestSerialization {

    private static final byte HESSIAN2 = 2;
    private static final byte REQUEST = 0;
    private static final byte RESPONSE = 1;
    private static final SerializerFactory FACTORY = new SerializerFactory();

    /** Writes one whole frame to out. */
    public void serialize(ConnectionRequest req, byte protocol, OutputStream out) throws IOException {
        checkProtocol(protocol);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Hessian2Output hout = new Hessian2Output(body);
        hout.setSerializerFactory(FACTORY);
        hout.writeObject(req.getBody());
        hout.flush();
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(1 + 1 + 8 + body.size());
        dout.writeByte(protocol);
        dout.writeByte(req.isResponse() ? RESPONSE : REQUEST);
        dout.writeLong(req.getId());
        body.writeTo(dout);
        dout.flush();
    }

    /** Builds the message from the fields of a frame that has been read. */
    public ConnectionRequest deserialize(byte protocol, byte kind, long id, byte[] body) throws IOException {
        checkProtocol(protocol);
        if (kind != REQUEST && kind != RESPONSE) {
            throw new IOException("unknown frame kind " + kind);
        }
        Hessian2Input hin = new Hessian2Input(new ByteArrayInputStream(body));
        hin.setSerializerFactory(FACTORY);
        Object obj = hin.readObject();
        return kind == RESPONSE ? ConnectionRequest.response(id, obj) : ConnectionRequest.received(id, obj);
    }

    private static void checkProtocol(byte protocol) throws IOException {
        if (protocol != HESSIAN2) {
            throw new IOException("unsupported protocol " + protocol);
        }
    }
}
