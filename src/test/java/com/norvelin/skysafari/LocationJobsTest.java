/*
 * Drives the location settings and observing-site screens of a Robolectric chart activity, then
 * checks the results in two places: the chart's own location getters and the user data after a
 * reload. A new activity with its own user is made before each test. After each test the static
 * current instance is cleared and the shadow chart is reset. The helpers open the Location screen,
 * type into fields of whatever screen is on top, and read the chart's location back in degrees and
 * hours. Reading the sites again after reload shows they were stored, not just shown on screen.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.chartWithNewUser;
import static com.norvelin.skysafari.JobScreens.list;
import static com.norvelin.skysafari.JobScreens.observe;
import static com.norvelin.skysafari.JobScreens.reload;
import static com.norvelin.skysafari.JobScreens.rows;
import static com.norvelin.skysafari.JobScreens.settle;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.tapRow;
import static com.norvelin.skysafari.JobScreens.top;
import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * G36 setting the location (Settings, Location: GPS, the city list of the engine stand-in, the map
 * picker, typed by hand, saved as a site) and G37 observing sites (Observe, Sites), on the Parse
 * server stand-in. Each test has a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * The activity under test, replaced before each test. The helpers that touch screens reach
     * them through top(chart).
     */
    private SkySafariActivity chart;

    @Before
    public void newUser() {
        // Every test starts with a user that has no saved sites, which is why the sites screen can
        // expect a count of 0.
        chart = chartWithNewUser();
    }

    @After
    public void resetChart() {
        // currentInstance is a static field, so it outlives the activity. Clearing it here, and
        // resetting the shadow chart, keeps one test's chart state from reaching the next.
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
    }

    /** Settings, then its Location row. */
    private Fragment openLocation() {
        AppStart.tap(chart, R.id.toolbar_settings);
        ListView list = top(chart).getView().findViewById(R.id.mainSettings_mainList);
        tapRow(list, "Location");
        // Every later tap in a test assumes the Location screen is on top, so a row label that no
        // longer matches fails here rather than further on.
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        return top(chart);
    }

    /** Types text into a field of the screen on top: focus, then the text. */
    private void type(int id, String text) {
        EditText field = top(chart).getView().findViewById(id);
        // Focus is requested before the text is set. The tests read the chart only after focus has
        // moved on, through doneTyping or the next type call.
        field.requestFocus();
        field.setText(text);
    }

    /** Ends typing: the focus goes to the name field. */
    private void doneTyping() {
        // Moving focus to the name field takes it off the last typed field. settle runs before
        // anything is read back.
        top(chart).getView().findViewById(R.id.settingsLocation_name).requestFocus();
        settle();
    }

    private static double[] chartLocation() {
        // The chart gives latitude and longitude in radians, turned here to degrees. It gives the
        // time zone as a fraction of a day, so multiplying by 24 gives hours; for example -5/24 ≈
        // -0.2083 reads back as -5. The order is latitude, longitude, elevation, time zone.
        return new double[] {AstroLib.RAD_TO_DEG(SkyChart.getLatitude()), AstroLib.RAD_TO_DEG(SkyChart.getLongitude()),
                SkyChart.getElevation(), SkyChart.getTimeZone() * 24.0};
    }

    private static void assertLocation(double latitude, double longitude, double elevation, double timeZone, double[] actual) {
        // Each value must match to 1e-6, so a time zone off by one minute (1/60 hour) already
        // fails.
        assertEquals(latitude, actual[0], 1e-6);
        assertEquals(longitude, actual[1], 1e-6);
        assertEquals(elevation, actual[2], 1e-6);
        assertEquals(timeZone, actual[3], 1e-6);
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here if no alert has been shown yet.
        String message = String.valueOf(shadowOf(alert).getMessage());
        // Dismissing the alert means a later wait or read can only see a dialog shown after this
        // one.
        alert.dismiss();
        return message;
    }

    private static ObservingSite site(String name) {
        // Names must match exactly and the first match is returned. A missing site throws at once
        // instead of returning null.
        for (ObservingSite site : UserData.currentUserData().getObservingSites()) {
            if (site.getName().equals(name)) return site;
        }
        throw new AssertionError("no site " + name);
    }

    @Test
    public void setsTheLocationByGpsCityListSearchMapAndHandThenSavesItAsASite() {
        openLocation();

        // GPS: the permission granted, and a fix.
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and the GPS provider enabled before the fix is simulated, so
        // the fix is in place when the current-location button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAltitude(190);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        tap(chart, R.id.settingsLocation_currentLocationBtn);
        double[] gps = chartLocation();
        assertEquals(48.2082, gps[0], 1e-6);
        assertEquals(16.3738, gps[1], 1e-6);
        assertEquals(190, gps[2], 1e-6);
        // A GPS fix names the location "Current Location"; the second test shows that saving under
        // this name is refused.
        assertEquals("Current Location", chart.settings.getLocationName());

        // The city list, by group.
        Fragment groups = tap(chart, R.id.settingsLocation_chooseLocationFromListBtn);
        ListView groupList = groups.getView().findViewById(R.id.locationGroups_mainList);
        // The user's own sites come first. The Lite test shows that this group is dropped when the
        // edition flags are set that way.
        assertEquals(Arrays.asList("Observing Sites", "United States", "United Kingdom", "Germany", "Australia", "Japan"), rows(groupList));
        tapRow(groupList, "Germany");
        ListView cities = top(chart).getView().findViewById(R.id.locationGroupDetailsList_mainList);
        assertEquals(Arrays.asList("Berlin", "Munich"), rows(cities));
        tapRow(cities, "Munich");
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        // Picking a city returns to the Location screen and moves the chart at once, time zone
        // included.
        assertLocation(48.1351, 11.5820, 519, 1, chartLocation());
        assertEquals("Munich", chart.settings.getLocationName());

        // The city list, searched: several hits are listed by name.
        tap(chart, R.id.settingsLocation_chooseLocationFromListBtn);
        // "er" matches inside a name, not only at its start: both Berlin and Denver contain it.
        // With more than one hit a list is shown instead of taking one at once.
        type(R.id.locationGroups_searchTF, "er");
        tap(chart, R.id.locationGroups_searchBtn);
        ListView found = top(chart).getView().findViewById(R.id.locationGroupDetailsList_mainList);
        assertEquals(Arrays.asList("Berlin", "Denver, CO"), rows(found));
        tapRow(found, "Denver");
        assertLocation(39.7392, -104.9903, 1609, -7, chartLocation());

        // The map picker taken as it opens, on a device that writes decimal commas: the place stays.
        Locale locale = Locale.getDefault();
        // The German locale writes decimal commas. Taking the map's prefilled point under it must
        // leave Denver's values as they were. The finally block restores the default locale even
        // if a tap throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            tap(chart, R.id.settingsLocation_chooseLocationFromMapBtn);
            tap(chart, R.id.locationMap_useLocationBtn);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        assertLocation(39.7392, -104.9903, 1609, -7, chartLocation());

        // The map picker, with the point typed.
        assertTrue(tap(chart, R.id.settingsLocation_chooseLocationFromMapBtn) instanceof SettingsLocationMapFragment);
        ((EditText) top(chart).getView().findViewById(R.id.locationMap_latitudeText)).setText("-33.9");
        ((EditText) top(chart).getView().findViewById(R.id.locationMap_longitudeText)).setText("18.4");
        tap(chart, R.id.locationMap_useLocationBtn);
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        // Only latitude and longitude come from the map. Denver's elevation of 1609 and time zone
        // of -7 stay as they were.
        assertLocation(-33.9, 18.4, 1609, -7, chartLocation());
        // With no name typed, the location is named after the point, to three decimals.
        assertEquals("-33.900°, 18.400°", chart.settings.getLocationName());

        // By hand: degrees and minutes, the hemisphere by its button.
        type(R.id.settingsLocation_name, "Backyard");
        // "41 30" is degrees and minutes, 41 + 30/60 = 41.5, kept positive by North. Likewise "71
        // 15" gives 71.25, made -71.25 by West.
        type(R.id.settingsLocation_latitude, "41 30");
        tap(chart, R.id.settingsLocation_latitudeDirectionNorth);
        type(R.id.settingsLocation_longitude, "71 15");
        tap(chart, R.id.settingsLocation_longitudeDirectionWest);
        type(R.id.settingsLocation_elevation, "120");
        type(R.id.settingsLocation_standardTimeZone, "-5");
        doneTyping();
        assertLocation(41.5, -71.25, 120, -5, chartLocation());
        // Once committed, the field is rewritten in degrees, minutes and seconds.
        assertEquals("41° 30' 00\"", ((EditText) top(chart).getView().findViewById(R.id.settingsLocation_latitude)).getText().toString());

        // Saved as a site.
        tap(chart, R.id.settingsLocation_saveUserDefinedLocationBtn);
        // The wait needs a showing dialog whose message contains "Backyard", so an older dialog is
        // not taken for the answer to this save.
        waitFor("the screen's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Backyard"));
        assertEquals("The location \"Backyard\" was saved.", alertMessage());
        back(chart);
        // Two backs leave the settings screens, and the chart's label then shows the saved name.
        back(chart);
        assertEquals("Backyard", ((TextView) chart.findViewById(R.id.locationLabel)).getText().toString());
        // The user data is read again, so the checks below see what was stored.
        reload();
        ObservingSite saved = site("Backyard");
        assertEquals(41.5, saved.getLocation().getLatitude(), 1e-6);
        assertEquals(-71.25, saved.getLocation().getLongitude(), 1e-6);
        assertEquals(120, saved.getElevation(), 1e-6);
        assertEquals(-5, saved.getTimezone(), 1e-6);
    }

    @Test
    public void typedPlacesAreCheckedAndTheGpsNameIsNotSaved() {
        openLocation();
        // Taken before anything is typed, so each refusal can be checked against every original
        // value.
        double[] before = chartLocation();

        // Out of range on the map: refused, nothing changes.
        tap(chart, R.id.settingsLocation_chooseLocationFromMapBtn);
        ((EditText) top(chart).getView().findViewById(R.id.locationMap_longitudeText)).setText("200");
        // Longitude 200 is outside -180..180, so an alert is shown and the map screen stays on
        // top.
        tap(chart, R.id.locationMap_useLocationBtn);
        assertEquals("Enter a latitude from -90 to 90 and a longitude from -180 to 180 degrees.", alertMessage());
        assertTrue(top(chart) instanceof SettingsLocationMapFragment);
        back(chart);
        assertLocation(before[0], before[1], before[2], before[3], chartLocation());

        // By hand: limited to 90 and 180, then signed; an elevation that is no number is ignored.
        type(R.id.settingsLocation_latitude, "95");
        tap(chart, R.id.settingsLocation_latitudeDirectionSouth);
        type(R.id.settingsLocation_longitude, "200");
        type(R.id.settingsLocation_elevation, "high");
        doneTyping();
        double[] typed = chartLocation();
        assertEquals(-90, typed[0], 1e-6);
        assertEquals(180, typed[1], 1e-6);
        assertEquals(before[2], typed[2], 1e-6);

        // The GPS name is kept for the device's own position.
        assertEquals("Current Location", ((EditText) top(chart).getView().findViewById(R.id.settingsLocation_name)).getText().toString());
        tap(chart, R.id.settingsLocation_saveUserDefinedLocationBtn);
        // Saving under the GPS name is refused, and the reload below shows that no site was
        // stored.
        assertEquals("Give the location a new name before saving it.", alertMessage());
        reload();
        assertTrue(UserData.currentUserData().getObservingSites().isEmpty());
    }

    @Test
    public void aSearchWithNoHitSaysSoAndOneHitIsTakenAtOnce() {
        openLocation();
        // In Lite the group of the user's sites is left out, and no blank row is left in its place.
        boolean pro = CommonActivity.SKY_SAFARI_PRO, lite = CommonActivity.SKY_SAFARI_LITE;
        // The edition flags are static. They are changed only around the tap that builds the group
        // list, and the finally block restores them for other tests.
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_SAFARI_LITE = true;
        try {
            tap(chart, R.id.settingsLocation_chooseLocationFromListBtn);
        } finally {
            CommonActivity.SKY_SAFARI_PRO = pro;
            CommonActivity.SKY_SAFARI_LITE = lite;
        }
        // The rows are read after the flags are restored, so the group list keeps what it had when
        // the screen opened.
        assertEquals(Arrays.asList("United States", "United Kingdom", "Germany", "Australia", "Japan"),
                rows(list(chart, R.id.locationGroups_mainList)));
        type(R.id.locationGroups_searchTF, "Atlantis");
        tap(chart, R.id.locationGroups_searchBtn);
        // With no hit, the groups screen stays on top behind the alert.
        assertEquals("No location matches the search.", alertMessage());
        assertTrue(top(chart) instanceof SettingsLocationGroupsFragment);
        // Lower-case "tokyo" finds Tokyo. A single hit is applied at once and goes back to the
        // Location screen.
        type(R.id.locationGroups_searchTF, "tokyo");
        tap(chart, R.id.locationGroups_searchBtn);
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        assertLocation(35.6762, 139.6503, 40, 9, chartLocation());
        assertEquals("Tokyo", chart.settings.getLocationName());
    }

    @Test
    public void sitesAreCreatedEditedAndDeleted() {
        double[] chartBefore = chartLocation();
        // Sites opens from the Observe menu, not from Settings.
        Fragment sites = observe(chart, R.id.observeMenu_sitesBtn);
        assertTrue(sites instanceof SettingsLocationsFragment);
        assertEquals("Observing Sites (0)", ((TextView) sites.getView().findViewById(R.id.doneTitleBar_title)).getText().toString());
        ListView list = sites.getView().findViewById(R.id.locationGroupDetailsList_mainList);

        tap(chart, R.id.locationGroupDetailsList_createNewBtn);
        waitFor("the screen's answer", () -> top(chart) instanceof SettingsLocationFragment);
        // A new site opens the Location screen with a default name.
        assertEquals("Untitled Site", ((EditText) top(chart).getView().findViewById(R.id.settingsLocation_name)).getText().toString());
        type(R.id.settingsLocation_name, "Dark Site");
        // "35 12" gives 35.2. "111 39" gives 111.65, which West makes -111.65.
        type(R.id.settingsLocation_latitude, "35 12");
        type(R.id.settingsLocation_longitude, "111 39");
        tap(chart, R.id.settingsLocation_longitudeDirectionWest);
        type(R.id.settingsLocation_elevation, "2100");
        type(R.id.settingsLocation_standardTimeZone, "-6");
        // Going back is enough to keep the site; no save button is tapped.
        back(chart);
        assertEquals(Arrays.asList("Dark Site"), rows(list));

        tap(chart, R.id.locationGroupDetailsList_createNewBtn);
        waitFor("the screen's answer", () -> top(chart) instanceof SettingsLocationFragment);
        back(chart);
        // A second new site left untouched is kept too, under the default name, and is listed
        // after the first.
        assertEquals(Arrays.asList("Dark Site", "Untitled Site"), rows(list));

        // Edit the first: renamed, and a time zone typed and entered with Enter goes to the site, not the chart.
        tapRow(list, "Dark Site");
        type(R.id.settingsLocation_name, "Dark Sky Site");
        type(R.id.settingsLocation_standardTimeZone, "-7");
        // Enter on the time zone field commits the value to the site being edited. The chart check
        // right after shows that the chart did not move.
        top(chart).getView().findViewById(R.id.settingsLocation_standardTimeZone)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertLocation(chartBefore[0], chartBefore[1], chartBefore[2], chartBefore[3], chartLocation());
        back(chart);
        // Delete the second.
        tapRow(list, "Untitled Site");
        // The delete button shows when an existing site is being edited.
        assertEquals(View.VISIBLE, top(chart).getView().findViewById(R.id.settingsLocation_deleteSiteBtn).getVisibility());
        tap(chart, R.id.settingsLocation_deleteSiteBtn);
        // Deleting goes back to the sites list, and both its rows and the count in its title
        // update.
        waitFor("the screen's answer", () -> top(chart) instanceof SettingsLocationsFragment);
        assertEquals(Arrays.asList("Dark Sky Site"), rows(list));
        assertEquals("Observing Sites (1)", ((TextView) sites.getView().findViewById(R.id.doneTitleBar_title)).getText().toString());

        reload();
        List<ObservingSite> saved = UserData.currentUserData().getObservingSites();
        // Exactly one site is left after the reload, so the deleted site was removed from storage
        // as well.
        assertEquals(1, saved.size());
        ObservingSite site = site("Dark Sky Site");
        assertEquals(35.2, site.getLocation().getLatitude(), 1e-6);
        assertEquals(-111.65, site.getLocation().getLongitude(), 1e-6);
        assertEquals(2100, site.getElevation(), 1e-6);
        assertEquals(-7, site.getTimezone(), 1e-6);
        // Editing a site leaves the chart's own location alone.
        assertLocation(chartBefore[0], chartBefore[1], chartBefore[2], chartBefore[3], chartLocation());
    }

    @Test
    public void aSiteTakesACityFromTheListWithoutMovingTheChart() {
        double[] chartBefore = chartLocation();
        observe(chart, R.id.observeMenu_sitesBtn);
        tap(chart, R.id.locationGroupDetailsList_createNewBtn);
        waitFor("the screen's answer", () -> top(chart) instanceof SettingsLocationFragment);
        // Picking a city while a site is being edited fills the site's fields and names the site
        // after the city, but leaves the chart where it was.
        tap(chart, R.id.settingsLocation_chooseLocationFromListBtn);
        tapRow((ListView) top(chart).getView().findViewById(R.id.locationGroups_mainList), "Japan");
        tapRow((ListView) top(chart).getView().findViewById(R.id.locationGroupDetailsList_mainList), "Tokyo");
        assertTrue(top(chart) instanceof SettingsLocationFragment);
        assertEquals("Tokyo", ((EditText) top(chart).getView().findViewById(R.id.settingsLocation_name)).getText().toString());
        back(chart);
        reload();
        ObservingSite site = site("Tokyo");
        assertEquals(35.6762, site.getLocation().getLatitude(), 1e-6);
        assertEquals(139.6503, site.getLocation().getLongitude(), 1e-6);
        assertEquals(9, site.getTimezone(), 1e-6);
        assertLocation(chartBefore[0], chartBefore[1], chartBefore[2], chartBefore[3], chartLocation());
    }
}
