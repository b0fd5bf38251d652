/*
 * Drives the running app under Robolectric and checks the alarm, notification and job paths end to
 * end. Each test starts from the chart that AppStart.chart() leaves, after DataInstalled.link()
 * has put the data in place. Alarms are read back from the AlarmManager shadow and grouped by the
 * title extra in each alarm's PendingIntent. Fired alarms are then checked for their dialog or
 * notification. The job test sends broadcasts and runs NotificationJobService by hand, since
 * Robolectric only records scheduled jobs. Static state (currentInstance, ShadowSkyChart,
 * DataInstalled) is cleared after each test so it cannot leak into the next.
 */
package com.norvelin.skysafari;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.notification.NotificationBroadcastReceiver;
import com.norvelin.skysafari.notification.NotificationJobService;
import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * N54: the Appearance screen's notification choices schedule rise and flare alarms for two days, none in the Do Not
 * Disturb hours. N55: an alarm going off alerts the user in the app or in the status bar (and the legacy alarm
 * shows AlarmDisplayer). N56: a notification broadcast schedules a job that posts a notification; a cancel ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    /**
     * Extra key that carries a notification's title. alarms() and alarmTitled() use it to tell
     * scheduled alarms apart, and the job test sends it in its broadcast.
     */
    private static final String TITLE = "com.norvelin.skysafari.NotificationTitle";

    private Application app;
    private SkySafariActivity chart;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // The alarm permission and the media info are set before the chart is launched, so
        // anything the launch does already sees them.
        app = RuntimeEnvironment.getApplication();
        // The user allowed the app's exact alarms (Alarms & reminders).
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // and its sounds play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        DataInstalled.link();
        chart = AppStart.chart();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void reset() {
        // These statics outlive a test in the same JVM, so a leftover chart or link would leak
        // into the next test.
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
        DataInstalled.forget();
    }

    @Test
    public void riseAndFlareAlertsAreScheduledOutsideQuietHours() {
        // Quiet hours from two to five hours from now (local time): the second flare, 3 hours away, falls in them.
        double local = AstroLib.AACurrentUTC() + Utility.getAdjustedTimeZone();
        // local is a Julian date with the zone offset added. Julian days start at noon, so adding
        // 0.5 moves the day start to midnight, and the fraction times 1440 is the minute of the
        // day. For example, 2461400.75 becomes 2461401.25, fraction 0.25, minute 360 (06:00).
        int now = (int) Math.floor((local + 0.5 - Math.floor(local + 0.5)) * 1440);
        // The modulo wraps past midnight. For now = 1380 (23:00), quietFrom = 1500 % 1440 = 60
        // (01:00) and quietTo = 1680 % 1440 = 240 (04:00). Each value is then stored as an hour
        // and a minute.
        int quietFrom = (now + 120) % 1440, quietTo = (now + 300) % 1440;
        prefs.edit().putInt("DoNotDisturbStartHour", quietFrom / 60).putInt("DoNotDisturbStartMinute", quietFrom % 60)
                .putInt("DoNotDisturbEndHour", quietTo / 60).putInt("DoNotDisturbEndMinute", quietTo % 60).commit();

        AppStart.tap(chart, R.id.toolbar_settings);
        openAppearance();
        AppStart.tap(chart, R.id.settingsAppearance_planetNotificationsCB);
        // The checkbox writes the preference directly. The alarms are read only after settings are
        // closed.
        assertTrue(prefs.getBoolean("ShowPlanetNotifications", false));
        closeSettings();

        Map<String, List<Long>> alarms = alarms();
        assertEquals(1, alarms.get("IRIDIUM 33 is about to flare").size());
        // The flare inside the quiet hours gets no alarm at all, rather than one moved to another
        // time.
        assertNull(alarms.get("IRIDIUM 57 is about to flare"));
        int rises = 0;
        for (Map.Entry<String, List<Long>> e : alarms.entrySet()) {
            for (long at : e.getValue()) {
                int minute = clockMinute(at);
                // With quietFrom < quietTo the window lies within one day. Otherwise it wraps past
                // midnight: with 1380 to 120, minute 30 is quiet because 30 < 120. Both ends are
                // excluded.
                boolean quiet = quietFrom < quietTo ? minute > quietFrom && minute < quietTo : minute > quietFrom || minute < quietTo;
                assertFalse(e.getKey() + " in the quiet hours", quiet);
            }
            if (e.getKey().endsWith(" rising")) {
                rises++;
                // This rise and the next day's.
                assertEquals(e.getKey(), 2, e.getValue().size());
            }
        }
        // At least five distinct "rising" titles, each of which passed the two-times check above.
        assertTrue(rises >= 5);

        // Planet events off again: their alarms go, the flare stays.
        AppStart.tap(chart, R.id.toolbar_settings);
        openAppearance();
        AppStart.tap(chart, R.id.settingsAppearance_planetNotificationsCB);
        closeSettings();
        // The only title left is the flare's, which still has its single time.
        assertEquals(1, alarms().size());
        assertEquals(1, alarms().get("IRIDIUM 33 is about to flare").size());
    }

    @Test
    public void anAlarmAlertsTheUser() {
        // No quiet hours, so the alarms don't depend on the hour the test runs at.
        prefs.edit().putBoolean("DoNotDisturb", false).commit();
        AppStart.tap(chart, R.id.toolbar_settings);
        openAppearance();
        AppStart.tap(chart, R.id.settingsAppearance_planetNotificationsCB);
        closeSettings();
        // The shadow lets the test fire a scheduled alarm as the system would.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // A flare with the chart in front: an alert whose View shows the satellite.
        alarms.fireAlarm(alarmTitled("IRIDIUM 33 is about to flare"));
        // fireAlarm sends the alarm's PendingIntent. Idling the looper lets the receiver run and
        // the dialog appear.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IRIDIUM 33 is about to flare", shadowOf(alert).getTitle().toString());
        assertEquals("IRIDIUM 33 will flare in 3 minutes at azimuth NE, altitude 38°.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time let the delayed work after the click run before selection and
        // field angle are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("IRIDIUM 33", SkyChart.getSelectedObjectID().name);
        // The field angle is stored in radians and compared in degrees.
        assertEquals(90.0, AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle()), 1e-6);

        // A rise with the app in the background: a notification that opens the app on the planet.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(chart);
        ShadowAlarmManager.ScheduledAlarm marsRising = alarmTitled("Mars rising");
        alarms.fireAlarm(marsRising);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 0.
        Notification posted = shadowOf(nm).getNotification(0);
        assertEquals("Mars rising", shadowOf(posted).getContentTitle().toString());
        assertEquals("Mars is currently rising.", shadowOf(posted).getContentText().toString());
        // The saved intent is what a tap on the notification would start.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SkySafariLauncher.class.getName(), tap.getComponent().getClassName());
        assertEquals("Mars", tap.getStringExtra("com.norvelin.skysafari.NotificationName"));
        assertEquals(4, tap.getLongExtra("com.norvelin.skysafari.NotificationIndex", 0));

        // The legacy alarm (no title) opens AlarmDisplayer and forgets the alert it was set for.
        prefs.edit().putString("Alerts", "[{\"jd\":2461400.5,\"warningTimeInMinutes\":5,\"message\":\"ISS pass\"}]").commit();
        Bundle legacy = new Bundle();
        legacy.putDouble("com.norvelin.satellitesafari.AlarmJD", 2461400.5);
        legacy.putDouble("com.norvelin.satellitesafari.AlarmWarningAmt", 5);
        legacy.putString("com.norvelin.satellitesafari.AlarmMessage", "ISS pass");
        // Empties the record of started activities, so the next read returns only what onReceive
        // starts.
        shadowOf(app).clearNextStartedActivities();
        new AlarmHandler().onReceive(app, new Intent(app, AlarmHandler.class).putExtras(legacy));
        assertTrue(AlertMgr.readFromDefaults().isEmpty());
        Intent displayer = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDisplayer.class.getName(), displayer.getComponent().getClassName());
        // Robolectric records the start but does not run it, so the displayer is built here from
        // the recorded intent.
        AlarmDisplayer shown = Robolectric.buildActivity(AlarmDisplayer.class, displayer).setup().get();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the alert text, a space, then the jd in local date and time.
        assertEquals("ISS pass " + SkyChart.formatLocalDateTime(2461400.5), shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown.isFinishing());

        // An alarm with no extras at all is ignored.
        new AlarmHandler().onReceive(app, new Intent(app, AlarmHandler.class));
        // The displayer's intent was already taken at the read above, so null means this call
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNotificationBroadcastPostsThroughAJob() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A cancel finds nothing to schedule.
        app.sendBroadcast(new Intent(NotificationBroadcastReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_CANCEL, 1));
        ShadowLooper.idleMainLooper();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        app.sendBroadcast(new Intent(NotificationBroadcastReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(TITLE, "Saturn rising").putExtra("com.norvelin.skysafari.NotificationBody", "Saturn is currently rising.")
                .putExtra("com.norvelin.skysafari.NotificationName", "Saturn").putExtra("com.norvelin.skysafari.NotificationIndex", 6L)
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_TIME, 60000L));
        ShadowLooper.idleMainLooper();
        // The job is looked up under id 0.
        JobInfo job = jobs.getPendingJob(0);
        assertNotNull(job);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertEquals(60000L, job.getMinLatencyMillis());

        // The system runs the job when it is due.
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // Under the JobService contract, true means the work goes on after onStartJob returns.
        // Idling lets it run until jobFinished is called.
        assertTrue(service.onStartJob(parameters(job.getExtras())));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).getIsJobFinished());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Saturn rising", shadowOf(posted).getContentTitle().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SkySafariLauncher.class.getName(), tap.getComponent().getClassName());
        assertEquals(6L, tap.getLongExtra("com.norvelin.skysafari.NotificationIndex", 0));
        // and it comes again, until a cancel broadcast.
        assertNotNull(jobs.getPendingJob(0));
        app.sendBroadcast(new Intent(NotificationBroadcastReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_CANCEL, 1));
        ShadowLooper.idleMainLooper();
        assertNull(jobs.getPendingJob(0));
    }

    // --- helpers

    /** The minute of the day on the clock an alarm is set by. */
    private static int clockMinute(long millis) {
        // The default time zone's calendar. For example, 14:35 gives 14 * 60 + 35 = 875.
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(millis);
        return clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
    }

    private void openAppearance() {
        // Opens the Appearance row of the settings that toolbar_settings showed.
        SettingsRow.open(chart, "Appearance");
    }

    private void closeSettings() {
        // Pops the Appearance page and idles so the pop completes. Done then closes settings.
        CommonFragment.popFragment();
        ShadowLooper.idleMainLooper();
        AppStart.tap(chart, R.id.doneTitleBar_doneButton);
    }

    /** The scheduled alarms' times by their notification titles. */
    private Map<String, List<Long>> alarms() {
        // Several alarms with the same title collect all their trigger times in one list. An alarm
        // with no title extra lands under the null key.
        Map<String, List<Long>> byTitle = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String title = shadowOf(alarm.operation).getSavedIntent().getStringExtra(TITLE);
            byTitle.computeIfAbsent(title, t -> new ArrayList<>()).add(alarm.getTriggerAtMs());
        }
        return byTitle;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmTitled(String title) {
        // Returns the first matching alarm in scheduled order. It throws when none matches, so the
        // test fails naming the missing title.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (title.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(TITLE)))
                return alarm;
        throw new AssertionError("no alarm " + title);
    }

    /** The parameters the system hands a job: its id 0 and extras. */
    private static JobParameters parameters(PersistableBundle extras) throws Exception {
        Constructor<?> constructor = null;
        // JobParameters exposes no public constructor. The one with the most parameters is taken,
        // and on a tie the first one found is kept.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (constructor == null || c.getParameterCount() > constructor.getParameterCount())
                constructor = c;
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == PersistableBundle.class ? extras : types[i] == int.class ? 0 : types[i] == boolean.class ? false : null;
        // Needed because the chosen constructor is not public.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}
