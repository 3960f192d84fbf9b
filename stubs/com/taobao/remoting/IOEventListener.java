/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

/** Marker for listeners given to a server. */
public interface IOEventListener {

    /** Told when connections open and close. Deliberately does not extend IOEventListener. */
    interface ConnectionLifecycleListener {

        void connectionOpened(Connection conn);

        void connectionClosed(Connection conn);
    }
}
