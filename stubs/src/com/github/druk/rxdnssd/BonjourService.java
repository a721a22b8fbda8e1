package com.github.druk.rxdnssd;

import org.xbill.DNS.Name;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for rxdnssd's BonjourService: one DNS-SD service instance, filled in step by step by
 * browse, resolve and queryRecords of RxDnssdCommon.
 */
public class BonjourService {

    final Name fullName;
    private final String serviceName;
    Name hostname;
    int port;
    final Map<String, String> txtRecords = new HashMap<>();
    Inet4Address inet4Address;
    Inet6Address inet6Address;

    BonjourService(Name fullName, String serviceName) {
        this.fullName = fullName;
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    public Map<String, String> getTxtRecords() {
        return txtRecords;
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    public Inet6Address getInet6Address() {
        return inet6Address;
    }

    /**
     * Unicast DNS-SD sends no goodbye, so no service is reported lost.
     */
    public boolean isLost() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BonjourService && fullName.equals(((BonjourService) o).fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public String toString() {
        return "BonjourService{" + fullName + " " + hostname + ":" + port + " " + txtRecords + " " + inet4Address + "}";
    }
}
