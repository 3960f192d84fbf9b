/*
 * Takes each ProtocolPackage from the remoting server, counts it, and wraps it in a
 * ClientRequestJob. The job is handed to ClientConnectionWorkers, keyed by the client's remote
 * address, and it replies later through the output.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.service.RecordCounterHolder;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.remoting.Connection;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.util.DIYExecutor;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigPackageProcessor implements RequestProcessor<ProtocolPackage> {

    @Override
    public void handleRequest(ProtocolPackage request, AppResponseOutput output) {
        final Connection conn = output.getConnection();
        final String clientIp = conn.getRemoteAddress();
        RecordCounterHolder.getHolder().increaseProcessRequestCount();
        // The job is built here, so the pending time checked in ClientRequestJob.run counts from
        // this moment.
        ClientConnectionWorkers.dispatch(clientIp, new ClientRequestJob(request, output));
        log.debug("[submit] Connection=" + conn + ", " + request);
    }

    @Override
    public Executor getExecutor() {
        return DIYExecutor.getInstance();
    }

    @Override
    public Class<ProtocolPackage> interest() {
        return ProtocolPackage.class;
    }

    private static final Logger log = LoggerFactory.getLogger(ConfigPackageProcessor.class);


    /**
     * Always throws UnsupportedOperationException if a request is rejected.
     */
    @Override
    public void onRejectedExecutionException(ProtocolPackage appRequest, AppResponseOutput respOut) {
        throw new UnsupportedOperationException("never happen.");
    }

}
