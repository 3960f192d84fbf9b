/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting;

import java.util.concurrent.Executor;

/** Handles incoming requests whose body is an instance of interest(). */
public interface RequestProcessor<T> {

    void handleRequest(T request, AppResponseOutput output);

    Executor getExecutor();

    Class<T> interest();

    /** Called instead of handleRequest when getExecutor() rejects the task. */
    void onRejectedExecutionException(T appRequest, AppResponseOutput respOut);

    /** Sends the response to one request. */
    interface AppResponseOutput {

        Connection getConnection();

        void write(Object response);
    }
}
