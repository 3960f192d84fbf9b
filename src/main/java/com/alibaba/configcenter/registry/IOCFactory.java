/*
 * Holds one process-wide instance of each registry service and hands them out through static
 * getters, so every caller shares the same connection factory, data service, client manager and
 * push service. The instances are built once when the class initializes: the merge object goes
 * into the data service, and the data service goes into the client manager.
 */
package com.alibaba.configcenter.registry;

import com.alibaba.configcenter.registry.service.DataService;
import com.alibaba.configcenter.registry.service.PushDataService;
import com.alibaba.configcenter.registry.service.client.ClientManager;
import com.alibaba.configcenter.registry.service.client.ConfigServerConnectionFactory;
import com.alibaba.configcenter.registry.service.client.DefaultClientManager;
import com.alibaba.configcenter.registry.service.client.DefaultDataService;
import com.alibaba.configcenter.registry.service.client.NonPersistDataMerge;
import com.alibaba.configcenter.registry.service.push.DefaultPushService;

/**
 * 依托工厂
 *
 *
 */
public class IOCFactory {

    private IOCFactory() {
    }

    private static final ConfigServerConnectionFactory CONFIG_SERVER_CONNECTION_FACTORY = new ConfigServerConnectionFactory();

    private  static final NonPersistDataMerge NON_PERSIST_DATA_MERGE = new NonPersistDataMerge();

    /**
     * Static fields initialize in textual order, so NON_PERSIST_DATA_MERGE must stay above this
     * line or null would be passed in; the same holds for DATA_SERVICE below.
     */
    private static final DataService DATA_SERVICE = new DefaultDataService(NON_PERSIST_DATA_MERGE);

    private static final ClientManager CLIENT_MANAGER = new DefaultClientManager(DATA_SERVICE);

    private static final PushDataService PUSH_DATA_SERVICE = new DefaultPushService();

    public static ConfigServerConnectionFactory getConfigServerConnectionFactory(){
        return CONFIG_SERVER_CONNECTION_FACTORY;
    }

    public static DataService getDataService(){
        return DATA_SERVICE;
    }

    public static ClientManager getClientManager(){
        return CLIENT_MANAGER;
    }

    public static PushDataService getPushDataService(){
        return PUSH_DATA_SERVICE;
    }

}
