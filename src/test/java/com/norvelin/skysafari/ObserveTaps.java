package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserData;
import com.parse.ParseException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the Observe jobs (needs parse-server on 127.0.0.1:1337): the chart with a new
 * user whose data is loaded, and the taps on the popups, lists and dialogs these screens show.
 */
final class ObserveTaps {

    private ObserveTaps() {
    }

    /** Runs the main looper (where Parse calls back) until done holds, for at most 30 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long deadline = java.time.Instant.now().toEpochMilli() + 30000; // the app's clock stands still
        while (!done.getAsBoolean() && java.time.Instant.now().toEpochMilli() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited in vain for " + what, done.getAsBoolean());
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

    /** Reloads the user's data from the server. */
    static void reload() {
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

    static Fragment top(SkySafariActivity chart) {
        FragmentManager fm = chart.getFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return null;
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** Taps a view of the top screen (or of the chart) as a user would. */
    static void tap(SkySafariActivity chart, int id) {
        Fragment top = top(chart);
        View v = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        if (v == null)
            v = chart.findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + chart.getResources().getResourceEntryName(id));
        v.performClick();
        ShadowLooper.idleMainLooper();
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

    /** The list of the top screen that has this id. */
    static ListView list(SkySafariActivity chart, int id) {
        return (ListView) top(chart).getView().findViewById(id);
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

    static void back() {
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
    }
}
