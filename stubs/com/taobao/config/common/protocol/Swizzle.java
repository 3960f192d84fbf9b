/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/** An object kept in serialized form (Hessian 2), so it can be passed on without decoding. */
public class Swizzle implements Serializable {

    public static final int HESSIAN2 = 2;

    private static final SerializerFactory FACTORY = new SerializerFactory();

    private byte[] bytes;
    private int serialization;

    public Swizzle(Serializable obj) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Hessian2Output out = new Hessian2Output(bout);
            out.setSerializerFactory(FACTORY);
            out.writeObject(obj);
            out.flush();
            this.bytes = bout.toByteArray();
            this.serialization = HESSIAN2;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize the value", e);
        }
    }

    public Object extract() throws IOException {
        if (serialization != HESSIAN2) {
            throw new IOException("unsupported serialization " + serialization);
        }
        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bytes));
        in.setSerializerFactory(FACTORY);
        return in.readObject();
    }

    @Override
    public String toString() {
        try {
            return "Swizzle[" + extract() + "]";
        } catch (IOException e) {
            return "Swizzle[" + bytes.length + " bytes, " + e + "]";
        }
    }
}
