package com.alibaba.configcenter.registry.service;

/**
 * Holds the transport server that a factory starts.
 */
public abstract class AbstractServerConnectionFactory {

    protected Object server;
}
