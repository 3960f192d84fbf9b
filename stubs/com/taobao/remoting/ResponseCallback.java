/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import java.util.concurrent.Executor;

/** Receives the outcome of Connection.invokeWithCallback: exactly one of the two methods runs. */
public interface ResponseCallback {

    /** Where handleResponse / onRemotingException are run. */
    Executor getExecutor();

    void handleResponse(Object appResponse);

    void onRemotingException(int errorType, String errorMsg);
}
