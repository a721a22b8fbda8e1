/*
 * Reduces a discovered BonjourService to a name, host and port. The host comes from the IPv4
 * address if set, otherwise from IPv6, and stays null when neither is set. InetAddress.toString
 * gives the form hostname/address, not a bare address.
 */
package de.brilaro.cewesofort.sendevorgang;

import android.util.Log;

import com.github.druk.rxdnssd.BonjourService;

/**
 * Key Class for searching of fotostations in network
 */
class SKey {

  private String name, host;
  private int port;

  public SKey() {
  }

  public SKey(BonjourService foundServices) {
    this.name = foundServices.getServiceName();
    Log.d(this.getClass().getSimpleName(), "Service Name: " + name);
    if (foundServices.getInet4Address() != null) {
      this.host = foundServices.getInet4Address().toString();
    } else if (foundServices.getInet6Address() != null) {
      this.host = foundServices.getInet6Address().toString();
    }
    this.port = foundServices.getPort();
  }

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return "SKey{" + name + " " + host + " " + port + "}";
  }
}
