/*
 * Interns objects in one static ConcurrentHashMap keyed by equals and hashCode: getSingleton
 * returns the first stored instance equal to its argument, or stores and returns the argument
 * itself. Entries stay until remove is called, and null arguments throw.
 */
package com.alibaba.configcenter.registry.common.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SingletonRepository {
    public static <T> T getSingleton(T obj) {
        Object previous = shared.putIfAbsent(obj, obj);
        return null == previous ? obj : (T) previous;
    }
    
    public static int size() {
        return shared.size();
    }
    
    public static Iterator<Object> readonlyIterator() {
        return ReadonlyIterator.wrap(shared.keySet().iterator());
    }
    
    public static void remove(Object obj) {
        shared.remove(obj);
    }

    private static final ConcurrentHashMap<Object, Object> shared = new ConcurrentHashMap<Object, Object>(65536);
}
