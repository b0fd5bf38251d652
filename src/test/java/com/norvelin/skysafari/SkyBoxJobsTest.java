/*
 * Drives the camera-pointing edition end to end under Robolectric. Before each test, skyBoxPhone
 * switches the edition flags, registers one back camera with full characteristics, a gyroscope and
 * an accelerometer, and copies the data file into the external files directory. The helpers start
 * the app with permissions granted, answer the latest alert, connect the scope, and draw frames
 * while time runs. The bitmap that stars puts in ShadowCameraPreview decides what the camera sees.
 * Edition flags, shadows and private statics are shared with other test classes, so reset puts
 * each of them back after every test.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.stubs.ShadowCameraPreview;
import com.norvelin.skysafari.stubs.ShadowSkyBox;
import com.norvelin.skysafari.stubs.ShadowSkyChart;
import com.norvelin.skysafari.stubs.ShadowTelescope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;

import static com.norvelin.skysafari.JobScreens.run;
import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SKY_BOX edition (J43 camera-guided pointing, J44 start-up). The phone is a "Google Pixel 6" with one
 * back camera (Robolectric's camera2 shadow), a gyroscope and an accelerometer; the data files are in place.
 * The camera's picture is the sky a test puts in front of it (ShadowCameraPreview), and the engine stand-in
 * plate-solves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyBoxJobsTest {

    private Application app;
    /**
     * Set by start, or by a test that launches the activity itself. It is null until then, so the
     * helpers that read it need one of the two first.
     */
    private SkySafariActivity chart;

    @Before
    public void skyBoxPhone() throws Exception {
        // As MyApplication.checkAppFlavor does for com.celestron.skybox.
        CommonActivity.SKY_SAFARI_PRO = false;
        // The edition flags are static and seen by every other test class, which is why reset sets
        // them back.
        CommonActivity.SKY_BOX = true;
        CommonActivity.appName = "StarSense Explorer";
        CommonActivity.appID = 6;
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 6");
        // The camera characteristics are built field by field on a Robolectric shadow.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(back);
        c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.38f});
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // With an ISO range of 100 to 3200, the top end of the assistant's gain slider is stored
        // as 3200 in needsAlignmentOpensTheCameraAssistantThenConnects.
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO});
        // Registered under the id "0" as the only camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered, because each test tracks through the gyros.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The data files are in place (M52 downloads them).
        SkySafariData.destroyInstance();
        // Gives StatFs queries on the external files directory a non-zero block count and non-zero
        // free space.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000);
        // Only the first of the OBB stub names is put in place, under obb/ in the external files
        // directory.
        File obb = new File(app.getExternalFilesDir(null), "obb/" + SkySafariDataFileConfig.FILENAME_FOR_OBB_STUB[0]);
        obb.getParentFile().mkdirs();
        // The file is copied from the configured server URL and replaces any file that an earlier
        // test left.
        try (InputStream in = new URL(SkySafariDataFileConfig.SERVER_URL + SkySafariDataFileConfig.FILENAME_FOR_OBB_STUB[0]).openStream()) {
            Files.copy(in, obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void reset() throws Exception {
        // Any scope a test connected is closed before the shadows forget their state.
        Telescope.closeTelescope();
        ShadowTelescope.reset();
        ShadowSkyBox.reset();
        ShadowSkyChart.moonBright = false;
        ShadowSkyChart.sunAltitude = 0;
        // Clears the sky picture, so the next test's camera sees nothing until stars is called.
        ShadowCameraPreview.sky = null;
        SkyBoxDeviceCompatibility.idealISO = 0;
        SkyBoxDeviceCompatibility.idealExposure = 0;
        SkyBoxDeviceCompatibility.refreshCameraId();
        SkyBoxDeviceCompatibility.compatibilityLevel = -1;
        // These private one-time flags, named after shown screens and alerts, are reset by
        // reflection so that each test sees them as not shown.
        for (String flag : new String[] {"quickStartShown", "unlockShown", "brightMoonAlertShown"})
            setStatic(SkySafariActivity.class, flag, false);
        setStatic(SkyBoxCameraFragment.class, "setupAssistantAlreadyShown", false);
        setStatic(SkyBoxDeviceCompatibility.class, "userInformedDeviceIsIncompatible", false);
        SkyBoxCameraFragment.currentInstance = null;
        setStatic(ObjectListMgr.class, "listTitles", null);   // cached with the SkyBox lists
        SkySafariData.destroyInstance();
        // Edition and app identity go back to the values the other test classes expect.
        CommonActivity.SKY_BOX = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        CommonActivity.appName = "SkySafari Pro";
        CommonActivity.appID = 3;
        SkySafariActivity.currentInstance = null;
    }

    /**
     * Writes a static field, private fields included. The null receiver only works for static
     * fields: a non-static field throws NullPointerException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private AlertDialog alert() {
        // The latest dialog must be an AlertDialog and still showing. The assertion message is the
        // dialog itself, or "null".
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private String alertTitle() {
        return String.valueOf(shadowOf(alert()).getTitle());
    }

    private void press(int which) throws Exception {
        // Clicks the button that AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE names on the
        // showing alert, then calls run(500) before the test looks again.
        alert().getButton(which).performClick();
        run(500);
    }

    private void tap(int id) throws Exception {
        AppStart.tap(chart, id);
        run(300);
    }

    /** A user who has been here before: past the quick start and with the telescope model chosen. */
    private void returningUser() {
        // With LaunchCount 5 and a saved model, the tests that use this go past the quick start
        // and unlock screens. commit writes synchronously, so start reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LaunchCount", 5)
                .putString("SkyBoxTelescopeModel", "StarSense Explorer DX 130AZ").commit();
    }

    /** Starts the app with the camera allowed and waits for the compatibility answer. */
    private void start() throws Exception {
        // Both permissions are granted before launch. refusedCameraStopsTheStartWithAnAlert
        // launches without them and sees the request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        chart = (SkySafariActivity) AppStart.launch();
        // The system hands the chart's camera preview its surface.
        ((TextureView) chart.findViewById(R.id.skyBoxTracking_textureView)).setSurfaceTexture(new SurfaceTexture(0));
        // Polls up to 100 times, with run(100) between looks, until the latest dialog is an
        // AlertDialog. If none shows, the loop ends quietly and the caller's alert() fails.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) run(100);
    }

    /** With the scope unlocked: the scope button, then "still aligned", which starts tracking. */
    private void track() throws Exception {
        tap(R.id.skyBoxScopeButton);
        press(AlertDialog.BUTTON_POSITIVE);   // still aligned
        // Waits at most 50 steps for connectingScope to drop. Nothing is asserted here, so callers
        // check the outcome themselves.
        for (int i = 0; i < 50 && chart.connectingScope; i++) run(100);
    }

    /** The chart drawn for this long; each frame asks for the gyros' update, which may take a picture. */
    private void watch(long ms) throws Exception {
        // Works in 100 ms steps, so watch(200) draws two frames and watch(1000) draws ten. A
        // length that is not a multiple of 100 rounds up: watch(150) draws frames at 0 and 100.
        for (long t = 0; t < ms; t += 100) {
            ChartJobsTest.drawFrame(chart);
            run(100);
        }
    }

    private String status() {
        return ((TextView) chart.findViewById(R.id.skyBoxStatusLabel)).getText().toString();
    }

    /** A night sky with this many stars, in front of the camera. */
    private static void stars(int n) {
        // Builds a 72 by 128 opaque black picture, row by row, with one white pixel per star on a
        // grid of four columns. Columns are 16 px apart from x 8, and rows are 24 px apart from y
        // 10. stars(8) lights x 8, 24, 40 and 56 at y 10 and y 34. n must be at most 20: star 20
        // would fall in row 130, past the array.
        int[] sky = new int[72 * 128];
        java.util.Arrays.fill(sky, 0xff000000);
        for (int i = 0; i < n; i++) sky[(10 + (i / 4) * 24) * 72 + 8 + (i % 4) * 16] = 0xffffffff;
        // The camera shows this picture until reset clears it.
        ShadowCameraPreview.sky = Bitmap.createBitmap(sky, 72, 128, Bitmap.Config.ARGB_8888);
    }

    // --- J44 start-up ---------------------------------------------------------------------

    @Test
    public void firstStartPostsTheDeviceTakesItsSettingsThenQuickStartAndUnlock() throws Exception {
        start();
        // The web stand-in knows a Pixel 6: tested, with its ideal camera settings.
        assertEquals(app.getString(R.string.skyBox_testedTitle), alertTitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The ideal ISO and exposure for the known device are already stored before the alert is
        // answered.
        assertEquals(1600, prefs.getInt("SkyBoxCameraGainISO", 0));
        assertEquals(1.5f, prefs.getFloat("SkyBoxCameraExposureSec", 0), 0);

        // With no LaunchCount stored, answering the tested-device alert opens the quick start.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(top(chart)), top(chart) instanceof SkyBoxQuickStartFragment);
        // Nothing was selected: the best objects are highlighted and the first one selected.
        assertTrue(ShadowSkyChart.getHilitedObjects().length > 1);
        assertEquals("Venus", ((TextView) chart.findViewById(R.id.skyBoxInfoButton)).getText().toString());

        // Closing the quick start goes on to choosing the telescope model.
        top(chart).getView().findViewById(R.id.doneTitleBar_doneButton).performClick();
        run(500);
        assertTrue(String.valueOf(top(chart)), top(chart) instanceof SkyBoxUnlockFragment);
        // The model list has three entries. Index 2 is picked, and its name reads back from
        // SkyBoxUnlockFragment.
        ListView models = (ListView) top(chart).getView().findViewById(R.id.helpList_mainList);
        assertEquals(3, models.getAdapter().getCount());
        // performItemClick gets a null view; only the position and id are passed.
        models.performItemClick(null, 2, 2);
        run(300);
        assertEquals("StarSense Explorer DX 130AZ", SkyBoxUnlockFragment.getSkyBoxTelescopeModel());
    }

    @Test
    public void returningUserIsWarnedOfTheBrightMoonAndHasTheSkyBoxMenu() throws Exception {
        returningUser();
        // Set before start, so the moon is bright when the app comes up.
        ShadowSkyChart.moonBright = true;
        start();
        press(AlertDialog.BUTTON_POSITIVE);   // tested device
        run(1000);
        // Every dialog shown so far is scanned, because the moon alert need not be the latest one.
        boolean moonAlert = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            moonAlert |= d instanceof AlertDialog && app.getString(R.string.skyBox_brightMoonTitle).contentEquals(shadowOf((AlertDialog) d).getTitle());
        assertTrue(moonAlert);

        tap(R.id.skyBoxMenuButton);
        assertTrue(top(chart) instanceof SkyBoxMenuFragment);
        Button model = (Button) top(chart).getView().findViewById(R.id.skyBoxMenu_telescopeModelBtn);
        // endsWith is used because the button text puts a label before the model name, as the next
        // assertion shows.
        assertTrue(model.getText().toString().endsWith("StarSense Explorer DX 130AZ"));
        // Another model chosen from the menu shows on its button.
        tap(R.id.skyBoxMenu_telescopeModelBtn);
        ((ListView) top(chart).getView().findViewById(R.id.helpList_mainList)).performItemClick(null, 0, 0);
        run(300);
        assertTrue(top(chart) instanceof SkyBoxMenuFragment);
        assertEquals("Telescope Model: StarSense Explorer LT 80AZ", model.getText().toString());
        // The checkbox turns auto zoom off. The read treats a missing key as true, so false proves
        // the value was stored.
        top(chart).getView().findViewById(R.id.skyBoxMenu_autoZoomCB).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SkyBoxAutoZoomKey", true));
    }

    @Test
    public void refusedCameraStopsTheStartWithAnAlert() throws Exception {
        // Launched without granted permissions, so the app asks for them.
        chart = (SkySafariActivity) AppStart.launch();
        // The app asks for the camera (and location); the user refuses.
        assertEquals(202, shadowOf(chart).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(chart).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request itself, with the same code 202 and both permissions denied.
        chart.onRequestPermissionsResult(202, new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        run(300);
        assertEquals(app.getString(R.string.splashScreen_cantAccessCamera), String.valueOf(shadowOf(alert()).getMessage()));
        // No support level key is written when the camera is refused.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("SkyBoxSupportLevelKey"));
    }

    // --- J43 camera-guided pointing ---------------------------------------------------------

    @Test
    public void scopeButtonAsksForTheModelThenWhetherStillAligned() throws Exception {
        // LaunchCount is stored but no model, so the user is past the quick start and the scope is
        // still locked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LaunchCount", 5).commit();
        start();
        press(AlertDialog.BUTTON_POSITIVE);   // tested device
        // If the unlock screen came up after the alert, it is popped, so that the scope button's
        // own path is what gets tested below.
        if (top(chart) instanceof SkyBoxUnlockFragment) CommonFragment.popFragment();
        run(300);

        // Not yet unlocked: the scope button asks for the telescope model first.
        tap(R.id.skyBoxScopeButton);
        assertTrue(top(chart) instanceof SkyBoxUnlockFragment);
        ((ListView) top(chart).getView().findViewById(R.id.helpList_mainList)).performItemClick(null, 0, 0);
        run(300);

        tap(R.id.skyBoxScopeButton);
        assertEquals(app.getString(R.string.skyBox_needsAlignmentMsg), String.valueOf(shadowOf(alert()).getMessage()));
        press(AlertDialog.BUTTON_POSITIVE);   // still aligned
        for (int i = 0; i < 50 && chart.connectingScope; i++) run(100);
        assertTrue(Telescope.isTelescopeOpen());
        assertEquals(ScopeType.CELESTRON_SKY_BOX, Telescope.getTelescopeType());
        assertTrue(chart.findViewById(R.id.skyBoxScopeButton).isSelected());
        // The model picked at index 0 reaches the scope shadow as its telescope fields.
        assertEquals("StarSense Explorer LT 80AZ", ShadowSkyBox.telescopeFields);

        // Choosing a target while tracking: the status asks to follow the arrows.
        SkyObjectID[] found = new SkyObjectID[10];
        // findSkyObjects fills the array with matches; the first match is centered.
        SkyDatabase.findSkyObjects("Arcturus", found, found.length);
        chart.centerObject(found[0], true);
        run(300);
        assertEquals(app.getString(R.string.SkyBoxStatusFollowDirectionArrows),
                ((TextView) chart.findViewById(R.id.skyBoxStatusLabel)).getText().toString());

        // At night, under a starry sky, the stacked picture is plate-solved: the scope's position is found.
        // With Save Images on, the picture and its log are kept.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SkyBoxSaveImagesKey", true).commit();
        // A sun altitude of -20 counts as night. The default of 0, left alone in
        // daylightIsRefusedUnlessInDemoMode, gives the daylight message.
        ShadowSkyChart.sunAltitude = -20;
        stars(8);
        String positionFound = app.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage);
        // Runs up to 60 rounds of watch(200), two frames each, and stops early once the scope is
        // aligned and the status matches.
        for (int i = 0; i < 60 && !(chart.skyBox.alignedWithCamera() && positionFound.equals(status())); i++) watch(200);
        assertEquals(positionFound, status());
        assertTrue(chart.skyBox.alignedWithCamera());
        // With Save Images on, exactly two files are kept. After sorting by name, the log is
        // expected first and the picture last.
        String[] kept = new File(app.getExternalFilesDir(null), "Images & Logs").list();
        assertEquals(2, kept.length);
        java.util.Arrays.sort(kept);
        assertTrue(kept[0] + " " + kept[1], kept[0].startsWith("AstrometryLog") && kept[1].endsWith(".png"));
    }

    @Test
    public void daylightIsRefusedUnlessInDemoMode() throws Exception {
        returningUser();
        start();
        press(AlertDialog.BUTTON_POSITIVE);   // tested device
        track();
        // The sun altitude stays at 0, so ten frames bring the daylight message and no alignment.
        watch(1000);
        assertEquals(app.getString(R.string.SkyBoxCameraUtilityDaylightMessage), status());
        assertFalse(chart.skyBox.alignedWithCamera());

        tap(R.id.skyBoxScopeButton);          // disconnects
        // Demo mode is set while the scope is disconnected, and the next track() connects with it
        // on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SkyBoxFakePlateSolveKey", true).commit();
        track();
        // Demo mode puts its own message and a newline before the found message.
        String positionFound = app.getString(R.string.skyBox_demoModeMsg) + "\n" + app.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage);
        for (int i = 0; i < 60 && !(chart.skyBox.alignedWithCamera() && positionFound.equals(status())); i++) watch(200);
        assertEquals(positionFound, status());
        assertTrue(chart.skyBox.alignedWithCamera());
    }

    @Test
    public void phoneWithoutIdealSettingsAutoAdjustsAndKeepsTheSettingsThatSolve() throws Exception {
        ShadowBuild.setManufacturer("Example");
        ShadowBuild.setModel("New Phone");   // untested, and the server has no settings for it
        returningUser();
        // It is night, but no stars are set, so every solve fails until stars(8) below.
        ShadowSkyChart.sunAltitude = -20;
        start();
        assertEquals(app.getString(R.string.skyBox_untestedTitle), alertTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        track();
        // Ten failed solves start the auto-adjust at ISO 1600 and 2 s; the next failure, with fewer than
        // five stars identified, doubles the exposure.
        String adjusting = app.getString(R.string.SkyBoxCameraUtilityAutoAdjustingSettingsMessage);
        // Polls up to 100 rounds of one-second watches. exposureTime is in nanoseconds, so
        // 4_000_000_000 is 4 s, double the 2 s the auto-adjust starts from.
        for (int i = 0; i < 100 && !(adjusting.equals(status()) && chart.skyBox.exposureTime == 4_000_000_000L); i++) watch(1000);
        assertEquals(adjusting, status());
        assertEquals(1600, chart.skyBox.gain);
        assertEquals(4_000_000_000L, chart.skyBox.exposureTime);
        // The stars come out: the solve succeeds and the adjusted settings are kept for next time.
        stars(8);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Polls until the scope is aligned and the saved exposure reads 4.0 seconds, which is the
        // 4_000_000_000 ns exposure divided by 1e9.
        for (int i = 0; i < 30 && !(chart.skyBox.alignedWithCamera() && prefs.getFloat("SkyBoxCameraExposureSec", 0) == 4.0f); i++)
            watch(1000);
        assertEquals(4.0f, prefs.getFloat("SkyBoxCameraExposureSec", 0), 0);
        // The gain stays at ISO 1600 and is kept as it was set.
        assertEquals(1600, prefs.getInt("SkyBoxCameraGainISO", 0));
    }

    @Test
    public void cloudySkyOnATestedPhoneStopsTrackingAfterTenFailedSolvesWithHelp() throws Exception {
        returningUser();
        ShadowSkyChart.sunAltitude = -20;
        start();
        press(AlertDialog.BUTTON_POSITIVE);   // tested device
        track();
        // No stars in the picture: each solve fails and asks for a clear sky, a new try 3 s later.
        String clearSky = app.getString(R.string.SkyBoxCameraUtilityPointToClearSkyMessage);
        // watch(100) draws one frame per round.
        for (int i = 0; i < 50 && !clearSky.equals(status()); i++) watch(100);
        assertEquals(clearSky, status());
        String why = app.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage);
        // Polls in one-second steps until the failed solves close the scope.
        for (int i = 0; i < 80 && Telescope.isTelescopeOpen(); i++) watch(1000);
        assertFalse(Telescope.isTelescopeOpen());
        assertFalse(chart.skyBox.alignedWithCamera());
        // The alert left showing after the disconnect gives the reason.
        assertEquals(why, String.valueOf(shadowOf(alert()).getMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive answer starts an activity, and the test checks that activity's data string.
        assertEquals("https://www.vendor.example/pages/technical-support", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void needsAlignmentOpensTheCameraAssistantThenConnects() throws Exception {
        returningUser();
        // Turns the advanced camera on; the gain and focus sliders used below depend on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SkyBoxAdvancedCamera", true).commit();
        start();
        press(AlertDialog.BUTTON_POSITIVE);   // tested device

        tap(R.id.skyBoxScopeButton);
        // The negative answer, needs alignment, opens the camera assistant instead of connecting.
        press(AlertDialog.BUTTON_NEGATIVE);   // needs alignment
        assertTrue(top(chart) instanceof SkyBoxCameraFragment);
        View camera = top(chart).getView();
        TextureView preview = (TextureView) camera.findViewById(R.id.skyBoxCamera_textureView);
        // The system hands the preview its surface.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // The test calls the listener by hand, with a 1080 by 1920 surface.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        run(500);

        // Exposure, ISO and focus sliders (advanced camera) keep what is set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ((SeekBar) camera.findViewById(R.id.skyBoxCamera_gainSeekBar)).setProgress(100);
        assertEquals(3200, prefs.getInt("SkyBoxCameraGainISO", 0));   // the camera's highest ISO
        ((SeekBar) camera.findViewById(R.id.skyBoxCamera_focusSeekBar)).setProgress(500);
        // Progress 500 is stored as 5.0, and the label shows 0.20 m, which is 1 / 5.0.
        assertEquals(5.0f, prefs.getFloat("SkyBoxCameraFocusM", 0), 1e-6f);
        assertEquals("0.20 m", ((TextView) camera.findViewById(R.id.skyBoxCamera_focusValueTextView)).getText().toString());

        // Pointed at the stars, the stacked picture shows, with its histogram and what was found in it.
        stars(8);
        TextView foundText = (TextView) camera.findViewById(R.id.skyBoxCamera_autoAdjustStatusTextView);
        HistogramView histogram = (HistogramView) camera.findViewById(R.id.skyBoxCamera_histogram);
        // Waits up to 60 runs of 200 for the found text and a filled top bin. The black picture
        // from stars(8) fills bin 0 and its white pixels fill bin 255, as the next assertion
        // checks.
        for (int i = 0; i < 60 && !(foundText.getText().toString().endsWith("8 identified") && histogram.data != null
                && histogram.data[255] > 0); i++) run(200);
        assertTrue(histogram.data != null && histogram.data[0] > 0 && histogram.data[255] > 0);
        String found = foundText.getText().toString();
        assertTrue(found, found.endsWith("8 objects found, 8 identified"));

        // The setup assistant's pages, then the alignment, which connects.
        Button apply = (Button) camera.findViewById(R.id.skyBoxCamera_applyButton);
        // Six clicks step through the assistant's pages. The seventh click applies the alignment
        // and connects.
        for (int page = 0; page < 6; page++) {
            apply.performClick();
            run(100);
        }
        apply.performClick();
        for (int i = 0; i < 50 && chart.connectingScope; i++) run(100);
        assertTrue(Telescope.isTelescopeOpen());
        // Applying the alignment stores an offset preference.
        assertTrue(prefs.contains("SkyBoxAlignOffsetX"));
    }
}
