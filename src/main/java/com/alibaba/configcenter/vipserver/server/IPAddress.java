package com.alibaba.configcenter.vipserver.server;

/**
 * Stand-in for an address of a domain of the separate naming service (see DomainManager).
 */
public class IPAddress {

    private final String ip;
    private final int port;
    private final boolean valid;

    public IPAddress(String ip, int port, boolean valid) {
        this.ip = ip;
        this.port = port;
        this.valid = valid;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isValid() {
        return valid;
    }
}
