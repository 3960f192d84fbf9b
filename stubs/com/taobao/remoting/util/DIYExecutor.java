/* Stand-in for the absent com.taobao remoting library: own minimal implementation. */
package com.taobao.remoting.util;

import java.util.concurrent.Executor;

/** Runs each task at once in the calling thread. */
public class DIYExecutor implements Executor {

    private static final DIYExecutor INSTANCE = new DIYExecutor();

    public static DIYExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
