/*
 * Exercises the chart's object tools through Robolectric: search, object info, the DSS viewer, the
 * selection popup menu, the graph, orbit mode, measuring, galaxy view, the tonight list and the
 * planner. Each test first calls start() for a chart whose start-up dialogs are closed. It then
 * drives clicks, popups and touches, idling the main looper after each so posted work runs before
 * the assertions. Results are read from the fragment on top, from static SkyChart getters, from
 * dialogs and from the default preferences. The cleanup after each test clears the static
 * activity, the shadow chart, the database filters and linked data.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C16-C25: search by name and catalogue, object info with its description, images and More menu,
 * the DSS image, the selection menu, the altitude graph, orbit mode, measuring from the selection,
 * galaxy view, Tonight at a Glance and the planner, from the chart's toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectJobsTest {

    /**
     * Set by start(); every test calls start() before any helper that reads top(chart).
     */
    private SkySafariActivity chart;

    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
        // The planner's filters and the data linked by DataInstalled.link() are reached through
        // static calls, so they are undone here along with the chart.
        SkyDatabase.clearAllFilters();
        DataInstalled.forget();
    }

    // Helpers

    /** The chart behind the licence check, its start-up dialogs closed. */
    private SkySafariActivity start() {
        chart = AppStart.chart();
        // Any dialog left showing from start-up would be the latest dialog and would be read by
        // latestAlert, so all of them are closed first.
        dismissDialogs();
        return chart;
    }

    private static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                d.dismiss();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static PopupWindow popup() {
        // The newest popup the app has shown. Callers read menu buttons from it right after the
        // tap that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types the text into the search field and taps Search. */
    private void search(String text) {
        // Reads the screen on top, so a SearchFragment must be on top.
        View v = top(chart).getView();
        ((EditText) v.findViewById(R.id.search_searchTF)).setText(text);
        click(v, R.id.search_searchBtn);
    }

    /** The texts of the view with this id in each row of the list. */
    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row views are built fresh from the adapter, not taken from the list's children, so
            // rows off screen count too. A row without the given text view is skipped, so indexes
            // into the result can be less than adapter positions.
            TextView t = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (t != null)
                texts.add(t.getText().toString());
        }
        return texts;
    }

    private static void tapRow(ListView list, int position) {
        // performItemClick needs a view, so a freshly built row is passed, with the position also
        // used as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The object info rows as "label: value" (sections as their title). */
    private List<String> infoRows() {
        ListView list = top(chart).getView().findViewById(R.id.objectInfo_mainList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView section = row.findViewById(R.id.objectInfo_sectionTitle);
            if (section != null) {
                rows.add(section.getText().toString());
            } else {
                // A row without a section title is a data row, read as "label: value".
                rows.add(((TextView) row.findViewById(R.id.objectInfo_label)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.objectInfo_value)).getText());
                // Checked while the rows are collected, so every data row in any infoRows call
                // must keep its time button hidden.
                assertEquals(View.GONE, row.findViewById(R.id.objectInfo_time_btn).getVisibility());
            }
        }
        return rows;
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requires an AlertDialog that is still showing, so a closed earlier alert is never read
        // by mistake.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static String alertText() {
        AlertDialog d = latestAlert();
        // "title / message" is the form the tests compare against. Dismissing the alert lets the
        // next alert become the latest.
        String text = shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
        d.dismiss();
        return text;
    }

    private static String selectedName() {
        return SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most a minute). */
    private static void waitFor(BooleanSupplier condition) {
        // The one-minute limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Each pass moves the looper clock 50 ms, which runs due timers such as chart pans.
            // The 20 ms real sleep gives other threads time between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Selects the object by a name search from the toolbar and closes the screens it opened. */
    private void select(String name) {
        AppStart.tap(chart, R.id.toolbar_search);
        search(name);
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        // A null name pops every pushed screen, leaving the chart with the object still selected
        // for the selection-menu tests.
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both the down time and the event time are now. The event comes from MotionEvent's pool,
        // so it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    // C16

    @Test
    public void searchOpensObjectInfoForOneHitAndTheListForSeveral() {
        start();
        AppStart.tap(chart, R.id.toolbar_search);
        assertTrue(top(chart) instanceof SearchFragment);

        // By name, one hit: its info.
        search("Vega");
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        assertEquals("Vega", selectedName());
        // Popping goes back to the search screen, whose field the next search fills.
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();

        // By catalogue number, one hit.
        search("NGC 6720");
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        assertEquals("Ring Nebula", selectedName());
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();

        // Several hits: the list, and a row opens its info.
        search("Andromeda");
        assertTrue(top(chart) instanceof ObjectListFragment);
        ListView list = top(chart).getView().findViewById(R.id.objectList_mainList);
        // "Andromeda" hits both the constellation and the galaxy, in this order, so row 1 is the
        // galaxy.
        assertEquals(List.of("Andromeda", "Andromeda Galaxy"), rowTexts(list, R.id.objectListRow_mainText));
        tapRow(list, 1);
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        assertEquals("Andromeda Galaxy", selectedName());
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();

        // A built-in list from the search screen.
        AppStart.tap(chart, R.id.toolbar_search);
        ListView lists = top(chart).getView().findViewById(R.id.search_mainList);
        // rowTexts skips rows without this view, so adding 1 assumes exactly one such row comes
        // before "Sun and Planets".
        int planets = rowTexts(lists, R.id.simpleDisclosureRowWithIcon_mainText).indexOf("Sun and Planets") + 1;
        tapRow(lists, planets);
        assertTrue(top(chart) instanceof ObjectListFragment);
        List<String> rows = rowTexts(top(chart).getView().findViewById(R.id.objectList_mainList), R.id.objectListRow_mainText);
        assertTrue(rows.toString(), rows.containsAll(List.of("Sun", "Mars", "Jupiter")));
        // No Vega shows that the list holds only the built-in list's objects.
        assertFalse(rows.contains("Vega"));
    }

    @Test
    public void searchRefusesAnEmptyNameAndReportsNoHits() {
        start();
        AppStart.tap(chart, R.id.toolbar_search);
        search("");
        // An empty name and a name with no hit give different messages, and the search screen
        // stays on top.
        assertEquals("Not Found / Enter an object name to search for.", alertText());
        search("Xyzzy");
        assertEquals("Not Found / No object with that name was found.", alertText());
        assertTrue(top(chart) instanceof SearchFragment);
    }

    // C17

    @Test
    public void objectInfoShowsDataDescriptionImagesAndCentersTheObject() throws Exception {
        // Links the installed data so the description page and the image files can be found; the
        // cleanup after the test undoes it.
        DataInstalled.link();
        start();
        AppStart.tap(chart, R.id.toolbar_search);
        search("Vega");
        ObjectInfoFragment info = (ObjectInfoFragment) top(chart);
        View v = info.getView();
        assertEquals(List.of("Vega", "Type: Single Star", "Catalog: HR 7001, Alpha Lyr", "RA (J2000): 18h 36m 56.2s",
                "Dec (J2000): +38° 47' 01\"", "Magnitude: 0.03"), infoRows());
        assertEquals(View.VISIBLE, v.findViewById(R.id.objectInfo_centerBtn).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.objectInfo_goToBtn).getVisibility()); // a star is not orbited
        assertEquals(View.VISIBLE, v.findViewById(R.id.objectInfo_moreBtn).getVisibility());

        // The description page from the data file, and back to the data.
        assertEquals(View.VISIBLE, v.findViewById(R.id.objectInfo_descriptionBtn).getVisibility());
        // The button toggles the web view in and out of the layout, seen by its parent. The choice
        // is written to preferences; the default of false in getBoolean means a true read proves
        // it was written.
        click(v, R.id.objectInfo_descriptionBtn);
        WebView page = v.findViewById(R.id.objectInfo_descriptionWebView);
        assertNotNull(page.getParent());
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("SkyInfo/EN/Stars/Vega.html"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(chart).getBoolean(ObjectInfoFragment.SHOW_DESCRIPTIONS_KEY, false));
        click(v, R.id.objectInfo_descriptionBtn);
        assertNull(page.getParent());

        // An image link of the page opens the image viewer; one missing from the data is reported.
        ObjectDescriptionWebViewClient links = new ObjectDescriptionWebViewClient(chart);
        // A new client is built so links can be fed to it directly. For links under the data
        // prefix it returns true. Vega.jpg is not in the data, so an alert is shown, while
        // generic_star.png is, so the image viewer opens.
        assertTrue(links.shouldOverrideUrlLoading(page, SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/images/Vega.jpg"));
        assertEquals("Image Unavailable / This image is not available.", alertText());
        assertTrue(links.shouldOverrideUrlLoading(page, SkySafariData.SKYSAFARIDATA_PREFIX + "Icons/Generic/generic_star.png"));
        ShadowLooper.idleMainLooper();
        assertTrue(top(chart) instanceof ImageViewFragment);
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();

        // More: lists containing the object.
        click(v, R.id.objectInfo_moreBtn);
        // The More button opens a popup, and its button is clicked inside that popup.
        click(popup().getContentView(), R.id.objectInfo_showListsContainingObjectBtn);
        assertTrue(top(chart) instanceof ObservingListsFragment);
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();

        // Center: the chart turns to the object and the screens close.
        click(v, R.id.objectInfo_centerBtn);
        // Centering closes every screen, leaving nothing on top.
        assertNull(top(chart));
        // RA 18.6156 h × 15 = 279.234°, the expected centre longitude. The pan runs on timers, so
        // waitFor moves the clock until the chart is within 1e-3 rad.
        waitFor(() -> Math.abs(AstroLib.DEG_TO_RAD(18.6156 * 15) - SkyChart.getCenterLongitude()) < 1e-3);
        assertEquals(AstroLib.DEG_TO_RAD(38.7837), SkyChart.getCenterLatitude(), 1e-3);
    }

    // C18

    @Test
    public void dssImageIsDownloadedForAStarOrDeepSkyObjectOnly() throws Exception {
        start();
        // Another object's cached image whose name starts with "M_57_" is not taken for M 57's.
        File cache = new File(chart.getCacheDir(), DSSViewerFragment.DSS_CACHE_NAME);
        cache.mkdirs();
        // The decoy file stays in the cache, next to the new download.
        assertTrue(new File(cache, "M_57_A_45x30.gif").createNewFile());
        AppStart.tap(chart, R.id.toolbar_search);
        search("M 57");
        click(top(chart).getView(), R.id.objectInfo_moreBtn);
        click(popup().getContentView(), R.id.objectInfo_showDSSImageBtn);
        assertTrue(top(chart) instanceof DSSViewerFragment);
        View v = top(chart).getView();
        assertEquals("M 57", ((TextView) v.findViewById(R.id.doneTitleBar_title)).getText().toString());
        TouchImageView image = v.findViewById(R.id.dssViewer_imageView);
        waitFor(() -> image.getDrawable() != null);
        // Kept in the DSS cache under the object's name and field size.
        List<String> cached = List.of(cache.list());
        // Two files: the decoy and the downloaded image.
        assertEquals(cached.toString(), 2, cached.size());
        // The name is followed by width x height digits and .gif. The decoy's extra "_A" part
        // keeps it from matching.
        assertTrue(cached.toString(), cached.stream().anyMatch(f -> f.matches("M_57_\\d+x\\d+\\.gif")));
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();

        // A planet has no DSS image.
        AppStart.tap(chart, R.id.toolbar_search);
        search("Mars");
        click(top(chart).getView(), R.id.objectInfo_moreBtn);
        click(popup().getContentView(), R.id.objectInfo_showDSSImageBtn);
        assertEquals("DSS Image Viewer / The selected object needs to be a star or deep sky object.", alertText());
        // After the refusal, the object info screen stays on top.
        assertTrue(top(chart) instanceof ObjectInfoFragment);
    }

    // C19, C20

    @Test
    public void selectionMenuOffersTheSelectionsToolsAndGraphsIt() {
        start();
        select("M 57");
        AppStart.tap(chart, R.id.toolbar_selection);
        View menu = popup().getContentView();
        // All eight buttons must show for a deep-sky selection.
        for (int id : new int[] {R.id.selectionMenu_infoBtn, R.id.selectionMenu_centerBtn, R.id.selectionMenu_graphBtn,
                R.id.selectionMenu_orbitBtn, R.id.selectionMenu_measureFromBtn, R.id.selectionMenu_addToObservingListBtn,
                R.id.selectionMenu_createNewObservationBtn, R.id.selectionMenu_showObservationsBtn})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        // Galaxy view, pronunciation and the audio tour come with the Cosmos bundle only.
        for (int id : new int[] {R.id.selectionMenu_galaxyViewBtn, R.id.selectionMenu_pronounceBtn, R.id.selectionMenu_audioTourBtn})
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        click(menu, R.id.selectionMenu_infoBtn);
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();

        AppStart.tap(chart, R.id.toolbar_selection);
        click(popup().getContentView(), R.id.selectionMenu_centerBtn);
        // 18.8931 h × 15 = 283.397°, the expected centre longitude for M 57.
        waitFor(() -> Math.abs(AstroLib.DEG_TO_RAD(18.8931 * 15) - SkyChart.getCenterLongitude()) < 1e-3);
        assertEquals(AstroLib.DEG_TO_RAD(33.0292), SkyChart.getCenterLatitude(), 1e-3);

        // C20: the graph takes the chart view and names the selection beside the Sun and the Moon.
        AppStart.tap(chart, R.id.toolbar_selection);
        click(popup().getContentView(), R.id.selectionMenu_graphBtn);
        assertTrue(top(chart) instanceof GraphFragment);
        View graph = top(chart).getView();
        CheckBox selected = graph.findViewById(R.id.graphView_selectedObjectCB);
        assertEquals("M 57", selected.getText().toString());
        assertTrue(selected.isChecked());
        // The graph screen moves the chart view into its own holder; after popping, the view is
        // checked back in the chart's holder.
        assertEquals(graph.findViewById(R.id.graphView_chartViewHolder), chart.chartView.getParent());
        // Unticking the Sun takes it off the graph, and the choice is kept.
        click(graph, R.id.graphView_sunCB);
        assertFalse(((CheckBox) graph.findViewById(R.id.graphView_sunCB)).isChecked());
        // With true as the default, a false read proves that the unticked box was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(chart).getBoolean("GraphSun", true));
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();
        assertEquals(chart.findViewById(R.id.chartViewHolder), chart.chartView.getParent());
    }

    // C21, C23

    @Test
    public void orbitModeFliesInAndOutAndGoesHome() {
        start();
        // A star, centred from its info, cannot be orbited.
        AppStart.tap(chart, R.id.toolbar_search);
        search("Pollux");
        click(top(chart).getView(), R.id.objectInfo_centerBtn);
        // The orbit tap comes only once the pan from centring has stopped.
        waitFor(() -> !chart.chartView.panTimerRunning);
        AppStart.tap(chart, R.id.toolbar_selection);
        click(popup().getContentView(), R.id.selectionMenu_orbitBtn);
        assertEquals("Pollux / This object cannot be orbited.", alertText());
        assertFalse(SkyChart.inOrbitMode());

        select("Mars");
        AppStart.tap(chart, R.id.toolbar_selection);
        click(popup().getContentView(), R.id.selectionMenu_orbitBtn);
        assertTrue(SkyChart.inOrbitMode());
        // Orbiting makes Mars the home object.
        assertEquals("Mars", SkyChart.getSkyObjectName(SkyChart.getHomeObjectID(), false));
        // The flight ends near Mars (its radius is 3396 km).
        waitFor(() -> !chart.chartView.panTimerRunning);
        double near = SkyChart.getHomeOffsetDistance();
        // 3396 km / 149,597,870.7 km per AU ≈ 2.27e-5, so the distance is in AU and must lie
        // between one and ten Mars radii.
        assertTrue(near > 3396 / 149597870.7 && near < 10 * 3396 / 149597870.7);
        for (int id : new int[] {R.id.flyInButton, R.id.flyOutButton, R.id.homeButton})
            assertEquals(View.VISIBLE, chart.findViewById(id).getVisibility());
        // In orbit mode the fly and home buttons replace the zoom button.
        assertEquals(View.GONE, chart.findViewById(R.id.zoomInButton).getVisibility());

        // Fly in: nearer by a step; fly out: farther.
        View flyIn = chart.findViewById(R.id.flyInButton), flyOut = chart.findViewById(R.id.flyOutButton);
        touch(flyIn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(flyIn, MotionEvent.ACTION_UP, 1, 1);
        // One fly-in step multiplies the distance by 0.9345794, about 1/1.07. Fly-out multiplies
        // it by 1.07, so in then out ends at about near × 1.0.
        assertEquals(near * 0.9345794, SkyChart.getHomeOffsetDistance(), near * 1e-6);
        touch(flyOut, MotionEvent.ACTION_DOWN, 1, 1);
        touch(flyOut, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(near * 0.9345794 * 1.07, SkyChart.getHomeOffsetDistance(), near * 1e-6);

        // C23: no galaxy view in orbit mode.
        AppStart.tap(chart, R.id.toolbar_search);
        search("Andromeda Galaxy");
        click(top(chart).getView(), R.id.objectInfo_galaxyViewBtn);
        // Galaxy view is refused in orbit mode with the alert text from a string resource.
        assertEquals("GalaxyView / " + chart.getString(R.string.generic_noGalaxyViewInOrbitMode), alertText());
        CommonFragment.popToFragmentNamed(null);
        ShadowLooper.idleMainLooper();

        // Home: back to the Earth's surface, also from coordinate system 5.
        SkyChart.setCoordinates(5);
        AppStart.tap(chart, R.id.homeButton);
        waitFor(() -> !SkyChart.inOrbitMode());
        assertEquals(View.GONE, chart.findViewById(R.id.flyInButton).getVisibility());
        // Leaving orbit mode brings the zoom button back and hides the fly buttons.
        assertEquals(View.VISIBLE, chart.findViewById(R.id.zoomInButton).getVisibility());
    }

    // C22

    @Test
    public void measureFromTheSelectionFollowsTheFingerUntilCancelled() {
        start();
        select("Vega");
        AppStart.tap(chart, R.id.toolbar_selection);
        assertEquals("Measure From", ((TextView) popup().getContentView().findViewById(R.id.selectionMenu_measureFromBtn)).getText().toString());
        click(popup().getContentView(), R.id.selectionMenu_measureFromBtn);
        // The selection becomes the point measured from.
        assertTrue(SkyChart.measureFromSelectedObject());

        // A touch on the chart sets the point measured to.
        touch(chart.chartView, MotionEvent.ACTION_DOWN, 40, 50);
        com.norvelin.skysafari.MutableDouble h = new com.norvelin.skysafari.MutableDouble(), vv = new com.norvelin.skysafari.MutableDouble();
        // The target comes back through MutableDouble out-parameters, in the touch's own
        // coordinates, 40 and 50.
        SkyChart.getMeasurementTarget(h, vv);
        assertEquals(40.0, h.value, 1e-3);
        assertEquals(50.0, vv.value, 1e-3);
        touch(chart.chartView, MotionEvent.ACTION_UP, 40, 50);

        AppStart.tap(chart, R.id.toolbar_selection);
        TextView cancel = popup().getContentView().findViewById(R.id.selectionMenu_measureFromBtn);
        // While measuring, the same menu button reads Cancel and ends the measuring.
        assertEquals("Cancel Measure From", cancel.getText().toString());
        click(popup().getContentView(), R.id.selectionMenu_measureFromBtn);
        assertFalse(SkyChart.measureFromSelectedObject());

        // Measuring again; a touch far from the point measured to ends it.
        AppStart.tap(chart, R.id.toolbar_selection);
        click(popup().getContentView(), R.id.selectionMenu_measureFromBtn);
        touch(chart.chartView, MotionEvent.ACTION_DOWN, 40, 50);
        touch(chart.chartView, MotionEvent.ACTION_UP, 40, 50);
        assertTrue(SkyChart.measureFromSelectedObject());
        // A touch at the target (40,50) keeps measuring; one at 200,300, far from it, ends it.
        touch(chart.chartView, MotionEvent.ACTION_DOWN, 200, 300);
        touch(chart.chartView, MotionEvent.ACTION_UP, 200, 300);
        assertFalse(SkyChart.measureFromSelectedObject());
    }

    // C23

    @Test
    public void galaxyViewOpensFromObjectInfo() {
        start();
        AppStart.tap(chart, R.id.toolbar_search);
        search("M 31");
        click(top(chart).getView(), R.id.objectInfo_galaxyViewBtn);
        assertTrue(top(chart) instanceof GalaxyViewFragment);
        View v = top(chart).getView();
        // Both the face-on and the edge-on views are shown.
        assertEquals(View.VISIBLE, v.findViewById(R.id.galaxyView_faceOnView).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.galaxyView_edgeOnView).getVisibility());
        // The field starts 100,000 light years wide, the whole galaxy.
        String field = ((TextView) v.findViewById(R.id.galaxyView_fovLabel)).getText().toString();
        assertTrue(field, field.startsWith("Field") && field.contains("100,000"));
    }

    // C24

    @Test
    public void tonightListsTheSunMoonAndPlanetsAndOpensTheirInfo() {
        start();
        AppStart.tap(chart, R.id.toolbar_tonight);
        assertTrue(top(chart) instanceof TonightAtAGlanceFragment);
        ListView list = top(chart).getView().findViewById(R.id.tonightList_mainList);
        List<String> names = rowTexts(list, R.id.tonightListRow_name);
        assertEquals(List.of("Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto"),
                names.subList(0, 10));
        View sun = list.getAdapter().getView(0, null, list);
        // These times and the full-moon date are what a freshly started chart shows for its date
        // and place.
        assertEquals("Rises: 7:14 AM", ((TextView) sun.findViewById(R.id.tonightListRow_rise)).getText().toString());
        assertEquals("Dawn: 6:42 AM", ((TextView) sun.findViewById(R.id.tonightListRow_41)).getText().toString());
        assertFalse(sun.findViewById(R.id.tonightListRow_name).isEnabled()); // below the horizon
        View moon = list.getAdapter().getView(1, null, list);
        assertEquals("Full: Jan 3", ((TextView) moon.findViewById(R.id.tonightListRow_42)).getText().toString());

        // names.indexOf is used as the adapter position, which holds only while every row before
        // Saturn has a name view.
        tapRow(list, names.indexOf("Saturn"));
        assertTrue(top(chart) instanceof ObjectInfoFragment);
        assertEquals("Saturn", selectedName());

        // A flare's row opens its satellite's info.
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
        tapRow(list, names.indexOf("IRIDIUM 33"));
        // The flare row opens its satellite's info, with only the name and the type.
        assertEquals(List.of("IRIDIUM 33", "Type: Satellite"), infoRows());
    }

    // C25

    @Test
    public void plannerFiltersTheDatabaseIntoAnObjectList() {
        start();
        AppStart.tap(chart, R.id.toolbar_observe);
        click(popup().getContentView(), R.id.observeMenu_plannerBtn);
        assertTrue(top(chart) instanceof PlannerFragment);
        View planner = top(chart).getView();

        // Nothing to look for.
        click(planner, R.id.planner_selectNoneBtn);
        // With every type unticked, the planner has nothing to look for. The alert is awaited by
        // its title rather than assumed to show at once.
        click(planner, R.id.planner_doSearchBtn);
        String title = chart.getString(R.string.plannerfrag_searchalert_title);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals(chart.getString(R.string.plannerfrag_searchalert_mes), shadowOf(latestAlert()).getMessage().toString());
        latestAlert().dismiss();

        // A magnitude that is not a number.
        click(planner, R.id.planner_galaxiesCB);
        // The maximum field inside the magnitude range row.
        EditText magMax = planner.findViewById(R.id.planner_magRange).findViewById(R.id.searchRangeRow_maxTF);
        magMax.setText("bright");
        click(planner, R.id.planner_doSearchBtn);
        // The alert quotes the text that was not a number, quotes included.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("\"bright\""));
        latestAlert().dismiss();

        // Galaxies to magnitude 8.
        magMax.setText("8");
        click(planner, R.id.planner_doSearchBtn);
        waitFor(() -> top(chart) instanceof ObjectListFragment);
        List<String> found = rowTexts(top(chart).getView().findViewById(R.id.objectList_mainList), R.id.objectListRow_mainText);
        // The list keeps the planner's own order, not alphabetical order.
        assertEquals(List.of("Sculptor Galaxy", "Sombrero Galaxy", "Andromeda Galaxy", "Bode's Galaxy"), found);

        // Stars north of the equator.
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
        click(planner, R.id.planner_galaxiesCB);
        click(planner, R.id.planner_starsCB);
        // Galaxies are unticked and stars ticked, the magnitude limit is cleared, and a minimum
        // declination of 0 keeps objects north of the equator.
        magMax.setText("");
        ((EditText) planner.findViewById(R.id.planner_decRange).findViewById(R.id.searchRangeRow_minTF)).setText("0");
        click(planner, R.id.planner_doSearchBtn);
        waitFor(() -> top(chart) instanceof ObjectListFragment);
        found = rowTexts(top(chart).getView().findViewById(R.id.objectList_mainList), R.id.objectListRow_mainText);
        // Only stars with a declination of 0 or more are listed, again in the list's own order.
        assertEquals(List.of("Aldebaran", "Capella", "Betelgeuse", "Procyon", "Pollux", "Polaris", "Mizar", "Arcturus",
                "Vega", "Albireo", "Altair", "Deneb", "Algol"), found);
    }
}
