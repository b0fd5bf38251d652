package com.google.android.vending.licensing;

/**
 * Stands in for Google Play's licensing library (LVL), which is not served here: the app's
 * receiver of a licence check's answer.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
