/*
 * Reads the private "bytes" and "serialization" fields of Swizzle by reflection, with both Field
 * handles looked up once in static blocks, and compares Swizzle values by those two fields. A
 * missing field makes class initialization fail with a RuntimeException, and a later access
 * failure is rethrown the same way.
 */
package com.alibaba.configcenter.registry.common.util;

import com.taobao.config.common.protocol.Swizzle;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class SwizzleUtil {

    private static final Field f_bytes;
    static {
        try {
            f_bytes = Swizzle.class.getDeclaredField("bytes");
            f_bytes.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private static final Field f_serialization;
    static {
        try {
            f_serialization = Swizzle.class.getDeclaredField("serialization");
            f_serialization.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static byte[] getBytes(Swizzle swizzle) {
        try {
            return (byte[]) f_bytes.get(swizzle);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static int getSerialization(Swizzle swizzle) {
        try {
            return (Integer) f_serialization.get(swizzle);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Order matters: lists are equal only when they have the same length and each position
     * matches; the same reference or both null counts as equal, and exactly one null as not equal.
     */
    public static boolean equals(List<Swizzle> datumA, List<Swizzle> datumB) {
        if (datumA == datumB) {
            return true;
        }
        if (null == datumA || null == datumB) {
            return false;
        }
        if (datumA.size() != datumB.size()) {
            return false;
        } else {
            for (int i = 0; i < datumA.size(); i++) {
                if (false == equals(datumA.get(i), datumB.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
    
    public static boolean equals(Swizzle a, Swizzle b) {
        if (a == b) {
            return true;
        }
        if (null == a || null == b) {
            return false;
        }
        // Two swizzles are equal when their serialization codes match and their byte arrays have
        // identical contents.
        return getSerialization(a) == getSerialization(b)
                && Arrays.equals(getBytes(a), getBytes(b));
    }

}
