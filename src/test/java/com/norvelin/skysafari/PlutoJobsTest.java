/*
 * Runs the app as its Pluto edition by switching the static CommonActivity flags before each test
 * and putting back the Pro values afterwards. Each test launches the app, takes the home page's
 * WebViewClient and passes URLs under HOME to shouldOverrideUrlLoading. Chart settings, images,
 * videos and missing files each lead to a different screen or toast. One test links the installed
 * data first; the other starts without it and has to accept the download offer before the chart
 * setting is applied.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pluto Safari edition (Q61): the home page from the web stand-in, the announcement, the ambient sound, and the
 * page's chart settings (also on a new install, after the data download), images and videos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the image screen decodes a real JPEG
public class PlutoJobsTest {

    /**
     * Base of every link the tests pass to the client; the page's own last loaded URL must equal
     * it exactly.
     */
    private static final String HOME = "https://app.orbit-browser.example/";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The flags MyApplication.checkAppFlavor sets for com.norvelin.plutosafari. */
    @Before
    public void plutoEdition() throws Exception {
        // These fields are static and outlive the test, so each one is set back in proEdition.
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.PLUTO_SAFARI = true;
        CommonActivity.appName = "Pluto Safari";
        CommonActivity.appID = 11;
        // The media player stand-in plays any sound it is given, one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void proEdition() {
        AmbientSoundMgr.playAmbientSound(null, null);
        CommonActivity.PLUTO_SAFARI = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        CommonActivity.appName = "SkySafari Pro";
        CommonActivity.appID = 3;
        // Clears the static chart reference so the next test doesn't pick up this test's viewer.
        SkySafariActivity.currentInstance = null;
        // Undoes any linked data, so a test that expects the download offer finds none from
        // another test.
        DataInstalled.forget();
    }

    /**
     * Returns the next activity intent the app starts, waiting until there is one.
     */
    private Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the first non-null one is
        // kept in the array; checking the condition again then cannot drop it and pop the next.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void homePageSoundAndLinks() throws Exception {
        // Without this, launch follows the new-install path covered by the second test.
        DataInstalled.link(); // the OBB as its download leaves it
        Activity pluto = AppStart.launch();
        assertTrue(pluto instanceof PlutoBrowserActivity);
        WebView view = pluto.findViewById(R.id.webview);
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        // The announcement can appear after launch returns, so the test waits before reading it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog announcement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pluto Safari", shadowOf(announcement).getTitle().toString());
        assertTrue(shadowOf(announcement).getMessage().toString().startsWith("Welcome to"));

        // The ambient sound (out of the OBB) plays from the start; its button mutes it, and the choice is kept.
        assertTrue(AmbientSoundMgr.hasAmbientSound());
        // Each tap flips the sound and stores the choice. The default passed to getBoolean is the
        // opposite of the expected value, so a missing key fails the check.
        pluto.findViewById(R.id.toggleSoundBtn).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pluto).getBoolean("SoundsOn", true));
        pluto.findViewById(R.id.toggleSoundBtn).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pluto).getBoolean("SoundsOn", false));

        // A chart setting opens the chart as its viewer.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The %20 in the URL ends up as a space in the cached file name checked below, "Pluto
        // Flyby.skyset".
        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "settings/Pluto%20Flyby.skyset"));
        Intent chart = nextStarted();
        assertTrue(chart.getBooleanExtra(SkySafariActivity.VIEW_SETTINGS_MODE, false));
        assertEquals(new File(app.getCacheDir(), "Pluto Flyby.skyset").getPath(), chart.getData().getPath());
        // The viewer is built from the started intent, because Robolectric only records the start
        // and does not run the activity.
        ActivityController<SkySafariActivity> viewerScreen = Robolectric.buildActivity(SkySafariActivity.class, chart).setup();
        SkySafariActivity viewer = viewerScreen.get();
        // Lets posted work run, such as loading the settings file, before the name is read.
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isSecondaryViewer());
        assertEquals("Pluto Flyby", viewer.settings.getSavedSettingsName());
        // Going through pause, stop and destroy is how this test acts out Back, returning to the
        // home page before the next link.
        viewerScreen.pause().stop().destroy(); // Back

        // An image opens over the page (no chart is open); a tap on it closes it.
        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "images/Pluto.jpg"));
        ShadowLooper.idleMainLooper();
        // The image screen is a fragment placed over android.R.id.content, so an empty result
        // there means no image screen is open.
        Fragment image = pluto.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(image instanceof ImageViewFragment);
        // The JPEG decodes asynchronously, and it decodes at all only because of the NATIVE
        // graphics mode on the class.
        waitFor(() -> ((ImageView) image.getView().findViewById(R.id.imageView_imageView)).getDrawable() != null);
        image.getView().performClick();
        ShadowLooper.idleMainLooper();
        assertNull(pluto.getFragmentManager().findFragmentById(android.R.id.content));
        // An image the site does not have: the screen closes again.
        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "images/Charon.jpg"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(pluto.getString(R.string.imageview_unabletodownload), ShadowToast.getTextOfLatestToast());
        assertNull(pluto.getFragmentManager().findFragmentById(android.R.id.content));
        // Clears the toast so the later wait on getLatestToast doesn't end early on this one.
        ShadowToast.reset();

        // A video plays in its own screen.
        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "videos/Flyby.mp4"));
        Intent video = nextStarted();
        assertEquals(HOME + "videos/Flyby.mp4", video.getDataString());
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // The player's VideoView is the first child of the content view.
        VideoView film = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(HOME + "videos/Flyby.mp4", shadowOf(film).getVideoURIString());

        // A setting the site does not have.
        assertTrue(client.shouldOverrideUrlLoading(view, HOME + "settings/Gone.skyset"));
        // Depends on the reset above; otherwise the image toast would satisfy this wait straight
        // away.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(pluto.getString(R.string.generic_app_unabletodownloadfile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newInstallShowsTheChartSettingAfterTheDataDownload() throws Exception {
        Activity pluto = AppStart.launch();
        WebView view = pluto.findViewById(R.id.webview);
        // No DataInstalled.link here, so the viewer has no data yet and has to offer the download.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HOME + "settings/Pluto%20Flyby.skyset"));
        SkySafariActivity viewer = Robolectric.buildActivity(SkySafariActivity.class, nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Needed", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the data is downloaded and the offer dialog has been
        // replaced, which only then lets the setting load.
        waitFor(() -> SkySafariData.getInstance().assetsDownloaded() && ShadowAlertDialog.getLatestAlertDialog() != offer);
        assertEquals("Pluto Flyby", viewer.settings.getSavedSettingsName());
    }
}
