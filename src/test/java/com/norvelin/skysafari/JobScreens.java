package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.UserData;
import com.parse.CountCallback;
import com.parse.ParseException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the jobs on the Parse server stand-in: waits for its answers on the main looper,
 * taps the Observe menu and list rows, and reads the screen on top.
 */
final class JobScreens {

    private JobScreens() {
    }

    /** Runs the main looper (where Parse calls back) until done is true, at most 30 s. */
    static void waitUntil(BooleanSupplier done) {
        // Counted, not timed: the app's clock (System.currentTimeMillis() here too) stands still under Robolectric.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("no answer from the Parse server", done.getAsBoolean());
    }

    /** Runs the main looper for about 0.3 s, so that quick answers of the server arrive. */
    static void settle() {
        settle(300);
    }

    /** Runs the main looper for about millis milliseconds. */
    static void settle(int millis) {
        for (int i = 0; i < millis / 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The chart behind the licence check, once the user's data has come from the server. */
    static SkySafariActivity chartWithUserData() {
        SkySafariActivity chart = AppStart.chart();
        waitUntil(() -> UserData.currentUserData().isLoaded());
        return chart;
    }

    /** Loads the user's data again from the server, as a pull to refresh does, once the saves sent have ended. */
    static void reloadUserData() {
        settle(1500);
        final boolean[] done = {false};
        final ParseException[] error = {null};
        UserData.loadCurrentUserData(false, new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                error[0] = e;
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        if (error[0] != null) throw new AssertionError(error[0]);
    }

    /** Taps Observe in the toolbar, then the menu button with this id. */
    static Fragment observe(SkySafariActivity chart, int buttonId) {
        AppStart.tap(chart, R.id.toolbar_observe);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(buttonId).performClick();
        settle();
        return top(chart);
    }

    /** The fragment on top of the back stack. */
    static Fragment top(SkySafariActivity chart) {
        FragmentManager fm = chart.getFragmentManager();
        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        return fm.findFragmentByTag(tag);
    }

    /** Taps the view with this id on the screen on top. */
    static Fragment tap(SkySafariActivity chart, int id) {
        View v = top(chart).getView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + chart.getResources().getResourceEntryName(id));
        v.performClick();
        settle();
        return top(chart);
    }

    /** Back, as the device's key: the screen then on top, or null for the chart. */
    static Fragment back(SkySafariActivity chart) {
        chart.onBackPressed();
        settle();
        return chart.getFragmentManager().getBackStackEntryCount() > 0 ? top(chart) : null;
    }

    /** The texts of each row of a list, joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The position of the first row whose texts contain text. */
    static int rowOf(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) return i;
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Taps the first row whose texts contain text. */
    static void tapRow(ListView list, String text) {
        int i = rowOf(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }
}
