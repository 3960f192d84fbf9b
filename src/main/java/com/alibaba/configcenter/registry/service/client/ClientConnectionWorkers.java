/*
 * A fixed pool with one worker per available processor, and never fewer than two. dispatch picks a
 * worker from the key's hash, so jobs with the same key run one after another on one thread.
 * dispatchToAllWorkers submits the same callable to every worker and returns one future per
 * worker.
 */
package com.alibaba.configcenter.registry.service.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The fixed set of client workers. Jobs with the same key always run on the same worker, in order.
 */
public class ClientConnectionWorkers {

    private static final ClientConnectionWorker[] WORKERS = new ClientConnectionWorker[Math.max(2,
            Runtime.getRuntime().availableProcessors())];

    static {
        for (int i = 0; i < WORKERS.length; i++) {
            WORKERS[i] = new ClientConnectionWorker("ClientConnectionWorker-" + i);
        }
    }

    public static void dispatch(String key, Runnable job) {
        // floorMod keeps the index non-negative when the hash is negative; for example, a hash of
        // -7 with 4 workers gives index 1.
        WORKERS[Math.floorMod(key.hashCode(), WORKERS.length)].executor.execute(job);
    }

    public static <T> List<Future<T>> dispatchToAllWorkers(Callable<T> callable) {
        List<Future<T>> futures = new ArrayList<Future<T>>(WORKERS.length);
        for (ClientConnectionWorker worker : WORKERS) {
            futures.add(worker.executor.submit(callable));
        }
        return futures;
    }
}
