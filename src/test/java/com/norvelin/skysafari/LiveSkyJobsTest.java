package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SCParseUserMgr;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LiveSky account (K47) on the Parse server stand-in: sign up, the verification mail, log in to another
 * account, forgot password and going on without an account.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSkyJobsTest {

    /** Where the Parse server stand-in's mail adapter writes: the stand-ins' run folder, beside the web hosts file. */
    private static final File MAIL = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile().getParentFile(), "mail");
    private final Application app = RuntimeEnvironment.getApplication();
    private SkySafariActivity chart;

    @Before
    public void start() throws Exception {
        chart = AppStart.chart();
        // A device without an account (the Parse client keeps its user between tests): its own (opaque) user
        // is on the server before the account screen is used.
        ParseUser.logOut();
        SCParseUserMgr.inst().autoLogin();
        waitFor(() -> SCParseUser.currentUser() != null && SCParseUser.currentUser().getObjectId() != null);
        assertFalse(SCParseUser.currentUser().isSignedUp());
    }

    @After
    public void reset() throws Exception {
        // Back to a device without an account.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        ParseUser.logOut();
        ShadowLooper.idleMainLooper();
        SkySafariActivity.currentInstance = null;
    }

    private View view(int id) {
        return top(chart).getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void tap(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String unique(String name) {
        return name + System.currentTimeMillis() + "@example.org";
    }

    private static String mail(String address) throws Exception {
        File file = new File(MAIL, address + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Sends a request to the Parse server stand-in as another device (or a mail's link) would. */
    private static String http(String method, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "skysafari");
        c.setRequestProperty("X-Parse-Client-Key", "skysafari-client-key");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signUpAndVerify() throws Exception {
        String email = unique("k47signup");
        SCParse.inst().setUserNotBackingUp(true);   // backup was turned off in Settings, Storage
        AppStart.tap(chart, R.id.toolbar_livesky);
        assertTrue(top(chart) instanceof LiveSkyAccountFragment);
        assertEquals(View.VISIBLE, view(R.id.liveskyaccount_signupview).getVisibility());
        assertFalse(view(R.id.liveskyaccount_signup).isEnabled());

        // Passwords that differ: no account.
        type(R.id.liveskyaccount_emailedit, email);
        type(R.id.liveskyaccount_passwordedit, "Orion-42");
        type(R.id.liveskyaccount_confirmpasswordedit, "Orion-24");
        tap(R.id.liveskyaccount_signup);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.liveskyaccount_signupview).getVisibility());
        assertFalse(SCParseUser.currentUser().isSignedUp());
        assertTrue(SCParse.inst().getUserNotBackingUp());

        type(R.id.liveskyaccount_confirmpasswordedit, "Orion-42");
        tap(R.id.liveskyaccount_signup);
        waitFor(() -> view(R.id.liveskyaccount_accountview).getVisibility() == View.VISIBLE);
        assertEquals(email, ((TextView) view(R.id.liveskyaccount_email)).getText().toString());
        waitFor(() -> !SCParse.inst().getUserNotBackingUp());   // the new account is backed up
        assertEquals(chart.getString(R.string.scparse_user_notverified), ((TextView) view(R.id.liveskyaccount_emailverified)).getText().toString());
        waitFor(() -> {
            try { return mail(email).contains("verify_email"); } catch (Exception e) { return false; }
        });

        // Send it again.
        tap(R.id.liveskyaccount_sendverificationemail);
        waitFor(() -> {
            try { return count(mail(email), "Subject: Please verify") == 2; } catch (Exception e) { return false; }
        });

        // The user follows the mail's link; the screen checks the account again after a while.
        // The link of the latest mail.
        Matcher link = Pattern.compile("(http\\S+verify_email\\S+)").matcher(mail(email));
        String url = null;
        while (link.find()) url = link.group(1);
        assertTrue(http("GET", url, null).contains("Successfully verified"));
        ShadowLooper.idleMainLooper(101, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> chart.getString(R.string.scparse_user_verified).contentEquals(((TextView) view(R.id.liveskyaccount_emailverified)).getText()));
        assertEquals(View.GONE, view(R.id.liveskyaccount_sendverificationemail).getVisibility());

        tap(R.id.liveskyaccount_gotolivesky);
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://live.astronomyapp.example/", portal.getDataString());
    }

    @Test
    public void unchangedAccountIsNotSetUpAgain() {
        // The device's user has no e-mail. Each set-up of the screen fetches the user again; unchanged, it has none once open.
        AppStart.tap(chart, R.id.toolbar_livesky);
        int[] setUps = {0};
        ((TextView) view(R.id.liveskyaccount_email)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { setUps[0]++; }
            public void afterTextChanged(Editable s) { }
        });
        JobScreens.settle(1000);
        assertEquals(0, setUps[0]);
    }

    @Test
    public void switchAccountForgotPasswordAndLogIn() throws Exception {
        // An account made on another device.
        String email = unique("k47login");
        String made = http("POST", "http://127.0.0.1:1337/parse/users",
                "{\"username\":\"" + email + "\",\"email\":\"" + email + "\",\"password\":\"Vega-25\"}");
        assertTrue(made.contains("objectId"));

        AppStart.tap(chart, R.id.toolbar_livesky);
        tap(R.id.liveskyaccount_switchaccount);
        assertTrue(top(chart) instanceof LiveSkyAccountLoginFragment);
        assertFalse(view(R.id.liveskyaccountlogin_forgotpassword).isEnabled());

        type(R.id.liveskyaccountlogin_email, email);
        tap(R.id.liveskyaccountlogin_forgotpassword);
        waitFor(() -> {
            try { return mail(email).contains("Subject: Password Reset"); } catch (Exception e) { return false; }
        });

        // A wrong password keeps the login screen and the device's user.
        String deviceUser = SCParseUser.currentUser().getObjectId();
        type(R.id.liveskyaccountlogin_password, "Vega-52");
        tap(R.id.liveskyaccountlogin_login);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(top(chart) instanceof LiveSkyAccountLoginFragment);
        assertEquals(deviceUser, SCParseUser.currentUser().getObjectId());

        type(R.id.liveskyaccountlogin_password, "Vega-25");
        tap(R.id.liveskyaccountlogin_login);
        waitFor(() -> top(chart) instanceof LiveSkyAccountFragment);
        assertEquals(email, SCParseUser.currentUser().getEmail());
        waitFor(() -> view(R.id.liveskyaccount_accountview).getVisibility() == View.VISIBLE);
        assertEquals(email, ((TextView) view(R.id.liveskyaccount_email)).getText().toString());

        // Closed, the screen stops checking the unverified account; opened again (from Settings, as the LiveSky
        // button now opens the portal), it checks and shows it verified.
        assertNull(JobScreens.back(chart));
        Matcher link = Pattern.compile("(http\\S+verify_email\\S+)").matcher(mail(email));
        assertTrue(link.find());
        assertTrue(http("GET", link.group(1), null).contains("Successfully verified"));
        ShadowLooper.idleMainLooper(101, java.util.concurrent.TimeUnit.SECONDS);
        JobScreens.settle(1000);
        assertFalse(SCParseUser.currentUser().isVerified());
        AppStart.tap(chart, R.id.toolbar_settings);
        SettingsRow.open(chart, "LiveSky");
        waitFor(() -> chart.getString(R.string.scparse_user_verified).contentEquals(((TextView) view(R.id.liveskyaccount_emailverified)).getText()));
    }

    @Test
    public void continueWithoutAccount() throws Exception {
        // The modal login (its caller is not in the code): the device goes on with its own user.
        LiveSkyAccountLoginFragment login = new LiveSkyAccountLoginFragment();
        login.setAsModal("someone@example.org");
        CommonFragment.addFragment(login, R.id.mainContentView);
        ShadowLooper.idleMainLooper();
        assertEquals("someone@example.org", ((EditText) view(R.id.liveskyaccountlogin_email)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.liveskyaccountlogin_continue).getVisibility());

        tap(R.id.liveskyaccountlogin_continue);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chart.getString(R.string.liveskyaccountlogin_continuetitle), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, chart.getFragmentManager().getBackStackEntryCount());
        assertNotNull(SCParseUser.currentUser().getObjectId());
        assertFalse(SCParseUser.currentUser().isSignedUp());
    }
}
