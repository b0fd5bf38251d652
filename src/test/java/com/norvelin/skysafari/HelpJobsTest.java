/*
 * Runs the Help menu and the screens it opens under Robolectric. Each row is checked for the
 * screen it opens, the URL each web page loads, and what that page's WebViewClient serves for the
 * URL. Setup links the data and starts the app, then saves the chart's location, because one test
 * moves it. Rows are found by building every adapter view and flattening its text. Tapping a row
 * idles the main looper so the pushed fragment is on top before the test reads it, and popFragment
 * brings the previous list back between taps.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help centre (K45): the Help menu's rows, its pages served out of the downloaded OBB, the links list and the
 * Night Sky Network events from the web stand-in, the outside pages, the log e-mail, and each titled screen's "?".
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    private SkySafariActivity chart;
    /**
     * The location before each test, kept because localEventsOnlyForAUsLocation changes the static
     * SkyChart location.
     */
    private double longitude, latitude, elevation;

    /** Puts the OBB that the web stand-in serves where the app's download leaves it, then starts the app. */
    @Before
    public void startWithTheObb() throws Exception {
        DataInstalled.link();
        chart = AppStart.chart();
        longitude = SkyChart.getLongitude();
        latitude = SkyChart.getLatitude();
        elevation = SkyChart.getElevation();
    }

    @After
    public void reset() {
        // Puts back the location saved in the @Before, since it is static SkyChart state shared by
        // every test.
        SkyChart.setLocation(longitude, latitude, elevation);
        SkySafariActivity.currentInstance = null;
        DataInstalled.forget();
    }

    private static String text(View v) {
        // Depth-first, it joins the text of every TextView under v with no separator, so a row's
        // title and any subtitle form one string.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The titles of the top screen's list rows. */
    private String rows() {
        ListView list = (ListView) top(chart).getView().findViewById(R.id.helpList_mainList);
        StringBuilder sb = new StringBuilder();
        // Each row ends with '|', so an empty list gives "" and three rows give "A|B|C|".
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(list.getAdapter().getView(i, null, list))).append('|');
        return sb.toString();
    }

    /** Taps the top screen's list row with this title; returns the screen on top after it. */
    private Fragment tapRow(String title) {
        ListView list = (ListView) top(chart).getView().findViewById(R.id.helpList_mainList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches the start of the flattened text, so a title also matches a row that begins
            // with it; the first such row wins.
            if (text(row).startsWith(title)) {
                // The position i is passed as the row id as well.
                list.performItemClick(row, i, i);
                // Runs the posted navigation so the new fragment is on top before it is returned.
                ShadowLooper.idleMainLooper();
                return top(chart);
            }
        }
        // The message lists the rows that were there, to show why the title missed.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private static ShadowWebView web(Fragment f) {
        // The shadow exposes what the view was asked to load and the client set on it.
        return shadowOf((WebView) f.getView().findViewById(R.id.webView_webView));
    }

    /** What the web view's own client serves for a URL (a page out of the OBB), or null. */
    private static String served(Fragment f, String url) throws Exception {
        WebView view = (WebView) f.getView().findViewById(R.id.webView_webView);
        // Calls the client's shouldInterceptRequest directly, the hook a WebView uses per request,
        // so the test sees the bytes the page would get without loading it.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        // Null when the client does not take the URL or gives no stream.
        if (response == null || response.getData() == null) return null;
        try (InputStream in = response.getData()) {
            // Read as UTF-8; the try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpMenuOpensPagesOutOfTheObb() throws Exception {
        AppStart.tap(chart, R.id.toolbar_help);
        assertTrue(top(chart) instanceof HelpMainFragment);
        // Only a prefix is checked, because later rows depend on the location.
        assertTrue(rows().startsWith("General|Data Migration|Introduction|Basic Concepts|Links|App Specific|Sky Chart|"));

        Fragment page = tapRow("Introduction");
        String url = web(page).getLastLoadedUrl();
        // The URL is the data prefix, the help page's path, then the suffix from
        // Utility.getCSSFileString.
        assertEquals(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Introduction.html" + Utility.getCSSFileString(), url);
        assertTrue(served(page, url).contains("Introduction"));
        // The stylesheet is served from the same data as the page.
        assertTrue(served(page, SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx.css").length() > 0);
        // Back to the Help menu so its rows can be tapped again.
        CommonFragment.popFragment();

        tapRow("Basic Concepts");
        // Basic Concepts opens a second list with the same list id, so tapRow works on it as well.
        page = tapRow("The Seasons");
        assertTrue(served(page, web(page).getLastLoadedUrl()).contains("Seasons"));
        CommonFragment.popFragment();
        // Two pops: the page, then the Basic Concepts list.
        CommonFragment.popFragment();

        // These rows open their own fragments rather than a web page.
        assertTrue(tapRow("Selection") instanceof HelpSelectionFragment);
        CommonFragment.popFragment();
        assertTrue(tapRow("Settings") instanceof HelpSettingsFragment);
        CommonFragment.popFragment();
        assertTrue(tapRow("Observe") instanceof HelpObserveFragment);
    }

    @Test
    public void linksListComesFromTheWebStandIn() throws Exception {
        AppStart.tap(chart, R.id.toolbar_help);
        tapRow("Links");
        assertTrue(top(chart) instanceof LinksListFragment);
        // The links arrive asynchronously; the wait ends once a known title shows.
        waitFor(() -> rows().contains("Sky Calendar"));
        // The exact titles, order and count of the links.
        assertEquals("Example Astronomy App|Sky Calendar|Example Optics|", rows());

        Fragment page = tapRow("Example Optics");
        assertEquals("https://www.optics.example/", web(page).getLastLoadedUrl());
    }

    @Test
    public void localEventsOnlyForAUsLocation() throws Exception {
        // London: no local events row.
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(-0.13), AstroLib.DEG_TO_RAD(51.5), 11);
        AppStart.tap(chart, R.id.toolbar_help);
        // The row is missing for this location, so the menu differs from the Chicago case below.
        assertTrue(!rows().contains("Local Astronomy Events"));
        CommonFragment.popFragment();

        // Chicago, as the location settings set it.
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(-87.63), AstroLib.DEG_TO_RAD(41.88), 181);
        AppStart.tap(chart, R.id.toolbar_help);
        // The cast fails if the row opens some other screen.
        NightSkyNetworkFragment events = (NightSkyNetworkFragment) tapRow("Local Astronomy Events");
        // The list gets its adapter only once the events have loaded.
        waitFor(() -> events.mainList.getAdapter() != null);
        String list = rows();
        assertTrue(list, list.contains("Star Party at Lakeside Park") && list.contains("Public Talk: The Planets This Season"));

        Fragment page = tapRow("Star Party at Lakeside Park");
        // The event page is built as HTML and loaded with loadDataWithBaseURL, so its text is read
        // from that data, not from a URL.
        String html = web(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Lakeside Astronomy Club") && html.contains("100 Shore Road"));
    }

    @Test
    public void outsidePagesAndTheLog() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppStart.tap(chart, R.id.toolbar_help);

        tapRow("Rate on Google Play");
        // Rating opens the store through a started activity keyed by the package name, not through
        // a web view.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        tapRow("Community Forums");
        assertEquals("https://support.app-maker.example/hc/en-us/community/topics", shadowOf(app).getNextStartedActivity().getDataString());

        // The privacy policy and the mailing list open in the app's own web view, so each is
        // popped afterwards.
        assertEquals(HelpMainFragment.SKYSAFARI_PRIVACY_POLICY_URL, web(tapRow("Privacy Policy")).getLastLoadedUrl());
        CommonFragment.popFragment();
        assertEquals("https://www.app-product.example/mailinglist/android/pro", web(tapRow("Join Email List")).getLastLoadedUrl());
        CommonFragment.popFragment();

        tapRow("Email Log File");
        // The tap starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // After the tap the log file exists in the app's external storage directory.
        assertTrue(new File(Utility.getExternalStorageDirForSkySafari(), "SkySafariLog.txt").exists());
    }

    @Test
    public void questionMarkOpensTheScreensHelpPage() throws Exception {
        // The Help menu names no page of its own: no "?".
        AppStart.tap(chart, R.id.toolbar_help);
        // The button is GONE, not just disabled, on a screen with no page of its own.
        assertEquals(View.GONE, top(chart).getView().findViewById(R.id.doneTitleBar_helpButton).getVisibility());
        CommonFragment.popFragment();

        AppStart.tap(chart, R.id.toolbar_search);
        assertTrue(top(chart) instanceof SearchFragment);
        // The "?" pushes the help page; the looper is idled before the page is read.
        top(chart).getView().findViewById(R.id.doneTitleBar_helpButton).performClick();
        ShadowLooper.idleMainLooper();
        Fragment page = top(chart);
        String url = web(page).getLastLoadedUrl();
        assertEquals(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Search.html" + Utility.getCSSFileString(), url);
        // The page's title bar carries the screen's name.
        assertEquals("Search", ((TextView) page.getView().findViewById(R.id.doneTitleBar_title)).getText().toString());
        assertTrue(served(page, url).contains("Search"));
    }
}
