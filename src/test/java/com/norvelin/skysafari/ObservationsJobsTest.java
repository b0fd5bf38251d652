package com.norvelin.skysafari;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.find;
import static com.norvelin.skysafari.JobScreens.list;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.tapPopup;
import static com.norvelin.skysafari.JobScreens.tapRow;
import static com.norvelin.skysafari.JobScreens.top;
import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Observations and sessions (jobs E31-E33, on the Parse server stand-in): logging an observation
 * of the selected object, browsing observations by session and object, and editing sessions. Each
 * test starts with a new user; the chart's clock is stopped at a fixed time.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationsJobsTest {

    /** 2026-12-17 20:00 UTC. */
    private static final double EVENING = 2461392.3333333;
    private static final double LONGITUDE = AstroLib.DEG_TO_RAD(-71.0);
    private static final double LATITUDE = AstroLib.DEG_TO_RAD(42.0);

    private SkySafariActivity chart;

    @Before
    public void newUserAtEvening() {
        chart = JobScreens.chartWithNewUser();
        chart.settings.setRealTime(false);
        SkyChart.setLocation(LONGITUDE, LATITUDE, 0.0);
        chart.setJulianDate(EVENING);
    }

    @After
    public void resetChart() {
        JobScreens.leave(chart);
        SkySafariActivity.currentInstance = null;
        ObservationFragment.lastObservation = null;
        ShadowSkyChart.reset();
    }

    private String title() {
        return ((TextView) top(chart).getView().findViewById(R.id.doneTitleBar_title)).getText().toString();
    }

    private static List<ObservingSession> sessions() {
        return UserData.currentUserData().getObservingSessions();
    }

    /** The observation of the object with this (catalogue) name. */
    private static SkyObjectObservation observationOf(String name) {
        for (SkyObjectObservation observation : UserData.currentUserData().getSkyObjectObservations())
            if (find(name).equals(observation.getSkyObjectHashMap().getSkyObjectID()))
                return observation;
        return null;
    }

    /** Selection, Create Observation at the chart's time, then the observation's screen. */
    private void observe(String name, double jd) {
        chart.setJulianDate(jd);
        SkyChart.setSelectedObject(find(name));
        chart.updateSelectedObject();
        AppStart.tap(chart, R.id.toolbar_selection);
        tapPopup(R.id.selectionMenu_createNewObservationBtn);
        waitFor("the observation's screen", () -> top(chart) instanceof ObservationFragment
                && ((ObservationFragment) top(chart)).currentObservation.getObjectId() != null
                && ((ObservationFragment) top(chart)).currentObservation.getSession() != null);
    }

    /** Observe, Sessions (or Observations for the observation groups). */
    private void openObserveMenu(int button) {
        AppStart.tap(chart, R.id.toolbar_observe);
        tapPopup(button);
    }

    /** The session screen's title and session names, as the rows show them. */
    private List<String> shownRows(int listId, int textId) {
        ListView rows = list(chart, listId);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(textId)).getText().toString());
        return shown;
    }

    /** The session is reused nearby within its time window; elsewhere, or much later, a new one is made. */
    @Test
    public void logObservation() {
        observe("Vega", EVENING);
        assertEquals("HR 7001", title());
        // The new session is saved alongside the observation (the screen may open before it is).
        assertEquals("Untitled Session", ((ObservationFragment) top(chart)).currentObservation.getSession().getName());
        ((EditText) top(chart).getView().findViewById(R.id.observation_commentsText)).setText("Blue-white, steady");
        back();
        ObservingSession evening = observationOf("Vega").getSession();
        assertEquals(1, sessions().size());
        ObservingSite site = evening.getSite();
        assertEquals(42.0, site.getLocation().getLatitude(), 1e-6);

        // An hour later at the same place: the same session, which now ends then.
        observe("M 13", EVENING + 1.0 / 24);
        back();
        assertSame(evening, observationOf("M 13").getSession());
        assertEquals(EVENING + 1.0 / 24, evening.getEndJD(), 1e-6);

        // Half a day after the session's end is outside its window.
        observe("Albireo", EVENING + 1.0 / 24 + 0.5);
        back();
        assertNotSame(evening, observationOf("Albireo").getSession());

        // 20 km away is another site and another session.
        SkyChart.setLocation(LONGITUDE + AstroLib.DEG_TO_RAD(0.25), LATITUDE, 0.0);
        observe("Mizar", EVENING + 1.0 / 24 + 0.55);
        back();
        ObservingSession away = observationOf("Mizar").getSession();
        assertNotSame(observationOf("Albireo").getSession(), away);
        assertNotSame(site, away.getSite());
        JobScreens.reloadUntil("the comments", () -> "Blue-white, steady".equals(observationOf("Vega").getComments()));
        assertEquals(3, sessions().size());
        assertEquals(observationOf("Vega").getSession().getObjectId(), observationOf("M 13").getSession().getObjectId());
        assertEquals(2, UserData.currentUserData().getObservingSites().size());
    }

    /** Observe, Observations: the groups by session, a session's observations, all, those without a session, the last one, and one object's. */
    @Test
    public void browseObservations() {
        observe("Vega", EVENING);
        back();
        observe("M 13", EVENING + 0.02);
        back();
        observe("Albireo", EVENING + 1.0);
        back();
        SkyObjectObservation loose = observationOf("Albireo");
        loose.setSession(null);
        loose.persistForUserData(null);

        openObserveMenu(R.id.observeMenu_observationsBtn);
        assertEquals("Observation Groups", title());
        ListView groups = list(chart, R.id.sessions_mainList);
        assertEquals(List.of("Untitled Session"), shownRows(R.id.sessions_mainList, R.id.sessionListRow_mainText));
        assertEquals(List.of("2 observations"), shownRows(R.id.sessions_mainList, R.id.sessionListRow_countText));

        tapRow(groups, 0);
        assertEquals("All Observations (2)", title());
        assertEquals(List.of("M 13", "HR 7001"), shownRows(R.id.observationsList_mainList, R.id.observationListRow_mainText));
        tapRow(list(chart, R.id.observationsList_mainList), 1);
        assertTrue(top(chart) instanceof ObservationFragment);
        assertEquals("HR 7001", title());
        back();
        back();

        tap(chart, R.id.sessions_allObservationsBtn);
        assertEquals("All Observations (3)", title());
        back();
        tap(chart, R.id.sessions_withoutSessionBtn);
        assertEquals(List.of("HR 7417"), shownRows(R.id.observationsList_mainList, R.id.observationListRow_mainText));
        back();
        tap(chart, R.id.sessions_lastObservationBtn);
        assertEquals("HR 7001", title());
        back();
        back();

        SkyChart.setSelectedObject(find("M 13"));
        AppStart.tap(chart, R.id.toolbar_selection);
        tapPopup(R.id.selectionMenu_showObservationsBtn);
        assertEquals(List.of("M 13"), shownRows(R.id.observationsList_mainList, R.id.observationListRow_mainText));
        back();
        // An object never observed has none.
        SkyChart.setSelectedObject(find("Sirius"));
        AppStart.tap(chart, R.id.toolbar_selection);
        tapPopup(R.id.selectionMenu_showObservationsBtn);
        assertEquals("All Observations (0)", title());
    }

    /** Observe, Sessions: a new session, its title, start time and site edited, and a session deleted. */
    @Test
    public void editSessions() {
        observe("Vega", EVENING - 1.0);
        back();
        ObservingSite home = UserData.currentUserData().getObservingSites().get(0);
        home.setName("Backyard");
        home.persistForUserData(null);
        chart.setJulianDate(EVENING);

        openObserveMenu(R.id.observeMenu_sessionsBtn);
        assertEquals("Sessions (1)", title());
        ListView rows = list(chart, R.id.sessions_mainList);
        // When the new session's event comes (before any layout), the list view already counts both sessions.
        List<Integer> counts = new ArrayList<>();
        UserDataListener counter = key -> counts.add(rows.getCount());
        UserData.currentUserData().addFetchedDataListenerForKey(counter, ObservingSession.getDataUpdateKey());
        tap(chart, R.id.sessions_createNewBtn);
        waitFor("the new session", () -> "Sessions (2)".equals(title()));
        UserData.currentUserData().removeFetchedDataListenerForKey(counter, ObservingSession.getDataUpdateKey());
        assertEquals(2, (int) counts.get(0));

        // Newest first: the new session is the top row.
        tapRow(rows, 0);
        ObservingSession session = ((ObservingSessionFragment) top(chart)).observingSession;
        assertEquals(EVENING, session.getStartJD(), 1e-6);
        ((EditText) top(chart).getView().findViewById(R.id.session_nameText)).setText("Star party");

        tap(chart, R.id.session_startTimeButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timeDatePicker_timePicker);
        time.setHour(22);
        time.setMinute(30);
        picker.dismiss();
        ShadowLooper.idleMainLooper();
        double start = EVENING + 2.5 / 24;
        assertEquals(start, session.getStartJD(), 1e-4);
        // The end is moved along so that it does not come before the start.
        assertEquals(start, session.getEndJD(), 1e-4);

        tap(chart, R.id.session_clearObservingSiteButton);
        assertEquals("Site Undefined", ((Button) top(chart).getView().findViewById(R.id.session_siteButton)).getText().toString());
        tap(chart, R.id.session_siteButton);
        assertEquals(List.of("Backyard"), shownRows(R.id.locationGroupDetailsList_mainList, R.id.locationListItem_mainText));
        tapRow(list(chart, R.id.locationGroupDetailsList_mainList), 0);
        assertTrue(top(chart) instanceof ObservingSessionFragment);
        assertEquals("Backyard", ((Button) top(chart).getView().findViewById(R.id.session_siteButton)).getText().toString());
        back();
        assertEquals(List.of("Star party", "Untitled Session"), shownRows(R.id.sessions_mainList, R.id.sessionListRow_mainText));
        assertEquals(List.of("0 observations", "1 observations"), shownRows(R.id.sessions_mainList, R.id.sessionListRow_countText));

        tapRow(rows, 1);
        tap(chart, R.id.session_deleteSessionBtn);
        waitFor("the delete", () -> top(chart) instanceof ObservingSessionsFragment && sessions().size() == 1);
        assertEquals("Sessions (1)", title());
        JobScreens.reloadUntil("the session's title", () -> sessions().size() == 1 && "Star party".equals(sessions().get(0).getName()));
        ObservingSession kept = sessions().get(0);
        assertEquals(start, kept.getStartJD(), 1e-4);
        assertEquals("Backyard", kept.getSite().getName());
        // The deleted session's observation stays, without a session.
        assertNull(UserData.currentUserData().getSkyObjectObservations().get(0).getSession());
        assertNotNull(UserData.currentUserData().getSkyObjectObservations().get(0).getObjectId());
    }

    /**
     * The latest session is reused from within 500 m of its site, which extends its end; from
     * farther away a new session is made. An observation joins the highlighted list only if the
     * object is in it.
     */
    @Test
    public void sessionIsReusedOnlyNearItsSiteAndObservationJoinsTheHighlightedList() {
        ObservingList list = JobScreens.saveList("Showpieces", "Vega", "Albireo");
        android.preference.PreferenceManager.getDefaultSharedPreferences(chart).edit().putString("HighlightedListName", list.getListName()).commit();
        observe("Vega", EVENING);
        back();
        ObservingSession session = observationOf("Vega").getSession();
        assertTrue(observationOf("Vega").referencesObj(list));

        // 400 m north of the site.
        SkyChart.setLocation(LONGITUDE, LATITUDE + AstroLib.DEG_TO_RAD(0.0036), 0.0);
        observe("M 13", EVENING + 0.2);
        back();
        assertSame(session, observationOf("M 13").getSession());
        assertEquals(EVENING + 0.2, session.getEndJD(), 1e-6);
        assertFalse(observationOf("M 13").referencesObj(list));

        // 600 m south of it.
        SkyChart.setLocation(LONGITUDE, LATITUDE - AstroLib.DEG_TO_RAD(0.0054), 0.0);
        observe("Albireo", EVENING + 0.21);
        back();
        assertNotSame(session, observationOf("Albireo").getSession());
        assertNotSame(session.getSite(), observationOf("Albireo").getSession().getSite());
        assertTrue(observationOf("Albireo").referencesObj(list));
    }
}
