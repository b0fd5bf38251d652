package com.norvelin.skysafari;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * B15 time flow: the time-flow bar's back, step, now, step and forward buttons, its units list and
 * multiplier keypad; the date shown moves by the step chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the time label measures its text to find the field tapped
public class TimeJobsTest {

    private static final double MINUTE = 1.0 / 1440.0;
    private static final double EPS = 1e-6;

    private SkySafariActivity chart;

    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
    }

    private String shownTime() {
        return ((TextView) chart.findViewById(R.id.timeflow_selectableTimeLabel)).getText().toString();
    }

    private String multiplier() {
        return ((TextView) chart.findViewById(R.id.timeflow_multiplier_button)).getText().toString();
    }

    /** A tap on the character at this index of the time shown, once the label has been drawn. */
    private void tapShownAt(int index) {
        SelectableTimeLabel label = chart.findViewById(R.id.timeflow_selectableTimeLabel);
        label.draw(new Canvas(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888)));
        float[] widths = new float[shownTime().length()];
        label.getPaint().getTextWidths(shownTime(), widths);
        float x = label.getPaddingLeft() + widths[index] / 2;
        for (int i = 0; i < index; i++)
            x += widths[i];
        long t = SystemClock.uptimeMillis();
        label.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    private void key(int id) {
        chart.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stepsMoveTheDateByTheChosenUnitAndMultiplier() {
        chart = AppStart.chart();
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        AppStart.tap(chart, R.id.toolbar_timeflow);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.timeFlowView).getVisibility());
        assertEquals("1 minute", multiplier());

        // One step forward: one minute later, and out of real time.
        double jd = SkyChart.getJulianDate();
        String before = shownTime();
        AppStart.tap(chart, R.id.timeflow_step_forward_button);
        assertEquals(jd + MINUTE, SkyChart.getJulianDate(), EPS);
        assertEquals(SkyChart.formatLocalDateTime("%a %b %d, %Y %I:%M:%S %p", jd + MINUTE), shownTime());
        assertFalse(before.equals(shownTime()));
        assertFalse(chart.settings.isRealTime());

        // Units: "days" from the list, then 2 on the keypad; a step back is two days earlier.
        AppStart.tap(chart, R.id.timeflow_multiplier_button);
        ListView units = (ListView) chart.findViewById(R.id.timeFlowUnits_unitsList);
        assertEquals("days", ((TextView) units.getAdapter().getView(3, null, units)).getText().toString());
        units.performItemClick(units.getAdapter().getView(3, null, units), 3, 3);
        key(R.id.timeFlowUnits_2Button);
        assertEquals("2 days", multiplier());
        // A second decimal point is refused; 2.5 stays.
        key(R.id.timeFlowUnits_DotButton);
        key(R.id.timeFlowUnits_5Button);
        key(R.id.timeFlowUnits_DotButton);
        assertEquals(2.5f, chart.settings.getTimeFlowMultiplier(), 0f);
        key(R.id.timeFlowUnits_DelButton);
        key(R.id.timeFlowUnits_DelButton);
        assertEquals(2.0f, chart.settings.getTimeFlowMultiplier(), 0f);
        AppStart.tap(chart, R.id.timeflow_multiplier_button);
        assertFalse(chart.isTimeFlowUnitsViewVisible());

        jd = SkyChart.getJulianDate();
        AppStart.tap(chart, R.id.timeflow_step_back_button);
        assertEquals(jd - 2.0, SkyChart.getJulianDate(), EPS);
        assertEquals(SkyChart.formatLocalDateTime("%a %b %d, %Y %I:%M:%S %p", jd - 2.0), shownTime());

        // A tap on the month, day, year or hours of the time shown ("Thu Dec 17, 2026 08:00:00 PM")
        // makes it the unit.
        String text = shownTime();
        tapShownAt(4);
        assertEquals("2 months", multiplier());
        tapShownAt(8);
        assertEquals("2 days", multiplier());
        tapShownAt(text.indexOf(',') + 2);
        assertEquals("2 years", multiplier());
        tapShownAt(text.indexOf(' ', text.indexOf(',') + 2) + 1);
        assertEquals(3, chart.settings.getTimeFlowIndex());
        assertEquals("2 hours", multiplier());
        jd = SkyChart.getJulianDate();
        AppStart.tap(chart, R.id.timeflow_step_forward_button);
        assertEquals(jd + 2.0 / 24.0, SkyChart.getJulianDate(), EPS);

        // Flow forward runs a step every 50 ms until it is tapped again.
        jd = SkyChart.getJulianDate();
        AppStart.tap(chart, R.id.timeflow_flow_forward_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        AppStart.tap(chart, R.id.timeflow_flow_forward_button);
        double flowed = SkyChart.getJulianDate() - jd;
        assertTrue(flowed >= 2 * 2.0 / 24.0 - EPS);
        assertEquals(0.0, Math.IEEEremainder(flowed, 2.0 / 24.0), EPS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(jd + flowed, SkyChart.getJulianDate(), EPS);

        // Now: back to real time and the present.
        AppStart.tap(chart, R.id.timeflow_now_button);
        assertTrue(chart.settings.isRealTime());
        assertEquals(AstroLib.AACurrentUTC(), SkyChart.getJulianDate(), 2 * MINUTE);
        // In real time the chart follows the clock, once a second.
        jd = SkyChart.getJulianDate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(AstroLib.AACurrentUTC(), SkyChart.getJulianDate(), 1.5 / 86400.0);
        assertTrue(SkyChart.getJulianDate() > jd + 1.5 / 86400.0);

        AppStart.tap(chart, R.id.toolbar_timeflow);
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.timeFlowView).getVisibility());
    }
}
