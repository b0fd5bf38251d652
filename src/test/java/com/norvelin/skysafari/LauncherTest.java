package com.norvelin.skysafari;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A notification tap reaches the chart through the launcher: started fresh with the tap's extras,
 * or, when the chart already runs, handed over through SkySafariActivity.onResumeBundle.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final String TITLE_KEY = "com.norvelin.skysafari.NotificationTitle";

    private static Intent notificationTap() {
        Bundle extras = new Bundle();
        extras.putString(TITLE_KEY, "ISS pass");
        extras.putString("com.norvelin.skysafari.NotificationBody", "Look west at 21:04");
        return new Intent(RuntimeEnvironment.getApplication(), SkySafariLauncher.class).putExtras(extras);
    }

    @After
    public void resetChart() {
        SkySafariActivity.currentInstance = null;
        SkySafariActivity.onResumeBundle = null;
    }

    @Test
    public void startsTheChartWithTheExtrasWhenItIsNotRunning() {
        SkySafariActivity.currentInstance = null;

        SkySafariLauncher launcher = Robolectric.buildActivity(SkySafariLauncher.class, notificationTap()).create().get();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SkySafariActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ISS pass", started.getStringExtra(TITLE_KEY));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void handsTheExtrasToTheRunningChart() throws Exception {
        SkySafariActivity.currentInstance = Robolectric.buildActivity(SkySafariActivity.class).get();

        SkySafariLauncher launcher = Robolectric.buildActivity(SkySafariLauncher.class, notificationTap()).create().get();

        assertEquals("ISS pass", SkySafariActivity.onResumeBundle.getString(TITLE_KEY));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SkySafariActivity.class.getName(), started.getComponent().getClassName());
        // The system hands it to the running chart (its onNewIntent, then onResume), as FLAG_ACTIVITY_REORDER_TO_FRONT says.
        assertFalse(AppStart.startsNewActivity(started, false));
        // Only onResume shows the notification, so the intent itself carries no extras.
        assertNull(started.getStringExtra(TITLE_KEY));
        assertTrue(launcher.isFinishing());
    }
}
