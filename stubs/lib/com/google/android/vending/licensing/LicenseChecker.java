package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Google Play's licensing library (LVL), which is not served here. It stands for a
 * licence server that always refuses: every check answers dontAllow(Policy.NOT_LICENSED). As with
 * a real check, the answer comes later, posted to the main thread.
 */
public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingAnswer;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        pendingAnswer = new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        };
        handler.post(pendingAnswer);
    }

    /** Drops an answer not yet delivered. */
    public synchronized void onDestroy() {
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
            pendingAnswer = null;
        }
    }
}
