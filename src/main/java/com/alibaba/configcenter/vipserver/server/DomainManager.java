package com.alibaba.configcenter.vipserver.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the domains of a separate naming service, which this program does not include:
 * the registry's publisher query lists their addresses as RESTful publishers. Nothing in this
 * program adds a domain, so the set is empty.
 */
public class DomainManager {

    private static final Map<String, VirtualClusterDomain> DOMAINS = new ConcurrentHashMap<String, VirtualClusterDomain>();

    public static Set<String> getAllDomNames() {
        return DOMAINS.keySet();
    }

    public static VirtualClusterDomain getDomain(String dom) {
        return DOMAINS.get(dom);
    }
}
