package com.alibaba.configcenter.vipserver.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a domain of the separate naming service (see DomainManager): its addresses.
 */
public class VirtualClusterDomain {

    private final List<IPAddress> ips = new ArrayList<IPAddress>();

    public List<IPAddress> allIPs() {
        return ips;
    }
}
