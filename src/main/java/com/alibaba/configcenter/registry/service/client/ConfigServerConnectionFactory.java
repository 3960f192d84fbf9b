/*
 * Builds the client-facing server on port 9600 at the configured bind address.
 * IncomingConnectionListener handles connection events and ConfigPackageProcessor handles request
 * packages.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.alibaba.configcenter.registry.service.AbstractServerConnectionFactory;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.Remoting;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoAcceptorConfig;

public class ConfigServerConnectionFactory extends AbstractServerConnectionFactory {

    public ConfigServerConnectionFactory() {
        List<IOEventListener> listeners = new ArrayList<IOEventListener>();
        ((List) listeners).add(new IncomingConnectionListener());

        List<RequestProcessor<?>> processors = new ArrayList<RequestProcessor<?>>();
        processors.add(new ConfigPackageProcessor());
        server =
            Remoting.serverMgr().getServer(ConfigSetting.getBindAddress(), 9600,
                listeners, processors);

        // Reaches the private MINA acceptor by reflection and turns off disconnect-on-unbind, so
        // unbinding leaves the existing client sessions open.
        IoAcceptor acceptor = (IoAcceptor) ReflectionUtil.getPrivateField(server, "acceptor");
        ((IoAcceptorConfig) acceptor.getDefaultConfig()).setDisconnectOnUnbind(false);
    }
}
