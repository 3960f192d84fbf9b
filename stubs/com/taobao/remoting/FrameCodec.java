/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.impl.ConnRequestSerialization;
import com.taobao.remoting.serialize.impl.SliceOutputStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/** MINA codec between frames on the wire and Frame objects; see ConnRequestSerialization. */
final class FrameCodec implements ProtocolCodecFactory {

    /** A message together with the protocol byte of its frame. */
    record Frame(byte protocol, ConnectionRequest request) {
    }

    /** protocol + kind + id. */
    private static final int HEADER = 1 + 1 + 8;
    /** Frames longer than this are treated as garbage. */
    private static final int MAX_LENGTH = 64 * 1024 * 1024;

    private final ConnRequestSerialization serialization = new ConnRequestSerialization();

    @Override
    public ProtocolEncoder getEncoder() {
        return new ProtocolEncoderAdapter() {
            @Override
            public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                Frame frame = (Frame) message;
                SliceOutputStream bout = new SliceOutputStream();
                serialization.serialize(frame.request(), frame.protocol(), bout);
                out.write(ByteBuffer.wrap(bout.toByteArray()));
            }
        };
    }

    @Override
    public ProtocolDecoder getDecoder() {
        return new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
                if (in.remaining() < 4) {
                    return false;
                }
                int length = in.getInt(in.position());
                if (length < HEADER || length > MAX_LENGTH) {
                    throw new ProtocolDecoderException("bad frame length " + length);
                }
                if (in.remaining() < 4 + length) {
                    return false;
                }
                in.getInt();
                byte protocol = in.get();
                byte kind = in.get();
                long id = in.getLong();
                byte[] body = new byte[length - HEADER];
                in.get(body);
                out.write(new Frame(protocol, serialization.deserialize(protocol, kind, id, body)));
                return true;
            }
        };
    }
}
