/*
 * Tests for the app's data jobs, driven as a user would drive them: each test starts the chart
 * through AppStart, answers the alert dialogs it shows and waits with waitFor on work that runs on
 * other threads. The static data state, the ElementsDownloader flag and callback, and the HTTPS
 * proxy properties outlive a single test, so they are reset before and after each one. The last
 * fetch of orbital elements is kept in the default shared preferences as a Julian date written as
 * a string, which the tests set and read to steer and check the weekly fetch.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * M52 first-run data: the OBB downloaded from the web stand-in, its failure and Retry, then a help page read out
 * of it. M53 orbital elements: fetched at start when the last fetch is more than 7 days old, and from the Solar
 * System settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * The test application, set anew before each test; its preferences and external files folder
     * are the ones the app uses.
     */
    private Application app;

    @Before
    public void freshInstall() {
        app = RuntimeEnvironment.getApplication();
        // Dropping the data state makes the next AppStart.chart() behave as a first run with no
        // data installed.
        SkySafariData.destroyInstance();
        // A flag left true by an earlier test would make the app act as if a fetch were already
        // running.
        ElementsDownloader.updatingOrbitData = false;
    }

    @After
    public void reset() {
        // The proxy is cleared before waiting, so a fetch still running from this test is not held
        // up by the proxy set in unreachableServer.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // A fetch started by the test must end before the callback and data state are dropped
        // under it.
        waitFor(() -> !ElementsDownloader.updatingOrbitData);
        ElementsDownloader.updatingOrbitData = false;
        ElementsDownloader.setCallback(null);
        SkySafariData.destroyInstance();
        SkySafariActivity.currentInstance = null;
    }

    @Test
    public void firstRunDownloadsTheDataThenHelpReadsFromIt() throws Exception {
        SkySafariActivity chart = AppStart.chart();
        AlertDialog offer = latestAlert();
        assertEquals("Download Needed", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("307 MB"));

        TreeSet<Integer> progress = download(offer);
        // TreeSet.headSet(10000) keeps values below 10000 and tailSet(1) of that keeps values from
        // 1 up, so the check needs the final 10000 plus at least one value in between, not just a
        // jump from 0 to done.
        assertTrue("progress " + progress, progress.last() == 10000 && progress.headSet(10000).tailSet(1).size() > 0);
        assertTrue(SkySafariData.getInstance().assetsDownloaded());
        AlertDialog done = latestAlert();
        assertEquals("The additional data files are downloaded and now in use.", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK fetches the orbital elements at once.
        waitFor(() -> lastElementsUpdate() > 0 && !ElementsDownloader.updatingOrbitData);

        // Help opens only after the download, so its page is served out of the downloaded data.
        AppStart.tap(chart, R.id.toolbar_help);
        tapRow(chart, R.id.helpList_mainList, R.id.simpleDisclosureRow_mainText, "Introduction");
        WebView page = (WebView) chart.findViewById(R.id.webView_webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Introduction.html"));
        // The page URL has the data prefix, so its bytes come from the WebView client's
        // interception rather than from the network; reading them proves the help text is inside
        // the data file.
        WebResourceResponse answer = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
        try (InputStream in = answer.getData()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Introduction</h1>"));
        }
    }

    @Test
    public void withoutNetworkOnlyExitIsOffered() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppStart.chart();
        AlertDialog alert = latestAlert();
        assertEquals("Connection Problem", shadowOf(alert).getTitle().toString());
        assertEquals("Exit", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        AppStart.chart();
        // Set after the offer is shown, so the offer appears but the download that follows fails.
        unreachableServer();
        download(latestAlert());
        AlertDialog failure = latestAlert();
        assertEquals("Download Failure", shadowOf(failure).getTitle().toString());
        assertFalse(SkySafariData.getInstance().assetsDownloaded());

        // With the proxy gone, Retry reaches the server and the second download completes.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // Retry
        ShadowLooper.idleMainLooper();
        AlertDialog offer = latestAlert();
        assertEquals("Download Needed", shadowOf(offer).getTitle().toString());
        download(offer);
        assertTrue(SkySafariData.getInstance().assetsDownloaded());
    }

    @Test
    public void elementsAreFetchedAtStartWhenAWeekOld() throws Exception {
        DataInstalled.link();
        // Eight days back is past the 7-day limit, so the start fetches.
        setLastElementsUpdate(today() - 8);
        SkySafariActivity chart = AppStart.chart();
        // A stored date within one day of now shows the start wrote a new fetch time.
        waitFor(() -> today() - lastElementsUpdate() < 1 && !ElementsDownloader.updatingOrbitData);
        File elements = new File(app.getExternalFilesDir(null), "SkyData/SolarSystem.skydat");
        assertTrue(elements.length() > 0);
        double fetchedAt = lastElementsUpdate();
        // 0.01 day is 14.4 minutes, so the date stored is the time of this fetch.
        assertTrue(today() - fetchedAt < 0.01);

        // Fetched less than 7 days ago: no new fetch.
        assertTrue(elements.delete());
        // Called straight after a fetch, the check finds it under 7 days old; the deleted file
        // staying absent and the date staying the same show no fetch ran.
        chart.doOrbitalElementCheck();
        waitFor(() -> !ElementsDownloader.updatingOrbitData);
        assertFalse(elements.exists());
        assertEquals(fetchedAt, lastElementsUpdate(), 0.0);
    }

    @Test
    public void solarSystemSettingsFetchElementsOnlyWithTheData() throws Exception {
        // No data is linked here, so the button must refuse.
        SkySafariActivity chart = openSolarSystemSettings();
        chart.findViewById(R.id.settingsSolarSystem_updateOrbitalElements).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog refusal = latestAlert();
        assertEquals("Update Results", shadowOf(refusal).getTitle().toString());
        assertEquals("Download the data files first.", shadowOf(refusal).getMessage().toString());
    }

    @Test
    public void solarSystemSettingsFetchElements() throws Exception {
        DataInstalled.link();
        // One day old is inside the 7-day limit, so the start itself does not fetch and only the
        // button does.
        setLastElementsUpdate(today() - 1);
        SkySafariActivity chart = openSolarSystemSettings();
        Button update = (Button) chart.findViewById(R.id.settingsSolarSystem_updateOrbitalElements);
        update.performClick();
        // The label changes at once, on the click, before the fetch ends.
        assertEquals("Updating Orbital Elements…", update.getText().toString());
        waitFor(() -> update.getText().toString().equals("Update Orbital Elements"));
        AlertDialog results = alertTitled("Orbital Elements Updated");
        assertEquals("Downloaded 523 bytes: 4 objects updated.", shadowOf(results).getMessage().toString());
        String label = ((TextView) chart.findViewById(R.id.settingsSolarSystem_lastUpdateTime)).getText().toString();
        assertTrue(label, label.startsWith("Last updated: "));
    }

    @Test
    public void solarSystemSettingsFetchFailureShowsNoResults() throws Exception {
        // The user taps Update Orbital Elements while the data server cannot be reached: no "updated" alert, no new date.
        DataInstalled.link();
        // An exact comparison works: String.valueOf and Double.parseDouble give back the same
        // double.
        double lastFetch = today() - 1;
        setLastElementsUpdate(lastFetch);
        SkySafariActivity chart = openSolarSystemSettings();
        unreachableServer();
        Button update = (Button) chart.findViewById(R.id.settingsSolarSystem_updateOrbitalElements);
        update.performClick();
        waitFor(() -> update.getText().toString().equals("Update Orbital Elements"));
        // Every dialog shown during the test is checked, not only the latest.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && "Orbital Elements Updated".contentEquals(shadowOf((AlertDialog) d).getTitle()));
        }
        assertEquals(lastFetch, lastElementsUpdate(), 0.0);
    }

    @Test
    public void solarSystemSettingsClosedDuringAFetchLetItGo() {
        // A fetch started elsewhere runs while the user opens Solar System settings and closes them: the closed
        // screen must not be the one told when the fetch ends.
        ElementsDownloader.updatingOrbitData = true;
        // With the flag set, the screen that opens registers itself as the one told when the
        // running fetch ends.
        openSolarSystemSettings();
        ElementsDownloaderCallback screen = ElementsDownloader.getCallback();
        assertTrue(screen instanceof SettingsSolarSystemFragment);
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
        // Cleared before the check so the reset's waitFor does not wait on a fetch that never ran.
        ElementsDownloader.updatingOrbitData = false;
        assertTrue(ElementsDownloader.getCallback() != screen);
    }

    // ---------------------------------------------------------------------------------------------------------

    /** The data server cannot be reached: HTTPS goes through a proxy where nothing listens (until reset). */
    private static void unreachableServer() throws Exception {
        int closedPort;
        // Binding to port 0 gets a free port from the system; closing the socket leaves nothing
        // listening there.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Java's HTTPS connections read these proxy properties, so every request fails to connect
        // until reset clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
    }

    /** Taps "Download Now" and lets the download run to its end; returns the progress values seen. */
    private TreeSet<Integer> download(AlertDialog offer) {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // If more than one progress dialog has been shown, the last one in the list is kept.
        SSProgressDialog bar = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SSProgressDialog) bar = (SSProgressDialog) d;
        }
        assertTrue(bar != null);
        // A final copy for use inside the lambda.
        SSProgressDialog shown = bar;
        assertEquals("Downloading Files", shadowOf(bar).getTitle().toString());
        TreeSet<Integer> seen = new TreeSet<>();
        // Each poll records the current progress; the set sorts the values and drops repeats, and
        // polling stops once the dialog is gone.
        waitFor(() -> {
            seen.add(shown.getProgress());
            return !shown.isShowing();
        });
        return seen;
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails with the dialog's text when the latest dialog is not an alert or is already
        // closed.
        assertTrue(String.valueOf(d), d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The latest dialog shown with this title, still showing. */
    private static AlertDialog alertTitled(String title) {
        AlertDialog found = null;
        // Later matches overwrite earlier ones, so the last matching dialog in the shown list
        // wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) found = (AlertDialog) d;
        }
        assertTrue("no dialog " + title, found != null);
        return found;
    }


    /** The Julian date now, from the computer's clock (the device clock is set only when the app starts). */
    private static double today() {
        // Unix time 0 is Julian date 2440587.5 and a day is 86,400,000 ms; for example, 86,400,000
        // ms after the epoch gives 2440588.5.
        return 2440587.5 + java.time.Instant.now().toEpochMilli() / 86_400_000.0;
    }

    private void setLastElementsUpdate(double jd) {
        // commit() writes at once, so the app reads the new value when it next starts or checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, String.valueOf(jd)).commit();
    }

    private double lastElementsUpdate() {
        // With nothing stored the default "0" gives 0, which the first test relies on: a value
        // above 0 means a fetch time was written.
        return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, "0"));
    }

    private SkySafariActivity openSolarSystemSettings() {
        SkySafariActivity chart = AppStart.chart();
        AppStart.tap(chart, R.id.toolbar_settings);
        tapRow(chart, R.id.mainSettings_mainList, R.id.mainSettingsRow_mainText, "Solar System");
        FragmentManager fm = chart.getFragmentManager();
        // The top back stack entry's name is the tag of the fragment now shown.
        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        assertTrue(fm.findFragmentByTag(tag) instanceof SettingsSolarSystemFragment);
        return chart;
    }

    /** Taps the list row whose text view shows this title. */
    static void tapRow(SkySafariActivity chart, int listId, int textId, String title) {
        ListView list = (ListView) chart.findViewById(listId);
        // Each row is built from the adapter rather than taken from the list, so rows not yet laid
        // out on screen are found as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(textId);
            // Rows without this text view are skipped; contentEquals compares the text whatever
            // CharSequence type holds it.
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row had the title, so the test fails and names the missing row.
        throw new AssertionError("no row " + title);
    }
}
