package com.norvelin.skysafari.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Before API 22 NotificationBroadcastReceiver sets an alarm for this service instead of
 * scheduling NotificationJobService. Like the job, it posts the notification that opens the
 * launcher with the extras it was given.
 */
public class NotificationIntentService extends IntentService
{
    public NotificationIntentService()
    {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras == null)
            return;

        NotificationClass notification = new NotificationClass(getApplicationContext(), extras);
        notification.create();
    }
}
