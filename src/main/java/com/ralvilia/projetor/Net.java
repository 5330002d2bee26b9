/*
 * Finds the device's network addresses. ip scans up, non-loopback interfaces for an IPv4 address
 * to show, and isLocal decides whether an address belongs to the loopback, link-local or private
 * ranges.
 */
package com.ralvilia.projetor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Endereços de rede do aparelho. */
final class Net {
    private Net() {
    }

    /** Endereço IPv4 do aparelho na rede local, ou um texto sem ponto quando não há rede. */
    static String ip() {
        // The first non-private IPv4 address seen, used only if no private one turns up.
        String any = null;
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    // A private LAN address wins over any other IPv4 address.
                    if (a.isSiteLocalAddress()) return a.getHostAddress();
                    if (any == null) any = a.getHostAddress();
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // sem interfaces legíveis
        }
        return any != null ? any : "sem rede";
    }

    /** Loopback, link-local and private LAN addresses, IPv4 or IPv6. */
    static boolean isLocal(InetAddress a) {
        if (a == null) return false;
        if (a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()) return true;
        byte[] b = a.getAddress();
        // fc00::/7, the IPv6 unique local addresses.
        return b.length == 16 && (b[0] & 0xFE) == 0xFC;
    }
}
