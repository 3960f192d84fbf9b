/*
 * Converts objects to and from byte arrays with either Hessian or Java built-in serialization, and
 * bytes must be read back with the same format that wrote them. Failures are logged rather than
 * thrown, except for null input to the readers, which throws NullPointerException.
 */
package com.alibaba.configcenter.registry.common.util;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 序列化和反序列化的工具类
 * 
 */
public class SerializeUtils {

    static Logger logger = LoggerFactory.getLogger(SerializeUtils.class);

    /**
     * 序列化
     */
    public static byte[] hessianSerialize(Object object) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        HessianOutput ho = new HessianOutput(os);
        // On IOException the error is logged, and whatever bytes reached the buffer are still
        // returned, possibly partial or empty.
        try {
            ho.writeObject(object);
        } catch (IOException e) {
            logger.error("Serialize [{}] error. {}", object, e);
        }
        return os.toByteArray();
    }

    /**
     * 反序列化
     */
    public static Object hessianDeserialize(byte[] content) {
        if (content == null) {
            throw new NullPointerException();
        }
        ByteArrayInputStream is = new ByteArrayInputStream(content);
        HessianInput hi = new HessianInput(is);
        try {
            // A null return means either a failed read or a serialized null.
            return hi.readObject();
        } catch (IOException e) {
            logger.error("Deserialize [{}] error. {}", content, e);
            return null;
        }
    }

    /**
     * 直接从流中获取对象. 反序列化
     */
    public static Object hessianDeserialize(InputStream input) {
        if (input == null)
            throw new NullPointerException();
        HessianInput hi = new HessianInput(input);
        try {
            return hi.readObject();
        } catch (IOException e) {
            logger.error("Deserialize error. {}", e);
            return null;
        }
    }


    /**
     * 序列化
     */
    public static byte[] javaSerialize(Object object) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(byteStream);
            // As with the Hessian writer, a failure still returns the bytes written so far, which
            // may hold only the stream header.
            oos.writeObject(object);
        } catch (IOException e) {
            logger.error("Serialize [{}] error. {}", object, e);
        }
        return byteStream.toByteArray();
    }

    /**
     * 反序列化
     */
    public static Object javaDeserialize(byte[] content) {
        if (content == null) {
            throw new NullPointerException();
        }
        ByteArrayInputStream is = new ByteArrayInputStream(content);
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(is);
             return ois.readObject();
        } catch (Exception e) {
            logger.error("Deserialize [{}] error. {}", content, e);
            return null;
        }
    }
}
