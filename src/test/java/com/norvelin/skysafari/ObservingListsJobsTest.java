/*
 * Drives the observing-list screens end to end through the running chart activity and checks the
 * results both on screen and in the current user's stored data. Each test builds its lists with
 * saveList or by writing a legacy .skylist file, then taps toolbar buttons, popup items and rows
 * through the JobScreens helpers and asserts on the top fragment, alert text, row text and list
 * contents. Where data is saved to the server, reloadUntil is used to confirm the change survives
 * a reload rather than only the in-memory copy. The @Before and @After methods bracket every test
 * with a fresh chart and user and clear the static state the activity and fragments keep between
 * screens.
 */
package com.norvelin.skysafari;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.norvelin.skysafari.JobScreens.alert;
import static com.norvelin.skysafari.JobScreens.alertMessage;
import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.find;
import static com.norvelin.skysafari.JobScreens.list;
import static com.norvelin.skysafari.JobScreens.listTitled;
import static com.norvelin.skysafari.JobScreens.pickMenuItem;
import static com.norvelin.skysafari.JobScreens.saveList;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.tapPopup;
import static com.norvelin.skysafari.JobScreens.tapRow;
import static com.norvelin.skysafari.JobScreens.top;
import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Observing lists (jobs D26-D30, on the Parse server stand-in): managing the lists, editing one,
 * its settings, adding the selected object, and the highlighted list's button. Each test starts
 * with a new user, so it sees only its own lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservingListsJobsTest {

    /**
     * The chart activity for the current test, replaced in newUser before each test.
     */
    private SkySafariActivity chart;

    @Before
    public void newUser() {
        chart = JobScreens.chartWithNewUser();
    }

    /**
     * Clears every static field that survives between screens so the next test does not inherit
     * the current instance, the search scroll position or the last observation.
     */
    @After
    public void resetChart() {
        JobScreens.leave(chart);
        SkySafariActivity.currentInstance = null;
        SkySafariActivity.lastSearchVisiblePos = 0;
        SkySafariActivity.lastSearchTop = 0;
        ObservationFragment.lastObservation = null;
        ShadowSkyChart.reset();
    }

    /**
     * Opens the Observe toolbar menu and picks Observing Lists, leaving ObservingListsFragment (or
     * another list screen) on top.
     */
    private void openObservingLists() {
        AppStart.tap(chart, R.id.toolbar_observe);
        tapPopup(R.id.observeMenu_observingListBtn);
    }

    /**
     * Reads the title bar of whichever fragment is on top, so the caller must have a fragment
     * shown.
     */
    private String title() {
        return ((TextView) top(chart).getView().findViewById(R.id.doneTitleBar_title)).getText().toString();
    }

    /**
     * Titles of the current user's lists in their stored order, which the tests use to check row
     * moves and where new lists are inserted.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (ObservingList list : UserData.currentUserData().getObservingLists())
            titles.add(list.getTitle());
        return titles;
    }

    /**
     * Uses getNameForInvalidObject, which gives common names such as "Vega" even where the rows
     * show a catalog designation such as "HR 7001".
     */
    private static List<String> names(List<SkyObjectHashMap> objects) {
        List<String> names = new ArrayList<>();
        for (SkyObjectHashMap object : objects)
            names.add(object.getNameForInvalidObject());
        return names;
    }

    /** The names shown in the rows of the top observing list, after its settings row. */
    private List<String> shownRows() {
        ListView rows = list(chart, R.id.editableList_mainList);
        List<String> shown = new ArrayList<>();
        // Starts at 1 because row 0 is the list's settings row; each row view is built fresh from
        // the adapter so no layout pass is needed.
        for (int i = 1; i < rows.getAdapter().getCount(); i++)
            shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.observingListRow_mainText)).getText().toString());
        return shown;
    }

    /**
     * Sets the selection and then refreshes the chart's selection display, which the selection
     * menu and highlighted-list button read.
     */
    private void select(String name) {
        SkyChart.setSelectedObject(find(name));
        chart.updateSelectedObject();
    }

    /** Observe, Observing Lists: an old .skylist is converted, lists are created, renamed, moved, deleted and imported. */
    @Test
    public void manageLists() throws Exception {
        // The legacy list holds M 31 and an observed Vega; on conversion Vega's seeing of 3 is
        // expected to become 4 and its one observation to carry over.
        OldStyleObservingList old = new OldStyleObservingList();
        old.list.add(find("m 31"));
        SkyObjectID vega = find("Vega");
        vega.jdObserved = 2459000.25;
        vega.seeing = 3;
        vega.comment = "Blue-white";
        old.list.add(vega);
        old.updateDefaultOrder();
        File file = new File(Utility.observingListsDir(), "Old Favourites.skylist");
        // mkdirs returns false when the folder already exists, so isDirectory lets the check pass
        // either way.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        OldStyleObservingList.saveObservingListToCSettingsFile(old, file);

        openObservingLists();
        assertTrue(top(chart) instanceof ObservingListsFragment);
        // Conversion is asynchronous: the legacy file is deleted and exactly one observation
        // (Vega's) appears once it finishes.
        waitFor("the .skylist's conversion", () -> !file.exists() && UserData.currentUserData().getSkyObjectObservations().size() == 1);
        ObservingList converted = listTitled("Old Favourites");
        assertEquals(List.of("Andromeda Galaxy", "Vega"), names(converted.getSkyObjectsList()));
        SkyObjectObservation observation = UserData.currentUserData().getSkyObjectObservations().get(0);
        assertEquals(2459000.25, observation.getBeginJD(), 1e-9);
        assertEquals(4, observation.getSeeing());
        assertTrue(observation.getComments().startsWith("Blue-white"));

        tap(chart, R.id.observingLists_createNewBtn);
        waitFor("the new list's screen", () -> top(chart) instanceof ObservingListFragment);
        EditText name = (EditText) top(chart).getView().findViewById(R.id.observingList_nameTF);
        assertEquals("Untitled List", name.getText().toString());
        name.setText("Galaxies");
        back();
        // The title shows the count of lists, here the converted list plus the new one.
        assertEquals("Observing Lists (2)", title());
        // New lists go first, so the order is Galaxies then Old Favourites.
        JobScreens.reloadUntil("the new title", () -> titles().equals(List.of("Galaxies", "Old Favourites")));

        ListView rows = list(chart, R.id.editableList_mainList);
        tap(chart, R.id.doneTitleBar_editButton);
        // Row 1 is Old Favourites; moving it up gives Old Favourites, Galaxies.
        tapRow(rows, 1);
        tap(chart, R.id.editableList_upBtn);
        assertEquals(List.of("Old Favourites", "Galaxies"), titles());
        // The top row cannot move further up.
        tap(chart, R.id.editableList_upBtn);
        assertEquals(List.of("Old Favourites", "Galaxies"), titles());

        // Row 1 is now Galaxies, which is the list deleted after confirming the alert.
        tapRow(rows, 1);
        tap(chart, R.id.editableList_trashBtn);
        assertEquals("Delete this observing list?", alertMessage());
        alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> titles().size() == 1);
        tap(chart, R.id.doneTitleBar_editButton);

        tap(chart, R.id.observingLists_importBtn);
        assertTrue(top(chart) instanceof StaticObservingListsFragment);
        ListView builtIn = list(chart, R.id.helpList_mainList);
        // Searches the built-in lists by their adapter items; brightest stays -1 if no row
        // matches.
        int brightest = -1;
        for (int i = 0; i < builtIn.getAdapter().getCount(); i++)
            if ("Brightest Stars".equals(builtIn.getAdapter().getItem(i)))
                brightest = i;
        tapRow(builtIn, brightest);
        waitFor("the imported list", () -> "The observing list \"Brightest Stars\" was created.".equals(alertMessage()));
        assertTrue(top(chart) instanceof ObservingListsFragment);
        int imported = listTitled("Brightest Stars").getSkyObjectsList().size();
        // Importing a built-in list copies its objects but adds no observations, so after the
        // reload the count is still the one converted observation.
        assertTrue(imported > 1);

        JobScreens.reloadUntil("the lists", () -> titles().equals(List.of("Old Favourites", "Brightest Stars")));
        assertEquals(imported, listTitled("Brightest Stars").getSkyObjectsList().size());
        assertEquals(1, UserData.currentUserData().getSkyObjectObservations().size());
    }

    /** A list's screen: filtered by observation, objects moved and deleted, and each row's popup. */
    @Test
    public void editOneList() {
        saveList("Showpieces", "m 31", "Vega", "Albireo", "M 13");
        openObservingLists();
        // As the list's screen opens (before any layout), its list view counts the settings row and the four objects.
        ListView lists = list(chart, R.id.editableList_mainList);
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        chart.getFragmentManager().executePendingTransactions();
        assertTrue(top(chart) instanceof ObservingListFragment);
        // Five rows: the settings row plus the four objects.
        assertEquals(5, list(chart, R.id.editableList_mainList).getCount());
        assertEquals(List.of("M 31", "HR 7001", "HR 7417", "M 13"), shownRows());

        ListView rows = list(chart, R.id.editableList_mainList);
        // Row 2 is Vega, which has no observation yet, so Edit Observation is disabled and Create
        // Observation is used instead.
        tapRow(rows, 2);
        assertFalse(JobScreens.popupView(R.id.observing_list_menu_editObservationBtn).isEnabled());
        tapPopup(R.id.observing_list_menu_createObservationBtn);
        waitFor("the new observation", () -> top(chart) instanceof ObservationFragment);
        assertEquals("HR 7001", title());
        back();
        // Back on the list, Vega's row now shows the checkmark that marks an observed object.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.observingListRow_checkmark).getVisibility());

        tap(chart, R.id.observingList_showObservedRB);
        assertEquals(List.of("HR 7001"), shownRows());
        // Editing a filtered list is refused.
        tap(chart, R.id.doneTitleBar_editButton);
        assertEquals("Show all objects before editing the list.", alertMessage());
        tap(chart, R.id.observingList_showUnobservedRB);
        assertEquals(List.of("M 31", "HR 7417", "M 13"), shownRows());
        tap(chart, R.id.observingList_showAllRB);

        tap(chart, R.id.doneTitleBar_editButton);
        // Moving M 13 (row 4) up and deleting M 31 (row 1) leaves Vega, M 13, Albireo, shown as HR
        // 7001, M 13, HR 7417.
        tapRow(rows, 4);
        tap(chart, R.id.editableList_upBtn);
        tapRow(rows, 1);
        tap(chart, R.id.editableList_trashBtn);
        tap(chart, R.id.doneTitleBar_editButton);
        assertEquals(List.of("HR 7001", "M 13", "HR 7417"), shownRows());

        // Row 1 is now Vega, whose observation makes Edit Observation available; row 3 is Albireo
        // and row 2 is M 13.
        tapRow(rows, 1);
        tapPopup(R.id.observing_list_menu_editObservationBtn);
        assertTrue(top(chart) instanceof ObservationFragment);
        back();
        tapRow(rows, 3);
        tapPopup(R.id.observing_list_menu_infoBtn);
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        assertEquals("Albireo", SkyChart.getSelectedObjectID().name);
        back();
        tapRow(rows, 2);
        tapPopup(R.id.observing_list_menu_centerBtn);
        // Center closes every fragment, so nothing is on top and the chart shows M 13 selected.
        assertNull(top(chart));
        assertEquals("Hercules Cluster", SkyChart.getSelectedObjectID().name);

        JobScreens.reloadUntil("the edited list", () -> names(listTitled("Showpieces").getSkyObjectsList()).equals(List.of("Vega", "Hercules Cluster", "Albireo")));
    }

    /** List Settings: highlight, sort, e-mail (exportObservingList and CachedFileProvider), DSS images, and make a built-in list an observing list. */
    @Test
    public void listSettings() throws Exception {
        saveList("Showpieces", "m 31", "Vega", "Albireo", "M 13");
        openObservingLists();
        // The first tap opens the Showpieces list; the second taps that list's settings row 0.
        tapRow(list(chart, R.id.editableList_mainList), 0);
        tapRow(list(chart, R.id.editableList_mainList), 0);
        assertTrue(top(chart) instanceof ListSettingsFragment);

        tap(chart, R.id.listSettings_highlightListCB);
        // The highlight is stored under the list's file name, and the chart shows the current-list
        // button.
        assertEquals("Showpieces.skylist", PreferenceManager.getDefaultSharedPreferences(chart).getString("HighlightedListName", null));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.currentListButton).getVisibility());

        // The visual-magnitude sort is checked later, when the list screen shows Vega, Albireo, M
        // 31, M 13.
        tap(chart, R.id.listSettings_visualMagnitudeRB);

        tap(chart, R.id.listSettings_emailListBtn);
        waitFor("the mail", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Observing List: Showpieces", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's content provider under the list's file name, and
        // the test reads it back through the content resolver.
        assertEquals("content://com.norvelin.skysafari.provider/Showpieces.skylist", attachment.toString());
        String text;
        try (InputStream in = chart.getContentResolver().openInputStream(attachment)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text.startsWith("SkySafariObservingListVersion=1.0"));
        // Splitting on the object block header gives one more piece than there are blocks, so 4
        // blocks means all four objects were exported.
        assertEquals(4, text.split("SkyObject \\{").length - 1);
        assertTrue(text.contains("Name=Hercules Cluster"));

        tap(chart, R.id.listSettings_downloadDSSImagesBtn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SSProgressDialog);
        waitFor("the DSS images", () -> !ShadowDialog.getLatestDialog().isShowing());
        String[] images = new File(chart.getCacheDir(), DSSViewerFragment.DSS_CACHE_NAME).list();
        // The DSS cache is expected to hold one image file per object in the list.
        assertEquals(4, images.length);

        back();
        assertEquals(List.of("HR 7001", "HR 7417", "M 31", "M 13"), shownRows());
        // These two backs close the list screen and the lists screen, returning to the chart.
        back();
        back();

        AppStart.tap(chart, R.id.toolbar_search);
        ListView search = list(chart, R.id.search_mainList);
        for (int i = 1; i < search.getAdapter().getCount(); i++) {
            // Search rows without this text view have a different layout, hence the null check.
            TextView row = search.getAdapter().getView(i, null, search).findViewById(R.id.simpleDisclosureRowWithIcon_mainText);
            if (row != null && "Double Stars".contentEquals(row.getText())) {
                tapRow(search, i);
                break;
            }
        }
        assertTrue(top(chart) instanceof ObjectListFragment);
        // Row 0 of a built-in object list is its settings row, which opens ListSettingsFragment.
        tapRow(list(chart, R.id.objectList_mainList), 0);
        assertTrue(top(chart) instanceof ListSettingsFragment);
        tap(chart, R.id.listSettings_makeObservingListBtn);
        waitFor("the new observing list", () -> "The observing list \"Double Stars\" was created.".equals(alertMessage()));
        assertTrue(names(listTitled("Double Stars").getSkyObjectsList()).containsAll(List.of("Albireo", "Mizar")));
    }

    /** Selection, Add to Observing List: straight into the only list, else into the list picked. */
    @Test
    public void addSelectedObjectToList() {
        ObservingList showpieces = saveList("Showpieces", "m 31", "Vega");
        select("Mizar");
        AppStart.tap(chart, R.id.toolbar_selection);
        // With only one list, Add to Observing List adds straight to it without asking.
        tapPopup(R.id.selectionMenu_addToObservingListBtn);
        assertEquals("Mizar was added to Showpieces.", alertMessage());
        assertEquals(3, showpieces.getSkyObjectsList().size());

        // An object already in the list is not added twice.
        AppStart.tap(chart, R.id.toolbar_selection);
        tapPopup(R.id.selectionMenu_addToObservingListBtn);
        assertEquals("Mizar could not be added to Showpieces.", alertMessage());
        assertEquals(3, showpieces.getSkyObjectsList().size());

        ObservingList doubles = saveList("Doubles", "Albireo");
        AppStart.tap(chart, R.id.toolbar_selection);
        tapPopup(R.id.selectionMenu_addToObservingListBtn);
        // With two lists the chooser opens; row 0 is Doubles because new lists go first.
        assertTrue(top(chart) instanceof ObservingListsFragment);
        assertEquals("Choose a List", title());
        tapRow(list(chart, R.id.editableList_mainList), 0);
        // Picking a list closes the chooser and shows the chart with the result alert.
        assertNull(top(chart));
        assertEquals("Mizar was added to Doubles.", alertMessage());

        JobScreens.reloadUntil("the added objects", () -> names(listTitled("Doubles").getSkyObjectsList()).equals(List.of("Albireo", "Mizar"))
                && names(listTitled("Showpieces").getSkyObjectsList()).equals(List.of("Andromeda Galaxy", "Vega", "Mizar")));
    }

    /** The highlighted list's button: next object, surprise me, show the list, galaxy view, unhighlight. */
    @Test
    public void highlightedListButton() {
        ObservingList list = saveList("Showpieces", "m 31", "Vega", "Albireo", "M 13");
        // The highlight is set directly in preferences and refreshHighlightedList makes the
        // activity pick it up, without going through List Settings.
        PreferenceManager.getDefaultSharedPreferences(chart).edit().putString("HighlightedListName", list.getListName()).commit();
        chart.refreshHighlightedList();
        assertEquals(View.VISIBLE, chart.findViewById(R.id.currentListButton).getVisibility());

        // Show List; the list renamed on its own screen stays highlighted.
        AppStart.tap(chart, R.id.currentListButton);
        // Menu items as the test uses them: 0 shows the list, 1 unhighlights, 2 moves to the next
        // object, 3 picks a random one, 4 opens the galaxy view.
        pickMenuItem(0);
        assertTrue(top(chart) instanceof ObservingListFragment);
        assertEquals("Showpieces", title());
        ((EditText) top(chart).getView().findViewById(R.id.observingList_nameTF)).setText("Summer Showpieces");
        back();

        select("Vega");
        AppStart.tap(chart, R.id.currentListButton);
        // Next steps through the list order: Vega to Albireo, then Albireo to M 13.
        pickMenuItem(2);
        assertEquals("Albireo", SkyChart.getSelectedObjectID().name);
        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(2);
        assertEquals("Hercules Cluster", SkyChart.getSelectedObjectID().name);

        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(3);
        String surprise = SkyChart.getSelectedObjectID().name;
        // With M 13 selected, the random pick is expected to be one of the other three objects.
        assertTrue(surprise, List.of("Andromeda Galaxy", "Vega", "Albireo").contains(surprise));

        // An object outside the list has no next one.
        select("Sirius");
        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(2);
        // Next refuses when the selection is outside the list and leaves Sirius selected.
        assertEquals("The selected object is not in the list.", alertMessage());
        assertEquals("Sirius", SkyChart.getSelectedObjectID().name);

        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(0);
        assertTrue(top(chart) instanceof ObservingListFragment);
        // The rename on the list screen kept the highlight, so Show List opens the renamed list.
        assertEquals("Summer Showpieces", title());
        back();
        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(4);
        assertTrue(AppStart.screen(chart), top(chart) instanceof GalaxyViewFragment);
        back();

        AppStart.tap(chart, R.id.currentListButton);
        pickMenuItem(1);
        // Unhighlighting hides the button and removes the preference.
        assertEquals(View.GONE, chart.findViewById(R.id.currentListButton).getVisibility());
        assertNull(PreferenceManager.getDefaultSharedPreferences(chart).getString("HighlightedListName", null));
    }

    /** A converted .skylist keeps an object listed twice once (both observations stay), and its 1-10 seeing becomes 5-1. */
    @Test
    public void convertedListKeepsEachObjectOnceAndRescalesSeeing() {
        OldStyleObservingList old = new OldStyleObservingList();
        // Observations are matched later by their Julian dates, so each date must be distinct.
        double[] observed = {2459000.1, 2459000.2, 2459000.3};
        // Seeing 1, 4 and 10 are expected to become 5, 4 and 1.
        int[] seeing = {1, 4, 10};
        String[] objects = {"Vega", "Vega", "M 13"};
        for (int i = 0; i < objects.length; i++) {
            SkyObjectID id = find(objects[i]);
            id.jdObserved = observed[i];
            id.seeing = seeing[i];
            old.list.add(id);
        }
        old.updateDefaultOrder();
        File file = new File(Utility.observingListsDir(), "Repeats.skylist");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        OldStyleObservingList.saveObservingListToCSettingsFile(old, file);

        // Here the scan is started directly rather than by opening the lists screen.
        ObservingListsMgr.scanForObservingLists();
        waitFor("the conversion", () -> !file.exists() && UserData.currentUserData().getSkyObjectObservations().size() == 3);
        ObservingList list = listTitled("Repeats");
        // Vega appears only once in the converted list although the file held it twice.
        assertEquals(List.of("Vega", "Hercules Cluster"), names(list.getSkyObjectsList()));
        int[] rescaled = {5, 4, 1};
        // Only the first Vega observation and the M 13 observation are expected to reference the
        // list; the second Vega observation exists but does not.
        boolean[] inList = {true, false, true};
        // Every observation is checked against whichever date it matches; one that matches no date
        // is not checked.
        for (SkyObjectObservation observation : UserData.currentUserData().getSkyObjectObservations()) {
            for (int i = 0; i < observed.length; i++) {
                if (Math.abs(observation.getBeginJD() - observed[i]) < 1e-9) {
                    assertEquals(rescaled[i], observation.getSeeing());
                    assertEquals(inList[i], observation.referencesObj(list));
                }
            }
        }
    }

    /** A second scan asked for while the first import is still saving imports the .skylist only once. */
    @Test
    public void scanDuringAnImportImportsTheListOnce() {
        OldStyleObservingList old = new OldStyleObservingList();
        old.list.add(find("M 13"));
        File file = new File(Utility.observingListsDir(), "Clusters.skylist");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        OldStyleObservingList.saveObservingListToCSettingsFile(old, file);

        // The second scan is asked for at once, while the first import may still be saving.
        ObservingListsMgr.scanForObservingLists();
        ObservingListsMgr.scanForObservingLists();
        waitFor("the import", () -> !file.exists());
        assertEquals(1, Collections.frequency(titles(), "Clusters"));
        // The second scan must not reach the delete-failure alert for the already imported file.
        assertNotEquals("The file Clusters.skylist could not be deleted after import.", alertMessage());
    }

    /** In an edition that cannot edit lists (Lite), Observe, Observing Lists still opens the lists. */
    @Test
    public void liteOpensTheLists() {
        // The edition flags are static, so they are saved and restored in finally to keep other
        // tests unaffected.
        boolean lite = CommonActivity.SKY_SAFARI_LITE, pro = CommonActivity.SKY_SAFARI_PRO;
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_SAFARI_LITE = true;
        try {
            openObservingLists();
            assertTrue(top(chart) instanceof ObservingListsFragment);
        } finally {
            CommonActivity.SKY_SAFARI_LITE = lite;
            CommonActivity.SKY_SAFARI_PRO = pro;
        }
    }

    /** E-mailing needs the list on the server (an unsaved list, or one it does not know, gets an alert and no mail); DSS images need a network. */
    @Test
    public void emailNeedsTheListOnTheServerAndDSSNeedsANetwork() {
        // The draft list is never saved, so it has no server object id for the first e-mail
        // attempt.
        ObservingList draft = ObservingList.create();
        draft.setTitle("Draft");
        draft.addSkyObjectID(find("Vega"), false);
        ListSettingsFragment settings = new ListSettingsFragment();
        settings.observingList = draft;
        CommonFragment.addFragment(settings, R.id.mainContentView);
        // Idling the main looper lets the added fragment create its views before the buttons are
        // tapped.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        tap(chart, R.id.listSettings_emailListBtn);
        assertEquals("The list \"Draft\" has not been saved yet.", alertMessage());

        // An object id the server does not know produces a "not found" alert, and no mail activity
        // is started.
        draft.setObjectId("noSuchList");
        tap(chart, R.id.listSettings_emailListBtn);
        waitFor("the server's refusal", () -> alertMessage() != null && alertMessage().contains("not found"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) chart.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Setting the active network info to null makes the app see no connection, so the DSS
        // download is refused with an alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(chart, R.id.listSettings_downloadDSSImagesBtn);
        assertEquals("An internet connection is needed to download images.", alertMessage());
    }
}
