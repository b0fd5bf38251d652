package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence check with the licence server stand-in, which always refuses: it ends at the
 * "License Verification Failed" dialog, Retry asks again and is refused again, and the
 * post-licence tasks never run.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    /** Counts doPostLicenseTasks calls instead of running them. */
    public static class CountingActivity extends SkySafariActivity {
        int postLicenseTasks;

        @Override
        void doPostLicenseTasks() {
            postLicenseTasks++;
        }
    }

    @Test
    public void refusedLicenceStopsAtVerificationFailedDialog() {
        CountingActivity activity = Robolectric.buildActivity(CountingActivity.class).get();

        // As SkySafariActivity starts it.
        LicenseChecker_LVL licenseChecker = new LicenseChecker_LVL();
        licenseChecker.checkLicense(activity);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertShowsVerificationFailed(dialog);
        assertEquals(0, activity.postLicenseTasks);

        // Retry checks again after a short delay, and is refused again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog retried = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, retried);
        assertShowsVerificationFailed(retried);
        assertEquals(0, activity.postLicenseTasks);

        licenseChecker.onDestroy();
    }

    private static void assertShowsVerificationFailed(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("License Verification Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
