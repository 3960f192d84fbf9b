/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common;

import java.io.Serializable;

/** A data revision number; revisions are ordered by their value. */
public class Revision implements Serializable, Comparable<Revision> {

    /** Lower than any revision a client can send. */
    public static final Revision UNINITIALIZED_REVISION = new Revision(Long.MIN_VALUE);

    private final long value;

    public Revision(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(Revision other) {
        return Long.compare(value, other.value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
