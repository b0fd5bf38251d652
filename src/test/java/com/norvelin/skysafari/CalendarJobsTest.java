package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar (K46): the calendar page from the web stand-in, whose .skyset links open the chart as a viewer of
 * that setting and whose .skylist links are saved as observing lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SkySafariActivity chart;

    /** The OBB the web stand-in serves, where the app's download leaves it. */
    @Before
    public void placeObb() throws Exception {
        DataInstalled.link();
    }

    @After
    public void reset() throws Exception {
        // Lets the list import's last server answers land in this test.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The chart stays registered for user data events until it is destroyed, which a test never does.
        if (chart != null) {
            UserData.currentUserData().removeFetchedDataListenerForKey(chart, UserData.DATA_LOAD_FINISHED);
            UserData.currentUserData().removeFetchedDataListenerForKey(chart, ObservingList.getDataCompleteKey());
        }
        SkySafariActivity.currentInstance = null;
        DataInstalled.forget();
    }

    /** The links on a web page, as a user sees them. */
    private static List<String> links(String page) throws Exception {
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) links.add(m.group(1));
        return links;
    }

    private static boolean hasList(String title) {
        for (ObservingList list : UserData.currentUserData().getObservingLists()) {
            if (title.equals(list.getTitle())) return true;
        }
        return false;
    }

    @Test
    public void calendarLinksOpenSettingsAndSaveLists() throws Exception {
        chart = AppStart.chart();
        AppStart.tap(chart, R.id.toolbar_calendar);
        FragmentManager fm = chart.getFragmentManager();
        Fragment calendar = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        assertEquals(chart.getString(R.string.titleCalendar),
                ((TextView) calendar.getView().findViewById(R.id.doneTitleBar_title)).getText().toString());
        WebView view = (WebView) calendar.getView().findViewById(R.id.webView_webView);
        String page = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://data.example/calendar/prod/calendar.html?theme=onyx", page);
        List<String> links = links(page);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The .skylist link: the list is saved and goes into the user's observing lists.
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(1)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Observing list".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(saved).getMessage().toString().startsWith("Winter Deep Sky downloaded"));
        waitFor(() -> hasList("Winter Deep Sky"));
        // The imported file leaves the folder once the list is on the server.
        waitFor(() -> Utility.observingListsDir().list().length == 0);

        // The .skyset link: the chart opens as a viewer of that setting.
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(0)));
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started[0].getBooleanExtra(SkySafariActivity.VIEW_SETTINGS_MODE, false));
        assertEquals(new File(app.getCacheDir(), "Winter Solstice.skyset").getPath(), started[0].getData().getPath());
        // A new chart over the running one, which is on top (not handed to the running chart's onNewIntent).
        assertTrue(AppStart.startsNewActivity(started[0], true));
        ActivityController<SkySafariActivity> viewerScreen = Robolectric.buildActivity(SkySafariActivity.class, started[0]).setup();
        SkySafariActivity viewer = viewerScreen.get();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isSecondaryViewer());
        assertEquals("Winter Solstice", viewer.settings.getSavedSettingsName());
        // Back closes the viewer: the chart under it starts again before the viewer ends, and keeps its data.
        viewerScreen.pause();
        chart.onStart();
        viewerScreen.stop().destroy();
        assertTrue(SkySafariData.getInstance().assetsDownloaded());

        // A link to a list the site does not have.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://data.example/calendar/prod/files/Gone.skylist"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(chart.getString(R.string.generic_app_unabletodownloadfile), ShadowToast.getTextOfLatestToast());
    }
}
