/*
 * Turns a broadcast into a delayed notification, or cancels one that is pending. onReceive checks
 * the cancel flag in the intent extras. Otherwise runService picks a path by API level: an exact
 * AlarmManager alarm that starts NotificationIntentService, or a JobScheduler job for
 * NotificationJobService, with scheduleJob carrying the extras. scheduleJob and
 * cancelServiceNewVersion both use job id 0, so a new schedule replaces the pending job and one
 * cancel removes it. Both cancel paths read SkySafariActivity.currentActivity, so it has to be set
 * when a cancel broadcast arrives.
 */
package com.norvelin.skysafari.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.SkySafariActivity;

public class NotificationBroadcastReceiver extends BroadcastReceiver implements Constants {

  public static final String ACTION = "com.norvelin.skysafari.notification.broadcast";

  public static final String NOTIFICATION_TIME   = "notificationTime";
  public static final String NOTIFICATION_CANCEL = "notificationCancel";

  private static final int PERIOD_MS = 5000;

  /**
   * Together with MAX_PLANET_INFOS this sets how many request codes cancelServiceOldVersion
   * sweeps: 16 + 10 = 26, so codes 0 to 25.
   */
  private static int EXCLUDE_SATS_INFOS = 10;
  private static int MAX_PLANET_INFOS = 16;
  /**
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent) {
     Bundle extras = intent.getExtras();
     // A cancel value of 1 wins; if the key is absent it reads as 0, and the broadcast falls
     // through to scheduling.
     if (extras.getInt(NOTIFICATION_CANCEL, 0) == 1) {
       cancelService();
     } else {
       // Start the service to run the setup that the broadcast receiver does
       runService(context, intent);
     }
  }


  /**
   * It is public and static so NotificationJobService can call it again after each run, chaining
   * the next notification with the same extras.
   */
  public static void scheduleJob(Context activity, PersistableBundle extras) {
    ComponentName serviceName = new ComponentName(activity, NotificationJobService.class);
    long time = extras.getLong(NOTIFICATION_TIME);
    JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
    // Using the same value for minimum latency and override deadline pins the run to that many
    // milliseconds after scheduling, not to a window.
    builder.setMinimumLatency(time);
    builder.setOverrideDeadline(time);
    builder.setExtras(extras);
    JobScheduler jobScheduler = (JobScheduler)activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Scheduling under id 0 replaces any pending job with that id, so only one notification job is
    // queued at a time.
    jobScheduler.schedule(builder.build());
  }

  private void runServiceOldVersion(Context context, Intent intent) {
    // Start the service to run the setup that the broadcast receiver does
    Bundle extras = intent.getExtras();
    Intent i = new Intent(context, NotificationIntentService.class);
    i.putExtras(extras);
    long time = extras.getLong(NOTIFICATION_TIME);
    // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 1, so the alarm
    // carries these extras and not stale ones.
    PendingIntent alarm =
        PendingIntent.getService(context, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // RTC reads time as wall-clock milliseconds and does not wake the device; the alarm is
    // delivered when the device is next awake.
    am.setExact(AlarmManager.RTC, time, alarm);
  }

  private void runServiceNewVersion(Context context, Intent intent) {
    // Job scheduler
    Bundle extras = intent.getExtras();
    // A PersistableBundle holds only simple types, so each known key is copied one by one; keys
    // missing from the intent are stored as null, 0 or false. NOTIFICATION_TIME has to be copied
    // too, because scheduleJob reads the delay from these extras.
    PersistableBundle serializableExtras = new PersistableBundle();

    serializableExtras.putString("com.norvelin.skysafari.NotificationTitle",
        extras.getString("com.norvelin.skysafari.NotificationTitle"));
    serializableExtras.putString("com.norvelin.skysafari.NotificationBody",
        extras.getString("com.norvelin.skysafari.NotificationBody"));
    serializableExtras.putLong("com.norvelin.skysafari.NotificationFile",
        extras.getLong("com.norvelin.skysafari.NotificationFile"));
    serializableExtras.putLong("com.norvelin.skysafari.NotificationRegion",
        extras.getLong("com.norvelin.skysafari.NotificationRegion"));
    serializableExtras.putLong("com.norvelin.skysafari.NotificationIndex",
        extras.getLong("com.norvelin.skysafari.NotificationIndex"));
    serializableExtras.putLong("com.norvelin.skysafari.NotificationCatNum",
        extras.getLong("com.norvelin.skysafari.NotificationCatNum"));
    serializableExtras.putString("com.norvelin.skysafari.NotificationName",
        extras.getString("com.norvelin.skysafari.NotificationName"));
    serializableExtras.putBoolean("com.norvelin.skysafari.NotificationIsSatellite",
        extras.getBoolean("com.norvelin.skysafari.NotificationIsSatellite"));
    serializableExtras.putLong(NOTIFICATION_TIME, extras.getLong(NOTIFICATION_TIME));

    scheduleJob(context, serializableExtras);
  }

  private void runService(Context context, Intent intent) {

    // LOLLIPOP_MR1 is API 22, so API 21 and below take the alarm path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      runServiceOldVersion(context, intent);
    } else { // Android version 22 or greater has Job Service
      runServiceNewVersion(context, intent);
    }
  }

  private void cancelServiceOldVersion() {
    AlarmManager am = (AlarmManager) SkySafariActivity.currentActivity.getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(SkySafariActivity.currentActivity, NotificationIntentService.class);

    // Each code gets its own pending intent built from the same service intent; cancelling it
    // through AlarmManager and on the PendingIntent itself removes both the alarm and the pending
    // intent.
    for (int index = 0; index < MAX_PLANET_INFOS + EXCLUDE_SATS_INFOS; index++) {
      PendingIntent pi = PendingIntent.getService(SkySafariActivity.currentActivity, index, i, 0);
      am.cancel(pi);
      pi.cancel();
    }
  }

  private void cancelService() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      cancelServiceOldVersion();
    } else {
      cancelServiceNewVersion();
    }
  }

  private void cancelServiceNewVersion() {
    // The job scheduleJob schedules; like the alarms above, requires SkySafariActivity.currentActivity.
    JobScheduler jobScheduler = (JobScheduler) SkySafariActivity.currentActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    jobScheduler.cancel(0);
  }
}
