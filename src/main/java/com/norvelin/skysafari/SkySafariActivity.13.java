package com.norvelin.skysafari;
import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.util.Calendar;

public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener,
        View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener,
        ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {

    static class NotificationMgr {
        public static final int NUM_LAUNCHES_BEFORE_NOTIFICATION_PERM_ASK = 3;
        private static int requestCode = 0;
        private static boolean permissionsRationaleShowing = false;

        static boolean canScheduleAlarms() {
            if (currentInstance == null) {
                return false;
            }
            final AlarmManager alarmManager = (AlarmManager) currentInstance.getSystemService(ALARM_SERVICE);
            // Before Android 12 exact alarms need no user grant.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
        }

        static boolean canSendNotifications() {
            // The POST_NOTIFICATIONS runtime permission exists only from Android 13; older
            // versions always allow posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (currentInstance == null) {
                    return false;
                }
                if (ContextCompat.checkSelfPermission(currentInstance,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        static boolean checkForAlarmAndNotificationPermissionAndRequestIfNecessary() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
            final boolean planetNotification = sharedPrefs.getBoolean("ShowPlanetNotifications", false);
            final boolean satellitesNotification = sharedPrefs.getBoolean("ShowSatelliteNotifications", true);
            if (!planetNotification && !satellitesNotification) {
                return false;
            }
            if (currentInstance == null) {
                return false;
            }
            // The result reflects exact-alarm permission at this moment. Dialogs or prompts shown
            // below do not change it.
            boolean toReturn = canScheduleAlarms();
            // Prompts appear only from the third launch on. Each call shows at most one of them,
            // and the exact-alarm prompt comes first.
            if (sharedPrefs.getInt("LaunchCount", 0) >= NUM_LAUNCHES_BEFORE_NOTIFICATION_PERM_ASK) {
                final AlarmManager alarmManager = (AlarmManager) currentInstance.getSystemService(ALARM_SERVICE);
                if (!canScheduleAlarms() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String alertTitle = currentInstance.getString(R.string.enable_alarm_scheduling_title);
                    String alertMessage = String.format(currentInstance.getString(R.string.enabled_alarm_scheduling_msg), appName(), appName());
                    String okMessage = currentInstance.getString(R.string.open_android_settings_btn);
                    String cancelMessage = currentInstance.getString(R.string.generic_app_cancel);
                    Utility.showAlertOKCancel(currentInstance, alertTitle, alertMessage, okMessage, cancelMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Uri uri = Uri.parse("package:" + currentInstance.getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri);
                                // The settings screen's result returns to the activity with
                                // request code 2002.
                                currentInstance.startActivityForResult(intent, 2002);
                            } else {
                                NotificationMgr.handleAlarmPermissionDenied();
                            }
                        }
                    }).setCancelable(false);
                } else if (!canSendNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // This branch is reached only when alarms are allowed, so true agrees with
                    // toReturn. The flag keeps a second rationale dialog from stacking.
                    if (permissionsRationaleShowing) return true;
                    if (ContextCompat.checkSelfPermission(currentInstance, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(currentInstance, Manifest.permission.POST_NOTIFICATIONS)) {
                            // Explain why the permission is needed before asking for it again
                            permissionsRationaleShowing = true;
                            currentInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Request code 204 comes back through
                                            // onRequestPermissionsResult.
                                            ActivityCompat.requestPermissions(currentInstance, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 204);
                                        }
                                    };
                                    Utility.showAlert(currentInstance, currentInstance.getString(R.string.notifications_permissions_title), String.format(currentInstance.getString(R.string.notifications_permissions_msg), appName(), appName()), okListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            permissionsRationaleShowing = false;
                                        }
                                    });
                                }
                            });
                        } else {
                            ActivityCompat.requestPermissions(currentInstance, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 204);
                        }
                    }
                }
            }
            return toReturn;
        }

        /**
         * Turns both notification preferences off, so later checks return false at the first test
         * and stop prompting.
         */
        static void handleAlarmPermissionDenied() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean("ShowPlanetNotifications", false);
                editor.putBoolean("ShowSatelliteNotifications", false);
                editor.apply();
            }
            Utility.showAlert(currentInstance, currentInstance.getString(R.string.notifications_disabled_msg), null);
        }

        static void setUpLocalNotifications() {
            if (currentInstance == null || currentInstance.viewSettingsMode || currentInstance.skyWeekMode) {
                return;
            }
            if (!SKY_SAFARI_LITE && !SKY_SAFARI_PLUS && !SKY_SAFARI_PRO && !STELLA_ACCESS && !STAR_SEEK) {
                return;
            }
            double t = Utility.currentTimeInSeconds();
            final AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(currentActivity, AlarmHandler.class);
            // Walks request codes 0 through 25 (16 planet infos plus 10 for the second day) and
            // cancels any matching one-shot pending intent together with its alarm, before new
            // alarms are set.
            for (int i = 0; i < MAX_PLANET_INFOS + EXCLUDE_SATS_INFOS; i++) {
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pendingIntent = PendingIntent.getForegroundService(currentActivity,
                            i, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getService(currentActivity,
                            i, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                }
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            // New alarms take request codes upward from 0. Every scheduled alarm needs its own
            // code, because Android treats pending intents that differ only in extras as the same
            // intent.
            requestCode = 0;
            if (!checkForAlarmAndNotificationPermissionAndRequestIfNecessary()) {
                return;
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
            final boolean planetNotification = sharedPrefs.getBoolean("ShowPlanetNotifications", false);
            final boolean satellitesNotification = sharedPrefs.getBoolean("ShowSatelliteNotifications", true);
            if (planetNotification || satellitesNotification) {
                BasicObjectInfo[] basicObjectInfo = new BasicObjectInfo[MAX_PLANET_INFOS];
                // Saves the chart's date, computes events for now and then for now plus one day,
                // and restores the date afterwards. setNeedsComputation is set after each date
                // change so the chart does not show stale positions.
                double previousJD = SkyChart.getJulianDate();
                double currentJD = AstroLib.AACurrentUTC();
                SkyChart.setNeedsComputation(true);
                SkyChart.setJulianDate(currentJD);
                setUpLocalNotificationsFor(basicObjectInfo, SkyChart.getBasicPlanetInfo(basicObjectInfo, MAX_PLANET_INFOS));
                if (!TESTING) {
                    Log.i("NotificationMgr", "Second 24 hours");
                    SkyChart.setJulianDate(currentJD + 1);
                    SkyChart.setNeedsComputation(true);
                    // The second day is limited to 10 infos, the non-satellite range, so
                    // satellites are scheduled only for the first 24 hours. The same array is
                    // overwritten.
                    setUpLocalNotificationsFor(basicObjectInfo, SkyChart.getBasicPlanetInfo(basicObjectInfo, EXCLUDE_SATS_INFOS));
                }
                SkyChart.setJulianDate(previousJD);
                SkyChart.setNeedsComputation(true);
            }
            double timeTaken = Utility.currentTimeInSeconds() - t;
            Log.e("SkySafariActivity", String.format("setUpLocalNotifications took %2.2f seconds", timeTaken));
        }

        private static void setUpLocalNotificationsFor(BasicObjectInfo planetInfo[], int numInfos) {
            double jd = AstroLib.AACurrentUTC();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
            final boolean planetNotification = sharedPrefs.getBoolean("ShowPlanetNotifications", false);
            final boolean satellitesNotification = sharedPrefs.getBoolean("ShowSatelliteNotifications", true);
            final boolean useDND = sharedPrefs.getBoolean("DoNotDisturb", true);
            final int dndStartHour = sharedPrefs.getInt("DoNotDisturbStartHour", 22);
            final int dndStartMinute = sharedPrefs.getInt("DoNotDisturbStartMinute", 00);
            final int dndEndHour = sharedPrefs.getInt("DoNotDisturbEndHour", 8);
            final int dndEndMinute = sharedPrefs.getInt("DoNotDisturbEndMinute", 00);
            int dndStartMinuteAll = dndStartHour * 60 + dndStartMinute;
            int dndEndMinuteAll = dndEndHour * 60 + dndEndMinute;
            // Indices 0 to 9 are non-satellite objects and 10 upward are satellites (see
            // forSatellite below). With planets off the loop starts at 10; with satellites off it
            // stops at 10.
            int startIndex = planetNotification ? 0 : 10;
            int endIndex = satellitesNotification ? numInfos : 10;
            for (int i = startIndex; i < endIndex; i++) {
                final boolean isIridium = planetInfo[i].objectID.name.startsWith("IRIDIUM");
                double fireDate = 0;
                String title = "";
                String message = "";
                boolean forSatellite = false;
                if (isIridium) {
                    // Notify three minutes before the flare
                    fireDate = planetInfo[i].flareJD - ((double) 3.0F / 1440.0);
                    title = String.format(MyApplication.retrieveString(R.string.skysafari_abouttoflare), planetInfo[i].objectID.name);
                    String altString = planetInfo[i].flarealt, azString = planetInfo[i].flareazm;
                    final float numMins = 3.0F;
                    message = String.format(MyApplication.retrieveString(R.string.skysafari_willflarelocation), planetInfo[i].objectID.name, numMins, azString, altString);
                    forSatellite = true;
                } else if (planetInfo[i].rise.length() > 0) {
                    fireDate = planetInfo[i].riseJD;
                    title = String.format(MyApplication.retrieveString(R.string.skysafari_rising), planetInfo[i].objectID.name);
                    message = String.format(MyApplication.retrieveString(R.string.skysafari_iscurrentlyrising), planetInfo[i].objectID.name);
                    forSatellite = i >= 10;
                }
                if (TESTING && !forSatellite) {
                    continue;
                }
                if (useDND && fireDate != 0) {
                    // Converted with the adjusted time zone, so the comparison uses local clock
                    // time.
                    DateTime utc = AstroLib.AAJDToDateTime(fireDate, Utility.getAdjustedTimeZone());
                    int fireMin = utc.hour * 60 + utc.minute;
                    // Times are minutes since midnight; the defaults give 22:00 = 1320 and 08:00 =
                    // 480. Here the quiet window lies inside one day. Both bounds are exclusive,
                    // so an event at exactly the start or end minute still fires.
                    if (dndStartMinuteAll < dndEndMinuteAll) {
                        if (fireMin > dndStartMinuteAll && fireMin < dndEndMinuteAll)
                            fireDate = 0;
                    } else {
                        if (fireMin > dndStartMinuteAll || fireMin < dndEndMinuteAll)
                            fireDate = 0;
                    }
                }
                // A fireDate of 0 means no event or one silenced by Do Not Disturb. Events already
                // in the past are skipped as well.
                if (fireDate != 0 && fireDate > jd) {
                    Intent intent = new Intent(currentInstance, AlarmHandler.class);
                    Bundle b = new Bundle();
                    b.putString("com.norvelin.skysafari.NotificationTitle", title);
                    b.putString("com.norvelin.skysafari.NotificationBody", message);
                    b.putLong("com.norvelin.skysafari.NotificationFile", planetInfo[i].objectID.file);
                    b.putLong("com.norvelin.skysafari.NotificationRegion", planetInfo[i].objectID.region);
                    b.putLong("com.norvelin.skysafari.NotificationIndex", planetInfo[i].objectID.index);
                    b.putLong("com.norvelin.skysafari.NotificationCatNum", planetInfo[i].objectID.catnum);
                    b.putString("com.norvelin.skysafari.NotificationName", planetInfo[i].objectID.name);
                    b.putBoolean("com.norvelin.skysafari.NotificationIsSatellite", forSatellite);
                    intent.putExtras(b);
                    Log.i("NotificationMgr", "Creating pending intent with requestcode: " + requestCode);
                    // requestCode++ gives each alarm a distinct pending intent. Reusing a code
                    // would replace an earlier alarm's title and body.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(currentInstance, requestCode++, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    DateTime utc = AstroLib.AAJDToDateTime(fireDate, Utility.getAdjustedTimeZone());
                    Calendar alarmStartTime = Calendar.getInstance();
                    if (!TESTING || numInfos <= EXCLUDE_SATS_INFOS) {
                        // Calendar months are 0-based while DateTime months start at 1. Fields not
                        // set here, such as milliseconds, keep the current time's values.
                        alarmStartTime.set((int) utc.year, utc.month - 1, (int) utc.day, utc.hour, utc.minute, (int) utc.second);
                    } else {
                        // In testing, the first pass fires 15 seconds from now instead of at the
                        // event time.
                        alarmStartTime.add(Calendar.SECOND, 15);
                    }
                    // When exact alarms are not allowed, the pending intent is still created and
                    // logged, but no alarm is set.
                    if (canScheduleAlarms()) {
                        final AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // setAlarmClock fires at the exact time even in Doze, and the system
                            // shows it as an upcoming alarm.
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmStartTime.getTimeInMillis(), pendingIntent), pendingIntent);
                        } else {
                            // Type 0 is RTC_WAKEUP: wall-clock time that wakes the device.
                            alarmManager.setExact(0, alarmStartTime.getTimeInMillis(), pendingIntent);
                        }
                    }
                    Log.i("NotificationMgr", "Posting notification:");
                    Log.i("NotificationMgr", "Title: " + title);
                    Log.i("NotificationMgr", "Body: " + message);
                    Log.i("NotificationMgr", "Fire time: " + SkyChart.formatLocalDateTime(fireDate));
                }
                // Testing stops after the first index of the range.
                if (TESTING) return;
            }
        }

        private static boolean TESTING = false;
        private static int MAX_PLANET_INFOS = 16;
        private static int EXCLUDE_SATS_INFOS = 10;
    }

    boolean skyWeekMode;

    Settings settings;

    public static SkySafariActivity currentInstance;

    ChartView chartView;

    // time controls
    Button timeFlowActionBtns[] = new Button[5];
    int timeFlowSign;
    UnderlinedButton timeFlowMultiplierBtn;

    boolean viewSettingsMode;

    ImageButton flyInBtn, zoomInBtn, zoomOutBtn;

    /* Listen for Zoom
     */
    private class ZoomListener implements View.OnTouchListener, Runnable {
        private View viewTouched;
        private int period;
        private Handler handler;
        private boolean altPressed;
        long lastUpdate;

        public ZoomListener(int period) {
            this.period = period;
            handler = new Handler();
        }

        private void doAction() {
            // Holds the renderer's lock while changing chart state, so this does not overlap other
            // code synchronized on the same renderer.
            synchronized (chartView.renderer) {
                // Zoom buttons change the field of view; in orbit mode the other buttons
                // change the distance from home, or the field of view while Alt is held.
                if (viewTouched == zoomInBtn || viewTouched == zoomOutBtn) {
                    // 0.9345794 is about 1 / 1.07, so one step in followed by one step out returns
                    // to the same field angle. The result is clipped to the chart's zoom limits,
                    // converted from degrees to radians.
                    double zoom = (viewTouched == zoomInBtn) ? 0.9345794F : 1.07F;
                    SkyChart.setFieldAngle(Utility.CLIP(zoom * SkyChart.getFieldAngle(),
                            AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
                    fovChanged();
                } else if (SkyChart.inOrbitMode()) {
                    double zoom = (viewTouched == flyInBtn) ? 0.9345794F : 1.07F;
                    if (!altPressed) {
                        // The home offset distance is scaled with no clipping.
                        SkyChart.setHomeOffsetDistance(zoom * SkyChart.getHomeOffsetDistance());
                        SkyChart.setNeedsComputation(true);
                        updateOrbitModePositionInfo();
                    } else {
                        SkyChart.setFieldAngle(Utility.CLIP(zoom * SkyChart.getFieldAngle(),
                                AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
                        fovChanged();
                    }
                }
                chartView.setNeedsDisplay();
                // Removing pending callbacks first leaves only one queued repeat, so the action
                // repeats every period until ACTION_UP.
                handler.removeCallbacks(this);
                if (lastUpdate == 0)
                    handler.postDelayed(this, period);
                else {
                    long now = System.currentTimeMillis();
                    long delta = now - lastUpdate;
                    long da = Math.max(period - delta, 0);
                    handler.postDelayed(this, da);
                    lastUpdate = now;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int state = event.getMetaState();
            altPressed = (state & KeyEvent.META_ALT_MASK) != 0;
            viewTouched = v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Utility.playSound(SkySafariActivity.this, (viewTouched == zoomInBtn ||
                            viewTouched == flyInBtn) ? R.raw.zoom_in : R.raw.zoom_out, 1.0F, settings);
                    // Timers are paused while the button is held and restarted on release.
                    stopTimers(true);
                    lastUpdate = 0;
                    doAction();
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(this);
                    restartTimers();
                    break;
            }
            // Returning false lets the button's own touch handling, such as pressed state, still
            // run.
            return false;
        }

        @Override
        public void run() {
            doAction();
        }
    }

    // Listen to the time flow actions
    //
    private class TimeFlowActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
                Button b = (Button) v;
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Any time button takes the chart out of real time. Only button 2 puts it back.
                settings.setRealTime(false);
                settings.setTimeFlowSignStartup(0);
                if (b == timeFlowActionBtns[0]) {
                    // Pressing reverse while time runs forward switches direction. Pressing it
                    // while already in reverse stops time.
                    if (timeFlowSign > -1) {
                        timeFlowSign = -1;
                        timeFlowStart();
                        ((ToggleButton ) b).setChecked(true);
                        Utility.colorize(b, true, false);
                    } else {
                        timeFlowSign = 0;
                        timeFlowStop();
                    }
                } else if (b == timeFlowActionBtns[1]) {
                    // Steps once backward and then resets the sign, so time does not keep flowing.
                    timeFlowSign = -1;
                    flowTime();
                    timeFlowSign = 0;
                }
                else if (b == timeFlowActionBtns[2]) {
                    synchronized (chartView.renderer) {
                        timeFlowSign = 0;
                        timeFlowStop();
                        settings.setRealTime(true);
                    }
                } else if (b == timeFlowActionBtns[3]) {
                    timeFlowSign = 1;
                    flowTime();
                    timeFlowSign = 0;
                } else if (b == timeFlowActionBtns[4]) {
                    if (timeFlowSign < 1) {
                        timeFlowSign = 1;
                        timeFlowStart();
                        ((ToggleButton ) b).setChecked(true);
                        Utility.colorize(b, true, false);
                    } else {
                        timeFlowSign = 0;
                        timeFlowStop();
                    }
                } else if (b == timeFlowMultiplierBtn) {
                    toggleTimeFlowUnitsView();
                }

                adjustTimeFlowBtns();

                // The startup sign, cleared above, is stored again only for guide settings.
                if (Settings.isGuideSettings()) {
                    settings.setTimeFlowSignStartup(timeFlowSign);
                }

        }
    }
}
