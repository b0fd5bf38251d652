package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence check as the app's start runs it, with the licence server stand-in, which always
 * refuses: the start ends at the "License Verification Failed" dialog, Retry asks again and is
 * refused again, and the post-licence tasks (the first of them offers the data download) never run.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
    }

    @Test
    public void refusedLicenceStopsTheStartAtVerificationFailed() {
        AppStart.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertShowsVerificationFailed(dialog);
        assertNoDataOffer();

        // Retry checks again after a short delay, and is refused again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog retried = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, retried);
        assertShowsVerificationFailed(retried);
        assertNoDataOffer();
    }

    private static void assertShowsVerificationFailed(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("License Verification Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    private static void assertNoDataOffer() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog)
                assertEquals("License Verification Failed", shadowOf((AlertDialog) d).getTitle().toString());
    }
}
