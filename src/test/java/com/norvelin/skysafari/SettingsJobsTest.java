/*
 * Drives the settings screens of a SkySafariActivity under Robolectric the way a user would, by
 * tapping views, moving sliders with key presses and popping fragments, and then checks SkyChart
 * state, shared preferences and saved files. Setup links the installed data before the chart
 * starts, and teardown clears the static activity instance, the shadow engine and that link so
 * that no test sees another test's state. The restart helper tears the activity down and resets
 * the engine before starting again, so any check after it passes only for what the app actually
 * saved. The helpers find views in the topmost fragment through JobScreens.top and find main-list
 * rows by their title text. Each helper that acts on the UI idles the main looper, so posted work
 * finishes before the next assertion.
 */
package com.norvelin.skysafari;

import android.app.Instrumentation;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * H38: the settings menu's screens change the chart, the change is saved as the current settings and is there
 * again after the app is closed and started anew; settings saved under a name come back when restored.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The running activity. restart replaces it, so helpers read this field each time instead of
     * keeping a copy.
     */
    private SkySafariActivity chart;

    @Before
    public void start() throws Exception {
        DataInstalled.link();
        chart = AppStart.chart();
    }

    @After
    public void reset() {
        // Without this the static field would still point at this test's finished activity when
        // the next test starts.
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
        DataInstalled.forget();
    }

    /**
     * Covers several screens end to end; the summaries on the main list and the engine state are
     * checked both before and after a restart.
     */
    @Test
    public void changesReachTheChartAndOutliveARestart() {
        AppStart.tap(chart, R.id.toolbar_settings);
        openRow("Stars");
        AppStart.tap(chart, R.id.settingsStars_showStarsCB);
        AppStart.tap(chart, R.id.settingsStars_setMagnitudeLimitBtn);
        // Three right-arrow steps take the limit from its starting 5.4 to 6.7, as the label shows
        // before and after.
        assertEquals("5.4", text(R.id.liveAdjust_propertyValueLabel));
        slide(R.id.liveAdjust_seekBar, 3);
        assertEquals("6.7", text(R.id.liveAdjust_propertyValueLabel));
        back();
        // Leaving the adjust screen passes the new value back to the Stars screen, whose button
        // label now shows it.
        assertEquals("Magnitude Limit: 6.7", text(R.id.settingsStars_setMagnitudeLimitBtn));
        back();
        openRow("Solar System");
        // Planets drawn 100 times enlarged: their adjust screen opens showing 100x.
        SkyChart.setPlanetMagnification(100);
        AppStart.tap(chart, R.id.settingsSolarSystem_planetMagnification);
        assertEquals("100x", text(R.id.liveAdjust_propertyValueLabel));
        back();
        // Each tap toggles a checkbox. assertChanged expects these to be on afterwards, so in the
        // freshly started chart they begin off.
        AppStart.tap(chart, R.id.settingsSolarSystem_showPlanets);
        AppStart.tap(chart, R.id.settingsSolarSystem_withGrids);
        back();
        openRow("Milky Way");
        AppStart.tap(chart, R.id.settingsMilkyWay_showMilkyWay);
        AppStart.tap(chart, R.id.settingsMilkyWay_asHAlphaImage);
        back();
        openRow("Appearance");
        AppStart.tap(chart, R.id.settingsAppearance_inverseMonochromeChart);
        back();
        openRow("Horizon and Sky");
        AppStart.tap(chart, R.id.settingsHorizonAndSky_showHorizonAndSky);
        AppStart.tap(chart, R.id.settingsHorizonAndSky_asPanoramicImage);
        ((ViewGroup) chart.findViewById(R.id.settingsHorizonAndSky_panoramaGroup)).getChildAt(0).performClick();
        AppStart.tap(chart, R.id.settingsHorizonAndSky_horizonAltitude);
        slide(R.id.liveAdjust_seekBar, 3);
        assertEquals("7º", text(R.id.liveAdjust_propertyValueLabel));
        back();
        assertEquals("Horizon Altitude: 7°", text(R.id.settingsHorizonAndSky_horizonAltitude));
        back();
        // The main settings list summarises each screen's changes in its row subtext.
        assertEquals("Mag 6.7", subtext("Stars"));
        assertEquals("Grids", subtext("Solar System"));
        // Done closes the settings screens; the checks after it test the chart itself, not the
        // screens.
        AppStart.tap(chart, R.id.doneTitleBar_doneButton);

        // The same checks run before and after the restart: the first proves the chart changed,
        // the second proves the change was saved and loaded again.
        assertChanged(chart);
        restart();
        assertChanged(chart);
        AppStart.tap(chart, R.id.toolbar_settings);
        assertEquals("Mag 6.7", subtext("Stars"));
        assertEquals("H-Alpha", subtext("Milky Way"));
        assertEquals("Inverse Monochrome Chart", subtext("Appearance"));
        assertEquals("Realistic", subtext("Horizon and Sky"));
    }

    /**
     * The magnitude is compared with a 0.05 tolerance because the value comes from slider steps as
     * a float. The style numbers are the values the tapped options produce.
     */
    private static void assertChanged(SkySafariActivity chart) {
        assertTrue(SkyChart.getDrawStars());
        assertEquals(6.7f, SkyChart.getStarMagnitudeLimit(), 0.05f);
        assertTrue(SkyChart.getDrawPlanets());
        assertTrue(SkyChart.getDrawPlanetGrids());
        assertTrue(SkyChart.getDrawMilkyWay());
        assertEquals(4, SkyChart.getMilkyWayStyle());
        assertEquals(2, chart.settings.getColorStyle());
        assertTrue(SkyChart.getDrawHorizon());
        assertEquals(4, SkyChart.getHorizonStyle());
        assertEquals("Beaver Lake.png", SkyChart.getHorizonTexture());
    }

    @Test
    public void eachScreenSetsItsPart() throws Exception {
        // Adds a user sound named pluto.mp3 to the documents folder, so the sound list offers it
        // next to a built-in sound.
        Context app = RuntimeEnvironment.getApplication();
        // A sound of the user's own whose name is part of a built-in one's.
        assertTrue(new File(Utility.getDocsDir(), "pluto.mp3").createNewFile());
        // The HR diagram is bought in the store; its row shows only once it is.
        app.getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE).edit().putString(Constants.kHRDiagramProProductID, "true").commit();
        AppStart.tap(chart, R.id.toolbar_settings);

        openRow("Coordinates");
        AppStart.tap(chart, R.id.settingsCoordinates_equatorialCoords);
        AppStart.tap(chart, R.id.settingsCoordinates_flipHorizontally);
        back();
        // A fixed epoch of B1950 stays as it is when the screen is opened and left untouched.
        SkyChart.setPrecession(2433282.4235, false, SkyChart.getDoNutation());
        openRow("Precession");
        back();
        // Opening and leaving the screen without editing must leave the Julian date unchanged to
        // within 1e-6.
        assertEquals(2433282.4235, SkyChart.getFixedPrecessionEpoch(), 1e-6);
        openRow("Precession");
        EditText epoch = (EditText) chart.findViewById(R.id.settingsPrecession_epochTF);
        // A plain year is typed; once the screen is left and opened again, it shows the year
        // reformatted as 1950.0.
        epoch.setText("1950");
        back();
        openRow("Precession");
        epoch = (EditText) chart.findViewById(R.id.settingsPrecession_epochTF);
        assertEquals("1950.0", epoch.getText().toString());
        // Text with no number leaves the epoch as it was.
        epoch.setText("next year");
        // The non-numeric text is left on the screen. The later check of a Julian year of 1950
        // shows it was ignored.
        back();
        openRow("Deep Sky");
        AppStart.tap(chart, R.id.settingsDeepSky_showImages);
        back();
        openRow("Constellations");
        AppStart.tap(chart, R.id.settingsConstellations_showConstellations);
        AppStart.tap(chart, R.id.settingsConstellations_asOfficialBoundries);
        back();
        openRow("HR Diagram");
        AppStart.tap(chart, R.id.setHRDiagram_showHRDiagramCB);
        back();
        openRow("Storage");
        // One slider step makes the label read 120 in the app's cache-size format. The same 120 is
        // checked in preferences after Done; there, 20 is only the fallback if the key is missing.
        slide(R.id.settingsStorage_dssSeekBar, 1);
        assertEquals(String.format(chart.getString(R.string.setstorage_cachesize), 120), text(R.id.settingsStorage_dssValueLabel));
        back();
        openRow("Appearance");
        AppStart.tap(chart, R.id.settingsAppearance_ambientSound);
        RadioGroup sounds = (RadioGroup) chart.findViewById(R.id.settingsAmbientSound_soundGroup);
        // The radio button labelled pluto is the user's file, which is stored with the
        // ${Documents} prefix. Child 1 is then clicked, giving the built-in pluto_ambient.mp3 that
        // is checked after Done.
        for (int i = 0; i < sounds.getChildCount(); i++)
            if ("pluto".contentEquals(((TextView) sounds.getChildAt(i)).getText()))
                sounds.getChildAt(i).performClick();
        assertEquals("${Documents}/pluto.mp3", chart.settings.getAmbientSound());
        sounds.getChildAt(1).performClick();
        back();
        AppStart.tap(chart, R.id.settingsAppearance_customizeToolbarBtn);
        ListView toolbarRows = (ListView) chart.findViewById(R.id.editableList_mainList);
        // Toggles the Calendar row's checkbox; after Done, the Calendar button must not be shown
        // on the toolbar.
        for (int i = 0; i < toolbarRows.getAdapter().getCount(); i++) {
            View row = toolbarRows.getAdapter().getView(i, null, toolbarRows);
            if ("Calendar".contentEquals(((TextView) row.findViewById(R.id.configureToolbarRow_title)).getText()))
                row.findViewById(R.id.configureToolbarRow_checkbox).performClick();
        }
        // A row picked and moved down twice goes two places down and stays picked.
        String first = JobScreens.rows(toolbarRows).get(0);
        // Picks row 0 in the list. Each down tap moves the picked row one place, so after two taps
        // it is at index 2 and is still the checked item.
        JobScreens.tapRow(toolbarRows, 0);
        AppStart.tap(chart, R.id.editableList_downBtn);
        AppStart.tap(chart, R.id.editableList_downBtn);
        assertEquals(first, JobScreens.rows(toolbarRows).get(2));
        assertEquals(2, toolbarRows.getCheckedItemPosition());
        AppStart.tap(chart, R.id.doneTitleBar_doneButton);

        assertEquals(1, SkyChart.getCoordinates());
        assertTrue(SkyChart.getHorizontalFlip());
        // The fixed epoch is a Julian date, so it is converted back to a year and compared with a
        // 0.05-year tolerance.
        assertEquals(1950.0, AstroLib.AAJDToJulianYear(SkyChart.getFixedPrecessionEpoch()), 0.05);
        assertTrue(SkyChart.getDrawDeepSkyImages());
        assertTrue(SkyChart.getDrawConstellationBoundaries());
        assertTrue(SkyChart.isHRDiagramVisible());
        assertEquals(120, PreferenceManager.getDefaultSharedPreferences(app).getInt("DSSCacheSize", 20));
        assertEquals("pluto_ambient.mp3", chart.settings.getAmbientSound());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("ToolbarCustomization", "").contains("0"));
        assertFalse(chart.findViewById(R.id.toolbar_calendar) != null && chart.findViewById(R.id.toolbar_calendar).isShown());

        // Only part of the state is checked after the restart: the engine values, the ambient
        // sound and the main-list summaries.
        restart();
        assertEquals(1, SkyChart.getCoordinates());
        assertEquals(1950.0, AstroLib.AAJDToJulianYear(SkyChart.getFixedPrecessionEpoch()), 0.05);
        assertTrue(SkyChart.getDrawConstellationBoundaries());
        assertTrue(SkyChart.isHRDiagramVisible());
        assertEquals("pluto_ambient.mp3", chart.settings.getAmbientSound());
        AppStart.tap(chart, R.id.toolbar_settings);
        assertEquals("Equatorial", subtext("Coordinates"));
        assertEquals("1950.0", subtext("Precession"));
        assertEquals("Boundaries", subtext("Constellations"));
    }

    @Test
    public void namedSettingsAreSavedAndRestored() {
        AppStart.tap(chart, R.id.toolbar_settings);
        // The test starts with no saved settings files.
        assertEquals("0 Saved Settings", subtext("Save and Restore Settings"));
        openRow("Milky Way");
        AppStart.tap(chart, R.id.settingsMilkyWay_asFilledArea);
        back();
        openRow("Save and Restore Settings");
        // Row 0 is the save action. The first save takes the name Current Settings, which then
        // appears as row 1 with its default description.
        tapListRow(0);
        assertEquals("Current Settings", rowText(1, R.id.mainSettingsRow_mainText));
        assertTrue(rowText(1, R.id.mainSettingsRow_subText).startsWith("This file shows the sky from your current location"));
        back();
        openRow("Milky Way");
        AppStart.tap(chart, R.id.settingsMilkyWay_asRealisticImage);
        back();
        openRow("Save and Restore Settings");
        // The name is taken, so the second save gets the next free one.
        assertEquals("Current Settings 1", rowText(0, R.id.mainSettingsRow_subText));
        tapListRow(0);
        // Three rows: the save action and the two saved files.
        assertEquals(3, list().getAdapter().getCount());
        assertTrue(new File(Utility.savedSettingsDir(), "Current Settings 1.skyset").isFile());

        // Restoring closes the settings screens over the restored chart.
        openRow("Current Settings");
        // Restoring empties the fragment back stack. The Milky Way style is then the value the
        // filled-area option set before the first save.
        assertEquals(0, chart.getFragmentManager().getBackStackEntryCount());
        assertEquals(2, SkyChart.getMilkyWayStyle());
        AppStart.tap(chart, R.id.toolbar_settings);
        openRow("Save and Restore Settings");
        openRow("Current Settings 1");
        // The second save was made after picking the realistic image, and restoring it gives style
        // 3, which the restart keeps.
        assertEquals(3, SkyChart.getMilkyWayStyle());

        restart();
        assertEquals(3, SkyChart.getMilkyWayStyle());
        AppStart.tap(chart, R.id.toolbar_settings);
        // After the restart the count comes from the saved files, which shows both were written to
        // disk.
        assertEquals("2 Saved Settings", subtext("Save and Restore Settings"));
    }

    /**
     * The alerts are put into preferences as JSON before the fragment is added, because the list
     * reads them when it is created.
     */
    @Test
    public void alertsViewListsAndDeletesAlerts() {
        // The legacy alerts list: nothing in the app opens it, so the test does.
        PreferenceManager.getDefaultSharedPreferences(chart).edit().putString("Alerts",
                "[{\"jd\":2461400.5,\"warningTimeInMinutes\":1,\"message\":\"ISS pass\"},"
                        + "{\"jd\":2461401.5,\"warningTimeInMinutes\":15,\"message\":\"Jupiter rises\"}]").commit();
        CommonFragment.addFragment(new SettingsAlertsViewFragment(), R.id.mainContentView);
        ShadowLooper.idleMainLooper();
        ListView alerts = (ListView) chart.findViewById(R.id.settingsAlertsView_mainList);
        assertEquals(2, alerts.getAdapter().getCount());
        View first = alerts.getAdapter().getView(0, null, alerts);
        assertEquals("ISS pass", ((TextView) first.findViewById(R.id.settingsAlertsViewRow_mainText)).getText().toString());
        // A warning time of 1 is written in the singular, as 1 minute.
        assertTrue(((TextView) first.findViewById(R.id.settingsAlertsViewRow_subText)).getText().toString().contains("1 minute"));
        first.findViewById(R.id.settingsAlertsViewRow_deleteBtn).performClick();
        assertEquals(1, alerts.getAdapter().getCount());
        // Deleting a row also writes the shorter list back to preferences, leaving only the second
        // alert.
        assertEquals(1, AlertMgr.readFromDefaults().size());
        assertEquals("Jupiter rises", AlertMgr.readFromDefaults().get(0).message);
    }

    // --- helpers

    /** Closes the app as the system does when the user leaves it, and starts it again from its icon. */
    private void restart() {
        // Calls the teardown callbacks in the same order the system uses: finish, then pause, stop
        // and destroy.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        chart.finish();
        instrumentation.callActivityOnPause(chart);
        instrumentation.callActivityOnStop(chart);
        instrumentation.callActivityOnDestroy(chart);
        // Runs the work posted during teardown, which includes saving settings, before the engine
        // is cleared.
        ShadowLooper.idleMainLooper();
        // A new process: the engine starts empty and reads what the app saved.
        ShadowSkyChart.reset();
        SkySafariActivity.currentInstance = null;
        chart = AppStart.chart();
    }

    private void back() {
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        // Looks only inside the topmost fragment's view, so the same id on a screen further down
        // the stack is not found.
        return ((TextView) top(chart).getView().findViewById(id)).getText().toString();
    }

    /** Moves a slider as the arrow keys do, which counts as the user's move. */
    private void slide(int id, int steps) {
        // Key presses go through the seek bar's own key handling, so its listener reports the
        // change as made by the user. Programmatic setProgress would not.
        SeekBar bar = (SeekBar) top(chart).getView().findViewById(id);
        for (int i = 0; i < steps; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return (ListView) top(chart).getView().findViewById(R.id.mainSettings_mainList);
    }

    private String rowText(int position, int id) {
        ListView list = list();
        // Each call inflates a new row with no recycled view, so the text reflects the adapter's
        // current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int rowNamed(String title) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mainSettingsRow_mainText);
            // Rows without a main-text view are skipped, and so are rows whose text differs; the
            // first exact match wins.
            if (text != null && title.contentEquals(text.getText()))
                return i;
        }
        // Throws an AssertionError, so a missing row fails the test and the message names the row.
        throw new AssertionError("no row " + title);
    }

    private void tapListRow(int position) {
        ListView list = list();
        // Passes the position as both the position and the id, and fires the list's item-click
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private void openRow(String title) {
        tapListRow(rowNamed(title));
    }

    private String subtext(String title) {
        return rowText(rowNamed(title), R.id.mainSettingsRow_subText);
    }
}
