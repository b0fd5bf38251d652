/*
 * Mounts the observation editor on the chart's main content view with a prepared observation,
 * checks what it shows and what it records as the last observation, then edits seeing and comments
 * and leaves the screen to confirm the edits reach that same observation object.
 */
package com.norvelin.skysafari;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The observation editor shows an observation's seeing and comments and saves the edited ones
 * when it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationFragmentTest {

    /**
     * These static fields would otherwise carry this test's activity and observation into later
     * tests.
     */
    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
        ObservationFragment.lastObservation = null;
    }

    @Test
    public void editsAndSavesSeeingAndComments() {
        AppStart.chart();

        SkyObjectID sun = new SkyObjectID();
        SkyObjectID.setSunSkyObjectID(sun);
        SkyObjectObservation observation = SkyObjectObservation.createObservation(
                SkyObjectHashMap.createWithSkyObjectID(sun), null, null, 2460000.5);
        observation.setSeeing(2);
        observation.setComments("Hazy");

        ObservationFragment fragment = new ObservationFragment();
        // Set before the fragment is added, so it is in place when the view is built and shows
        // "Hazy".
        fragment.currentObservation = observation;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
        // Runs pending main-thread work so the fragment transaction finishes and getView returns a
        // view.
        ShadowLooper.idleMainLooper();

        View view = fragment.getView();
        EditText comments = (EditText) view.findViewById(R.id.observation_commentsText);
        assertEquals("Hazy", comments.getText().toString());
        assertSame(observation, ObservationFragment.lastObservation);

        ((RadioButton) view.findViewById(R.id.observation_seeing4)).performClick();
        comments.setText("Steady after midnight");
        // The checks below run without idling the looper, so the edits must be stored during this
        // pop.
        CommonFragment.popFragment();

        assertEquals(4, observation.getSeeing());
        assertEquals("Steady after midnight", observation.getComments());
    }
}
