/*
 * Checks under Robolectric that rows of the settings root menu open their screens. The setup opens
 * the chart and taps the settings toolbar button, which puts the root menu on top. The tapRow
 * helper opens a row through SettingsRow, notes the screen that is now on top, and pops it.
 * Popping leaves the root menu on top again, so the next row can be found in its list. The static
 * current activity is cleared after each test.
 */
package com.norvelin.skysafari;

import android.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norvelin.skysafari.JobScreens.top;
import static org.junit.Assert.assertTrue;

/**
 * The settings root menu's rows open their settings screens over it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainFragmentTest {

    private SkySafariActivity activity;

    @Before
    public void openSettings() {
        // AppStart.chart returns the activity that the tests use. The settings tap then puts the
        // root menu on top of it.
        activity = AppStart.chart();
        AppStart.tap(activity, R.id.toolbar_settings);
    }

    @After
    public void resetChart() {
        // currentInstance is static and shared across tests. It is cleared so that a later test
        // does not see this activity.
        SkySafariActivity.currentInstance = null;
    }

    /** Taps the option row with this title and returns the screen it opened. */
    private Fragment tapRow(String title) {
        SettingsRow.open(activity, title);
        // The screen is read before the pop, because after the pop the root menu would be on top
        // again.
        Fragment opened = top(activity);
        // SettingsRow.open looks for its list in the top screen, so the root menu must be on top
        // again before the next row is tapped.
        CommonFragment.popFragment();
        return opened;
    }

    @Test
    public void rowsOpenTheirScreens() {
        assertTrue(top(activity) instanceof SettingsMainFragment);
        assertTrue(tapRow("Location") instanceof SettingsLocationFragment);
        assertTrue(tapRow("Stars") instanceof SettingsStarsFragment);
        assertTrue(tapRow("Appearance") instanceof SettingsAppearanceFragment);
        assertTrue(tapRow("Setup") instanceof SettingsScopeSetupFragment);
        // Each opened screen was popped, so the root menu is back on top at the end.
        assertTrue(top(activity) instanceof SettingsMainFragment);
    }
}
