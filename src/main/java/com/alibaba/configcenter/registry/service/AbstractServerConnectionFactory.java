package com.alibaba.configcenter.registry.service;

import com.taobao.remoting.RemotingServer;

/**
 * Holds the transport server that a factory starts.
 */
public abstract class AbstractServerConnectionFactory {

    protected RemotingServer server;
}
