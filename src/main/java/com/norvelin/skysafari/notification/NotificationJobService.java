/*
 * Runs each scheduled notification job: it posts the alert on the main looper and schedules the
 * job again with the same extras, so alerts keep coming until a cancel broadcast removes job 0.
 */
package com.norvelin.skysafari.notification;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.util.Log;

public class NotificationJobService extends JobService {

  @Override
  public boolean onStartJob(final JobParameters params) {
    Log.d(getClass().getSimpleName(), "onStartJob");
    // The work is posted to the main looper and runs after onStartJob returns; returning true
    // keeps the job alive until jobFinished is called.
    final Handler handler = new Handler(getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        NotificationClass notification = new NotificationClass(getApplicationContext(),
            params.getExtras());
        notification.create();

        // false asks for no retry, since the next run is already scheduled below.
        jobFinished(params, false);
      }
    });

    NotificationBroadcastReceiver.scheduleJob(getApplicationContext(), params.getExtras());
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false means the system does not reschedule a stopped job.
    return false;
  }
}
