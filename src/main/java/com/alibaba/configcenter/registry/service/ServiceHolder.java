/*
 * Makes four injected services reachable through static getters, for code that Guice does not
 * build. The constructor copies the injected instances into static fields, and the getters return
 * them.
 */
package com.alibaba.configcenter.registry.service;

import com.alibaba.configcenter.registry.service.client.ClientManager;
import com.google.inject.Inject;

public class ServiceHolder {
    private static PushDataService static_pushService;
    private static DataService static_dataService;
    private static ConfigInnerTimerService static_timerService;
    private static ClientManager static_clientManager;

    /**
     * Each construction overwrites all four static fields, so the latest ServiceHolder's services
     * win; the getters return null until one is built.
     */
    @Inject
    public ServiceHolder(PushDataService ps, DataService ds, ConfigInnerTimerService ts, ClientManager cm) {
        static_pushService = ps;
        static_dataService = ds;
        static_timerService = ts;
        static_clientManager = cm;
    }

    public static ClientManager getClientManager() {
        return static_clientManager;
    }

    public static PushDataService getPushService() {
        return static_pushService;
    }

    public static DataService getDataService() {
        return static_dataService;
    }

    public static ConfigInnerTimerService getTimerService() {
        return static_timerService;
    }
}
