/*
 * Builds and posts the tap-to-open alert for a scheduled event. Either constructor fills mExtras,
 * a Bundle holding the title, body and object keys; the PersistableBundle one copies them from job
 * extras. create reads the title and body, puts all extras on a launcher intent, makes sure the
 * channel exists on API 26 and up, and posts under one fixed id.
 */
package com.norvelin.skysafari.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;

import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkySafariLauncher;

public class NotificationClass implements Constants {

  // Channel.
  public static final String NOTIFICATION_CHANNEL_ID = "SkySafari_Notification";
  private static final String NOTIFICATION_NAME = "SkySafari";

  /**
   * With a fixed id, each posted alert replaces the one still showing instead of stacking.
   */
  private static final int NOTIFY_ALERT_ID = 0;

  private Context mContext;
  private Bundle mExtras;

  public NotificationClass(Context context, Bundle extras) {
    mContext = context;
    mExtras = extras;
  }

  public NotificationClass(Context context, PersistableBundle extras) {
    mContext = context;
    // Copies the same eight keys that runServiceNewVersion stored; NOTIFICATION_TIME is left out,
    // so it does not reach the launcher intent.
    mExtras = new Bundle();

    mExtras.putString("com.norvelin.skysafari.NotificationTitle",
        extras.getString("com.norvelin.skysafari.NotificationTitle"));
    mExtras.putString("com.norvelin.skysafari.NotificationBody",
        extras.getString("com.norvelin.skysafari.NotificationBody"));
    mExtras.putLong("com.norvelin.skysafari.NotificationFile",
        extras.getLong("com.norvelin.skysafari.NotificationFile"));
    mExtras.putLong("com.norvelin.skysafari.NotificationRegion",
        extras.getLong("com.norvelin.skysafari.NotificationRegion"));
    mExtras.putLong("com.norvelin.skysafari.NotificationIndex",
        extras.getLong("com.norvelin.skysafari.NotificationIndex"));
    mExtras.putLong("com.norvelin.skysafari.NotificationCatNum",
        extras.getLong("com.norvelin.skysafari.NotificationCatNum"));
    mExtras.putString("com.norvelin.skysafari.NotificationName",
        extras.getString("com.norvelin.skysafari.NotificationName"));
    mExtras.putBoolean("com.norvelin.skysafari.NotificationIsSatellite",
        extras.getBoolean("com.norvelin.skysafari.NotificationIsSatellite"));
  }

  public void create() {
    // A missing title or body is passed on to the builder as null.
    String title = mExtras.getString("com.norvelin.skysafari.NotificationTitle", null);
    String body = mExtras.getString("com.norvelin.skysafari.NotificationBody");


    Intent notificationIntent = new Intent(mContext, SkySafariLauncher.class);
    // All extras go on the launch intent, so the activity gets the same object keys the alert was
    // built from.
    notificationIntent.putExtras(mExtras);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its extras,
    // so a tap opens with the latest alert's data; FLAG_IMMUTABLE stops others from changing it.
    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.menu_icon_scope)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(pendingIntent)
        .build();

    // Auto-cancel takes the alert out of the shade once it is tapped.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    NotificationManager notificationManager = (NotificationManager)
        mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // Android Oreo (26) requires a notification channel.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Creating a channel that already exists keeps its first importance, so calling this on
      // every create leaves the user's settings as they are.
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME,
          NotificationManager.IMPORTANCE_HIGH);
      // Public visibility shows the full content on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(channel);
    }

    notificationManager.notify(NOTIFY_ALERT_ID, notification);
  }
}
