package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.GUILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Stand-in for the missing native GUI helper library: a host name or dotted address becomes its IPv4
 * address as a number (first byte highest), which ShadowTelescope turns back into an address.
 */
@Implements(GUILib.class)
public class ShadowGUILib {

    @Implementation
    protected static long GHostNameToIPAddress(String hostName) {
        if (hostName == null || hostName.isEmpty()) return 0;
        try {
            for (InetAddress a : InetAddress.getAllByName(hostName)) {
                if (a instanceof Inet4Address) {
                    long n = 0;
                    for (byte b : a.getAddress()) n = (n << 8) | (b & 255);
                    return n;
                }
            }
        } catch (Exception e) {
            // not resolved
        }
        return 0;
    }
}
