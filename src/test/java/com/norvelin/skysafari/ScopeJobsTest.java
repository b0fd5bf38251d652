package com.norvelin.skysafari;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvelin.skysafari.scope.BluetoothConnection;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.stubs.ShadowSkyChart;
import com.norvelin.skysafari.stubs.ShadowTelescope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.run;
import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Telescope jobs I39-I42: connect and disconnect (WiFi and Bluetooth), GoTo, align, lock and the slew
 * pads, the scope setup screens and the SKY_PORTAL focuser. The scope is the engine stand-in; a WiFi
 * scope is a socket this test listens on at the address the user sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeJobsTest {

    /**
     * The chart every helper works on; its top fragment is the current screen.
     */
    private SkySafariActivity chart;
    /**
     * Stands in for a WiFi scope and is replaced when a test closes it.
     */
    private ServerSocket device;
    /**
     * The app's accepted connection, kept so reset can close it.
     */
    private Socket peer;

    /** 2026-12-17 08:00 UTC, when Arcturus and Sirius are up at 42° N, 71° W. */
    private static final double NIGHT = 2461391.8333333;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 1 holds the app's connection
        // until accept.
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        chart = AppStart.chart();
        // Longitude comes first and latitude second, both in radians; west is negative.
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(-71.0), AstroLib.DEG_TO_RAD(42.0), 0.0);
    }

    @After
    public void reset() throws Exception {
        // The sockets are closed before the telescope.
        if (peer != null) peer.close();
        device.close();
        Telescope.closeTelescope();
        chart.settings.setScopeType(ScopeType.NO_TELESCOPE);
        chart.settings.setScopeMountType(MountType.ALTAZ_GOTO_MOUNT);
        chart.settings.setScopeCommMethod(0);
        chart.settings.setScopeCommIPAddress("10.0.0.1");
        chart.settings.setScopeCommPortNum(4030);
        chart.settings.setScopeReadoutRate(4);
        // The settings are saved to defaults because the setup screens persist their changes, and
        // the next test's chart would otherwise start with them.
        chart.settings.saveToDefaults();
        ShadowTelescope.reset();
        ShadowSkyChart.reset();
        // These flags are static; one test may switch them, and they have to be set back for the
        // rest.
        CommonActivity.SKY_PORTAL = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        SkySafariActivity.currentInstance = null;
    }

    // --- what a user does -----------------------------------------------------------------

    private View topView(int id) {
        View v = top(chart).getView().findViewById(id);
        // Fails with the view's resource name, which says more than a null pointer would.
        if (v == null) throw new AssertionError("no view " + chart.getResources().getResourceEntryName(id));
        return v;
    }

    private static View byText(View v, String text) {
        // Matches on exact text through contentEquals, which works for any CharSequence the view
        // holds.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Searches depth first in child order and returns the first match, so when two views
            // have the same text the earlier one wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tapText(String text) {
        View v = byText(top(chart).getView(), text);
        if (v == null) throw new AssertionError("no " + text);
        v.performClick();
        // Lets the screen that the click opens or closes settle before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Types into a text field on the top screen and leaves it, as a user moving on does. */
    private void type(int id, String text) {
        EditText field = (EditText) topView(id);
        // The field applies its text when it loses focus, so focus is taken and then dropped.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        ShadowLooper.idleMainLooper();
    }

    /** Settings, then the "Setup" row: the scope setup screen. */
    private void openScopeSetup() {
        AppStart.tap(chart, R.id.toolbar_settings);
        SettingsRow.open(chart, "Setup");
        // Checked here so a wrong screen fails at this point and not at a missing view later.
        assertTrue(top(chart) instanceof SettingsScopeSetupFragment);
    }

    /** Picks the scope type by its name and a WiFi address and port on the setup screen, then leaves settings. */
    private void setUpWifiScope(String typeName, String address, int port) {
        openScopeSetup();
        tap(chart, R.id.settingsScopeSetup_setScopeType);
        // The scope type is picked by the name shown in the list, which has to match exactly.
        tapText(typeName);
        // Leaves the type list; the two at the end leave the setup screen and then settings.
        back();
        tap(chart, R.id.settingsScopeSetup_useWiFiRB);
        type(R.id.settingsScopeSetup_ipAddressTF, address);
        type(R.id.settingsScopeSetup_portNumberTF, String.valueOf(port));
        back();
        back();
    }

    private String connectLabel() {
        return ((Button) chart.findViewById(R.id.scopeControl_connect)).getText().toString();
    }

    /**
     * Opens the scope panel, taps Connect and waits until the connect has finished; then stops the chart's clock
     * (which connecting has set going) at NIGHT.
     */
    private void connect() throws Exception {
        // The Connect button is only reachable with the scope panel open, so the panel is opened
        // first when the button is hidden.
        if (chart.findViewById(R.id.scopeControl_connect).getVisibility() != View.VISIBLE || !chart.findViewById(R.id.scopeControl_connect).isShown())
            AppStart.tap(chart, R.id.toolbar_scope);
        AppStart.tap(chart, R.id.scopeControl_connect);
        waitConnectDone();
        // Real time is stopped first so the clock cannot overwrite the date set next.
        chart.settings.setRealTime(false);
        chart.setJulianDate(NIGHT);
    }

    private void waitConnectDone() throws Exception {
        // Gives up silently after 30 s of wall time; a connect that never ends then shows up in
        // the caller's assertions.
        long end = System.currentTimeMillis() + 30000;
        // run(50) advances the app's clock while the connect is in progress.
        while (System.currentTimeMillis() < end && chart.connectingScope)
            run(50);
    }

    private AlertDialog latestAlert() {
        // Takes the most recent dialog of any kind, so a test has to read it before something else
        // opens another.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private String alertTitle() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(latestAlert()).getTitle());
    }

    private void press(int which) {
        latestAlert().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void select(String name) {
        // Duplicates are allowed and filters cleared so that any object in the database can be
        // found.
        SkyDatabase.setFindDuplicates(true);
        SkyDatabase.clearAllFilters();
        SkyObjectID[] found = new SkyObjectID[10];
        // The name must give exactly one match; up to 10 fit in the array.
        assertEquals(1, SkyDatabase.findSkyObjects(name, found, found.length));
        // Centering selects the object, and GoTo, Align and Push To act on that selection.
        chart.centerObject(found[0], false);
        ShadowLooper.idleMainLooper();
    }

    private static double[] raDecOf(String name) {
        SkyObjectID[] found = new SkyObjectID[10];
        SkyDatabase.findSkyObjects(name, found, found.length);
        SkyObject o = SkyDatabase.getSkyObject(found[0]);
        MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
        MutableDouble ra = new MutableDouble(), dec = new MutableDouble();
        o.getDirection(o.cSkyObjectPtr, x, y, z);
        // Turns the object's direction vector into RA and Dec in radians; the last output is
        // passed as null.
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
        return new double[] {ra.value, dec.value};
    }

    private void connectWifiScope() throws Exception {
        setUpWifiScope("Meade LX200 GPS/ACF, LX600", "127.0.0.1", device.getLocalPort());
        connect();
        // The app's connection already waits in the backlog, so connect can finish before this
        // accept.
        peer = device.accept();
        assertTrue(Telescope.isTelescopeOpen());
    }

    // --- I39 connect and disconnect ---------------------------------------------------------

    @Test
    public void wifiScopeConnectsAndIsOfferedAReconnectWhenItStopsAnswering() throws Exception {
        connectWifiScope();
        assertEquals(chart.getString(R.string.scope_disconnect), connectLabel());
        assertEquals(ScopeType.MEADE_LX200_GPS, Telescope.getTelescopeType());

        // The scope goes away: three failed reads disconnect and offer to connect again.
        peer.close();
        // Three seconds of app time with no answers.
        run(3000);
        assertFalse(Telescope.isTelescopeOpen());
        assertEquals(chart.getString(R.string.skysafari_connectionfailure), alertTitle());
        assertEquals(chart.getString(R.string.skysafari_connect), connectLabel());

        // Reconnecting while it is still gone is retried each second and given up after 15 s.
        int port = device.getLocalPort();
        device.close();
        // SystemClock is the app's clock, which run() moves; wall time would not show the 15 s of
        // retries.
        long began = SystemClock.uptimeMillis();   // the app's clock, which run() moves on
        press(AlertDialog.BUTTON_POSITIVE);
        waitConnectDone();
        assertTrue(SystemClock.uptimeMillis() - began >= 15000);
        assertFalse(Telescope.isTelescopeOpen());
        assertEquals(chart.getString(R.string.skysafari_connectionfailure), alertTitle());

        // Back again, it connects.
        device = new ServerSocket();
        // Set before bind so the port can be reused even with the old connection still closing.
        device.setReuseAddress(true);
        device.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
        AppStart.tap(chart, R.id.scopeControl_connect);
        waitConnectDone();
        peer = device.accept();
        assertTrue(Telescope.isTelescopeOpen());

        // The Disconnect button closes it.
        AppStart.tap(chart, R.id.scopeControl_connect);
        assertFalse(Telescope.isTelescopeOpen());
        assertEquals(chart.getString(R.string.skysafari_connect), connectLabel());
    }

    @Test
    public void aWrongPortGivesTheWirelessConnectionError() throws Exception {
        // The port is taken from a socket that is then closed, so nothing listens on it.
        int nobody = device.getLocalPort();
        device.close();
        // A port nobody listens on, then one past the last.
        for (int port : new int[] {nobody, 65536}) {
            setUpWifiScope("Meade LX200 GPS/ACF, LX600", "127.0.0.1", port);
            connect();
            assertFalse(Telescope.isTelescopeOpen());
            assertTrue(latestAlert().isShowing());
            assertEquals(chart.getString(R.string.skysafari_connectionfailure), alertTitle());
            assertEquals(CommonActivity.appName() + chart.getString(R.string.skysafari_wirelessconnectionbluetootherror),
                    String.valueOf(shadowOf(latestAlert()).getMessage()));
            // Dismissed so the next round's latestAlert gives that round's dialog.
            latestAlert().dismiss();
        }
        // A fresh socket for reset to close.
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void bluetoothScopeIsPickedOnTheSetupScreenAndTalkedToThroughItsSocket() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice scopeAdapter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scopeAdapter).setName("SkyFi BT");

        openScopeSetup();
        tap(chart, R.id.settingsScopeSetup_setScopeType);
        tapText("Celestron NexStar GPS/SLT/SE");
        back();
        tap(chart, R.id.settingsScopeSetup_useWiFiRB);
        // The first tap only moves the selection from WiFi to Bluetooth; the second asks for the
        // permission.
        tap(chart, R.id.settingsScopeSetup_useBluetoothRB);   // switches to Bluetooth
        tap(chart, R.id.settingsScopeSetup_useBluetoothRB);   // asks for the permission, then the picker
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The permission result is passed to the chart directly, since no system dialog runs under
        // Robolectric.
        chart.onRequestPermissionsResult(201, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", picker.getAction());
        // The picker is answered by broadcasting the selection, as the system picker would.
        app.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, scopeAdapter));
        ShadowLooper.idleMainLooper();
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(BluetoothConnection.BT_ADAPTER_ADDR_KEY, null));
        back();
        // The stored method reads 0 with Bluetooth chosen, the same value reset writes back.
        assertEquals(0, chart.settings.getScopeCommMethod());
        back();

        connect();
        assertTrue(Telescope.isTelescopeOpen());
        select("Arcturus");
        AppStart.tap(chart, R.id.scopeControl_goTo);
        BluetoothSocket socket = scopeAdapter.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] buf = new byte[1024];
        // Reads whatever the app has written to the socket so far, up to 1024 bytes.
        String lines = new String(buf, 0, sent.read(buf));
        assertTrue(lines, lines.contains("GOTO "));
    }

    // --- I40 GoTo, align, lock, slew pads, More ---------------------------------------------

    @Test
    public void goToAlignAndLockFollowTheSelectedObject() throws Exception {
        connectWifiScope();
        select("Arcturus");
        AppStart.tap(chart, R.id.scopeControl_goTo);
        double[] arcturus = raDecOf("Arcturus");
        // The RA is set as soon as GoTo is tapped; the Dec is checked on the chart after a second
        // of app time.
        assertEquals(arcturus[0], Telescope.getTelescopeRA(), 1e-9);
        run(1000);
        assertEquals(arcturus[1], SkyChart.getTelescopeDec(), 1e-9);

        select("Sirius");
        AppStart.tap(chart, R.id.scopeControl_align);
        assertEquals(chart.getString(R.string.skysafari_tel_aligntelescopequestion), alertTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // After the alignment is confirmed, the scope reports the aligned star's RA and one star
        // is counted.
        assertEquals(raDecOf("Sirius")[0], Telescope.getTelescopeRA(), 1e-9);
        assertEquals(1, Telescope.getEncoderAlignmentStarCount());

        // Lock pans to the scope and follows it; Unlock lets go.
        Button lock = (Button) chart.findViewById(R.id.scopeControl_lock);
        // Lock may already be on, so it is turned off first to start from a known state.
        if (SkyChart.getTelescopeLocked()) AppStart.tap(chart, R.id.scopeControl_lock);
        assertFalse(SkyChart.getTelescopeLocked());
        assertEquals(chart.getString(R.string.scope_lock), lock.getText().toString());
        AppStart.tap(chart, R.id.scopeControl_lock);
        // The chart needs app time to pan to the scope before it reports being locked.
        run(1500);
        assertTrue(SkyChart.getTelescopeLocked());
        assertEquals(chart.getString(R.string.scope_unlock), lock.getText().toString());
    }

    @Test
    public void pushToMountShowsTheWayInsteadOfSlewing() throws Exception {
        openScopeSetup();
        // Choosing a push-to mount changes GoTo into Push To.
        tap(chart, R.id.settingsScopeSetup_setMountType);
        tapText(chart.getString(R.string.setscope_altazpushto));
        // Three Backs leave the mount list, setup and settings; setUpWifiScope then opens them
        // again.
        back();
        back();
        back();
        setUpWifiScope("Orion IntelliScope", "127.0.0.1", device.getLocalPort());
        connect();
        peer = device.accept();
        Button goTo = (Button) chart.findViewById(R.id.scopeControl_goTo);
        assertEquals(chart.getString(R.string.scope_pushto), goTo.getText().toString());
        select("Arcturus");
        AppStart.tap(chart, R.id.scopeControl_goTo);
        assertTrue(SkyChart.showSelectedObjectLeader());
        // Push To draws a leader to the object instead of sending a slew, so the scope's RA stays
        // 0.
        assertEquals(0.0, Telescope.getTelescopeRA(), 0);
        // A second tap hides the leader again.
        AppStart.tap(chart, R.id.scopeControl_goTo);
        assertFalse(SkyChart.showSelectedObjectLeader());
    }

    @Test
    public void goToTheSunWarnsFirst() throws Exception {
        connectWifiScope();
        select("Sun");
        AppStart.tap(chart, R.id.scopeControl_goTo);
        assertEquals(chart.getString(R.string.generic_warning), alertTitle());
        // Declining the warning sends nothing, so the RA stays 0.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0.0, Telescope.getTelescopeRA(), 0);
    }

    @Test
    public void slewPadsMoveTheScopeAtTheChosenRate() throws Exception {
        connectWifiScope();
        SeekBar rate = (SeekBar) chart.findViewById(R.id.scopeControl_rateSeekBar);
        // The listener is called directly with fromUser true; a progress of 2 gives motion rate 3.
        shadowOf(rate).getOnSeekBarChangeListener().onProgressChanged(rate, 2, true);
        assertEquals(3, ShadowTelescope.getMotionRate());

        View pad = chart.findViewById(R.id.scopeRightSlewPad);
        long now = SystemClock.uptimeMillis();
        // A touch near the top of the right pad, 5 px in and 1 px down.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 1, 0));
        run(200);
        assertEquals(Telescope.TEL_NORTH_DIRECTION, Telescope.getMotionDirection());
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 1, 0));
        run(200);
        // Lifting the finger stops the motion, giving direction 0.
        assertEquals(0, Telescope.getMotionDirection());
    }

    @Test
    public void morePanelGoesToTypedCoordinatesAndReversesAxes() throws Exception {
        connectWifiScope();
        select("Arcturus");
        AppStart.tap(chart, R.id.scopeControl_goTo);
        AppStart.tap(chart, R.id.scopeControl_more);
        assertTrue(top(chart) instanceof ScopeMoreFragment);
        // It opens at the scope's position; a place below the horizon is refused.
        assertEquals("14h 15m 39.6s", ((EditText) topView(R.id.scopeMore_RATextField)).getText().toString());
        assertEquals("+19° 10' 57\"", ((EditText) topView(R.id.scopeMore_DecTextField)).getText().toString());
        ((EditText) topView(R.id.scopeMore_RATextField)).setText("18h 00m 00s");
        ((EditText) topView(R.id.scopeMore_DecTextField)).setText("-30° 00' 00\"");
        // -30° at 18h is below the horizon at NIGHT from this site, so the slew is refused and the
        // RA stays on Arcturus.
        tap(chart, R.id.scopeMore_goToBtn);
        assertEquals(chart.getString(R.string.scope_cantslewbelowhorizon), String.valueOf(shadowOf(latestAlert()).getMessage()));
        assertEquals(raDecOf("Arcturus")[0], Telescope.getTelescopeRA(), 1e-9);
        latestAlert().dismiss();
        // The refusal keeps the panel open so other coordinates can be typed.
        assertTrue(top(chart) instanceof ScopeMoreFragment);
        ((EditText) topView(R.id.scopeMore_RATextField)).setText("6h 45m 09s");
        ((EditText) topView(R.id.scopeMore_DecTextField)).setText("-16° 42' 58\"");
        tap(chart, R.id.scopeMore_reverseNS);
        assertTrue(chart.settings.isScopeReverseNS());
        tap(chart, R.id.scopeMore_goToBtn);
        // 6h 45m 09s = 6.7525 h and -16° 42' 58" = -16.716°; both reach the scope as typed.
        assertEquals(AstroLib.HOUR_TO_RAD(6 + 45 / 60.0 + 9 / 3600.0), Telescope.getTelescopeRA(), 1e-9);
        assertEquals(AstroLib.DEG_TO_RAD(-(16 + 42 / 60.0 + 58 / 3600.0)), Telescope.getTelescopeDec(), 1e-9);

        // With north and south reversed, the top of the pad moves the scope south.
        View pad = chart.findViewById(R.id.scopeRightSlewPad);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 1, 0));
        run(200);
        // The same touch as in the slew pad test now moves south.
        assertEquals(Telescope.TEL_SOUTH_DIRECTION, Telescope.getMotionDirection());
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 1, 0));
        run(200);
        // reset doesn't restore this setting, so the test sets it back itself.
        chart.settings.setScopeReverseNS(false);
    }

    // --- I41 scope setup -----------------------------------------------------------------

    @Test
    public void setupScreenKeepsTypeMountRateAndSendsTimeAndPlace() throws Exception {
        openScopeSetup();
        tap(chart, R.id.settingsScopeSetup_setScopeType);
        tapText("Celestron NexStar/Advanced GT");
        back();
        tap(chart, R.id.settingsScopeSetup_setMountType);
        tapText(chart.getString(R.string.setscope_mount_equatorialgotogerman));
        back();
        tap(chart, R.id.settingsScopeSetup_setReadoutRate);
        // The rate is picked by its visible text, the number followed by the "per second" string.
        tapText("2 " + chart.getString(R.string.generic_persecond));
        back();
        assertEquals(chart.getString(R.string.setscope_scopetype) + "Celestron NexStar/Advanced GT",
                ((Button) topView(R.id.settingsScopeSetup_setScopeType)).getText().toString());
        assertEquals(2, chart.settings.getScopeReadoutRate());
        CheckBox sendTime = (CheckBox) topView(R.id.settingsScopeSetup_setTimeAndLocation);
        assertTrue(sendTime.isEnabled());
        // A tap toggles the box, so it is only tapped when it isn't already checked.
        if (!sendTime.isChecked()) tap(chart, R.id.settingsScopeSetup_setTimeAndLocation);
        assertTrue(chart.settings.isScopeSendTimeAndLocation());

        tap(chart, R.id.settingsScopeSetup_useWiFiRB);
        type(R.id.settingsScopeSetup_ipAddressTF, "127.0.0.1");
        // Text that isn't a number is thrown away when the field loses focus, and the field goes
        // back to the stored port.
        type(R.id.settingsScopeSetup_portNumberTF, "port");   // not a number: the port is kept
        assertEquals(String.valueOf(chart.settings.getScopeCommPortNum()),
                ((EditText) topView(R.id.settingsScopeSetup_portNumberTF)).getText().toString());
        type(R.id.settingsScopeSetup_portNumberTF, String.valueOf(device.getLocalPort()));
        back();
        back();

        connect();
        peer = device.accept();
        assertEquals(ScopeType.CELESTRON_GT, Telescope.getTelescopeType());
        assertNotNull(ShadowTelescope.timeAndLocation);
        // Index 3 of the time and place sent to the scope is the longitude, which has to equal the
        // chart's.
        assertEquals(SkyChart.getLongitude(), ShadowTelescope.timeAndLocation[3], 1e-12);
    }

    @Test
    public void skyFiPageIsTheDevicesOwnPageAtTheSavedAddress() {
        openScopeSetup();
        tap(chart, R.id.settingsScopeSetup_useWiFiRB);
        tap(chart, R.id.settingsScopeSetup_skyFiWebPage);
        assertTrue(top(chart) instanceof SettingsSkyFiWebViewFragment);
        ShadowWebView web = shadowOf((android.webkit.WebView) topView(R.id.webView_webView));
        // The page is loaded from plain http at the saved IP address, with no port or path.
        assertEquals("http://" + chart.settings.getScopeCommIPAddress(), web.getLastLoadedUrl());
        back();
        back();
        // Three Backs leave the web page, setup and settings.
        back();
    }
}
