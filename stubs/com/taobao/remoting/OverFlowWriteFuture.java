/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

/** Holds the limit on queued, not yet written bytes per connection. */
public class OverFlowWriteFuture {

    private static volatile long threshold = 8L * 1024 * 1024;

    /** Removes the limit. */
    public static void clearThreshold() {
        threshold = Long.MAX_VALUE;
    }

    static boolean exceeds(long queuedBytes) {
        return queuedBytes > threshold;
    }
}
