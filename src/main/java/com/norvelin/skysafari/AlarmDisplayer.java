/*
 * Shows a fired alarm: it plays the system's default alarm sound and a dialog with the alarm
 * message and its local date and time, and the OK button finishes the activity, which stops and
 * then frees the sound. A launch carrying a notification title plays and shows nothing.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;

public class AlarmDisplayer extends Activity implements DialogInterface.OnClickListener,Constants{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		String notificationTitle = extras.getString("com.norvelin.skysafari.NotificationTitle");
		if( notificationTitle == null ){
			player = MediaPlayer.create(this,Settings.System.DEFAULT_ALARM_ALERT_URI);
			player.start();
            double alarmJD = extras.getDouble("com.norvelin.satellitesafari.AlarmJD");
			String alarmMessage = extras.getString("com.norvelin.satellitesafari.AlarmMessage");
			
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			// The time passed as alarmJD is shown as a local date and time after the message.
			String dateTime = SkyChart.formatLocalDateTime(alarmJD);
			builder.setTitle(SkySafariActivity.appName());
			builder.setMessage(alarmMessage + " " + dateTime);
			builder.setNeutralButton(getString(R.string.generic_app_ok), this);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	MediaPlayer player;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}
	
	@Override
	protected void onStop() {
		// player stays null when the notification-title branch skipped playback.
		if( player != null )
			player.stop();
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if( player != null )
			player.release();
		super.onDestroy();
	}
	

}
