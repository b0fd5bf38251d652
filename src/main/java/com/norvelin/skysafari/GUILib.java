package com.norvelin.skysafari;

/**
 * Java side of the native GUI helper library.
 */
public class GUILib
{
    /**
     * The IPv4 address of a host name or dotted address, as a number; 0 if it cannot be resolved.
     */
    public static native long GHostNameToIPAddress(String hostName);
}
