/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.util;

import java.lang.reflect.Field;

public class ReflectionUtil {

    /** Reads a declared field of obj's class or of one of its superclasses. */
    public static Object getPrivateField(Object obj, String name) {
        try {
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(obj);
                    }
                }
            }
            throw new NoSuchFieldException(name + " in " + obj.getClass().getName());
        } catch (Exception e) {
            throw new RuntimeException("cannot read field " + name, e);
        }
    }
}
