package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SkyWeek edition (Q60): the week's events, fetched from the web stand-in and unzipped, its menu, chart: links
 * into the chart, and signing in to the web site (its sign-in answers) for other links.
 */
@RunWith(OwnHttpClientRunner.class)
public class SkyWeekJobsTest {

    private static final String ARTICLE = "https://mobile-data.example/SkyWeek/Article.html";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The flags MyApplication.checkAppFlavor sets for com.skyandtelescope.skyweek12. */
    @Before
    public void skyWeekEdition() {
        // A phone has a default input method (KeyboardLayoutListener reads it).
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        // The test clock starts near 1970; a phone's is long past the half-hour between checks.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_WEEK = true;
        CommonActivity.appName = "SkyWeek";
        CommonActivity.appID = 4;
    }

    @After
    public void proEdition() {
        CommonActivity.SKY_WEEK = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        CommonActivity.appName = "SkySafari Pro";
        CommonActivity.appID = 3;
        SkySafariActivity.currentInstance = null;
        DataInstalled.forget();
        // Night vision is cached for the process: back to the stored theme.
        CommonActivity.appThemeInited = false;
    }

    private File week(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private static String page(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private String events(String css) {
        return "file://" + week("CurrentWeekAndroid/Events.html").getPath() + "?cssfile=" + css;
    }

    /** Taps a button of a screen's form, as the sign-in screens run it (100 ms later, on the main thread). */
    private static String submit(Activity a, int button) {
        a.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void weekEventsMenuAndChartLinks() throws Exception {
        // The chart needs its data (the OBB, as its download leaves it).
        DataInstalled.link();

        Activity week = AppStart.launch();
        assertTrue(week instanceof SkyWeekActivity);
        waitFor(() -> page(week) != null);
        assertEquals(events("Onyx.css"), page(week));
        assertTrue(new String(Files.readAllBytes(week("CurrentWeekAndroid/Events.html").toPath())).contains("This Week's Sky"));

        shadowOf(week).clickMenuItem(R.id.menu_item_night_vision);
        assertEquals(events("NightVision.css"), page(week));
        shadowOf(week).clickMenuItem(R.id.menu_item_night_vision);
        shadowOf(week).clickMenuItem(R.id.menu_item_home);
        assertEquals(events("Onyx.css"), page(week));

        // Refresh fetches the week again.
        Files.delete(week("CurrentWeekAndroid/Events.html").toPath());
        shadowOf(week).clickMenuItem(R.id.menu_item_force_refresh);
        waitFor(() -> week("CurrentWeekAndroid/Events.html").exists());

        // A chart: link opens the chart in SkyWeek mode on that setting.
        WebView view = week.findViewById(R.id.webview);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "chart:Moon and Jupiter.skyset"));
        Intent chart = shadowOf(app).getNextStartedActivity();
        assertTrue(chart.getBooleanExtra(SkySafariActivity.SKY_WEEK_MODE, false));
        assertEquals(week("CurrentWeekAndroid/Moon and Jupiter.skyset").getPath(), chart.getData().getPath());
        SkySafariActivity viewer = Robolectric.buildActivity(SkySafariActivity.class, chart).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isSecondaryViewer());
    }

    @Test
    public void otherLinksNeedSigningIn() throws Exception {
        String email = "k60reader" + System.currentTimeMillis() + "@example.org";
        ActivityController<SkyWeekActivity> weekScreen = Robolectric.buildActivity(SkyWeekActivity.class).setup();
        SkyWeekActivity week = weekScreen.get();
        waitFor(() -> page(week) != null);

        WebView view = week.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, ARTICLE));
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        weekScreen.pause();

        // No account yet: refused, with the way to register.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        LoginActivity login = loginScreen.get();
        type(login, R.id.emailAddressTF, email);
        type(login, R.id.passwordTF, "Saturn-6");
        assertEquals(login.getString(R.string.login_failedcheckemail), submit(login, R.id.loginBtn));
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent registerIntent = shadowOf(app).getNextStartedActivity();
        loginScreen.pause();

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
        type(register, R.id.emailAddressTF, "k60reader.example.org");
        type(register, R.id.passwordTF, "Saturn-6");
        type(register, R.id.confirmPasswordTF, "Saturn-6");
        assertEquals(register.getString(R.string.register_entervalidemail), submit(register, R.id.registerBtn));
        type(register, R.id.emailAddressTF, email);
        assertEquals(register.getString(R.string.register_successful), submit(register, R.id.registerBtn));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());
        assertTrue(Utility.userLoggedIn(week));

        // Signed in: the login screen closes and the held-back link opens.
        loginScreen.resume();
        assertTrue(login.isFinishing());
        weekScreen.resume();
        assertEquals(ARTICLE, page(week));

        // The web site knows the address now: a wrong password is refused, the right one signs in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        type(again, R.id.emailAddressTF, email);
        type(again, R.id.passwordTF, "Saturn-7");
        assertEquals(again.getString(R.string.login_failedcheckemail), submit(again, R.id.loginBtn));
        type(again, R.id.passwordTF, "Saturn-6");
        assertEquals(again.getString(R.string.login_successful), submit(again, R.id.loginBtn));

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.forgotEmailAddressTF, "k60nobody" + System.currentTimeMillis() + "@example.org");
        assertEquals(forgot.getString(R.string.forgotpass_emailnotfound), submit(forgot, R.id.forgotSubmitBtn));
        type(forgot, R.id.forgotEmailAddressTF, email);
        assertEquals(forgot.getString(R.string.forgotpass_passwordsent), submit(forgot, R.id.forgotSubmitBtn));
    }

    @Test
    public void signInScreenOpensInNightVision() {
        // Night vision on, the phone's own keyboard, and no chart yet: the sign-in screen lays out and shows.
        SkyWeekActivity week = Robolectric.buildActivity(SkyWeekActivity.class).setup().get();
        shadowOf(week).clickMenuItem(R.id.menu_item_night_vision);
        CommonActivity.appThemeInited = false; // as in a new process: the theme is read from the preference
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(SkySafariActivity.isNightVision() && SkySafariActivity.currentInstance == null);
        login.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.loginBtn).isShown());
    }

    @Test
    public void fetchesTheWeekOnlyWhenNewer() throws Exception {
        ActivityController<SkyWeekActivity> weekScreen = Robolectric.buildActivity(SkyWeekActivity.class).setup();
        SkyWeekActivity week = weekScreen.get();
        File zip = week(SkyWeekActivity.CURRENT_WEEK_ZIP);
        waitFor(() -> page(week) != null);
        assertTrue(zip.exists());

        // Within 30 minutes the site is not asked again.
        zip.setLastModified(1000);
        weekScreen.pause().resume();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1000, zip.lastModified());

        // Later: the first check stores the site's date (fetching once more), the next finds nothing newer.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        weekScreen.pause().resume();
        waitFor(() -> zip.lastModified() != 1000);
        zip.setLastModified(1000);
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        weekScreen.pause().resume();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(1000, zip.lastModified());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
