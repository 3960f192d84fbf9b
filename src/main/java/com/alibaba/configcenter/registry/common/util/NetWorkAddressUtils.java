/*
 * Static network lookups: one resolves a host name to its address text, and the other picks an
 * address of this machine.
 */
package com.alibaba.configcenter.registry.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetWorkAddressUtils {

    static Logger logger = LoggerFactory.getLogger(NetWorkAddressUtils.class);

    /**
     * 从domain解析出真实的IP地址
     */
    public static String getIPAddressFromDomain(String domain) {

        try {
            InetAddress inetAddress = InetAddress.getByName(domain);
            return inetAddress.getHostAddress();

        } catch (UnknownHostException e) {
            logger.error("[NetWorkUtils] Can not resolve {} really ip. error is {}.",
                         domain, e);
            return null;
        }

    }

    /**
     * 获取本机的ip地址
     */
    public static String getNetworkAddress() {
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    ip = addresses.nextElement();
                    // Takes the first non-loopback address whose text has no ':', that is the
                    // first IPv4 address in interface enumeration order; finding no such address,
                    // or any exception, gives an empty string rather than null.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        return ip.getHostAddress();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
