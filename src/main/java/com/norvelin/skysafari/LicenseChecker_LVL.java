/*
 * Runs a Google Play licence check and, once the app counts as licensed, hands off to the
 * activity's post-licence tasks. checkLicense builds an APKExpansionPolicy and picks the public
 * key for the current edition flag. It then starts the check, or, for SKY_PORTAL, calls allow
 * directly. The private callback decides the outcome: allow stores a local "licensed" flag, copies
 * expansion-file details into the activity and runs doPostLicensing. dontAllow can still let a
 * previously licensed user through while offline, and otherwise shows a Retry/Exit dialog. Results
 * reach the UI through displayResult, which posts to the Handler created in checkLicense.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

/**
 * Checks the licence with Google Play's licensing library before the app's post-licence tasks run;
 * a refusal ends at the "License Verification Failed" dialog (Retry, Exit).
 */
public class LicenseChecker_LVL
{
	/**
	 * Created in checkLicense on the calling thread's looper, so every displayResult post runs on
	 * that thread; it is replaced on each retry.
	 */
	private Handler mHandler;
    private SkySafariActivity skySafari;

    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Shared with the callback, which reads expansion-file name, URL and size from it after a
     * successful check.
     */
    APKExpansionPolicy policy;

    /**
     * One public key per app edition; checkLicense passes exactly one of these to LicenseChecker,
     * chosen by the SkySafariActivity edition flags.
     */
    private static final String BASE64_PUBLIC_KEY_SKY_SAFARI = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgXjL69e7+qh16uy1OxW6cb1M8ugOe/+g+/qA8CGzPyZQlRQsVgxoBBEJr81nDSywfMDg4Lp9JFnWccRorhtgQGcjhFfBo0rnnGWeGGHRc4oukqd+T/E4B1xsn0UyVvjblm97x42Xkhc/3eh2/oWIluapZgFe0oKRgJHkoREnolxBKFHBFy8G8tH+oO8ifjbC4HuGKF0L9/NtVBajhJVdGfWU1Vc6AVXCqHUP9afTMmqxcskU0qPjBDYeDf4GgXewhmdEh1Oky2TjAY32ZbN13E9HuBkhlB3qQ1lkQq3gjXXTsAsSgUi6Odk6HI69B78WuhE1rw1DXcV3iUUMFgQ1BQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_SKY_SAFARI_PRO = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoS+KQ0aDgszc/EZynSD7QYfkoPsZensxLNEIxbWxz4KIpMxDpE74VZSYw3nNKsfY0mwJaj96sF7Wr51n2OhiaGnQ6sxgBt6Ps4FnCJJz3YODYRwyG5SkTdg2Wf7kVgHYx3g5OFdEGGb3zKZMMvv4SrlHYt1S0jFAVXAVxrzcwiLMkUFvaMaeAWtF4D4RuYSU/x8A2s2rGafqjEg3qP/DJgd3zHs6aEx7CjyuTwGCAewxGZ9pUH0TfInoO3ACNOqA63qtgT0luMO0cKID3Qw2xcTk77DcuTF9FZI4NRQyop6idWkOP549oWKYri5N0Al2BidGnmUSl4vASh5PWA5RCQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_SKY_SAFARI_CEVO = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzjIiHeoC4hN1F68asU3Qqh3mTMpONtAamDGdHXSQWmiay03daGdHu9FDjBho4DSTmPjvJ9aqmK81M9W9SIck6Lmb+z/2fnxfnBqsQdK58ri22UTQk5FrBL/e4E084Zbh+AYrwCAttxXJQy/R/WVI046JzfH3OP3xEn4OuTLPT69WoD3yMxCSokwJX7r2wMOKKaUEi5UX7gZSDcMJvADt22bt4D1h12KRS7wuqJPpHxfKjuyNKcQFWgt/O8sbKGUaeB0W2OYxh1CXOYKmLvDyg6ZfVadK5S1hjpnZjgAKiJJaoUEvsTEJ7NrmG+3NQr1WhEjMAGtsVgL1YdecE3tRQQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_SKY_SAFARI_PLUS = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjNhMs3H+ld4ir9ZgXy8UgiOU3x3n3jUuEz6AePHk2ooKLnxVHlLsbPprP0g5S3T7TTMHaZpL+4+qm1SQqCj1joXYMJwbjFRo9czQeGRTY4xiF6tPNc+l1m0g0ZjtplUkVSZJjdrVevxOH+Q7kvhcpC0ksgU8/oSBLsKmCFI4AEJjn/Zdz/vvs9aD7lOseeEaEGDhXNvC3TAjw5v3UMyFpwkjUAH9wJ1DVvf7Hp3HUBaQ/RFj2f8pvQ8sf/yvF3KxZjdiSmK1rspxO8p7CsJLtn/nfkvWNHNdUe7rKcMabanBafqgRVt1dg3YXyHf0aWL4LHSrEyc8f7GNBr12HRcvQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_STARRY_NIGHT_COL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuryVP4MTcvcU+SN/av/W5ItABtE8rV3/QZ63rjdCyrOgk1GM6Ya+wAOFVj7EORrq01y13GEWrfNIY66+vqmLnwu5R4aDqzgsVdPe8RQznwoVCY7WfWlXvRlUoXhaBBrYVfWTt5PeRrLX9jTeVSBiqBTB6CibONVOGxYYR5blft1Yfa9TByxp9Y4K7GmIZVX82k1I0eP99TuCWzgstcOtjO7bCw446NJMegQKMQ01bgW4Kp5ygD32GAklTBft77lsH2qZlSXku/fkvBuwq/YQTxke6ZHpGG9bcYmpIbuKp2keuIvKFIAAbeUgz40xP45YGjPfPLp5VXbElrKp37iSZQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_STARRY_NIGHT_HS = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhqbectJaZqQuaArIZ8rqT5eHELOTvq0EBWdEH9mhHrOxitwU/aJIX8ZFUh3y1pcj1U1WTf7B7XmpemlNvqzI/HolIPhHnkm+1L2G6FtxfHxMxd2N9mGzGhP+gsWD69nhG5tRaUlbVbxr+ZwOg0KmzxbaOjIjFC7ZDfo2YnMthd2tGq6ONJOjNuxyJdh1RBYd38gciA/3qYjY/ID8LCXhrrjUtZO5DZs9M4dFt/SRg3Tnbnz/dDcL1Wfk4eCWrnFA4uhQK1OcGJhy9Xb/x+Ujv1b+sCEYjof71FJgo1yCMxfkKrpj/bUgCzmZ5N63v54vNBeoakWwL1Z4YkIFy9WIswIDAQAB";

    private static final String BASE64_PUBLIC_KEY_STARRY_NIGHT_MS = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1PrVRvfHSCptg5Ygk1+MbsXPt5uP9Rp0VOT/OSsDKvzuFJ/ApEzqT0ViVmNov2t4XjLWVVlqkm+uFB8UU6EcDHR1ieKGEn7Ch9TafDNpsb/thdhYT7skuLqh2n/zqChjta/ocBTqMmpf3H18JDUO8LcNX2kc2mu6RhfxGzL3xOMYoPENA9aZ5SqiL00xlfObLef0UyFUporxRjfBcUbAXUn1dbd/ip0fmbFTFEefXgJa7igoYxKPFnoTj1nyfwHTVNI5ui1vtLfk3knpKUATyer3UAjOnklfDDInP2r5/Fy05S7Z3yefHvz1WPfkp4vizYA60m2SJuFdhDipKFmW9QIDAQAB";

    /**
     * Combined with the package name and deviceId to key the AES wrapper the policy uses for its
     * stored data.
     */
    private static final byte[] SALT = new byte[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    /**
     * Preference key for the persisted "locally licensed" flag; allow only ever sets it to true,
     * and dontAllow reads it to decide the offline case.
     */
    private static final String LICENSED_KEY = "ABCDEFG";

    // Result codes passed to displayResult()
    private static final int ALLOWED = 1;
    /**
     * Triggers the Retry/Exit dialog rather than a toast.
     */
    private static final int NOT_ALLOWED = 2;
    /**
     * Sent by applicationError before it falls through to dontAllow, so a toast may be followed by
     * the dialog.
     */
    private static final int APP_ERROR = 3;

    /**
     * Also re-entered from the dialog's Retry button, which rebuilds the handler, policy, checker
     * and callback from scratch.
     */
    public void checkLicense(SkySafariActivity skySafari) {

        this.skySafari = skySafari;

        // ANDROID_ID with a fixed suffix appended; used only as part of the policy's storage key.
        String deviceId = Settings.Secure.getString(skySafari.getContentResolver(), Settings.Secure.ANDROID_ID) + "qpfkcbwos";

        mHandler = new Handler();

        // Construct the LicenseChecker with a policy.
        policy = new APKExpansionPolicy(skySafari, new AESObfuscator(SALT, skySafari.getPackageName(), deviceId));

        // The flags are tested in this order and the first true one wins; mChecker must be set
        // here because onDestroy and checkAccess use it.
        if (SkySafariActivity.SKY_SAFARI_LITE)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_SKY_SAFARI);
        else if (SkySafariActivity.SKY_SAFARI_PLUS)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_SKY_SAFARI_PLUS);
        else if (SkySafariActivity.SKY_SAFARI_PRO)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_SKY_SAFARI_PRO);
        else if (SkySafariActivity.SKY_PORTAL)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_SKY_SAFARI_CEVO);
        else if (SkySafariActivity.STARRY_NIGHT_COL)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_STARRY_NIGHT_COL);
        else if (SkySafariActivity.STARRY_NIGHT_HS)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_STARRY_NIGHT_HS);
        else if (SkySafariActivity.STARRY_NIGHT_MS)
            mChecker = new LicenseChecker(skySafari, policy, BASE64_PUBLIC_KEY_STARRY_NIGHT_MS);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // SKY_PORTAL skips the server query and goes straight to allow with reason 1, so its
        // post-licence path runs immediately.
        if (SkySafariActivity.SKY_PORTAL) {
            mLicenseCheckerCallback.allow(1);
        } else {
            mChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    /**
     * Posts rather than touching views directly, so the toast or dialog is shown on the Handler's
     * thread whatever thread invoked the callback.
     */
    private void displayResult(final int result) {
        mHandler.post(new Runnable() {
            public void run() {
                switch (result) {
                    case APP_ERROR: {
                        // SKY_PORTAL runs show no toasts for error or success.
                        if (!SkySafariActivity.SKY_PORTAL)
                            Toast.makeText(skySafari, "!!! Application error !!!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case ALLOWED: {
                        if (!SkySafariActivity.SKY_PORTAL)
                            Toast.makeText(skySafari, "Application is licensed", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case NOT_ALLOWED: {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichBtn) {
                                // Retry is the positive button, and Exit is the neutral button,
                                // which lands in the else branch and ends the process.
                                if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                                    Utility.runAfterDelay(runApp, 500);
                                } else {
                                    System.exit(-1);
                                }
                            }
                        };

                        // Dismissing the dialog with Back or an outside tap also terminates the
                        // app, so the user cannot continue without a licence.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                System.exit(-1);
                            }
                        };

                        String msg = String.format("Unable to verify the license for this copy of %s.\n\nYou must purchase the app on Google Play if you haven't already done so.", SkySafariActivity.appName());

                        AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
                        builder.setTitle("License Verification Failed");
                        builder.setMessage(msg);
                        builder.setPositiveButton("Retry", listener);
                        builder.setNeutralButton("Exit", listener);
                        AlertDialog dialog = builder.create();
                        dialog.setOnCancelListener(cancelListener);
                        dialog.show();
                        // Applied after show, once the dialog's views exist.
                        Utility.colorizeDialog(dialog);
                        break;
                    }

                }
            }

            // Defined on the posted Runnable so the Retry listener can reach it; it restarts the
            // whole check after the 500 delay.
            Runnable runApp = new Runnable() {
                public void run() {
                    checkLicense(skySafari);
                }
            };

        });
    }

    /**
     * Calls doPostLicenseTasks on the activity's UI thread, whichever thread reached allow or
     * dontAllow.
     */
    private void doPostLicensing() {

        Runnable r = new Runnable() {
            @Override
            public void run() {

                skySafari.doPostLicenseTasks();
            }
        };

        skySafari.runOnUiThread(r);
    }

    /**
     * Always returns false, so the guards at the top of each callback never return early.
     */
    private boolean isFinishing() {
        return false;
    }

    /**
     * Releases the checker's service binding; it relies on checkLicense having set mChecker first.
     */
    public void onDestroy() {
        mChecker.onDestroy();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow(int reason) {
            if (isFinishing()) {

                // Don't update UI if Activity is finishing.
                return;
            }

            // Remember locally that the app is licensed.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skySafari);
            // The commit happens only on the first success, so later checks do not rewrite the
            // same value.
            boolean licensed = prefs.getBoolean(LICENSED_KEY, false);

            if (!licensed) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(LICENSED_KEY, true);
                editor.commit();
            }

            displayResult(ALLOWED);
            System.out.println("!!!!! Licensed !!!!!");

            // Index 0 is the policy's main expansion file slot; the activity uses these fields
            // after doPostLicensing.
            skySafari.expansionFileName = policy.getExpansionFileName(0);
            skySafari.expansionURL = policy.getExpansionURL(0);
            skySafari.expansionFileSize = policy.getExpansionFileSize(0);

            doPostLicensing();

        }

        /**
         * Example: flag stored, reason Policy.RETRY and no network gives toast plus post-licence
         * tasks. The same case with Google reachable shows the dialog, because a reachable server
         * makes the refusal authoritative.
         */
        public void dontAllow(int reason) {

            if (isFinishing()) {

                // Don't update UI if Activity is finishing.
                return;
            }

            boolean online = Utility.hasNetworkConnection(skySafari, false);
            boolean canReachGoogle = false;
            // The 2000 ping only runs when a connection exists; otherwise canReachGoogle stays
            // false and the device is treated as offline.
            if (online) {
                // we already know we have a network connection
                canReachGoogle = Utility.ping("http://www.google.com", 2000);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skySafari);
            boolean licensed = prefs.getBoolean(LICENSED_KEY, false); // aka "locally licensed"


            // All three must hold. A definite Policy.NOT_LICENSED always fails, even offline.
            if (licensed && reason != Policy.NOT_LICENSED && !(online && canReachGoogle)) { // ignore NOT_ALLOWED if we're offline
                displayResult(ALLOWED);
                System.out.println("SkySafari: ignoring license NOT_ALLOWED because user is offline.");
                doPostLicensing();
            } else {
                displayResult(NOT_ALLOWED);
            }
        }

        /**
         * The error code is passed to dontAllow as its reason, so a stored flag and no reachable
         * server still lets the app run.
         */
        public void applicationError(int errorCode) {
            if (isFinishing()) {

                // Don't update UI if Activity is finishing.
                return;
            }

            displayResult(APP_ERROR);

            // Then handle it like a failed license check
            dontAllow(errorCode);
        }
    }

}
