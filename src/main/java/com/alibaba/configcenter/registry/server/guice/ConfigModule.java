/*
 * Wires the registry server's services into Guice, each in singleton scope so one injector hands
 * out a single shared instance per type. Three interfaces are mapped to their default
 * implementations, and the remaining concrete classes are bound to themselves. ServiceHolder is
 * bound too, so that building it injects the four services it publishes through static getters.
 */
package com.alibaba.configcenter.registry.server.guice;

import com.alibaba.configcenter.registry.service.ConfigInnerTimerService;
import com.alibaba.configcenter.registry.service.DataService;
import com.alibaba.configcenter.registry.service.PushDataService;
import com.alibaba.configcenter.registry.service.ServiceHolder;
import com.alibaba.configcenter.registry.service.client.ClientManager;
import com.alibaba.configcenter.registry.service.client.ConfigServerConnectionFactory;
import com.alibaba.configcenter.registry.service.client.DefaultClientManager;
import com.alibaba.configcenter.registry.service.client.DefaultDataService;
import com.alibaba.configcenter.registry.service.client.NonPersistDataMerge;
import com.alibaba.configcenter.registry.service.push.DefaultPushService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class ConfigModule extends AbstractModule{
    @Override
    protected void configure() {
        bind(ConfigServerConnectionFactory.class).in(Scopes.SINGLETON);
        // Code that asks for the ClientManager interface receives the shared DefaultClientManager.
        bind(ClientManager.class).to(DefaultClientManager.class).in(Scopes.SINGLETON);
        bind(ConfigInnerTimerService.class).in(Scopes.SINGLETON);
        bind(DataService.class).to(DefaultDataService.class).in(Scopes.SINGLETON);
        bind(NonPersistDataMerge.class).in(Scopes.SINGLETON);
        bind(PushDataService.class).to(DefaultPushService.class).in(Scopes.SINGLETON);
        // ServiceHolder's constructor needs the push, data, timer and client-manager bindings
        // above.
        bind(ServiceHolder.class).in(Scopes.SINGLETON);
    }
}
