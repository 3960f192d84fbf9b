/*
 * Computes a server statistics snapshot by walking the native and cluster client iterators of the
 * shared ClientConnectionWorker and summing their counts into a fresh ServerStatCount.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.info.ClientConnection;

import java.util.Iterator;
import java.util.concurrent.Callable;

class WorkerCountTask implements Callable<ServerStatCount> {
    @Override
    public ServerStatCount call() throws Exception {
        ServerStatCount counts = new ServerStatCount();

        // Native clients add to the client, publisher and subscriber totals.
        Iterator<ClientConnection> iter = ClientConnectionWorker.getWorker().nativeClientsIterator();
        while (iter.hasNext()) {
            ClientConnection client = iter.next();

            counts.nativeClientCount ++;
            int pubCount = client.pubCount();
            int subCount = client.subCount();

            counts.nativePubCount += pubCount;
            counts.subscriberCount += subCount;
        }

        // Cluster clients add only client and publisher counts; their subscribers are not counted.
        Iterator<ClientConnection> clusterIter = ClientConnectionWorker.getWorker().clusterClientsIterator();
        while (clusterIter.hasNext()) {
            counts.clusterClientCount ++;
            counts.clusterPubCount += clusterIter.next().pubCount();
        }

        return counts;
    }
}
