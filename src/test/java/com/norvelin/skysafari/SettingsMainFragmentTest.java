package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * The settings root menu's rows open their settings screens over it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainFragmentTest {

    private SkySafariActivity activity;

    @Before
    public void openSettings() {
        activity = AppStart.chart();
        AppStart.tap(activity, R.id.toolbar_settings);
    }

    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
    }

    private Fragment topFragment() {
        FragmentManager fm = activity.getFragmentManager();
        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        return fm.findFragmentByTag(tag);
    }

    /** Taps the option row with this title and returns the screen it opened. */
    private Fragment tapRow(String title) {
        ListView list = (ListView) topFragment().getView().findViewById(R.id.mainSettings_mainList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.mainSettingsRow_mainText);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                Fragment opened = topFragment();
                CommonFragment.popFragment();
                return opened;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void rowsOpenTheirScreens() {
        assertTrue(topFragment() instanceof SettingsMainFragment);
        assertTrue(tapRow("Location") instanceof SettingsLocationFragment);
        assertTrue(tapRow("Stars") instanceof SettingsStarsFragment);
        assertTrue(tapRow("Appearance") instanceof SettingsAppearanceFragment);
        assertTrue(tapRow("Setup") instanceof SettingsScopeSetupFragment);
        assertTrue(topFragment() instanceof SettingsMainFragment);
    }
}
