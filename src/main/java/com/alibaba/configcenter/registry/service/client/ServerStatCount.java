/*
 * Mutable tally of publisher, subscriber and client counts, filled in by WorkerCountTask.
 */
package com.alibaba.configcenter.registry.service.client;

class ServerStatCount {
    public int nativePubCount = 0;
    public int clusterPubCount = 0;
    public int subscriberCount = 0;
    public int nativeClientCount = 0;
    public int clusterClientCount = 0;
}
