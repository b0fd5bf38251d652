package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserData;
import com.parse.ParseException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the jobs' screens: the chart with a new user whose data is loaded from the Parse server
 * stand-in (127.0.0.1:1337), waits for answers on the main looper, and the taps on the menus, popups, lists
 * and dialogs the screens show.
 */
public final class JobScreens {

    private JobScreens() {
    }

    /** Runs the main looper (where Parse and downloads call back) until done holds, for at most 2 minutes. */
    public static void waitFor(BooleanSupplier done) {
        waitFor("the app", done);
    }

    public static void waitFor(String what, BooleanSupplier done) {
        long deadline = java.time.Instant.now().toEpochMilli() + 120_000; // the app's clock stands still
        while (!done.getAsBoolean() && java.time.Instant.now().toEpochMilli() < deadline) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("waited in vain for " + what, done.getAsBoolean());
    }

    /** Runs the main looper for about 0.3 s, so that quick answers of the server arrive. */
    static void settle() {
        settle(300);
    }

    /** Runs the main looper for about millis milliseconds. */
    static void settle(int millis) {
        for (int i = 0; i < millis / 20; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    /** Lets the app's timers (its clock moving on) and its background threads run for ms. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The chart behind the licence check, for a device with a new user whose (empty) data is loaded. */
    static SkySafariActivity chartWithNewUser() {
        SCParseUser.logOut();
        SkySafariActivity chart = AppStart.chart();
        waitFor("the user's data", () -> SCParseUser.currentUser() != null && SCParseUser.currentUser().getObjectId() != null
                && UserData.currentUserData().isLoaded());
        return chart;
    }

    /**
     * Leaves the screens and the chart as closing the app would (their onPause and onDestroy), so
     * that they no longer hear the user data's events, which are shared by all the tests' charts.
     */
    static void leave(SkySafariActivity chart) {
        if (chart == null)
            return;
        SkySafariActivity.currentInstance = chart;
        CommonFragment.popToFragmentNamed(null);
        UserData.currentUserData().removeFetchedDataListenerForKey(chart, UserData.DATA_LOAD_FINISHED);
        UserData.currentUserData().removeFetchedDataListenerForKey(chart, ObservingList.getDataCompleteKey());
    }

    /** Loads the user's data again from the server, as a pull to refresh does, once the saves sent have ended. */
    static void reload() {
        settle(1500);
        final boolean[] done = {false};
        final ParseException[] error = {null};
        UserData.loadCurrentUserData(false, (count, e) -> {
            error[0] = e;
            done[0] = true;
        });
        waitFor("the reload", () -> done[0]);
        assertNull(error[0]);
    }

    /**
     * Reloads the user's data from the server until it shows what the screens saved (a save runs
     * in the background after its screen is left), for at most 30 s.
     */
    static void reloadUntil(String what, BooleanSupplier saved) {
        long deadline = java.time.Instant.now().toEpochMilli() + 30000; // the app's clock stands still
        reload();
        while (!saved.getAsBoolean() && java.time.Instant.now().toEpochMilli() < deadline)
            reload();
        assertTrue("the server never showed " + what, saved.getAsBoolean());
    }

    static SkyObjectID find(String name) {
        SkyObjectID[] found = new SkyObjectID[10];
        assertTrue(name, SkyDatabase.findSkyObjects(name, found, found.length) > 0);
        return found[0];
    }

    /** Puts a list of these objects on the server, at the top of the user's lists. */
    static ObservingList saveList(String title, String... objects) {
        ObservingList list = ObservingList.create();
        list.setTitle(title);
        for (String name : objects)
            list.addSkyObjectID(find(name), false);
        final boolean[] done = {false};
        UserData.currentUserData().insertObject(list, 0, e -> {
            assertNull(e);
            done[0] = true;
        });
        waitFor("the list's save", () -> done[0]);
        return list;
    }

    static ObservingList listTitled(String title) {
        for (ObservingList list : UserData.currentUserData().getObservingLists())
            if (title.equals(list.getTitle()))
                return list;
        return null;
    }

    /** Taps Observe in the toolbar, then the menu button with this id. */
    static Fragment observe(SkySafariActivity chart, int buttonId) {
        AppStart.tap(chart, R.id.toolbar_observe);
        tapPopup(buttonId);
        settle();
        return top(chart);
    }

    /** The fragment on top of the back stack, or null for the chart. */
    static Fragment top(Activity chart) {
        FragmentManager fm = chart.getFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return null;
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** Taps a view of the top screen (or of the chart) as a user would: the screen then on top. */
    static Fragment tap(SkySafariActivity chart, int id) {
        Fragment top = top(chart);
        View v = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        if (v == null)
            v = chart.findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + chart.getResources().getResourceEntryName(id));
        v.performClick();
        settle();
        return top(chart);
    }

    /** Taps a button of the popup window shown last (the toolbar menus, a list row's menu). */
    static void tapPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Picks the item with this id of the popup menu shown last. */
    static void pickMenuItem(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Back, as the device's key: the screen then on top, or null for the chart. */
    static Fragment back(SkySafariActivity chart) {
        chart.onBackPressed();
        settle();
        return top(chart);
    }

    /** Pops the top screen, as its Done button does. */
    static void back() {
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
    }

    /** The list of the top screen that has this id. */
    static ListView list(SkySafariActivity chart, int id) {
        return (ListView) top(chart).getView().findViewById(id);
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
        tapRow(list, rowOf(list, text));
        settle();
    }

    static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The alert shown last, if it is still showing. */
    static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String alertMessage() {
        AlertDialog dialog = alert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
