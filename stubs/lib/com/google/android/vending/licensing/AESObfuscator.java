package com.google.android.vending.licensing;

/**
 * Stands in for Google Play's licensing library (LVL), which is not served here. The real one
 * scrambles the cached licence answer; with no licence server there is nothing to cache, so this
 * only takes the arguments the app passes.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
