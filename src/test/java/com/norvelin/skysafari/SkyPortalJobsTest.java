package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.WarwickWestonWright.HGDialV2.HGDialV2;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.stubs.ShadowTelescope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.run;
import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SKY_PORTAL edition's telescope jobs (I41 communication and access point, I42 the focuser knob): the
 * Celestron WiFi module is told to join the user's network at an address that is this machine, the app then
 * connects there (port 2000), and the AUX focuser is calibrated and turned.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyPortalJobsTest {

    private SkySafariActivity chart;
    /**
     * Listens where the app connects. The accepted socket is kept in peer, so both stay open until
     * reset.
     */
    private ServerSocket module;
    private Socket peer;

    @Before
    public void startSkyPortal() {
        // As MyApplication.checkAppFlavor does for com.celestron.skyportal.
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_PORTAL = true;
        CommonActivity.appName = "Celestron SkyPortal";
        CommonActivity.appID = 7;
        chart = AppStart.chart();
    }

    @After
    public void reset() throws Exception {
        // Closes the sockets first, then the scope.
        if (peer != null) peer.close();
        if (module != null) module.close();
        Telescope.closeTelescope();
        chart.settings.setScopeSkyQUseAccessPoint(false);
        chart.settings.setScopeSkyQIPAddress("1.2.3.4");
        chart.settings.setScopeType(ScopeType.NO_TELESCOPE);
        ShadowTelescope.reset();
        CommonActivity.SKY_PORTAL = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        CommonActivity.appName = "SkySafari Pro";
        CommonActivity.appID = 3;
        SkySafariActivity.currentInstance = null;
    }

    private View topView(int id) {
        View v = top(chart).getView().findViewById(id);
        // Fails with the resource's entry name, which says which view the top screen lacks.
        if (v == null) throw new AssertionError("no view " + chart.getResources().getResourceEntryName(id));
        return v;
    }

    private void type(int id, String text) {
        EditText field = (EditText) topView(id);
        field.setText(text);
    }

    private String alertTitle() {
        // Assumes the latest dialog is an AlertDialog; the cast throws if it is another kind.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** Settings, then the "Setup" row: the scope setup screen. */
    private void openScopeSetup() {
        AppStart.tap(chart, R.id.toolbar_settings);
        SettingsRow.open(chart, "Setup");
        assertTrue(top(chart) instanceof SettingsScopeSetupFragment);
    }

    /** The module joins the user's network at 127.0.0.1 (this machine), and the app uses that network. */
    private void configureAccessPoint() {
        openScopeSetup();
        assertTrue(top(chart) instanceof SettingsScopeSetupFragment);
        tap(chart, R.id.settingsScopeSetup_celestronAuxCommunicationBtn);
        assertTrue(top(chart) instanceof SettingsSkyPortalCommunicationFragment);
        tap(chart, R.id.settingsCEVOCommunication_configureAccessPointBtn);
        assertTrue(top(chart) instanceof SettingsConfigureAccessFragment);

        // Sent without a network name: the module refuses it.
        tap(chart, R.id.settingsConfigureAccess_sendConfigBtn);
        assertEquals(chart.getString(R.string.setaccess_wifinotconfigured), alertTitle());

        type(R.id.settingsConfigureAccess_ssid_TF, "HomeNet");
        type(R.id.settingsConfigureAccess_passphraseTF, "secret phrase");
        tap(chart, R.id.settingsConfigureAccess_securityWPARB);
        CheckBox dhcp = (CheckBox) topView(R.id.settingsConfigureAccess_dhcpClientCB);
        // DHCP is unchecked only if it is checked, because a tap toggles it. The fixed-address
        // fields then show.
        if (dhcp.isChecked()) tap(chart, R.id.settingsConfigureAccess_dhcpClientCB);
        assertEquals(View.VISIBLE, topView(R.id.settingsConfigureAccess_nonDHCPView).getVisibility());
        // The module's address is this machine's loopback, so the app later connects to the socket
        // this test opens.
        type(R.id.settingsConfigureAccess_ipAddressTF, "127.0.0.1");
        type(R.id.settingsConfigureAccess_netmaskTF, "255.0.0.0");
        type(R.id.settingsConfigureAccess_gatewayTF, "127.0.0.1");
        tap(chart, R.id.settingsConfigureAccess_sendConfigBtn);
        assertEquals(chart.getString(R.string.setaccess_successtitle), alertTitle());
        // The sent address is stored as the scope's address, and the security choice is stored as
        // WPA.
        assertEquals("127.0.0.1", chart.settings.getScopeSkyQIPAddress());
        assertEquals(Telescope.SKYQLINK_WPA_SECURITY, chart.settings.getScopeSkyQSecurity());
        // Back from the configure screen to the communication screen.
        back();

        // Chooses the access point, so the connection goes to the stored address.
        tap(chart, R.id.settingsCEVOCommunication_useAccessPointRB);
        assertTrue(chart.settings.isScopeSkyQUseAccessPoint());
        // Three more backs close the communication, setup and settings screens, which leaves the
        // chart on top.
        back();
        back();
        back();
    }

    private void connectAux() throws Exception {
        // Backlog 1 on the loopback address. The socket exists before the connect tap, so the
        // app's connection finds a listener.
        module = new ServerSocket(2000, 1, InetAddress.getLoopbackAddress());
        AppStart.tap(chart, R.id.toolbar_scope);
        AppStart.tap(chart, R.id.scopeControl_ceConnect);
        // accept blocks until the app opens its connection.
        peer = module.accept();
        // Runs up to 200 rounds of run(50) while connectingScope is still set.
        for (int i = 0; i < 200 && chart.connectingScope; i++) run(50);
        assertTrue(Telescope.isTelescopeOpen());
        assertEquals(ScopeType.CELESTRON_AUX, Telescope.getTelescopeType());
    }

    @Test
    public void moduleIsSetUpAsAnAccessPointAndTheScopeConnectsThere() throws Exception {
        // This edition starts with the AUX scope type already set.
        assertEquals(ScopeType.CELESTRON_AUX, chart.settings.getScopeType());
        configureAccessPoint();
        connectAux();
        // A connected focuser that is not calibrated raises the calibration alert.
        assertEquals(chart.getString(R.string.focuser_not_calibrated_alert_title), alertTitle());
    }

    @Test
    public void focuserKnobMovesTheCalibratedMotor() throws Exception {
        // Without a scope there is no focuser.
        AppStart.tap(chart, R.id.toolbar_focuser);
        // Before any connection the focuser button shows an alert. Title and message are joined,
        // so the not-found text may be in either.
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue((shadowOf(none).getTitle() + " " + shadowOf(none).getMessage()).contains(chart.getString(R.string.skysafari_focusernotfound)));

        configureAccessPoint();
        connectAux();
        // The focuser asks to be calibrated first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer starts calibration, and run(1500) gives it time to finish.
        run(1500);
        assertTrue(Telescope.celestronAuxFocuserIsCalibrated());

        AppStart.tap(chart, R.id.toolbar_focuser);
        assertTrue(top(chart) instanceof FocuserControlFragment);
        TextView position = (TextView) topView(R.id.focuserControl_focuserAbsolutionPositionValue);
        // After calibration the position reads 30000.
        assertEquals("30000", position.getText().toString());

        // A quarter turn anticlockwise is 250 steps out.
        HGDialV2 knob = (HGDialV2) topView(R.id.focuserControl_knob);
        // The touches are placed relative to the knob's center.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Goes down at 100 px above the center, moves to the upper left at 45 degrees (71 is about
        // 100 divided by √2), and comes up 100 px left of the center. That is 90 degrees
        // anticlockwise, a quarter turn, which takes the position from 30000 to 30250.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx - 71, cy - 71, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx - 100, cy, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, cx - 100, cy, 0));
        run(1500);
        assertEquals("30250", position.getText().toString());

        // The minus-ten button takes the position from 30250 to 30240.
        tap(chart, R.id.focuserControl_minusTenBtn);
        run(1500);
        assertEquals("30240", position.getText().toString());
        assertEquals(chart.getString(R.string.focuser_ready),
                ((TextView) topView(R.id.focuserControl_focuserStatusValue)).getText().toString());

        // Recalibrating the calibrated motor: while it runs, the button offers to cancel it.
        Button recalibrate = (Button) topView(R.id.focuserControl_reCalibrateFocusMotorBtn);
        recalibrate.performClick();
        ((FocuserControlFragment) top(chart)).refresh();
        assertEquals(chart.getString(R.string.focuser_cancel_calibration), recalibrate.getText().toString());
    }
}
