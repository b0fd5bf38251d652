/*
 * Receives scheduled broadcasts and turns them into alerts. A broadcast whose extras carry a
 * notification title plays a short sound and, for a satellite event while the app is in the
 * foreground, shows an in-app dialog that closes itself after six seconds; otherwise it posts a
 * system notification. A broadcast without a title is an alarm: its entry is removed from AlertMgr
 * and AlarmDisplayer is started with the same extras.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmHandler extends BroadcastReceiver implements Constants {

    /**
     * Builds the system notification; tapping it opens SkySafariLauncher with all of the
     * broadcast's extras and removes the notification.
     */
    private void createAndroidNotification(Bundle extras, Context context) {
        String title = extras.getString("com.norvelin.skysafari.NotificationTitle", null);
        String message = extras.getString("com.norvelin.skysafari.NotificationBody");
        Intent intent = new Intent(context, SkySafariLauncher.class);
        intent.putExtras(extras);
        // FLAG_UPDATE_CURRENT with request code 0 makes an existing matching pending intent take
        // these extras, so the newest broadcast's data is delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.menu_icon_scope);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later need the channel to exist before posting; the builder above uses
        // the same NOTIFICATION_CHANNEL_ID.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SkySafari", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // areNotificationsEnabled exists only from Android 7.0, so older versions post without
        // asking. The fixed id 0 makes each notification replace the one before.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled() == true  )
            notificationManager.notify(0,notification);
    }

	public static String NOTIFICATION_CHANNEL_ID = "SkySafari_Notification";

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.i("AlarmHandler","AlarmHandler started");
		if( intent == null ){
			Log.d("AlarmHandler", "onStartCommand called with null intent");
			return;
		}
		Bundle extras = intent.getExtras();
		if( extras == null )
			return;
		MediaPlayer player;

		String title = extras.getString("com.norvelin.skysafari.NotificationTitle");
		if( title != null ) {
			player = MediaPlayer.create(context, R.raw.local_notification);
			// The player frees itself when the sound ends, since no reference to it is kept.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
			final String message = extras.getString("com.norvelin.skysafari.NotificationBody");
			boolean isSatellite = extras.getBoolean("com.norvelin.skysafari.NotificationIsSatellite");
			if (isSatellite && SkySafariActivity.currentInstance != null && SkySafariActivity.currentInstance.isInForeground) {
				DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only View hands the extras to the activity; OK just closes the dialog.
						if (which == AlertDialog.BUTTON_POSITIVE) {
							SkySafariActivity.currentInstance.showNotification(extras);
						}
						// Either button cancels the pending auto-dismiss.
						timer.removeCallbacks(runnable);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(SkySafariActivity.currentInstance);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNeutralButton(SkySafariActivity.currentInstance.getString(R.string.generic_app_ok), alertListener);
				builder.setPositiveButton(SkySafariActivity.currentInstance.getString(R.string.generic_app_view), alertListener);
				final AlertDialog dialog = builder.create();
				dialog.show();
				runnable = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				};
				// The dialog dismisses itself after 6000 ms (6 s) if no button is pressed.
				timer.postDelayed(runnable, 6000);
			} else
				createAndroidNotification(extras, context);
		}else{
			double alarmJD = extras.getDouble("com.norvelin.satellitesafari.AlarmJD");
			double warningAmt;
			warningAmt = extras.getDouble("com.norvelin.satellitesafari.AlarmWarningAmt");
			String alarmMessage = extras.getString("com.norvelin.satellitesafari.AlarmMessage");
			
            // The entry is deleted by its time, warning amount and message before the alarm is
            // displayed.
            AlertMgr.deleteAlert(alarmJD, warningAmt, alarmMessage);

			Intent alarm = new Intent(context,AlarmDisplayer.class);
			alarm.putExtras(extras);
			// A new-task flag is needed to start an activity from a receiver's context, which is
			// not an Activity.
			alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(alarm);	
		}
    }

    /**
     * timer and runnable are shared with the dialog listener, which cancels the pending dismiss
     * through them; each new dialog overwrites runnable.
     */
    Handler timer = new Handler();
    Runnable runnable;

    public IBinder onBind(Intent intent) {
        return null;
    }
    
}
