package com.alibaba.configcenter.registry.server;

import com.alibaba.configcenter.registry.IOCFactory;
import com.alibaba.configcenter.registry.common.config.ConfigSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry server: building IOCFactory's services binds the client port and registers the
 * push and merge listeners.
 */
public class ConfigServer {

    private static final Logger log = LoggerFactory.getLogger(ConfigServer.class);

    public static void startup() throws Exception {
        try {
            IOCFactory.getConfigServerConnectionFactory();
        } catch (ExceptionInInitializerError e) {
            // such as the port being taken: reported as an Exception, so the caller only logs it
            throw new IllegalStateException("registry start failed", e.getCause());
        }
        log.info("registry listening on {}:9600", ConfigSetting.getBindAddress());
    }
}
