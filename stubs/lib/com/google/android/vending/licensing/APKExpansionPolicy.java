package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stands in for Google Play's licensing library (LVL), which is not served here. The real policy
 * learns the expansion (OBB) file names, URLs and sizes from a licensed answer; the stand-in server
 * never gives one, so nothing is known.
 */
public class APKExpansionPolicy implements Policy {

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    /** Null: no licensed answer has named an expansion file. */
    public String getExpansionFileName(int index) {
        return null;
    }

    /** Null: no licensed answer has given a download URL. */
    public String getExpansionURL(int index) {
        return null;
    }

    /** -1: the size is unknown. */
    public long getExpansionFileSize(int index) {
        return -1;
    }
}
