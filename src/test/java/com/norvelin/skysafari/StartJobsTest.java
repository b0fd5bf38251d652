/*
 * Checks the app's start under Robolectric. AppStart launches or builds the chart activity, and
 * each test then reads its views, its preferences, the chart's static state or the alert dialogs
 * it shows. Several pieces of static state outlive a test: the SkySafariData singleton, the
 * edition flags and the current chart instance. The Before and After methods clear them for that
 * reason. DataInstalled.link makes the data count as installed, which decides whether the first
 * alert is the data offer or the announcement with the rating alert. Alerts are found by title,
 * and tests that wait on background work alternate idling the main looper with short sleeps.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norvelin.skysafari.stubs.ShadowSkyChart;
import com.parse.Parse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher opens the chart, a notification tap selects its object, the tasks
 * after the licence check (LicenseCheckTest) (data offer, announcement, rating alert) and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void freshData() {
        // The data singleton would keep the files folder of an earlier test.
        SkySafariData.destroyInstance();
    }

    /**
     * Undoes what a test may have switched: skyPortalAsksForNoRating turns SKY_PORTAL on and Pro
     * off, and later tests expect the Pro edition again.
     */
    @After
    public void resetChart() {
        CommonActivity.SKY_PORTAL = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        SkySafariActivity.currentInstance = null;
        SkySafariData.destroyInstance();
        ShadowSkyChart.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Scans every dialog shown so far and returns the first AlertDialog that is still showing and
     * whose title matches exactly. It returns null when none matches, which is what the assertNull
     * checks rely on.
     */
    private static AlertDialog shownAlert(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle()))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void launcherOpensTheChart() {
        Activity a = AppStart.launch();

        assertTrue(a instanceof SkySafariActivity);
        SkySafariActivity chart = (SkySafariActivity) a;
        assertTrue(CommonActivity.SKY_SAFARI_PRO);
        assertEquals("SkySafari Pro", CommonActivity.appName());
        assertNotNull(Parse.getApplicationContext());
        assertEquals("<ONESIGNAL_APP_ID_SKY_SAFARI_PRO>", com.onesignal.OneSignal.appId);
        // Layout "skysafari" with the chart view, the toolbar and the settings.
        assertSame(chart.chartView.getParent(), chart.findViewById(R.id.chartViewHolder));
        assertEquals("Search", text(a, R.id.toolbar_search));
        assertNotNull(chart.settings);
        assertTrue(Utility.getExternalStorageDirForSkySafari().isDirectory());
        // The launch counter is 1 here because the launch itself increments it from the empty
        // preference; the rating tests below seed it so the launch lands on a chosen count.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("LaunchCount", 0));
        // The chart shows the current date.
        assertTrue(chart.settings.isRealTime());
        // Only the year is checked, taken in UTC, so the label's local time zone and format do not
        // matter except on the turn of a year.
        String year = String.valueOf(LocalDate.now(ZoneOffset.UTC).getYear());
        assertTrue(text(a, R.id.dateTimeLabel), text(a, R.id.dateTimeLabel).contains(year));
    }

    @Test
    public void notificationTapSelectsItsObject() {
        Bundle tap = new Bundle();
        tap.putString("com.norvelin.skysafari.NotificationTitle", "Jupiter rises");
        tap.putLong("com.norvelin.skysafari.NotificationFile", 1);
        tap.putLong("com.norvelin.skysafari.NotificationIndex", 5);
        tap.putString("com.norvelin.skysafari.NotificationName", "Jupiter");
        // The field starts at 10 degrees, so reading 90 afterwards proves the notification tap set
        // the field.
        SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(10));

        AppStart.launch(tap);
        // Advances the main looper by 1.1 s of test time so that work the launch posts with a
        // delay runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals("Jupiter", SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false));
        assertEquals(90.0, AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle()), 1e-6);
    }

    @Test
    public void firstRunOffersTheData() {
        AppStart.chart();
        AlertDialog offer = shownAlert("Download Needed");
        assertNotNull(offer);
        assertEquals("SkySafari Pro needs to download 307 MB of additional data files. Keep SkySafari Pro open while downloading.",
                shadowOf(offer).getMessage().toString());
        assertEquals("Download Now", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void dataOfferWithoutRoomSaysSo() {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // ShadowStatFs counts 4096-byte blocks. 100 << 8 = 25600 free blocks, which is 104,857,600
        // bytes, about 100 MB, below the 307 MB the data needs. The 1 << 20 total blocks make a 4
        // GB volume.
        ShadowStatFs.registerStats(files, 1 << 20, 100 << 8, 100 << 8); // 100 MB free
        AppStart.chart();

        AlertDialog problem = shownAlert("Download Problem");
        assertEquals("Not enough storage space: 307 MB are needed.", shadowOf(problem).getMessage().toString());
        assertNull(shownAlert("Download Needed"));
    }

    /** Lets the background fetch of the announcement finish and post its result. */
    private static AlertDialog waitForAlert(String title) throws InterruptedException {
        // Up to 200 rounds with a 25 ms sleep each, about five seconds in all. Each round idles
        // the main looper so that a result posted by the background fetch is delivered.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = shownAlert(title);
            if (d != null)
                return d;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void withDataTheAnnouncementAndTheRatingAlertFollow() throws Exception {
        DataInstalled.link();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeded at 4, the launch raises the count to 5, the launch on which the rating alert
        // appears; Ask Later then stores 5 + 5 = 10.
        prefs.edit().putInt("LaunchCount", 4).commit();

        SkySafariActivity chart = AppStart.chart();

        assertNull(shownAlert("Download Needed"));
        AlertDialog announcement = waitForAlert("SkySafari Pro");
        assertNotNull(announcement);
        assertTrue(shadowOf(announcement).getMessage().toString().startsWith("Welcome to SkySafari."));
        // The fifth launch asks for a rating; "Ask Later" asks again five launches on.
        AlertDialog rate = shownAlert("Rate SkySafari Pro");
        assertNotNull(rate);
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10, prefs.getInt("AskToRateLaunchCount", 0));

        // The same announcement is not shown twice, and no rating alert before launch 10.
        announcement.dismiss();
        // Reruns the post-licence tasks without a new launch. The announcement is already recorded
        // as shown, and the count is still below the stored threshold of 10.
        chart.doPostLicenseTasks();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shownAlert("SkySafari Pro"));
        assertNull(shownAlert("Rate SkySafari Pro"));
    }

    @Test
    public void skyPortalAsksForNoRating() throws Exception {
        DataInstalled.link();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeded at 9, the launch reaches 10, so under Pro both the announcement and the rating
        // alert appear; both are dismissed before the edition is switched.
        prefs.edit().putInt("LaunchCount", 9).commit();
        SkySafariActivity chart = AppStart.chart();
        waitForAlert("SkySafari Pro").dismiss();
        shownAlert("Rate SkySafari Pro").dismiss();

        // As checkAppFlavor sets them for com.celestron.skyportal. Its announcement (the same
        // text here) is shown once it is new; no rating alert.
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_PORTAL = true;
        // Removing the stored announcement makes the same text count as new, so any later absence
        // of the rating alert comes from the SkyPortal flag alone.
        prefs.edit().remove("LastAnnouncement").commit();
        chart.doPostLicenseTasks();

        assertNotNull(waitForAlert("SkySafari Pro"));
        assertNull(shownAlert("Rate SkySafari Pro"));
    }

    @Test
    public void backClosesPopupsThenAsksBeforeExit() {
        SkySafariActivity chart = AppStart.chart();
        // Dismisses the start alerts, such as the data offer, so that Back reaches the fragments
        // and the exit question.
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        // Back asks before exit only once the chart has been drawn.
        ChartJobsTest.drawFrame(chart);

        AppStart.tap(chart, R.id.toolbar_settings);
        // Opening Settings pushes one entry on the back stack, and the first Back pops it instead
        // of asking to exit.
        assertEquals(1, chart.getFragmentManager().getBackStackEntryCount());
        chart.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, chart.getFragmentManager().getBackStackEntryCount());

        chart.onBackPressed();
        AlertDialog exit = shownAlert("Exit");
        assertEquals("Exit SkySafari Pro?", shadowOf(exit).getMessage().toString());
        // The negative button keeps the chart open; only the positive one finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(chart.isFinishing());

        chart.onBackPressed();
        shownAlert("Exit").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chart.isFinishing());
    }

    @Test
    public void backBeforeTheChartIsDrawnJustCloses() {
        SkySafariActivity chart = AppStart.chart();
        // Before the chart has been drawn, Back finishes the activity at once without an Exit
        // alert.
        chart.onBackPressed();
        assertTrue(chart.isFinishing());
        assertNull(shownAlert("Exit"));
    }
}
