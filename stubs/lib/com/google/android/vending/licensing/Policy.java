package com.google.android.vending.licensing;

/**
 * Stands in for Google Play's licensing library (LVL), which is not served here: the policy type
 * a LicenseChecker consults, with the response code the app reads.
 */
public interface Policy {

    /** The server says this user has no licence for the app. */
    int NOT_LICENSED = 0x0231;
}
