package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chart's jobs from its toolbar, buttons and touches: pan, zoom and select, the long-press menu,
 * night vision, the compass, centering, sharing a screenshot, customizing the toolbar and the HUD
 * popups. The engine stand-in's chart is a flat plate of catalogue positions (Vega at RA 18.6156 h,
 * Dec +38.7837 deg).
 */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {

    private static final double VEGA_RA = AstroLib.DEG_TO_RAD(18.6156 * 15);
    private static final double VEGA_DEC = AstroLib.DEG_TO_RAD(38.7837);
    private static final double EPS = 1e-6;

    private SkySafariActivity chart;

    @After
    public void resetChart() {
        if (chart != null && SkySafariActivity.isNightVision())
            chart.toggleNightVision();
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
    }

    /** The chart behind the licence check, with a first frame drawn (as the GL thread draws it). */
    private SkySafariActivity drawnChart() {
        chart = AppStart.chart();
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        drawFrame(chart);
        return chart;
    }

    /** Does what the GL thread does for a frame, with a GL that draws nothing. */
    static void drawFrame(SkySafariActivity a) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, args) -> null);
        a.chartView.renderer.onSurfaceCreated(gl, null);
        a.chartView.renderer.onSurfaceChanged(gl, a.chartView.getWidth(), a.chartView.getHeight());
        a.chartView.renderer.onDrawFrame(gl);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger down and up at the chart's middle (the select delay then passes). */
    private void tapMiddle() {
        touch(chart.chartView, MotionEvent.ACTION_DOWN, midX(), midY());
        touch(chart.chartView, MotionEvent.ACTION_UP, midX(), midY());
        idleFor(1000);
    }

    private float midX() {
        return chart.chartView.getWidth() / 2f;
    }

    private float midY() {
        return chart.chartView.getHeight() / 2f;
    }

    private String text(int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    private static String selectedName() {
        return SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);
    }

    private static double fovDegrees() {
        return AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle());
    }

    @Test
    public void panZoomAndTapToSelect() {
        drawnChart();
        assertEquals("90.0º x 90.0º", text(R.id.fovLabel));

        // The toolbar hides and comes back.
        AppStart.tap(chart, R.id.toggleToolbarButton);
        assertEquals(View.GONE, chart.findViewById(R.id.main_toolbar).getVisibility());
        AppStart.tap(chart, R.id.toggleToolbarButton);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.main_toolbar).getVisibility());

        // Zoom buttons: one step in, then two out.
        View zoomIn = chart.findViewById(R.id.zoomInButton), zoomOut = chart.findViewById(R.id.zoomOutButton);
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomIn, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(90 * 0.9345794, fovDegrees(), 1e-3);
        assertEquals("84.1º x 84.1º", text(R.id.fovLabel));
        touch(zoomOut, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomOut, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(90.0, fovDegrees(), 1e-3);
        // A press that is cancelled (a parent takes the touch) zooms one step and does not repeat.
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomIn, MotionEvent.ACTION_CANCEL, 1, 1);
        idleFor(1000);
        assertEquals(90 * 0.9345794, fovDegrees(), 1e-3);
        touch(zoomOut, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoomOut, MotionEvent.ACTION_UP, 1, 1);

        // A tap on empty sky selects nothing.
        tapMiddle();
        assertTrue(SkyObjectID.isNullSkyObjectID(SkyChart.getSelectedObjectID()));

        // A drag moves the sky with the finger: the first move only starts the drag, the next
        // 80 px to the right turn the center east by 80 px worth of the field.
        SkyChart.setChartCenter(VEGA_RA - 80 * SkyChart.getFieldAngle() / chart.chartView.getWidth(), VEGA_DEC);
        touch(chart.chartView, MotionEvent.ACTION_DOWN, midX(), midY());
        for (int i = 1; i <= 5; i++)
            touch(chart.chartView, MotionEvent.ACTION_MOVE, midX() + 20 * i, midY());
        touch(chart.chartView, MotionEvent.ACTION_UP, midX() + 100, midY());
        ShadowLooper.idleMainLooper();
        assertEquals(VEGA_RA, SkyChart.getCenterLongitude(), 1e-4);
        assertTrue(text(R.id.centerCoordsLabel), text(R.id.centerCoordsLabel).contains("Lat +38° 47'"));

        // Now Vega is in the middle: a tap selects it and the status bar shows it.
        tapMiddle();
        assertEquals("Vega", selectedName());
        assertTrue(text(R.id.quickInfoLabel), text(R.id.quickInfoLabel).startsWith("Vega - Single Star"));

        // Two fingers spreading from 100 px to 125 px apart zoom in by 10% a step (the most one
        // step may).
        double fov = SkyChart.getFieldAngle();
        pinch(100, 125);
        assertEquals(fov * 0.9, SkyChart.getFieldAngle(), EPS);
    }

    private void pinch(float fromApart, float toApart) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float x = midX(), y = midY();
        float[][] steps = {{fromApart}, {fromApart}, {toApart}};
        touch(chart.chartView, MotionEvent.ACTION_DOWN, x, y);
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = x;
            coords[0].y = y;
            coords[1].x = x + steps[i][0];
            coords[1].y = y;
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            chart.chartView.dispatchTouchEvent(e);
            e.recycle();
        }
        touch(chart.chartView, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /** Selects Vega by a tap at the middle of a chart centered on it. */
    private void selectVega() {
        SkyChart.setChartCenter(VEGA_RA, VEGA_DEC);
        tapMiddle();
        assertEquals("Vega", selectedName());
    }

    @Test
    public void longPressMenuOnTheSelectedObject() {
        drawnChart();
        // A long press on empty sky shows no menu.
        touch(chart.chartView, MotionEvent.ACTION_DOWN, midX(), midY());
        idleFor(1500);
        touch(chart.chartView, MotionEvent.ACTION_UP, midX(), midY());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        selectVega();
        touch(chart.chartView, MotionEvent.ACTION_DOWN, midX(), midY());
        idleFor(1500);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        View content = menu.getContentView();
        assertEquals("Info for Vega", ((Button) content.findViewById(R.id.chartView_showInfoBtn)).getText().toString());
        assertEquals("Center Vega", ((Button) content.findViewById(R.id.chartView_centerBtn)).getText().toString());
        assertEquals("Add Vega to Observing List", ((Button) content.findViewById(R.id.chartView_addToObservingListBtn)).getText().toString());
        // No telescope is connected, so no GoTo.
        assertEquals(View.GONE, content.findViewById(R.id.chartView_gotoBtn).getVisibility());
        // The lift that ends the long press selects nothing else.
        touch(chart.chartView, MotionEvent.ACTION_UP, midX(), midY());

        content.findViewById(R.id.chartView_showInfoBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShowing());
        assertTrue(topFragment() instanceof ObjectInfoFragment);
    }

    private android.app.Fragment topFragment() {
        android.app.FragmentManager fm = chart.getFragmentManager();
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    @Test
    public void centerTheSelectionFromTheLongPressMenu() {
        drawnChart();
        selectVega();
        SkyChart.setChartCenter(VEGA_RA + 0.5, VEGA_DEC - 0.2);

        // The long press must start on the selected object: Vega is now 0.5 rad west of the
        // middle (east is to the left) and 0.2 rad above it.
        float vegaX = midX() + (float) (0.5 * chart.chartView.getWidth() / SkyChart.getFieldAngle());
        float vegaY = midY() - (float) (0.2 * chart.chartView.getWidth() / SkyChart.getFieldAngle());
        touch(chart.chartView, MotionEvent.ACTION_DOWN, vegaX, vegaY);
        idleFor(1500);
        touch(chart.chartView, MotionEvent.ACTION_UP, vegaX, vegaY);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.chartView_centerBtn).performClick();

        // The pan animates over a few seconds and ends with Vega in the middle.
        idleFor(10000);
        assertEquals(VEGA_RA, SkyChart.getCenterLongitude(), 1e-6);
        assertEquals(VEGA_DEC, SkyChart.getCenterLatitude(), 1e-6);
        assertTrue(SkyChart.getSelectedObjectLocked());
    }

    @Test
    public void nightVisionTurnsOnAndOff() {
        drawnChart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(chart);
        assertFalse(SkySafariActivity.isNightVision());
        AppStart.tap(chart, R.id.toolbar_nightvision);
        idleFor(100);
        assertTrue(SkySafariActivity.isNightVision());
        assertEquals(3, prefs.getInt("AppTheme", 0));
        assertEquals(android.graphics.Color.RED, ((TextView) chart.findViewById(R.id.dateTimeLabel)).getCurrentTextColor());

        // With a screen open over the chart, the button only closes it.
        AppStart.tap(chart, R.id.toolbar_settings);
        AppStart.tap(chart, R.id.toolbar_nightvision);
        assertEquals(0, chart.getFragmentManager().getBackStackEntryCount());
        assertTrue(SkySafariActivity.isNightVision());

        AppStart.tap(chart, R.id.toolbar_nightvision);
        idleFor(100);
        assertFalse(SkySafariActivity.isNightVision());
        assertEquals(2, prefs.getInt("AppTheme", 0));
        assertEquals(android.graphics.Color.WHITE, ((TextView) chart.findViewById(R.id.dateTimeLabel)).getCurrentTextColor());
    }

    private static List<Integer> toolbarIds(Activity a) {
        ViewGroup bar = a.findViewById(R.id.main_toolbar_buttons);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof Button && bar.getChildAt(i).getVisibility() == View.VISIBLE)
                ids.add(bar.getChildAt(i).getId());
        return ids;
    }

    @Test
    public void compassOnlyWithAMagnetometer() {
        drawnChart();
        // Robolectric's device has no sensors: no compass button.
        assertFalse(toolbarIds(chart).contains(R.id.toolbar_compass));
        SkySafariActivity.currentInstance = null;

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        drawnChart();
        assertTrue(toolbarIds(chart).contains(R.id.toolbar_compass));

        AppStart.tap(chart, R.id.toolbar_compass);
        assertTrue(chart.compassOn);
        assertEquals(2, SkyChart.getCoordinates());
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        assertTrue(shadowOf(sensors).hasListener(chart.sensorFusion, rotation));

        // The phone lies flat, face up: its back, and so the chart, looks at the ground.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0, 0, 0, 1}).build());
        drawFrame(chart);
        idleFor(1); // each frame asks for a compass update 1 ms later
        assertEquals(-90.0, AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()), 1e-3);
        // Held up, its back to the east: the chart looks east, along the horizon.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0.5f, -0.5f, -0.5f, 0.5f}).build());
        drawFrame(chart);
        idleFor(1);
        assertTrue(text(R.id.centerCoordsLabel), text(R.id.centerCoordsLabel).startsWith("E  Azm 90° 00' 00\""));

        AppStart.tap(chart, R.id.toolbar_compass);
        assertFalse(chart.compassOn);

        // Orbiting Mars, the compass is refused.
        SkyChart.setHomeObjectID(new SkyObjectID(1, 0, 4, 0, "Mars", SkyObject.TYPE_PLANET));
        AppStart.tap(chart, R.id.toolbar_compass);
        assertFalse(chart.compassOn);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("The compass cannot be used in orbit mode."));
    }

    @Test
    public void shareAScreenshot() {
        drawnChart();
        AppStart.tap(chart, R.id.toolbar_share);
        drawFrame(chart);

        Intent share = null;
        for (int i = 0; i < 500 && share == null; i++) { // the picture is saved on a thread of its own
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
            share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
    }

    @Test
    public void customizeTheToolbar() {
        drawnChart();
        List<Integer> before = toolbarIds(chart);
        assertFalse(before.contains(R.id.toolbar_center));

        AppStart.tap(chart, R.id.toolbar_settings);
        tapSettingsRow("Appearance");
        chart.findViewById(R.id.settingsAppearance_customizeToolbarBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(topFragment() instanceof SettingsConfigureToolbarFragment);

        // Rows: Search, Info, Center, ... Show Center, then move it to the top.
        ListView rows = chart.findViewById(R.id.editableList_mainList);
        View centerRow = rows.getAdapter().getView(2, null, rows);
        assertEquals(chart.getString(R.string.generic_center), ((TextView) centerRow.findViewById(R.id.configureToolbarRow_title)).getText().toString());
        centerRow.findViewById(R.id.configureToolbarRow_checkbox).performClick();
        rows.performItemClick(centerRow, 2, 2);
        AppStart.tap(chart, R.id.editableList_upBtn);
        AppStart.tap(chart, R.id.editableList_upBtn);
        // The first row cannot move further up.
        AppStart.tap(chart, R.id.editableList_upBtn);
        chart.onBackPressed();
        chart.onBackPressed();
        ShadowLooper.idleMainLooper();

        List<Integer> after = toolbarIds(chart);
        assertEquals(R.id.toolbar_center, (int) after.get(0));
        assertEquals(before, after.subList(1, after.size()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(chart);
        assertTrue(prefs.getString("ToolbarCustomization", "").startsWith("1" + chart.getString(R.string.centerBtnId) + ";"));

        // The next start restores it.
        SkySafariActivity.currentInstance = null;
        assertEquals(after, toolbarIds(AppStart.chart()));
    }

    private void tapSettingsRow(String title) {
        ListView list = (ListView) topFragment().getView().findViewById(R.id.mainSettings_mainList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.mainSettingsRow_mainText);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void hudPopups() {
        drawnChart();
        // Left: look east, then show equatorial coordinates.
        AppStart.tap(chart, R.id.centerCoordsLabel);
        Dialog left = ShadowDialog.getLatestDialog();
        assertTrue(left.isShowing());
        left.findViewById(R.id.leftPopupEastBtn).performClick();
        assertEquals(AstroLib.DEG_TO_RAD(90), SkyChart.getCenterLongitude(), EPS);
        assertEquals(AstroLib.DEG_TO_RAD(25), SkyChart.getCenterLatitude(), EPS);
        assertEquals(2, SkyChart.getCoordinates());
        left.findViewById(R.id.leftPopupEquatorialBtn).performClick();
        assertEquals(1, SkyChart.getCoordinates());
        left.dismiss();

        // Right: field of view presets; an FOV ring button with no indicator changes nothing.
        AppStart.tap(chart, R.id.fovLabel);
        Dialog right = ShadowDialog.getLatestDialog();
        assertTrue(right.isShowing());
        right.findViewById(R.id.rightPopupBtn5).performClick();
        assertEquals(10.0, fovDegrees(), 1e-6);
        assertEquals("10.0º x 10.0º", text(R.id.fovLabel));
        right.findViewById(R.id.rightPopupBtn3).performClick();
        assertEquals(45.0, fovDegrees(), 1e-6);
    }
}
