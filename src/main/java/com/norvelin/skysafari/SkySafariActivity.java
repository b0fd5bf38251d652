/*
 * Runs the main sky chart screen and most of its controls. onCreate looks up and wires the views,
 * builds self-reposting Handler timers and loads settings. The timers are the one-second real-time
 * update, the 50 ms time flow step, the telescope readout at the configured rate and the 100 ms
 * meteor redraw. They, and the key, zoom and compass handlers, change the native chart state under
 * the chart renderer's lock and then ask the chart view to redraw. A telescope connection opens on
 * a worker thread in startConnectingScope and is completed on the UI thread by
 * finishConnectingScope; the two share the static telError. Panels open as fragments in
 * mainContentView through CommonFragment, and the static currentInstance lets fragments, callbacks
 * and the nested NotificationMgr, which schedules rise and flare alarms, reach the live activity.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import com.onesignal.OneSignal;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Main sky-chart screen. It implements the listener interfaces for its own dialogs, menus,
 * animations and data callbacks, so most of them are wired to this instance.
 * Main chart activity that opens the menus, fragments, image transitions and SkyBox status and
 * alerts over the chart.
 */
public class SkySafariActivity extends CommonActivity implements
    Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
    MediaPlayer.OnCompletionListener, View.OnClickListener,
    View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
    ActivityCompat.OnRequestPermissionsResultCallback,
    PopupWindow.OnDismissListener, ObservingListPickedListener,
    UserDataListener, ElementsDownloaderCallback {

  /**
   * Checked in onResume: when it carries a notification title, showNotification runs from it.
   * showNotification always sets it back to null, even when its once-per-second limit skips the
   * work.
   */
  public static Bundle onResumeBundle;
  /**
   * Set in onCreate and onStart, and cleared in onDestroy only while it still points at that
   * instance. NotificationMgr, delayed tasks and dialog callbacks reach the activity through it,
   * so some of them check it for null first.
   */
  public static com.norvelin.skysafari.SkySafariActivity currentInstance;  // Singleton just like CommonActivity.currentActivity
  /**
   * Assigned by showFocuserControl; while it is non-null, updateScope refreshes it after every
   * focuser read.
   */
  public static com.norvelin.skysafari.FocuserControlFragment focuserControlFragment;

  /**
   * Item ids for the highlighted-list popup built in handleListBtn and switched on in
   * onMenuItemClick; each must stay distinct.
   */
  private static final int SHOW_CURRENT_LIST = 0;
  private static final int UNHIGHLIGHT_LIST = 1;
  private static final int SELECT_NEXT_OBJECT = 2;
  private static final int SURPRISE_ME = 3;
  private static final int SHOW_LIST_IN_GALAXY_VIEW = 4;
  /**
   * Width of the sky guide panel in scaled units; toggleSkyGuide multiplies it by scaledDensity,
   * e.g. 286 × 2.0 = 572 px.
   */
  private static int SKY_GUIDE_WIDTH = 286;
  /**
   * Not final: onCreate raises it to 80 in one edition, before layoutToolbar uses it to decide
   * whether the toolbar buttons fit across the screen.
   */
  private static int TOOLBAR_BTN_WIDTH = 54;
  /**
   * Matches the 50 ms delay the time flow task reposts itself with; each tick advances the chart
   * by one timeFlowAmt step.
   */
  public static final int TIME_FLOW_MILLIS = 50;
  /**
   * The same one-sixtieth fraction that onKeyDown uses as its fovDiv for each D-pad move.
   */
  private static final double FRACTION_OF_FOV_PER_SCROLL = 1.0 / 60;
  /**
   * Slots in timeFlowActionBtns: onCreate fills each one from the layout, and
   * TimeFlowActionListener identifies the pressed button by comparing it with these slots.
   */
  private static final int TIMEFLOW_BACKWARD_INDEX = 0;
  private static final int TIMESTEP_BACKWARD_INDEX = 1;
  private static final int TIMEFLOW_NOW_INDEX = 2;
  private static final int TIMESTEP_FORWARD_INDEX = 3;
  private static final int TIMEFLOW_FORWARD_INDEX = 4;
  private static final int TIMEFLOW_NUM_BUTTONS = 5;
  /**
   * Preference key set to true once the quick start help has been shown, so showCEQuickHelp shows
   * it only once.
   */
  private static final String QUICK_CE_HELP_SHOWN = "QuickCEHelpShown";
  private static final String VOICE_CONTROL_ENABLED_KEY = "VoiceControlEnabled";
  private static final String ASK_TO_RATE_LAUNCH_COUNT_KEY = "AskToRateLaunchCount";
  private static final String LAUNCH_COUNT_KEY = "LaunchCount";
  /**
   * Added to the current launch count when the user picks ask-later in the rating alert, e.g. at
   * launch 8 the next prompt comes at launch 13.
   */
  private static final int LAUNCHES_BETWEEN_ASK_TO_RATE = 5;

  Button skyGuideBtn;
  Button apolloMissionsBtn;
  Button cosmosCollectionBtn;
  Button tonightBtn;
  Button calendarBtn;
  Button liveSkyBtn;
  Button timeFlowBtn;

  ProgressDialog progressDialog;
  public Dialog currentDialog;

  /**
   * -1 while time flows backward, +1 forward, 0 when stopped. flowTime multiplies each step by it,
   * and onResume and restartTimers restart the time flow timer whenever it is non-zero.
   */
  int timeFlowSign;
  /**
   * In order: flow back, step back, now, step forward, flow forward.
   * Sized from TIMEFLOW_NUM_BUTTONS, so every index constant above must be below it.
   */
  Button[] timeFlowActionBtns = new Button[TIMEFLOW_NUM_BUTTONS];
  UnderlinedButton timeFlowMultiplierBtn;
  ImageButton recordBtn;
  ImageButton toggleToolbarBtn;
  /**
   * True during a reconnect offered by updateScope after repeated read failures.
   * startConnectingScope then retries for up to 15 s and skips the first-connect setup, and
   * finishConnectingScope clears it again.
   */
  private boolean reconnectScope;

  TextView dateTimeLabel;
  TextView locationLabel;
  TextView statusInfoLabel;

  /**
   * Created in onCreate and placed in chartViewHolder. Its renderer object is the lock that every
   * chart update in this class holds while changing chart state.
   */
  ChartView chartView;
  RelativeLayout chartViewHolder;
  View scopeSlewPadHolder;
  RelativeLayout mainContentView;
  ImageButton skyBoxMenuBtn;
  ImageButton skyBoxSearchBtn;
  ImageButton skyBoxTonightBtn;
  ImageButton skyBoxScopeBtn;

  /**
   * Combines accelerometer, magnetometer and rotation sensor data. registerSensorListeners chooses
   * its sampling rate, and updateForCompass and gravityChanged read its matrices and flags.
   */
  SensorFusion sensorFusion;

  Settings settings;

  /**
   * Switches between the date and location labels and statusInfoLabel; showStatusObjectInfo flips
   * it, using the 500 ms fades set up in onCreate.
   */
  ViewAnimator statusBar;

  Button skyBoxInfoBtn;
  Button centerBtn;
  Button compassBtn;
  Button nightVisionBtn;
  Button focuserBtn;
  ImageButton onScreenInfoBtn;

  // While set, the back button does not pop fragments
  boolean ignoreBackButton;

  /**
   * Receives the results of permission request code 201 only; it is set through
   * setOnRequestPermissionsResultCallback.
   */
  private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback;
  /**
   * True while a highlighted list is set. refreshHighlightedList keeps it current, and it decides
   * whether currentListBtn shows and how positionChartButtons stacks the chart buttons.
   */
  private boolean hasCurrentList;

  /**
   * Asset paths that getSoundFilesForSelectedObject found for the selected object, or null when
   * none was found; pronounceObject plays the second one.
   */
  String audioTourFilePath;
  String pronounceFilePath;

  TextView centerCoordsLabel;

  public static final String PANORAMAS_DIR = "Horizon Panoramas";

  Button selectionBtn;
  Button shareBtn;
  Button observeBtn;
  Button settingsBtn;
  Button helpBtn;
  Button searchBtn;
  Button scopeBtn;
  Button infoBtn;
  ImageButton flyInBtn;
  ImageButton flyOutBtn;

  ImageButton currentListBtn;
  ImageButton zoomInBtn;
  ImageButton zoomOutBtn;
  ImageButton homeBtn;
  View timeFlowView;
  View chartButtons;
  View blackView;
  VideoView videoView;
  SelectableTimeLabel timeFlowTimeLabel;
  ImageView imageView;
  /**
   * Every toolbar button looked up in onCreate; configureToolbar finds buttons here by their tag
   * to build the visible toolbar.
   */
  ArrayList<Button> toolbarBtns;
  HorizontalScrollView mainToolbar;
  View statusLabels;
  TextView fpsLabel;
  LinearLayout skyGuideHolder;
  SkyGuideController skyGuideController;
  View centerBtnSpacer;
  TextView fovLabel;

  Context context;
  Animation fadeInAnim;
  Animation fadeOutAnim;
  /**
   * Path of a settings file that handleIntent received before the assets were downloaded; it is
   * kept so the file can be loaded later.
   */
  String settingsFileFromIntent;

  /**
   * Set in onPause and cleared in onResume. While it is true, updateChart and flowTime return at
   * once and startUpdateTimer refuses to start.
   */
  boolean paused;
  /**
   * True from onCreate until the first onResume, which therefore skips reading the settings from
   * defaults a second time.
   */
  boolean justCreated;

  /**
   * Set at the end of onCreate; the first onLayoutChange clears it and positions the chart buttons
   * once real view sizes exist.
   */
  boolean waitingForLayout;

  Handler skyBoxStatusHandler;

  Runnable skyBoxStatusTask;

  boolean isInForeground;
  TextView skyBoxStatusLabel;

  /**
   * Built once by startSkyBoxScopeButtonAnimation and reused. It pulses the scope button's alpha
   * between 0.35 and 1.0 over one second, reversing each time, until
   * stopSkyBoxScopeButtonAnimation ends it.
   */
  ObjectAnimator skyBoxScopeAnim;
  SkyBox skyBox;

  /**
   * While true, updateForCompass moves the chart center with the device orientation and
   * registerSensorListeners uses the game sensor rate.
   */
  boolean compassOn;
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  boolean oldCompassOn;
  /**
   * gravityChanged keeps the previous facing-down reading here, so it can detect the device
   * turning from face down to face up.
   */
  boolean lastFacingDown;
  /**
   * Counts consecutive failed telescope reads. updateScope disconnects on the third one, offers a
   * reconnect and resets the count to 0.
   */
  private int failedUpdates;
  /**
   * Selection and lock state saved by transitionOrbitMode on entering orbit mode and restored when
   * leaving it.
   */
  SkyObjectID oldSelectedObjID;
  boolean oldSelectedObjLocked;
  long lastCompassUpdate;
  /**
   * Time in seconds of the last best-object refresh. onResume and updateChart refresh again after
   * 60 s and force a new selection after 3600 s.
   */
  double lastSkyBoxHighlightedListSeconds;
  /**
   * Time the device last turned face up, or 0 while it is face down; gravityChanged requires more
   * than 500 ms of face up before it turns the compass on.
   */
  long startFacingUpMillis;
  long lastCompassTurnOnTime;
  /**
   * Set by onClick when the compass button turns the compass on; toggleCompass clears it when the
   * compass turns off.
   */
  boolean compassOnFromButton;

  SplitSlewPad scopeLeftSlewPad;
  SplitSlewPad scopeRightSlewPad;
  SplitSlewPad scopeTiltToSlewBtn;
  View scopeControlView;
  View scopeControlMainView;
  /**
   * Wall clock seconds of the previous real-time-multiple step. It stays 0 until timeFlowAmt first
   * runs that case, and that first call yields a zero step.
   */
  private double lastTimeFlowTime;

  /**
   * Created lazily by toggleScopeControl the first time scope control is shown, so most callers
   * check it for null.
   */
  ScopeController scopeController;
  View scopeControlCEConnectView;
  View scopeControlCEAlignView;

  /**
   * Non-null only while the time flow units editor is open; toggleTimeFlowUnitsView creates it and
   * drops it again.
   */
  private TimeFlowUnitsController timeFlowUnitsController;

  double targetCenterLatitude;
  double targetCenterLongitude;
  /**
   * Read from intent extras in handleIntent. Either flag makes isSecondaryViewer true, which trims
   * the toolbar, skips saving settings in onPause and suppresses the rating prompt and local
   * notifications.
   */
  boolean skyWeekMode;
  boolean viewSettingsMode;
  boolean haveCheckedLocationPermission;


  public static final String HIGHLIGHTED_LIST_NAME_KEY = "HighlightedListName";
  public static final String LESSONS_HIDDEN_KEY = "LessonsHidden";
  /**
   * When true, slewScope targets the chart center instead of the selected object and skips the sun
   * warning; updateSelectedObject resets it to false.
   */
  boolean slewToChartCenter;
  /**
   * Time of the last repeated move command that updateScope sent for the two scope types that need
   * one while moving.
   */
  private long lastMoveTick;
  /**
   * Set to true once locationChanged has run.
   */
  boolean validLocation;

  public static final String SKY_WEEK_MODE = "SkyWeekMode";
  public static final String VIEW_SETTINGS_MODE = "ViewSettingsMode";

  /**
   * File names in the saved settings directory; toggleSkyGuide switches between the guide file and
   * the current file.
   */
  public static final String CURRENT_SETTINGS_NAME = "[CurrentSettings].skyset";
  public static final String DOCUMENTS_PREFIX = "${Documents}/";
  public static final String GUIDE_SETTINGS_NAME = "[GuideSettings].skyset";

  /**
   * Preference key for the time of the last orbital elements download, stored as a string.
   * doOrbitalElementCheck parses it, and a missing key reads as 0.
   */
  public static final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d", 100663296);

  // Where we store the Telescope communications log
  private String telComLog;
  /**
   * Result of the last openTelescope or follow-up call. It is written on the connect worker
   * thread, or by the unpark dialog, and read by finishConnectingScope on the UI thread; 0 means
   * success and -10 is reported as a wireless failure.
   */
  private static int telError = 0;
  /**
   * These flags are static, so each one-time prompt in doPostDownloadSkyBoxTasks shows at most
   * once per process rather than once per activity instance.
   */
  private static boolean quickStartShown = false;
  private static boolean unlockShown = false;
  private static boolean brightMoonAlertShown = false;
  private static boolean userInformedDeviceIsIncompatible = false;
  /**
   * Set while updateScope sees a focuser calibration running. The first read after the calibration
   * ends reloads the focuser's min, max and position, then clears the flag.
   */
  private static boolean sFocuserWasCalibrating = false;
  /**
   * Result of the storage check in onCreate. Both onCreate and onResume stop early when it is
   * false.
   */
  boolean hasSDCard;
  /**
   * Limits updateOneSignalWithParseInfo to one run per activity instance.
   */
  private boolean oneSignalUpdated;

  DisplayMetrics metrics;
  boolean readyToDraw;
  double azimuth;
  double altitude;

  String expansionFileName;
  String expansionURL;
  long expansionFileSize;
  public static final int SCHEDULE_EXACT_ALARM_REQUEST = 2002;


  /**
   * While true, the next typed character replaces the whole multiplier text instead of being
   * appended to it.
   */
  private boolean firstChar = true;

  /**
   * Records whether the last character typed into the multiplier was the decimal separator.
   */
  private boolean trailingPeriod = false;
  /**
   * Shows up to eight decimals and drops trailing zeros, e.g. 2.5 becomes "2.5" and 3.0 becomes
   * "3".
   */
  private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");
  /**
   * Decimal separator of the default locale at construction, so typed multipliers follow the same
   * convention that NumberFormat parses with.
   */
  private char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
  public static final String TAG = "SkySafari";
  /**
   * Guards loadSettingsWithFade against overlapping fades. It is set when a fade starts and
   * cleared when the fade-out ends.
   */
  private boolean loadingSettingsWithFade;
  /**
   * Each timer is a main-thread Handler paired with a running flag. The task reposts itself only
   * while its flag is true, and the stop methods clear the flag and remove any pending callback.
   */
  Handler updateTimer;
  boolean updateTimerRunning;

  Handler scopeUpdateTimer;
  boolean scopeUpdateTimerRunning;

  Handler meteorShowerTimer;
  boolean meteorShowerTimerRunning;

  Handler timeFlowTimer;
  boolean timeFlowTimerRunning;
  /**
   * While true, stopTimers, restartTimers and showHUDIndicator do nothing.
   */
  boolean doingLiveAdjust;
  /**
   * Until this is true, the back button exits without asking for confirmation.
   */
  boolean haveDrawnChart;
  // Keep track of whether we are in the process of connecting
  // a telescope (after trying to connect).
  boolean connectingScope;
  Runnable updateTimerTask;
  Runnable scopeUpdateTimerTask;
  Runnable meteorShowerTimerTask;
  Runnable timeFlowTimerTask;

  /**
   * Created only on the path that runs a license check; onDestroy releases it when present.
   */
  private LicenseChecker_LVL licenseChecker;

  public static final int NO_ACTION = 0;

  public static final int LOCAL_NOTIFICATION_SND = R.raw.local_notification;
  public static final int ZOOM_IN_SND = R.raw.zoom_in;
  public static final int ZOOM_OUT_SND = R.raw.zoom_out;
  public static final int SCOPE_CONNECTED_SND = R.raw.scope_connect;
  public static final int SCOPE_DISCONNECTED_SND = R.raw.scope_disconnect;
  public static final int SCOPE_ERROR_SND = R.raw.scope_error;
  public static final int SCOPE_GOTO_SND = R.raw.scope_go_to;
  public static final int SELECT_OBJECT_SND = R.raw.select_object;
  public static final int SELECT_OBJECT_SND_1 = R.raw.object_select_mod_1;
  public static final int SELECT_OBJECT_SND_2 = R.raw.object_select_mod_2;
  public static final int SELECT_OBJECT_SND_3 = R.raw.object_select_mod_3;
  public static final int SELECT_OBJECT_SND_4 = R.raw.object_select_mod_4;
  public static final int SELECT_OBJECT_SND_5 = R.raw.object_select_mod_5;
  public static final int SELECT_OBJECT_SND_6 = R.raw.object_select_mod_6;

  /**
   * The same one-second period the real-time update task uses to repost itself.
   */
  public static final int UPDATE_MILLIS = 1000;

  private static final boolean USE_CALENDAR = true;


  /**
   * Static, so the once-per-second limit in showNotification holds across activity instances.
   */
  private static long lastShowNotificationTime;
  /**
   * Source of the random list positions tried by surpriseMe.
   */
  Random rand = new Random();

  /**
   * Runs when an orbital elements download finishes and clears the current user data's sky object
   * validations.
   */
  @Override
  public void elementsDownloadDone() {
    UserData.currentUserData().clearSkyObjectValidations();
  }

  /**
   * Chooses the external storage folder name by edition flag, checked in order; other editions use
   * the app name. createDocumentsDir and migrateFiles derive an older folder name from it.
   */
  public static String appExternalStorageName() {
    if (SKY_SAFARI_LITE) {
      return "SkySafari";
    } else if (SKY_SAFARI_PLUS) {
      return "SkySafari 6 Plus";
    } else if (SKY_SAFARI_PRO) {
      return "SkySafari 6 Pro";
    } else {
      return com.norvelin.skysafari.CommonActivity.appName();
    }
  }

  /**
   * Returns the push application id for the first matching edition flag, or an empty string when
   * no flag matches.
   */
  public static String getOneSignalApplicationId() {
    if (SKY_SAFARI_LITE) {
      return "<ONESIGNAL_APP_ID_SKY_SAFARI_LITE>";
    } else if (SKY_SAFARI_PLUS) {
      return "<ONESIGNAL_APP_ID_SKY_SAFARI_PLUS>";
    } else if (SKY_SAFARI_PRO) {
      return "<ONESIGNAL_APP_ID_SKY_SAFARI_PRO>";
    } else if (SKY_PORTAL) {
      return "<ONESIGNAL_APP_ID_SKY_PORTAL>";
    } else if (PLUTO_SAFARI) {
      return "<ONESIGNAL_APP_ID_PLUTO_SAFARI>";
    } else if (STAR_SEEK) {
      return "<ONESIGNAL_APP_ID_STAR_SEEK>";
    } else if (STELLA_ACCESS) {
      return "<ONESIGNAL_APP_ID_STELLA_ACCESS>";
    } else if (SKY_BOX) {
      return "<ONESIGNAL_APP_ID_SKY_BOX>";
    } else {
      return "";
    }
  }

  public static int getOnResumeAction() {
    return onResumeAction;
  }

  /**
   * Tries each of the selected object's names, up to 16, in the order returned, looking for an
   * audio tour (.mp4 under SkyAudio) and a pronunciation (.mp3 under Pronunciations). For each
   * kind the first name that yields a file wins, because later names are only searched while that
   * path is still null.
   */
  private void getSoundFilesForSelectedObject() {
    audioTourFilePath = null;
    pronounceFilePath = null;

    SkyObject sObj = SkyChart.getSelectedObject();
    String names[] = new String[16];
    // compNum is how many of the 16 name slots were filled.
    int compNum = SkyChart.getSkyObjectNameArray(sObj.cSkyObjectPtr, names, 16);

    for (int i = 0; i < compNum; i++) {
      // These editions stop looking once both files have been found
      if ((SKY_PORTAL || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
          && audioTourFilePath != null && pronounceFilePath != null) {
        break;
      }

      String name = names[i];

      if (audioTourFilePath == null) {
        String filename = ObjectInfoFragment.findFilenameForObjectInDirectory(
            name, 0L, "SkyAudio", "", ".mp4");
        if (filename != null) {
          // Stored as folder, separator and file name, using the platform's file separator.
          audioTourFilePath = String.format("%s%s%s", "SkyAudio", File.separator, filename);
        }
      }

      if (pronounceFilePath == null) {
        String filename = ObjectInfoFragment.findFilenameForObjectInDirectory(
            name, 0L, "Pronunciations", "", ".mp3");
        if (filename != null) {
          pronounceFilePath = String.format("%s%s%s", "Pronunciations", File.separator, filename);
        }
      }
    }
  }

  /**
   * True only for the four edition flags listed.
   */
  public static boolean hasEquipmentAndFOVs() {
    return (SKY_SAFARI_PLUS
        || SKY_SAFARI_PRO
        || STAR_SEEK
        || STELLA_ACCESS);
  }

  /**
   * Editions that use push messaging; onCreate prompts for push notifications only when this is
   * true.
   */
  public static boolean hasPush() {
    return SKY_SAFARI_LITE
        || SKY_SAFARI_PLUS
        || SKY_SAFARI_PRO
        || STELLA_ACCESS
        || STAR_SEEK
        || SKY_PORTAL
        || SKY_BOX
        || PLUTO_SAFARI
        || STARRY_NIGHT_EDU;
  }

  public static boolean isNightVision() {
    return getAppTheme() == kNightVisionAppTheme;
  }

  public static boolean isRunningOnTablet() {
    return isRunningOnTablet(CommonActivity.currentActivity);
  }

  /**
   * The result is cached in IS_TABLET: below 0 means not yet worked out, then it is 1 or 0. The
   * test compares the squared screen diagonal, divided by the squared scaled density, with 1000².
   * For example, 1600×2560 at density 2 gives 9,113,600 / 4 = 2,278,400, a tablet, while 1080×1920
   * at density 3 gives 4,852,800 / 9 = 539,200, not a tablet.
   */
  public static boolean isRunningOnTablet(Activity activity) {

    if (IS_TABLET < 0) {
      // have to work this out

      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);

      float density = metrics.scaledDensity;
      Point screenSize = new Point();
      display.getSize(screenSize);
      int w = screenSize.x;
      int h = screenSize.y;

      if (((w * w + h * h) / (density * density)) > (1000 * 1000)) {
        IS_TABLET = 1;
      } else {
        IS_TABLET = 0;
      }
    }

    return IS_TABLET == 1;
  }

  /**
   * Does nothing when SCParse.doesParse() is false. With exactly one observing list the selected
   * object goes straight into it; otherwise a list picker opens, and it calls observingListPicked
   * on this activity.
   */
  public void addToObservingList() {
    if (!SCParse.doesParse()) {
      return;
    }
    ArrayList<ObservingList> lists = UserData.currentUserData().getObservingLists();
    if (lists.size() == 1) {
      observingListPicked(lists.get(0));
    } else {
      ObservingListsFragment fragment = new ObservingListsFragment();
      fragment.listPickedListener = this;
      CommonFragment.addFragment(fragment, R.id.mainContentView);
    }
  }

  /**
   * Orbit mode swaps the zoom pair for the fly pair and the home button. The list button also
   * needs a highlighted list and a primary viewer, and secondary viewers never get the home
   * button.
   */
  public void adjustButtonVisibility() {
    boolean orbitMode = SkyChart.inOrbitMode();
    zoomInBtn.setVisibility(orbitMode ? View.GONE : View.VISIBLE);
    zoomOutBtn.setVisibility(orbitMode ? View.GONE : View.VISIBLE);
    if (!PLUTO_SAFARI) {
      currentListBtn.setVisibility(hasCurrentList && !orbitMode && !isSecondaryViewer() ? View.VISIBLE : View.GONE);
    }
    flyInBtn.setVisibility(orbitMode ? View.VISIBLE : View.GONE);
    flyOutBtn.setVisibility(orbitMode ? View.VISIBLE : View.GONE);
    homeBtn.setVisibility(orbitMode && !isSecondaryViewer() ? View.VISIBLE : View.GONE);
  }

  /**
   * Color styles: in night vision, style 2 gives black and any other style red; otherwise 1 gives
   * white, 2 black and anything else the tint color. The color multiplies each HUD button's image.
   */
  public void adjustHudButtonColor() {
    int colorStyle = settings.getColorStyle();

    boolean nightVision = isNightVision();

    int color = Color.BLACK;

    if (nightVision) {
      // In night vision, use red unless the color style is 2
      if (colorStyle == 2) {
        color = Color.BLACK;
      } else {
        color = Color.RED;
      }
    } else {
      if (colorStyle == 1) {
        color = Color.WHITE;
      } else if (colorStyle == 2) {
        color = Color.BLACK;
      } else {
        color = getTintColor();
      }
    }

    toggleToolbarBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    recordBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    zoomInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    zoomOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    flyInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    flyOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    homeBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    currentListBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  /**
   * Same mapping for the HUD labels, except that outside night vision only styles 0, 1 and 2 set a
   * color; any other style leaves the labels as they were.
   */
  public void adjustHudColor() {
    int colorStyle = settings.getColorStyle();

    if (getAppTheme() == kNightVisionAppTheme) {
      // In night vision, use red unless the color style is 2
      if (colorStyle == kColorInverseMonochrome) {
        setHudColor(Color.BLACK);
      } else {
        setHudColor(Color.RED);
      }
    } else {
      if (colorStyle == 0) {
        setHudColor(getTintColor());
      } else if (colorStyle == 1) {
        setHudColor(Color.WHITE);
      } else if (colorStyle == 2) {
        setHudColor(Color.BLACK);
      }
    }
  }

  /**
   * The separator is looked up by id and may be missing from the layout, hence the null check.
   */
  public void adjustTimeFlowColor() {
    Utility.colorize(timeFlowView, true, true);
    View separatorLine = findViewById(R.id.timeflow_multiplier_separator);
    if (separatorLine != null) {
      Utility.colorize(separatorLine, true, true);
    }
  }

  public void adjustTimeFlowBtns() {
    ToggleButton bBtn = (ToggleButton) timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX];
    bBtn.setChecked(timeFlowSign < 0);
    Utility.colorize(bBtn, true, true);
    ToggleButton fBtn = (ToggleButton) timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX];
    fBtn.setChecked(timeFlowSign > 0);
    Utility.colorize(fBtn, true, true);
  }

  public void adjustTimeFlowUnits() {
    updateTimeFlowUnitsBtn();
  }

  /**
   * After colorizing, a toolbar outside night vision gets its scroll bars enabled, and its
   * separator background has the color filter removed so it keeps its own color.
   */
  public void adjustToolbarColor() {
    Utility.colorize(mainToolbar, true, true);
    if (!isNightVision()) {
      Utility.setScrollBarsEnabled(mainToolbar, true);
      View separatorView = mainToolbar.findViewById(R.id.main_toolbar_separator);
      Drawable fill = separatorView.getBackground();
      fill.setColorFilter(null);
    }
  }

  /**
   * For the AUX scope type the main controls show only while the telescope is open, with the
   * connect view shown otherwise; every other type always shows the main controls. The align view
   * is hidden in both cases, and one edition skips all of this.
   */
  public void adjustScopeConnectView() {
    if (!SKY_BOX) {
      int scopeType = settings.getScopeType();

      if (scopeType == ScopeType.CELESTRON_AUX) {
        boolean teleOpen = Telescope.isTelescopeOpen();
        scopeControlMainView.setVisibility(teleOpen ? View.VISIBLE : View.GONE);
        scopeControlCEConnectView.setVisibility(teleOpen ? View.GONE : View.VISIBLE);
        scopeControlCEAlignView.setVisibility(View.GONE);
      } else {
        scopeControlMainView.setVisibility(View.VISIBLE);
        scopeControlCEConnectView.setVisibility(View.GONE);
        scopeControlCEAlignView.setVisibility(View.GONE);
      }
    }
  }

  private void adjustScopeControlColor() {
    if (scopeController != null) {
      scopeController.adjustScopeControlColor();
    }
  }

  /**
   * Night vision maps the chart color theme to 4 for the inverse monochrome style and to 3
   * otherwise, with red text on a dark red background. Other themes pass the color style straight
   * through, with white text on black. The chart is marked for redraw at the end.
   */
  public void adjustUIForAppTheme() {
    int colorTheme;
    int textColor;

    if (getAppTheme() == kNightVisionAppTheme) {
      colorTheme = settings.getColorStyle() == kColorInverseMonochrome ? 4 : 3;
      textColor = Color.RED;
    } else {
      colorTheme = settings.getColorStyle();
      textColor = Color.WHITE;
    }
    int bgColor = isNightVision() ? Color.rgb(32, 0, 0) : Color.BLACK;

    SkyChart.setColorTheme(colorTheme);

    // One edition has no status bar or toolbar, so only its own buttons and status label are
    // colored.
    if (!SKY_BOX) {
      statusBar.setBackgroundColor(bgColor);
      mainToolbar.setBackgroundColor(bgColor);
      dateTimeLabel.setTextColor(textColor);
      locationLabel.setTextColor(textColor);
      statusInfoLabel.setTextColor(textColor);
      adjustHudColor();
      adjustHudButtonColor();
      adjustTimeFlowColor();
      adjustToolbarColor();
      adjustScopeControlColor();
    } else {
      Utility.colorize(skyBoxMenuBtn, true, true);
      Utility.colorize(skyBoxTonightBtn, true, true);
      Utility.colorize(skyBoxScopeBtn, true, true);
      Utility.colorize(skyBoxSearchBtn, true, true);
      Utility.colorize(skyBoxInfoBtn, true, true);
      skyBoxStatusLabel.setTextColor(textColor);
    }

    if (SKY_SAFARI_LITE) {
      Utility.colorize(onScreenInfoBtn, true, false);
    }

    if (skyGuideController != null) {
      skyGuideController.adjustSkyGuideColor();
    }
    adjustNavButtonsForTheme();
    chartView.setNeedsDisplay();
  }

    // Fade the HUD views (time flow, scope control, slew rate panel, current list button)
    // to the given opacity.
    private void adjustViewVisibilityForMenu(float opacity) {
        // Each fade takes 500 ms. showObserveMenu and showSelectionMenu fade to 0 when they open,
        // and onDismiss() fades back to 1.
        if (timeFlowView != null)
            timeFlowView.animate().alpha(opacity).setDuration(500);
        if (scopeControlView != null)
            scopeControlView.animate().alpha(opacity).setDuration(500);
        if ((scopeController != null) && (scopeController.getSlewRatePanel() != null))
            scopeController.getSlewRatePanel().animate().alpha(opacity).setDuration(500);
        if (currentListBtn != null)
            currentListBtn.animate().alpha(opacity).setDuration(500);
    }

    /**
     * Aligns the telescope on the selected object: its ephemeris is computed, its direction vector
     * converted to RA and Dec, and those are sent to the telescope. A non-zero code shows a
     * failure alert, with a message picked from the known codes (an unknown code leaves the
     * message empty), and plays the error sound. For the AUX scope type the alignment file is
     * saved whether or not the alignment succeeded.
     */
    public void alignScope() {

        SkyObject object = SkyChart.getSelectedObject();
        if (object == null)
            return;
        // The ephemeris has to be current before getDirection reads the object's position.
        SkyChart.computeObjectEphemeris(object.cSkyObjectPtr);

        MutableDouble x = new MutableDouble();
        MutableDouble y = new MutableDouble();
        MutableDouble z = new MutableDouble();

        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        object.getDirection(object.cSkyObjectPtr, x, y, z);
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);

        int code = Telescope.alignTelescope(ra.value, dec.value);
        if (code != 0) {
            String message = "";
            if (code == -0x012) {
                message = getString(R.string.skysafari_tel_scopenotsupported);
            }
            if (code == -0x013)
                message = getString(R.string.skysafari_tel_erroraligncoordinates);

            if (code == -0x014)
                message = getString(R.string.skysafari_tel_erroraligntarget);

            if (code == -0x015)
                message = getString(R.string.skysafari_tel_errorscoordinatesinvalid);

            if (code == -0x016)
                message = getString(R.string.skysafari_tel_errorscoordinatesinvalid);

            if (code == -0x018)
                message = getString(R.string.skysafari_tel_erroralignmenttooclose);

            if (code == -0x019)
                message = getString(R.string.skysafari_tel_erroralignmenttoofar);

            if (code == -0x01a)
                message = getString(R.string.skysafari_tel_erroralignmentrmserror);

            Utility.showAlert(this, getString(R.string.skysafari_tel_commandfailure), message, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);

        }

        // if Aux now, save this
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
            if (scopeController != null)
                scopeController.saveCelestronAuxAlignmentFile();
        }

    }

    //
    // Align when the user taps "align" on a telescope.  A confirmation dialog
    // is shown before aligning.
    //
    public void alignScopeWithConfirm() {


        // Scope types in a contiguous range of the ScopeType constants, plus one more, count as
        // encoder types; only they get the restart-alignment button below.
        int tt = settings.getScopeType();
        boolean scopeTypeHasEncoders = false;
        if (((tt >= ScopeType.TANGENT_BBOX) && (tt <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)) || (tt == ScopeType.SITECH_CONTROLLER))
            scopeTypeHasEncoders = true;

        // Stars already added. The messages show numAlignmentStars + 1 as the next star's number,
        // e.g. 2 stars already added gives star 3.
        int numAlignmentStars = Telescope.getEncoderAlignmentStarCount();
        String alignStarName = SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);
        String alignTitle = getString(R.string.skysafari_tel_align);
        String neutralTitle = getString(R.string.generic_app_cancel);

        // The AUX scope type gets a dialog whose text depends on the alignment type; types 3, 4
        // and 5 also offer Calibrate. Once 10 stars have been added, Align is no longer offered.
        if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            String neutralCalibrateTitle = null;
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int ceType = settings.getScopeCEAlignmentType();
                        // Alignment types 3, 4 and 5 add the star through the camera alignment
                        // call behind a spinner; updateScope later sees the outcome and dismisses
                        // the spinner.
                        if ((ceType == 3) || (ceType == 4) || (ceType == 5)) {
                            progressDialog = new ProgressDialog(SkySafariActivity.this);
                            progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                            progressDialog.setMessage(getString(R.string.generic_app_aligningsuspensiondots));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            Utility.colorizeDialog(progressDialog);
                            Telescope.celestronAuxStarSenseAlignAdd();
                        } else {
                            alignScope();
                        }
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Calibrate

                        MutableDouble x = new MutableDouble();
                        MutableDouble y = new MutableDouble();
                        MutableDouble z = new MutableDouble();

                        MutableDouble ra = new MutableDouble();
                        MutableDouble dec = new MutableDouble();

                        // Calibration needs a selected object; with none, the dialog closes
                        // without doing anything.
                        SkyObject object = SkyChart.getSelectedObject();
                        if (object == null)
                            return;

                        progressDialog = new ProgressDialog(SkySafariActivity.this);
                        progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                        progressDialog.setMessage(getString(R.string.generic_app_calibratingsuspensiondots));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        Utility.colorizeDialog(progressDialog);

                        SkyChart.computeObjectEphemeris(object.cSkyObjectPtr);
                        object.getDirection(object.cSkyObjectPtr, x, y, z);
                        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
                        Telescope.celestronAuxStarSenseCalibrate((float) ra.value, (float) dec.value);

                    }
                }
            };

            // Each format string takes its arguments in a different order: type 3 gets the star
            // number and name, types 4 and 5 get the number and the name twice, and the default
            // gets name, number and name.
            String msg;
            if (numAlignmentStars < 10) {

                if (settings.getScopeCEAlignmentType() == 3) {
                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper2) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper2) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);
                } else if (settings.getScopeCEAlignmentType() == 4) {
                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);
                } else if (settings.getScopeCEAlignmentType() == 5) {

                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper1) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);

                } else {

                    msg = String.format(getString(R.string.skysafari_tel_tapalignnewalignment) +
                                    getString(R.string.skysafari_tel_centeredeyepiecehelper),
                            alignStarName, numAlignmentStars + 1, alignStarName);
                }

            } else {
                msg = getString(R.string.skysafari_tel_maximumalignmentsreached);
                alignTitle = null;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            builder.setMessage(msg);
            // Cancel is the negative button; Align and Calibrate are added only when their titles
            // are set.
            builder.setNegativeButton(neutralTitle, onClickListener);

            if (alignTitle != null)
                builder.setPositiveButton(alignTitle, onClickListener);
            if (neutralCalibrateTitle != null)
                builder.setNeutralButton(neutralCalibrateTitle, onClickListener);

            AlertDialog d = builder.create();
            d.show();
            Utility.colorizeDialog(d);
        } else {
            // Other scope types get a plain confirmation; encoder types that already have stars
            // also get a restart button.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        alignScope();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Restart alignment: clear encoder alignment first, then align
                        int scopeType = settings.getScopeType();
                        if (((scopeType >= ScopeType.TANGENT_BBOX) && (scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)) || (scopeType == ScopeType.SITECH_CONTROLLER))
                            Telescope.resetEncoderAlignment();
                        alignScope();
                    }
                }
            };

            String msg = String.format(getString(R.string.skysafari_tel_alignareyousure), alignStarName);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            builder.setMessage(msg);
            builder.setNegativeButton(neutralTitle, onClickListener);
            builder.setPositiveButton(alignTitle, onClickListener);
            if (scopeTypeHasEncoders && (numAlignmentStars > 0))
                builder.setNeutralButton(R.string.skysafari_tel_restartalignment, onClickListener);

            AlertDialog d = builder.create();
            d.show();
            Utility.colorizeDialog(d);
        }

    }

    /**
     * Call whenever the center of the chart changes so we can update HUDs, where needed
     */
    public void centerCoordsChanged() {
        updateHUD();
    }

    //
    // Select the given object and center it on the chart (or show the
    // leader graphic when tracking or the compass is on).
    //
    public void centerObject(SkyObjectID soid, boolean animate) {

        // Tracking is read before the selection changes. The order of the branches gives tracking
        // precedence over the compass, and both over panning the chart.
        boolean trackingIsOn = (skyBox != null) ? skyBox.isTrackingActive() : false;
        SkyChart.setSelectedObject(soid);
        updateSelectedObject();


        if (trackingIsOn) {

            if (skyBox.alignedWithCamera()) {
                SkyChart.showSelectedObjectLeader(true);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoZoomEnabled = sharedPreferences.getBoolean("SkyBoxAutoZoomKey", true);
            if (autoZoomEnabled) {
                SkyChart.setSkyBoxAutoZoom(true);
            }

            boolean usingFakePlatesolve = sharedPreferences.getBoolean("SkyBoxFakePlateSolveKey", false);
            SkyBoxCameraUtility.showStatusWithDemoMode(getString(R.string.SkyBoxStatusFollowDirectionArrows), usingFakePlatesolve);

        } else if (compassOn) {
            // With the compass on, show the "leader graphic" instead of panning
            SkyChart.showSelectedObjectLeader(true);
        } else if (settings.isShowAnimation() && animate) {
            // Animation is used only when both the settings and the caller allow it; otherwise the
            // pan runs without animation.
            chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), true);
        } else {
            // No animation, but still pan
            chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), false);
        }

        // The HUD is refreshed on the next draw, after the pan has moved the center.
        updateHUDAfterDraw();
        chartView.setNeedsDisplay();

    }

    // Center the currently selected object, with animation.
    public void centerSelectedObject() {

        centerObject(SkyChart.getSelectedObjectID(), true);
    }

    /**
     * Picks the announcement address for the first matching edition flag and starts an
     * AnnouncementChecker task with it; editions without an address check nothing.
     */
    private void checkForAnnouncement() {
        String url = null;
        if (SKY_SAFARI_LITE)            url = "https://app-vendor.example/updates/skysafari6/android/announcement.txt";
        else if (SKY_SAFARI_PLUS)       url = "https://app-vendor.example/updates/skysafari6plus/android/announcement.txt";
        else if (SKY_SAFARI_PRO)        url = "https://app-vendor.example/updates/skysafari6pro/android/announcement.txt";
        else if (STARRY_NIGHT_COL)      url = "https://app-vendor.example/updates/starrynightcol/android/announcement.txt";
        else if (STARRY_NIGHT_HS)       url = "https://app-vendor.example/updates/starrynighths/android/announcement.txt";
        else if (STARRY_NIGHT_MS)       url = "https://app-vendor.example/updates/starrynightms/android/announcement.txt";
        else if (SKY_PORTAL)            url = "https://app-vendor.example/updates/skyportal/android/announcement.txt";
        else if (STAR_SEEK)             url = "https://app-vendor.example/updates/starseek5/android/announcement.txt";
        else if (STELLA_ACCESS)         url = "https://news.app-vendor.example/announcements/stellaaccess/android/announcement.txt";
        else if (SKY_BOX)               url = "https://news.app-vendor.example/announcements/starsense/android/announcement.txt";

        if (url != null) {
            AnnouncementChecker checker = new AnnouncementChecker(this);
            checker.urlStr = url;
            checker.execute();
        }
    }

    /**
     * Compares now with a fixed expiry date built by GregorianCalendar, whose month argument is
     * zero-based. Once that date has passed, an alert shows, and dismissing it finishes the
     * activity.
     */
    private void checkForExpiration() {
        final int expYear = 2016;
        final int expMonth = 7;
        final int expDay = 15;

        GregorianCalendar cal = new GregorianCalendar(expYear, expMonth, expDay);

        Date expDate = cal.getTime();

        if (new Date().after(expDate)) {

            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SkySafariActivity.this.finish();
                }
            };

            String expMsg = String.format(getString(R.string.skysafari_tel_versionexpired), appName());
            Utility.showAlert(this, getString(R.string.generic_app_expired), expMsg, null).setOnDismissListener(listener);

        }
    }


    /**
     * Deletes every entry in the documents directory whose name starts with temp.
     */
    public void cleanUpTempFiles() {

        // remove all "temp" files in this directory (if any)
        File f = new File(Utility.getDocsDir());
        for (File ff : f.listFiles()) {
            String fnm = ff.getName();
            if (fnm.startsWith("temp")) {
                ff.delete();
            }
        }

    }

    /**
     * Rebuilds the toolbar from the saved order, or from the edition's default order when none is
     * saved. A button is added only when its entry starts with 1 and its alpha is not 0; onCreate
     * sets the compass button's alpha to 0 when there is no magnetometer. Each added button is
     * followed by a zero-width spacer of weight 1, so spare width spreads evenly. Two editions
     * skip the rebuild but still lay out and color the toolbar.
     */
    public void configureToolbar() {

        if (!PLUTO_SAFARI && !SKY_BOX) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String buttonOrder = sp.getString("ToolbarCustomization", currentInstance.getDefaultToolbarBtnOrder());
            // Entries are separated by ';', each a leading '1' (shown) or '0' (hidden) followed by the button tag
            String[] buttonOrderList = null;
            if (buttonOrder != null)
                buttonOrderList = buttonOrder.split(";");

            ViewGroup toolbar = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
            toolbar.removeAllViews();
            if (buttonOrderList != null) {
                for (int j = 0; j < buttonOrderList.length; j++) {
                    String curButtonTag = buttonOrderList[j];
                    if (curButtonTag.length() > 0) {
                        // substring(1) drops the leading 1 or 0 flag to leave the tag.
                        Button button = toolbarButtonWithTag(curButtonTag.substring(1));
                        if (button != null) {
                            if ((button.getAlpha() != 0) && (curButtonTag.startsWith("1"))) {
                                toolbar.addView(button);
                                button.setVisibility(View.VISIBLE);
                                toolbar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                            }
                        }

                    }
                }
            }
        }

        layoutToolbar();
        adjustToolbarColor();
    }

    /**
     * Marks a connection as in progress, names the optional log file, then runs
     * startConnectingScope on a new thread so the blocking open calls stay off the UI thread; that
     * method hands its result to finishConnectingScope on the UI thread.
     */
    public void connectScope() {
        connectingScope = true;
        if (scopeController != null)
            scopeController.updateScopeController();

        if (settings.isScopeSaveLogFile()) {
            File docDir = Utility.getExternalStorageDirForSkySafari();
            GregorianCalendar cal = new GregorianCalendar();
            cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the + 1; e.g. month index 2 is written as 03.
            String logname = String.format("%d-%02d-%02d-%02d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            telComLog = String.format("%s/SkySafariScopeLog-%s.txt", docDir.getAbsolutePath(), logname);
        } else {
            telComLog = "";
        }

        Runnable R = new Runnable() {
            public void run() {
                startConnectingScope();
            }
        };

        Thread connectThread = new Thread(R);
        connectThread.start();
    }


    // Create the documents directories; if any of them is missing and an older
    // copy of our directory exists in external storage, migrate files from it first.

    private void createDocumentsDir() {

        String ourDirName = appExternalStorageName();
        // The older folder name is ours with every '6' replaced by '5'.
        String nonCompatDirName = ourDirName.replace("6", "5");
        File dir = Utility.getExternalStorageDirForSkySafari();
        dir.mkdir();
        File settingsDir = Utility.savedSettingsDir();
        File panoramasDir = Utility.panoramasDir();
        File skyImagesDir = new File(Utility.localSkyImagesDirectory());
        File oldDir = new File(Environment.getExternalStorageDirectory(), ourDirName);

        // Migration runs only when one of the three folders is missing and the old folder exists.
        if (!settingsDir.exists() || !panoramasDir.exists() || !skyImagesDir.exists()) {
            if (oldDir.exists()) {
                migrateFilesFrom(oldDir);
            }
        }

        // Created after the migration, because migrateFilesFrom copies a folder only when its
        // destination does not exist yet.
        settingsDir.mkdir();
        panoramasDir.mkdir();

        File legacyDir = new File(Environment.getExternalStorageDirectory(), nonCompatDirName);
        if (!ourDirName.equals(nonCompatDirName) && (legacyDir.exists())) {
            dir.exists();
        }

    }

    // Create an observation of the selected object and, once it is saved,
    // show it in an ObservationFragment.

    public void createNewObservation() {
        if (!SCParse.doesParse())
            return;

        SkyObjectID objectToObserve = SkyChart.getSelectedObjectID();

        SkyObjectHashMap sohm = SkyObjectHashMap.createWithSkyObjectID(objectToObserve);
        ObservingList obsList = ObservingListsMgr.getHighLightedList();

        // Only attach the observation to the highlighted list if the object is in it
        if ((obsList == null) || (!obsList.contains(sohm)))
            obsList = null;

        final SkyObjectObservation finalSkyObjectObservation = createNewObservationFor(sohm, obsList);

        final ObservingList listForObservation = obsList;
        // The spinner stays up until the save callback runs. On success the observation opens and
        // a highlighted list containing it is refreshed; on failure an alert names the object and
        // gives the error text.
        showActivity(true);
        UserData.currentUserData().addObject(finalSkyObjectObservation, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                showActivity(false);
                if (e == null) {
                    ObservationFragment f = new ObservationFragment();
                    f.currentObservation = finalSkyObjectObservation;
                    CommonFragment.addFragment(f, R.id.mainContentView);


                    if ((listForObservation != null) && (SkySafariActivity.isListHighlighted(listForObservation.getListName()))) {
                        currentInstance.refreshHighlightedList();
                    }

                } else {

                    String errTitle = getString(R.string.observingList_createObservationAlertTitle);
                    String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectToObserve, SkyObject.kObjectNameStyleCatalogThenCommon);

                    String errMsg = String.format(getString(R.string.observingList_cantCreateObservation), objectName) + "\n\n" + e.getLocalizedMessage();
                    Utility.showAlert(SkySafariActivity.this, errTitle, errMsg, null);
                }
            }
        });

    }

    /**
     * Attaches the observation to the most recent session when that session's site lies within 500
     * m of the chart location and the current Julian date is after the session's start and before
     * its end plus 0.25 day, i.e. 6 hours. For example, a session that ended 2 hours (about 0.083
     * day) ago still matches, and its end moves to now. Otherwise a new untitled session is saved,
     * and only after that save succeeds is the observation linked to it and saved again. The
     * observation is returned at once, before any of this saving has finished.
     */
    public SkyObjectObservation createNewObservationFor(SkyObjectHashMap object, ObservingList observingList) {
        ObservingSession session = mostRecentSession();
        double jdAtCreation = SkyChart.getJulianDate();
        if (session != null) {
            // The most recent session is reused only if it is near here and still running
            boolean sessionMatches = false;
            try {
                // Chart latitude and longitude are in radians, while Location expects degrees.
                Location deviceLocation = new Location("");
                deviceLocation.setLatitude(AstroLib.RAD_TO_DEG(SkyChart.getLatitude()));
                deviceLocation.setLongitude(AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));

                Location siteLocation = new Location("");
                ObservingSite site = session.getSite();
                if (site != null && site.getLocation() != null) {
                    siteLocation.setLatitude(site.getLocation().getLatitude());
                    siteLocation.setLongitude(site.getLocation().getLongitude());

                    if (deviceLocation.distanceTo(siteLocation) <= 500.0f) {
                        if (jdAtCreation > session.getStartJD() && jdAtCreation < session.getEndJD() + 0.25) {
                            sessionMatches = true;
                            // Update the session end time to now
                            if (jdAtCreation > session.getEndJD()) {
                                session.setEndJD(jdAtCreation);
                                session.persistForUserData(null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
            }
            // Any exception while reading the site leaves sessionMatches false, so session becomes
            // null and a new session is made below.
            session = sessionMatches ? session : null;
        }
        SkyObjectHashMap skyObject = object;
        SkyObjectObservation newObservation = SkyObjectObservation.createObservation(skyObject, session, observingList, jdAtCreation);
        if (session == null) {
            final SkyObjectObservation finalNewObservation = newObservation;
            final ObservingSession newObservingSession = ObservingSession.createObservingSessionNamed(currentInstance.getString(R.string.generic_untitledSessionName));
            newObservingSession.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        finalNewObservation.setSession(newObservingSession);
                        finalNewObservation.persistForUserData(null);
                    }
                }
            });
        }
        return newObservation;
    }

    /**
     * Acts only when the telescope is open: it stops tilt-to-slew, closes the link, stops the
     * readout timer, and unlocks and zeroes the chart's telescope position. One edition also ends
     * tracking and stops sensor listening. The scope buttons are re-enabled in every case.
     */
    public void disconnectScope() {
        if (Telescope.isTelescopeOpen()) {
            if (settings.isScopeTiltToSlew()) {
                scopeTiltToSlewBtn.stopTiltToSlew();
            }
            Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);
            Telescope.closeTelescope();
            stopScopeTimer();

            if (scopeController != null) {
                scopeController.connectionChanged();
                scopeController.updateScopeController();
            }
            SkyChart.setTelescopeLocked(false);
            SkyChart.setTelescopeRA(0.);
            SkyChart.setTelescopeDec(0.);
            if (SKY_PORTAL) SkyChart.setDrawNakedEyeObjectsOnly(true);
            chartView.setNeedsDisplay();
            if (SKY_BOX) {
                SkyChart.showSelectedObjectLeader(false);
                skyBoxScopeBtn.setSelected(false);
                if (skyBox != null) skyBox.setTrackingActive(false);
                unregisterSensorListeners();
                if (SkyChart.getTelescopeLocked()) {
                    SkyChart.setTelescopeLocked(false);
                }
            }
        }

        if (scopeController != null) {
            scopeController.enableButtons();
        }
    }

    /**
     * Starts a new orbital elements download when none is running and more than 7 days, measured
     * as a Julian date difference, have passed since the last one; a missing timestamp reads as 0,
     * so the first run always downloads. Otherwise local notifications are set up after 10 s.
     */
    public void doOrbitalElementCheck() {
        if (PLUTO_SAFARI) return;

        double lastOrbElementDownloadAt = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(this).getString(LAST_ORBIT_UPDATE_TIME_KEY, "0"));
        double now = AstroLib.AACurrentUTC();
        double timeSinceDownload = now - lastOrbElementDownloadAt;

        if (!ElementsDownloader.updatingOrbitData && timeSinceDownload > 7.) {
            ElementsDownloader downloader = new ElementsDownloader(false);
            ElementsDownloader.setCallback(this);
            downloader.execute();
        } else {
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    NotificationMgr.setUpLocalNotifications();
                }
            }, 10000);
        }
    }

    /**
     * For one edition only: highlights the best objects when nothing useful is selected, then
     * shows at most one of the quick start (while the stored launch count is below 3), the unlock
     * screen or the bright moon alert. The static flags keep each of these to once per process.
     * Returns true when something was shown, and doPostLicenseTasks then skips the rating prompt.
     */
    boolean doPostDownloadSkyBoxTasks() {
        boolean yieldsNewView = false;
        if (SKY_BOX) {
            SkyObjectID currentObject = SkyChart.getSelectedObjectID();
            if (SkyObjectID.isNullSkyObjectID(currentObject) || SkyObjectID.isSunSkyObjectID(currentObject)) {
                // Nothing useful selected: point the user to the object list
                highlightSkyBoxObjectList(true);
            }

            int launchCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("LaunchCount", 0);
            if (launchCount < 3 && !quickStartShown) {
                quickStartShown = true;
                SkyBoxQuickStartFragment skyBoxQuickStart = new SkyBoxQuickStartFragment();
                skyBoxQuickStart.inStartupMode = true;
                CommonFragment.addFragment(skyBoxQuickStart, R.id.mainContentView);
                yieldsNewView = true;
            } else if (!unlockShown && !SkyBoxUnlockFragment.isUnlocked()) {
                unlockShown = true;
                showSkyBoxUnlockIfNeeded();
                yieldsNewView = true;
            } else if (!brightMoonAlertShown && SkyChart.isTheMoonBright()) {
                brightMoonAlertShown = true;
                Utility.showAlert(this, getString(R.string.skyBox_brightMoonTitle), getString(R.string.skyBox_brightMoonMsg), null);
                yieldsNewView = true;
            }
        }
        return yieldsNewView;
    }

    /**
     * Runs after the license check, or straight from onCreate for editions and modes without one.
     * It starts the asset download if needed, then returns early until the assets are downloaded
     * or when there is no network connection.
     */
    void doPostLicenseTasks() {
        // Start the asset download if necessary.
        SkySafariData.getInstance().assetDownloadStartIfNecessary(this);

        // Skip all this if the assets aren't downloaded yet
        if (!SkySafariData.getInstance().assetsDownloaded()) return;

        if (!Utility.hasNetworkConnection(this, false)) return;

        checkForAnnouncement();

        // Determine whether we need to ask the user to rate the app;
        // some editions never ask, and Sky Box asks only if it showed nothing else
        boolean needToRequestRating;
        if (SKY_BOX) {
            needToRequestRating = !doPostDownloadSkyBoxTasks();
        } else {
            needToRequestRating = !STAR_SEEK && !STELLA_ACCESS && !SKY_WEEK && !SKY_PORTAL && !STARRY_NIGHT_EDU && !PLUTO_SAFARI;
        }

        // Don't ask in view settings mode or SkyWeek mode
        if (needToRequestRating && !viewSettingsMode && !skyWeekMode) {
            doRatingAlert();
        }
    }

    /**
     * A stored threshold of 0 means none has been set yet, and it is treated as 5, so the alert
     * first appears once the launch count reaches 5. Rate now and don't ask again both set the
     * threshold to Integer.MAX_VALUE, so the alert never shows again. Ask later sets it to the
     * launch count plus 5, e.g. 8 + 5 = 13.
     */
    private void doRatingAlert() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int launchCount = sharedPreferences.getInt("LaunchCount", 0);
        int ratePromptCount = sharedPreferences.getInt("AskToRateLaunchCount", 0);
        if (ratePromptCount == 0) {
            // Not set yet: wait until the user has launched the app 5 times before we prompt
            ratePromptCount = 5;

            editor.putInt("AskToRateLaunchCount", ratePromptCount);
        }
        if (ratePromptCount <= launchCount) {
            final AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (which == DialogInterface.BUTTON_NEGATIVE) { // Don't ask again
                        editor.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) { // Open app page in store
                        editor.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                        Utility.rateApp(SkySafariActivity.this);
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Ask again in a few launches
                        int askLater = sharedPreferences.getInt("AskToRateLaunchCount", 0);
                        askLater = sharedPreferences.getInt("LaunchCount", 0) + LAUNCHES_BETWEEN_ASK_TO_RATE;
                        editor.putInt("AskToRateLaunchCount", askLater);
                    }
                    editor.commit();
                }
            };
            String title = String.format(getString(R.string.generic_app_rateformat), appName());
            String msg = String.format(getString(R.string.generic_app_pleaseratemessage), appName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.generic_app_ratenow, listener);
            builder.setNeutralButton(R.string.generic_app_asklater, listener);
            builder.setNegativeButton(R.string.generic_app_dontaskagain, listener);

            // All done; display the alert:
            AlertDialog alert = builder.create();
            alert.show();
            Utility.colorizeDialog(alert);
        }
    }

    /**
     * When logged in, one edition tells LoginManager to end the session before the activity
     * finishes; onDestroy does the same.
     */
    @Override
    public void finish() {
        if (STARRY_NIGHT_EDU && LoginManager.isLoggedIn()) {
            LoginManager.execute("end");
        }
        super.finish();
    }

    /**
     * Runs on the UI thread after startConnectingScope and acts on telError. 0 continues with
     * type-specific setup, -10 reports a wireless failure, and anything else closes the telescope
     * and reports that it does not respond. It always clears reconnectScope and connectingScope at
     * the end and refreshes the scope controller.
     */
    private void finishConnectingScope() {
        boolean reconnectResumedOK = (telError == 0);
        int scopeType = Telescope.getTelescopeType();
        if (reconnectResumedOK) {
            boolean couldConnectScopeOK = true;
            // An encoder type that reports 0 steps per revolution on either axis is treated as a
            // failed connection and closed.
            if (ScopeType.TANGENT_BBOX <= scopeType && scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR || scopeType == ScopeType.SITECH_CONTROLLER) {
                if (Telescope.getAzmEncoderStepsPerRev() == 0 || Telescope.getAltEncoderStepsPerRev() == 0) {
                    String msg = appName() + getString(R.string.skysafari_encoderstepsrevolutionerror);
                    Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
                    Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
                    couldConnectScopeOK = false;
                    Telescope.closeTelescope();
                }
            }
            if (couldConnectScopeOK) {
                Utility.playSound(this, R.raw.scope_connect, 1.0f, settings);
                if (scopeController != null) {
                    scopeController.connectionChanged();
                }
                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    // Tracking setting 2 maps to rate 1 and setting 3 to rate 2; any other setting
                    // maps to 0. Tracking is turned on for any setting except 0, so setting 1
                    // tracks at rate 0.
                    int trackingRate = 0;
                    int celeTrackingRate = settings.getScopeCETrackingRate();
                    switch (celeTrackingRate) {
                        case 2:
                            trackingRate = 1;
                            break;
                        case 3:
                            trackingRate = 2;
                            break;
                    }
                    // Alignment type 0 gives position 0; any other type gives 1.
                    int position = settings.getScopeCEAlignmentType() == 0 ? 0 : 1;
                    TelescopeConfig telconfig = new TelescopeConfig();
                    Telescope.getTelescopeConfiguration(telconfig);
                    boolean canStarSense = (telconfig.telCanDoStarSenseB || telconfig.telCanDoStarSenseAutoGuiderB);
                    // The camera wedge option applies when the mount reports that capability;
                    // otherwise the plain wedge option is used.
                    boolean enableStarSense = (canStarSense && settings.isScopeCEStarSenseWedgeEnabled())
                            || (!canStarSense && settings.getScopeCEWedgeAlignment());
                    telError = Telescope.celestronOnConnect(celeTrackingRate != 0, trackingRate, position, settings.isScopeCECordWrapEnabled(), settings.getScopeCESlewLimitMin(), settings.getScopeCESlewLimitMax(), settings.isScopeCETrackRAOnly(), enableStarSense, settings.isScopeCEStarSenseUsePreciseGoto());
                    scopeController.connectionChangedB();
                }
                // With a focus motor, the stored limits are refreshed (0 and 60000 remain if the
                // call leaves the values unchanged) and the position is read when the focuser is
                // calibrated. An uncalibrated focuser that is not calibrating prompts the user to
                // start calibration.
                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    if (Telescope.doesFocusMotor()) {
                        MutableInt min = new MutableInt(0);
                        MutableInt max = new MutableInt(60000);
                        Telescope.celestronAuxFocuserGetMinMaxPositions(min, max);
                        settings.setScopeFocusMotorPositionMin(min.value);
                        settings.setScopeFocusMotorPositionMax(max.value);
                        if (Telescope.celestronAuxFocuserIsCalibrated()) {
                            MutableInt pos = new MutableInt(settings.getScopeFocusMotorPosition());
                            Telescope.celestronAuxFocuserGetPosition(pos);
                            settings.setScopeFocusMotorPosition(pos.value);
                        }
                        if (!Telescope.celestronAuxFocuserIsCalibrated() && !Telescope.celestronAuxFocuserIsCalibrating()) {
                            // Focuser is not calibrated; ask the user if they want to calibrate.
                            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) { // Calibrate only if user pressed OK
                                        Telescope.celestronAuxFocuserStartCalibration();
                                    }
                                }
                            };
                            Utility.showAlertOKCancel(this,
                                    getString(R.string.focuser_not_calibrated_alert_title),
                                    getString(R.string.focuser_not_calibrated_alert_message),
                                    getString(R.string.focuser_not_calibrated_alert_ok_button),
                                    getString(R.string.focuser_not_calibrated_alert_cancel_button),
                                    buttonListener);
                        }
                    }
                    // A readout rate of 2 makes the scope timer fire every 1000 / 2 = 500 ms.
                    settings.setScopeReadoutRate(2);
                    // A mount that still needs alignment starts the readout timer without locking
                    // the chart; an aligned mount pans the chart to the telescope instead.
                    if (scopeController.getCENeedsAlignment()) {
                        scopeController.updateAlignStatus();
                        SkyChart.setTelescopeLocked(false);
                        startScopeTimer();
                    } else {
                        chartView.startPanToTelescope();
                    }
                    SkyChart.setDrawNakedEyeObjectsOnly(false);
                } else if (settings.getScopeType() == ScopeType.CELESTRON_SKY_BOX) {
                    if (SKY_BOX) {
                        skyBoxScopeBtn.setSelected(true);
                    }
                    if (skyBox != null) {
                        skyBox.setTrackingActive(true);
                    }
                    registerSensorListeners();
                    SkyChart.setSelectedObjectLocked(false);

                    chartView.setNeedsDisplay();
                    if (!SkyChart.getTelescopeLocked()) {
                        SkyChart.setTelescopeLocked(true);
                    }
                    if (SkyChart.getCoordinates() != kHorizon) {
                        SkyChart.setCoordinates(kHorizon);
                    }
                    if (SkyBoxUnlockFragment.getSkyBoxTelescopeModel() != null) {
                        SkyBox.setSkyBoxTelescopeFields(SkyBoxUnlockFragment.getSkyBoxTelescopeModel());
                    } else {
                        Log.e("SkySafari", "No telescope model selected");
                    }
                } else {
                    chartView.startPanToTelescope();
                }
            }
        } else if (telError == -10) {
            // Wireless connection error
            String msg;
            if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                msg = appName() + getString(R.string.skysafari_wirelessconnperscopeerror);
            } else {
                msg = appName() + getString(R.string.skysafari_wirelessconnectionbluetootherror);
            }
            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        } else {
            // Failure: make sure telescope is closed
            if (Telescope.isTelescopeOpen()) {
                Telescope.closeTelescope();
            }
            String msg = appName() + getString(R.string.skysafari_scopenotrespondingerror);
            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }
        reconnectScope = false;
        connectingScope = false;
        if (scopeController != null) {
            scopeController.enableButtons();
            scopeController.updateScopeController();
        }
    }

    /**
     * One time flow step: under the renderer lock it moves the Julian date by timeFlowSign ×
     * timeFlowAmt days and gives the chart the same animation step so object paths update. For
     * example, hour units with multiplier 2 flowing forward advance 2/24 ≈ 0.0833 day per tick.
     */
    private void flowTime() {
        if (paused) {
            return;
        }
        synchronized (chartView.renderer) {
            double timeFlowAmt = timeFlowAmt(settings.getTimeFlowIndex());

            double jd = SkyChart.getJulianDate();
            setJulianDate(jd + timeFlowSign * timeFlowAmt);

            SkyChart.setNeedsComputation(true);
            SkyChart.setAnimationTimeStep((double) timeFlowSign * timeFlowAmt);
            SkyChart.updateObjectPaths(true);
        }
    }

    public void fovChanged() {
        updateHUD();
    }

    /**
     * Default order in the ';'-separated, 1/0-prefixed form that configureToolbar parses. Editions
     * not listed get an empty string, which yields an empty toolbar.
     */
    public String getDefaultToolbarBtnOrder() {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
            return "1" + getString(R.string.searchBtnId) + ";" + "0" + getString(R.string.infoBtnId) + ";"
                    + "0" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.selectionBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.observeBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.scopeBtnId) + ";"
                    + "0" + getString(R.string.focuserBtnId) + ";"
                    + "1" + getString(R.string.tonightBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.calendarBtnId) + ";"
                    + "1" + getString(R.string.shareBtnId) + ";"
                    + "1" + getString(R.string.liveskyBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else if (SKY_SAFARI_LITE) {
            return "1" + getString(R.string.apolloMissionsBtnId) + ";"
                    + "1" + getString(R.string.cosmosCollectionBtnId) + ";"
                    + "1" + getString(R.string.searchBtnId) + ";"
                    + "0" + getString(R.string.infoBtnId) + ";"
                    + "0" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.selectionBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.tonightBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.calendarBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else if (SKY_PORTAL) {

            return "1" + getString(R.string.searchBtnId) + ";"
                    + "1" + getString(R.string.infoBtnId) + ";"
                    + "1" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.scopeBtnId) + ";"
                    + "1" + getString(R.string.focuserBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else {
            return "";
        }
    }

    /**
     * Reads up to the first 100 characters as UTF-8, trims them and matches the header words.
     * Returns .skyset or .skylist, or an empty string for anything else or on any read error.
     */
    private String getFileType(Uri fileUri) {
        // Determine the file type from the start of the file's contents
        String fType = "";
        try {
            InputStream istream = getContentResolver().openInputStream(fileUri);
            InputStreamReader reader = new InputStreamReader(istream, "UTF-8");
            char[] fTypeStrArray = new char[100];
            int numChars = reader.read(fTypeStrArray); // Returns the number actually read, or -1 at end of stream
            String fTypeStr = new StringBuilder().append(fTypeStrArray, 0, Math.max(numChars, 0)).toString().trim();
            if (fTypeStr.startsWith("SkySafariSettingsVersion")) fType = ".skyset";
            else if (fTypeStr.startsWith("SkySafariObservingListVersion"))
                fType = ".skylist";
            reader.close();
            istream.close();
        } catch (IOException e) {
        }
        return fType;
    }

    /**
     * Returns the multiplier button text up to the first space, i.e. the number without its unit,
     * e.g. "2 hours" gives "2". Editions without a typed multiplier return an empty string.
     */
    public String getTimeFlowMultiplierStr() {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STARRY_NIGHT_EDU || STAR_SEEK || STELLA_ACCESS || SKY_WEEK) {
            String timeFlowStr = "";
            String[] timeFlowStrParts = timeFlowMultiplierBtn.getText().toString().split(" ");
            if (timeFlowStrParts.length > 0) {
                timeFlowStr = timeFlowStrParts[0];
            }
            return timeFlowStr;
        } else {
            return "";
        }
    }

    public boolean isTelescopeOpen() {
        return Telescope.isTelescopeOpen();
    }

    public boolean isSecondaryViewer() {
        return viewSettingsMode || skyWeekMode;
    }

    public Settings getSettings() {
        return settings;
    }

    public View getStatusView() {
        return statusBar;
    }

    public boolean isTimeFlowUnitsViewVisible() {
        return timeFlowUnitsController != null
                && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE;
    }

    /**
     * Leaving orbit mode pans to a null object id; the button visibility then matches
     * adjustButtonVisibility outside orbit mode.
     */
    private void goHomeToEarth() {
        if (SkyChart.inOrbitMode()) {
            chartView.startPanToSelectedObject(null, settings.isShowAnimation());
            zoomInBtn.setVisibility(View.VISIBLE);
            zoomOutBtn.setVisibility(View.VISIBLE);
            if (!PLUTO_SAFARI) currentListBtn.setVisibility(hasCurrentList ? View.VISIBLE : View.GONE);
            flyInBtn.setVisibility(View.GONE);
            flyOutBtn.setVisibility(View.GONE);
            homeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Faintest deep-sky magnitude by edition: 15 for three editions, 21 for one and 12 for the
     * rest.
     */
    public static float getMaxDeepSkyMagnitude() {
        if (SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS) return 15.0f;
        else if (SKY_SAFARI_PRO) return 21.0f;

        return 12.0f;
    }

    public static float getMaxStarMagnitude() {
        if (SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS) return 12.5f;
        else if (SKY_SAFARI_PRO) return 17.5f;

        return 9.5f;
    }

    @Override
    public void handleDataEvent(String eventType) {
        // Once user data has finished loading, refresh lists and import legacy settings
        if (eventType.equals(UserData.DATA_LOAD_FINISHED)) {
            updateOneSignalWithParseInfo();
            refreshHighlightedList();
            ObservingListsMgr.scanForObservingLists();
            SavedSettingsMgr.scanForSavedSettings();
            // Legacy equipment and locations are imported only once settings exist.
            if (settings != null) {
                settings.importLegacyEquipment();
                settings.importLegacyLocations();
            }
        }
    }

    /**
     * Reads the secondary-viewer flags from the extras, then identifies the file type from its
     * header. A settings file from a content or file URI is copied into the cache; if assets are
     * present it is loaded and deleted at once, otherwise its path waits in
     * settingsFileFromIntent. A copy failure falls back to default settings with a toast.
     * Observing lists pass without action, and any other type gets an alert.
     */
    private void handleIntent(Intent intent) {
        String protocol = intent.getScheme();
        Uri uri = intent.getData();
        viewSettingsMode = intent.getBooleanExtra("ViewSettingsMode", false);
        skyWeekMode = intent.getBooleanExtra("SkyWeekMode", false);
        String filePath;
        String sName = getFileType(uri);
        // Only content and file URIs are read; a settings file under any other scheme is ignored.
        if (sName.equals(".skyset")) {
            if (protocol.equals("content") || protocol.equals("file")) {
                try {
                    filePath = getCacheDir() + "/importedSettings.skyset";
                    try (InputStream input = getContentResolver().openInputStream(uri);
                         OutputStream output = new FileOutputStream(filePath)) {
                        Utility.copy(input, output);
                    }
                    if (SkySafariData.getInstance().assetsDownloaded()) {
                        File f = new File(filePath);
                        settings.readFromFile(f);
                        f.delete();
                    } else settingsFileFromIntent = filePath;
                } catch (IOException ex) {
                    Toast.makeText(
                                    this,
                                    R.string.skysafari_nofilefoundusedefaults,
                                    Toast.LENGTH_LONG)
                            .show();
                    settings.readFromDefaults();
                }
            }
        } else if (!sName.equals(".skylist"))
            Utility.showAlert(
                    this,
                    getString(R.string.skysafari_importdata),
                    getString(R.string.skysafari_unknownfiletype),
                    null);
    }

    /**
     * Compares with the stored highlighted list name; a null name is never highlighted.
     */
    public static boolean isListHighlighted(String listName) {
        if (listName != null) {
            Context ctx = CommonActivity.currentActivity;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String hilitedListName = prefs.getString("HighlightedListName", "");
            return listName.equals(hilitedListName);
        }
        return false;
    }

    /**
     * Builds the themed popup for the list button; the galaxy view item is offered only when that
     * feature is included in the edition or bought. onMenuItemClick handles the choice.
     */
    private void handleListBtn() {
        Context ctx = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.getString("HighlightedListName", "");

        Context theme =
                new ContextThemeWrapper(
                        this,
                        SkySafariActivity.isNightVision()
                                ? R.style.NightVisionPopupTheme
                                : R.style.OnyxPopupTheme);

        PopupMenu listMenu = new PopupMenu(theme, currentListBtn);
        listMenu.getMenu().add(0, SHOW_CURRENT_LIST, 0, R.string.skysafari_showlist);
        listMenu.getMenu().add(0, UNHIGHLIGHT_LIST, 0, R.string.skysafari_unhilightlist);
        listMenu.getMenu().add(0, SELECT_NEXT_OBJECT, 0, R.string.skysafari_selectnextobject);
        listMenu.getMenu().add(0, SURPRISE_ME, 0, R.string.skysafari_surpriseobject);
        if (SKY_SAFARI_PRO
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari6plus.galaxyview")
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.galaxyview")) {
            listMenu.getMenu().add(0, SHOW_LIST_IN_GALAXY_VIEW, 0, R.string.skysafari_showlistingalaxyview);
        }
        listMenu.setOnMenuItemClickListener(this);
        listMenu.show();
    }

    /**
     * Shows the unlock screen first if needed; if connected, disconnects. Otherwise, unless the
     * camera fragment is already open, it asks whether the scope is still aligned: yes connects,
     * no opens the camera to align, and cancel does nothing. The button stays disabled until the
     * dialog is dismissed, so it cannot open a second dialog.
     */
    private void handleSkyBoxScopeBtn() {
        if (!SkyBoxUnlockFragment.isUnlocked()) {
            showSkyBoxUnlockIfNeeded();
        } else if (Telescope.isTelescopeOpen()) {
            disconnectScope();
        } else if (SkyBoxCameraFragment.currentInstance == null) {
            // if fragment is already open, do nothing
            skyBoxScopeBtn.setEnabled(false);
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                connectScope();
                            }
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                showCamera(true);
                            }
                        }
                    };
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(appName());
            build.setMessage(getString(R.string.skyBox_needsAlignmentMsg));
            build.setPositiveButton(getString(R.string.skyBox_stillAlignedButton), listener);
            build.setNegativeButton(getString(R.string.skyBox_needsAlignmentButton), listener);
            build.setNeutralButton(getString(R.string.generic_app_cancel), listener);
            build.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            skyBoxScopeBtn.setEnabled(true);
                        }
                    });
            AlertDialog alert = build.create();
            alert.show();

            Utility.colorizeDialog(alert);
        }
    }

    /**
     * True when external storage is mounted. With showErrorDialog set and no storage, shows an
     * alert whose only button ends the process.
     */
    public boolean hasSDCard(boolean showErrorDialog) {
        boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if ((!hasSDCard) && (showErrorDialog)) {
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(-1);
                        }
                    };
            String msg = String.format(getString(R.string.skysafari_nosdcarderror));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.skysafari_dataproblem);
            builder.setMessage(msg);
            builder.setNeutralButton(R.string.generic_app_quit, listener);

            AlertDialog alert = builder.create();
            alert.show();
            Utility.colorizeDialog(alert);
        }
        return hasSDCard;
    }

    /**
     * Hides every chart button and closes the time flow panel; used after an image or movie has
     * taken over the chart.
     */
    private void hideButtonsAndTimeFlow() {
        zoomInBtn.setVisibility(View.GONE);
        zoomOutBtn.setVisibility(View.GONE);
        currentListBtn.setVisibility(View.GONE);
        flyInBtn.setVisibility(View.GONE);
        flyOutBtn.setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
        if (timeFlowView.getVisibility() == View.VISIBLE) {
            toggleTimeFlow(false);
        }
    }

    /**
     * When any fragment is on the back stack, calls CommonFragment.popToFragmentNamed(null) and
     * returns true. Toolbar handlers return when it is true, so their tap only closes what is
     * open.
     */
    private boolean hideFragments() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            CommonFragment.popToFragmentNamed(null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the highlights, asks the chart for up to 1000 best objects for the current telescope
     * model's difficulty mask, names them and highlights them. A new object is selected when
     * bSelect is true, or when the current selection is the sun or below 0° altitude; the first
     * result that is neither the sun nor the moon is chosen, and nothing changes when none
     * qualifies.
     */
    private void highlightSkyBoxObjectList(boolean bSelect) {
        SkyChart.setHilitedObjects(null, 0);
        SkyObjectID hiliteID = null;
        boolean foundObject = false;
        int nArraySize = 1000;
        SkyObjectID array[] = new SkyObjectID[nArraySize];

        String telescopeModel = SkyBoxUnlockFragment.getSkyBoxTelescopeModel();
        int maskFlags = SkyBox.getSkyBoxDifficultiesMaskForModel(telescopeModel);
        int count = SkyChart.findSkyBoxBestObjects(maskFlags, array, nArraySize);
        for (int i = 0; i < count; i++) {
            SkyObjectID object = array[i];
            object.name = SkyChart.getSkyObjectName(object, true);
            SkyChart.setHilitedObjects(array, count);
            SkyChart.setDrawHilitedObjectCircles(true);
            SkyChart.setDrawHilitedObjectLabels(true);
        }
        SkyObject selObject = SkyChart.getSelectedObject();
        // Select a new object if asked to, or if the current one is the Sun or below the horizon
        if ((selObject != null
                        && (SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID())
                                || (SkyChart.getObjectAltitude(selObject.getcSkyObjectPtr())
                                        < AstroLib.DEG_TO_RAD(0))))
                || bSelect) {
            for (int i = 0; i < count; i++) {
                SkyObjectID object = array[i];
                if (SkyObjectID.isSunSkyObjectID(object)
                        || SkyObjectID.isMoonSkyObjectID(object)) continue;
                hiliteID = object;
                foundObject = true;
                break;
            }

            if (foundObject) {
                SkyChart.setSelectedObject(hiliteID);
                updateSelectedObject();
            }
        }
    }

    /**
     * Puts the chart view at index 0 of its holder, beneath any overlays, and sets shadersID to 0
     * so the renderer sets its shaders up again, as uninstallChartView also does.
     */
    public void installChartView(ChartView chartView) {
        this.chartView = chartView;
        ViewGroup.LayoutParams currentParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chartViewHolder.addView(chartView, 0, currentParams);
        chartView.renderer.shadersID = 0;
    }

    /**
     * Counts the visible buttons. If buttons × 54 × scaledDensity is wider than the screen, the
     * group wraps its content so the toolbar scrolls; otherwise it spans the screen width. For
     * example, 12 buttons at density 3 need 1944 px, more than 1080, so they wrap.
     */
    private void layoutToolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        final ViewGroup button_group = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
        if (button_group != null) {
            int childCount = button_group.getChildCount();
            int button_count = 0;
            for (int i = 0; i < childCount; i++) {
                View v = button_group.getChildAt(i);
                if ((v instanceof Button) && (v.getVisibility() == View.VISIBLE)) button_count++;
            }
            ViewGroup.LayoutParams params = button_group.getLayoutParams();
            if (((button_count * TOOLBAR_BTN_WIDTH) * metrics.scaledDensity) > width)
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else params.width = width;
            button_group.setLayoutParams(params);
        }
    }

    /**
     * Fades a black overlay in, reads the settings file while the screen is black, then fades out
     * and runs onFinished. A call made during a running fade retries every 1000 ms until the flag
     * clears. The fade animations are shared with showImageInChart and playMovieInChart, and each
     * of these calls replaces their listeners.
     */
    public void loadSettingsWithFade(final String settingsPath, final Runnable onFinished) {
        final SkySafariActivity me = this;
        if (loadingSettingsWithFade) {
            System.out.println(" !!!!!! Delayed loading of settings !!!!!!!");
            Utility.runAfterDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            me.loadSettingsWithFade(settingsPath, onFinished);
                        }
                    },
                    1000);
            return;
        }
        loadingSettingsWithFade = true;
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        Animation.AnimationListener listenerIn =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Screen is black now: load the settings, then fade back in
                        blackView.setAlpha(1.0f);
                        chartView.setVisibility(View.VISIBLE);
                        settings.readFromFile(new File(settingsPath));
                        blackView.startAnimation(fadeOutAnim);
                        removeImageInChart(false);
                        removeMovieInChart(false);
                    }
                };

        Animation.AnimationListener listenerOut =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blackView.setAlpha(0.0f);
                        chartViewHolder.removeView(blackView);
                        skyGuideBtn.setEnabled(true);
                        if (onFinished != null) onFinished.run();
                        loadingSettingsWithFade = false;
                    }
                };

        fadeInAnim.setAnimationListener(listenerIn);
        fadeOutAnim.setAnimationListener(listenerOut);

        blackView.startAnimation(fadeInAnim);
    }

    /**
     * Refreshes the location label, and keeps the telescope's location in step while no telescope
     * is open. When the home object is a planet whose number is not 3, that planet's name replaces
     * the site name. Tablets and one edition add formatted latitude and longitude. With settings
     * not loaded, in orbit mode or in one edition the label is cleared instead. The date labels
     * are refreshed afterwards.
     */
    public void locationChanged() {
        if ((settings != null) && (settings.isSettingsLoaded()) && !SkyChart.inOrbitMode() && !SKY_BOX) {
            String locName = settings.getLocationName();
            SkyObject homeObject = SkyChart.getHomeObject();
            if (homeObject != null) {
                Planet planetObject = SkyObject.GetPlanetPtr(homeObject.getcSkyObjectPtr());
                if (planetObject != null) {
                    long number = planetObject.getNumber(planetObject.getcSkyObjectPtr());
                    if (number != 3) {
                        String s = planetObject.getName(planetObject.getcSkyObjectPtr());
                        locName = s;
                    }
                }
            }
            double longitude = SkyChart.getLongitude();
            double latitude = SkyChart.getLatitude();
            if (SkyChart.doAutoDaylightTime()) {
                int lastTransition = 0;
                lastTransition = SkyChart.daylightTimeRuleForLocation(longitude, latitude);
                SkyChart.setDaylightTimeRule(lastTransition);
            }
            if (!Telescope.isTelescopeOpen()) {
                Telescope.setLonLatZone(longitude, latitude, SkyChart.getCurrentTimeZone());
            }
            if (!SKY_SAFARI_LITE) {
                if (isRunningOnTablet(this) || STARRY_NIGHT_EDU) {
                    // & ~1 clears the lowest bit of each coordinate format value before
                    // formatting.
                    int lfmt = SkyChart.getLongitudeFormat() & ~1;
                    int bfmt = SkyChart.getLatitudeFormat() & ~1;
                    String s1 = SkyChart.formatLongitude(longitude, lfmt);
                    String s2 = SkyChart.formatLatitude(latitude, bfmt);
                    locationLabel.setText(String.format("%s  %s %s", locName, s2, s1));
                } else {
                    locationLabel.setText(locName);
                }
            } else {
                locationLabel.setText(locName);
            }
        } else {
            if (locationLabel != null) {
                locationLabel.setText("");
            }
        }
        timeDateChanged();
        chartView.setNeedsDisplay();
        validLocation = true;
        if (SKY_BOX) highlightSkyBoxObjectList(false);
    }

    @Override
    public void loginChanged() {
        SkyChart.setDrawNakedEyeObjectsOnly(!LoginManager.isLoggedIn());
    }

    /**
     * Migrates from a folder in the app's external files directory whose name is ours with '6'
     * replaced by '5'.
     */
    final void migrateFiles() {
        String externalStorageName = appExternalStorageName();
        final String legacyApp = externalStorageName.replace("6", "5");
        File externalDir = Utility.getExternalFilesDirFromActivity(this);
        File oldDir = new File(externalDir, legacyApp);
        migrateFilesFrom(oldDir);
    }

    /**
     * Moves the Saved Settings, Horizon Panoramas and SkyImages folders, each only when the source
     * exists and the destination does not, copying every entry and then deleting its source. Two
     * named files are copied and deleted whenever present. Failed deletes are printed and skipped;
     * any other exception stops the remaining steps. Saved settings are rescanned at the end.
     */
    private void migrateFilesFrom(File migrateFromDir) {
        try {

            File destDir = Utility.savedSettingsDir();
            File srcDir = new File(migrateFromDir, "Saved Settings");
            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            destDir = Utility.panoramasDir();
            srcDir = new File(migrateFromDir, "Horizon Panoramas");

            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            destDir = new File(Utility.localSkyImagesDirectory());
            srcDir = new File(migrateFromDir, "SkyImages");

            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            destDir = Utility.getExternalStorageDirForSkySafari();
            String[] destNames = new String[] {"Celestron.dat", "History.txt"};
            for (int i = 0; i < destNames.length; i++) {
                File src = new File(migrateFromDir, destNames[i]);
                File dest = new File(destDir, destNames[i]);
                if (src.exists()) {
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            SavedSettingsMgr.scanForSavedSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the session with the latest start Julian date not after the chart's date, or null
     * without Parse or when there is none; e.g. with sessions starting at JD 10, 20 and 30 and the
     * chart at 25, the one at 20.
     */
    public ObservingSession mostRecentSession() {
        if (!SCParse.doesParse()) return null;
        double now = SkyChart.getJulianDate();
        ObservingSession ret = null;
        for (ObservingSession s : UserData.currentUserData().getObservingSessions()) {
            double jd = s.getStartJD();
            if ((jd <= now) && ((ret == null) || (jd > ret.getStartJD()))) {
                ret = s;
            }
        }
        return ret;
    }

    /**
     * Adds the selected object unless the list already contains it. Success shows a message that
     * closes itself after 3000 ms, and a duplicate shows an alert. A highlighted list is refreshed
     * so the chart shows the new member.
     */
    @Override
    public void observingListPicked(ObservingList olist) {
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        SkyObjectHashMap currObj = SkyObjectHashMap.createWithSkyObjectID(selID);
        String objName = SkyChart.getSkyObjectName(selID, true);
        if (!olist.contains(currObj)) {
            olist.addSkyObject(currObj, true);
            if (isListHighlighted(olist.getListName())) {
                refreshHighlightedList();
            }
            String msg = String.format(getString(R.string.skysafari_addToListMsgSuccess), objName, olist.getTitle());
            Utility.showAlertWithoutButtons(this, null, msg, 3000);
        } else {
            String title = getString(R.string.skysafari_addToListTitleFail);
            String msg = String.format(getString(R.string.skysafari_addToListMsgFail), objName, olist.getTitle());
            Utility.showAlert(this, title, msg, null);
        }
    }

    protected void notImplemented() {
        Toast.makeText(this, R.string.skysafari_notImplemented, Toast.LENGTH_LONG).show();
    }

    /**
     * 2002 is SCHEDULE_EXACT_ALARM_REQUEST, used when NotificationMgr opens the alarm permission
     * screen. RESULT_OK reschedules the notifications; anything else turns them off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2002) {
            if (resultCode == RESULT_OK) {
                NotificationMgr.setUpLocalNotifications();
            } else {
                NotificationMgr.handleAlarmPermissionDenied();
            }
        }
    }

    /**
     * With no fragments open, back exits: some editions, secondary viewers and a chart not yet
     * drawn exit at once, while the rest ask first and close the telescope on exit. With fragments
     * open, back pops the top one; if that uncovers a SettingsMainFragment in master-child layout,
     * that one is popped too, so a single press leaves the two-pane settings.
     */
    @Override
    public void onBackPressed()
        {
        // Check for any open popups -- if present, just close those
        FragmentManager fragmentManager = getFragmentManager();
        final int popupStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (popupStackEntryCount == 0) {

            // No popup present; allow user to exit app
            if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode || !haveDrawnChart)     // Don't ask in these modes or before the chart has been drawn
                finish();
            else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            // Disconnect or close the telescope before exiting
                            if (SKY_BOX)
                                disconnectScope();
                            else if (Telescope.isTelescopeOpen())
                                Telescope.closeTelescope();
                            finish();
                        }
                    }
                };
                AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
                exitDialogBuilder.setTitle(R.string.skysafari_exitapp);
                exitDialogBuilder.setMessage(String.format (getString(R.string.skysafari_exitappdoublecheck), appName()));
                exitDialogBuilder.setNegativeButton(getString(R.string.generic_app_cancel), listener);
                exitDialogBuilder.setPositiveButton(R.string.generic_app_exit, listener);
                AlertDialog dialog = exitDialogBuilder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);
            }
        }
        else {
            if (ignoreBackButton == false) {
                // Remove current popup from screen
                CommonFragment.popFragment();
                // If we've now revealed a SettingsMainFragment in master-child layout,
                // pop that fragment as well
                FragmentManager fragManager = currentInstance.getFragmentManager();
                int backStackCount = fragManager.getBackStackEntryCount();
                if (backStackCount > 0) {
                    FragmentManager.BackStackEntry entry = fragManager.getBackStackEntryAt(backStackCount - 1);
                    String tag = entry.getName();
                    if (tag != null) {
                        Fragment fragment = fragManager.findFragmentByTag(tag);
                        if (fragment != null) {
                            if (fragment instanceof  SettingsMainFragment) {
                                SettingsMainFragment frag = ((SettingsMainFragment) fragment);
                                if (frag.isMasterChildLayout())
                                    CommonFragment.popFragment();
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Dispatches clicks from every view that registered this activity, comparing views by
     * identity; handlers that open panels check hideFragments first.
     */
    @Override
    public void onClick(View v) {
        if (v == skyGuideBtn) {
            if (skyGuideController != null)
                toggleSkyGuide();
        }
        else if (v == cosmosCollectionBtn) {
            showCosmosCollection();
        }
        else if (v == apolloMissionsBtn) {
            showApolloMissionsStore();
        }
        else if (v == searchBtn)
            showSearch();
        else if (v == skyBoxSearchBtn)
            showSearch();
        else if (v == infoBtn)
            showObjectInfo();
        else if (v == selectionBtn)
            showSelectionMenu();
        else if (v == observeBtn)
            showObserveMenu();
        else if (v == settingsBtn)
            showSettings();
        else if (v == timeFlowBtn)
            toggleTimeFlow(true);
        else if (v == scopeBtn)
            toggleScopeControl(true);
        else if (v == focuserBtn)
            showFocuserControl();
        else if (v == centerBtn)
            centerSelectedObject();
        else if (v == nightVisionBtn)
            toggleNightVision();
        else if (v == compassBtn) {
            if (!compassOn)     // Remember that the compass was turned on from the button
                compassOnFromButton = true;
            toggleCompass(true);
        }
        else if (v == tonightBtn)
            showTonightAtAGlance();
        else if (v == helpBtn)
            showHelp();
        else if (v == calendarBtn)
            showCalendar();
        else if (v == tonightBtn)
            showTonightAtAGlance();
        else if (v == skyBoxTonightBtn)
            showTonightAtAGlance();
        else if (v == homeBtn)
            goHomeToEarth();
        else if (v == currentListBtn) {
            // View serves both as List btn and Time Flow button
            // Clicking acts like Time Flow button for Pluto Safari
            if (PLUTO_SAFARI)
                toggleTimeFlow(true);
            else
                handleListBtn();
        }
        else if (v == toggleToolbarBtn)
            toggleToolbar();
        else if (v == recordBtn)
            ;       // Record button has no click action
        // Open left popup dialog if left text field present
        else if (v == centerCoordsLabel) {
            // In one edition the left label works as a link that opens a web page.
            if (PLUTO_SAFARI) {
                // Open the website in a browser
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planetarium-app.example"));
                startActivity(openLink);
            } else {
                if (isSecondaryViewer() || chartView.isDoingLiveAdjust())
                    ;       // Don't show popup if adjusting Live Sky parameters or if showing secondary viewer
                else if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                    LeftPopupController popupController = new LeftPopupController(this);
                    popupController.showLeftPopupPanel();
                }
            }
        }
        // Open right popup dialog if right text field present
        else if (v == fovLabel) {
            if (isSecondaryViewer() || chartView.isDoingLiveAdjust())
                ;       // Don't show popup if adjusting Live Sky parameters or if showing secondary viewer
            else if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                RightPopupController popupController = new RightPopupController(this);
                popupController.showRightPopupPanel();
                }
            }

        // Open dialog to share screenshot
        else if (v == shareBtn) {
            // Show progress dialog until screenshot is ready for sharing
            final ProgressDialog sharingProgress = ProgressDialog.show(this, null,
                    getString(R.string.skysafari_screenshotpreparemsg));
            // buildBitmapCache renders the chart to an image and calls back with its path; the
            // progress dialog is dismissed in either outcome.
            chartView.buildBitmapCache(new ChartView.BitmapBuiltListener() {
                @Override
                public void onBitmapBuilt(String pathName, boolean success) {
                    // Remove progress dialog from view
                    sharingProgress.dismiss();
                    // If image successfully built from chartView, share it
                    if (success && pathName != null) {
                        Uri uri = Uri.parse(pathName);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/png");
                        startActivity(share);
                    } else {
                        // Tell user that an error occurred
                        AlertDialog.Builder builder = new AlertDialog.Builder(SkySafariActivity.this);
                        builder.setTitle(getString(R.string.skysafari_screenshoterrortitle));
                        builder.setMessage(getString(R.string.skysafari_screenshoterrormsg));
                        builder.setPositiveButton(getString(R.string.skysafari_screenshoterrorclosebutton), null);
                        builder.show();
                        }
                    }
                });
            }
        else if (v == liveSkyBtn)
            showLiveSky();
        else if (v == onScreenInfoBtn)
            showObjectInfo();
        else if (v == skyBoxInfoBtn)
            showObjectInfo();
        else if (v == skyBoxScopeBtn)
            handleSkyBoxScopeBtn();
        else if (v == skyBoxMenuBtn)
            showSkyBoxMenu();
    }
    @Override
    public void onCompletion(MediaPlayer player) {
        // Done showing movie; show chart view again
        chartViewHolder.removeView(videoView);
        chartView.setVisibility(View.VISIBLE);
    }

    /**
     * onCreate also calls this directly with the current configuration, so the slew pad size and
     * button positions apply from the start.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        layoutToolbar();
        // Reposition chart buttons for the new configuration
        positionChartButtons();

        // Resize Slew Pads for the new orientation on phones
        // If Tilt2Slew enabled, SkyBox or tablet, don't resize Slew Pads
        if (!isRunningOnTablet(this) && !settings.isScopeTiltToSlew() && !SKY_BOX) {
            final int PORTRAIT_SLEWPAD_HEIGHT_DIPS = 260;
            final int LANDSCAPE_SLEWPAD_HEIGHT_DIPS = 140;
            float scale = metrics.scaledDensity;
            // For example, at scaledDensity 2.0 the pads are 140 × 2.0 = 280 px tall in landscape
            // and 520 px in portrait.
            int slewPadHeightPixels = (int) ((config.orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_SLEWPAD_HEIGHT_DIPS : PORTRAIT_SLEWPAD_HEIGHT_DIPS) * scale);
            ViewGroup.LayoutParams left = scopeLeftSlewPad.getLayoutParams();
            left.height = slewPadHeightPixels;
            scopeLeftSlewPad.setLayoutParams(left);
            ViewGroup.LayoutParams right = scopeRightSlewPad.getLayoutParams();
            right.height = slewPadHeightPixels;
            scopeRightSlewPad.setLayoutParams(right);
        }

        // Let each popup fragment on the back stack reposition itself for the new configuration
        // Do this after a short delay to give the screen time to update its dimensions
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            Runnable adjustRunnable = new Runnable() {
                public void run() {
                    // Now that onConfigurationChanged processing has completed, adjust all popup fragments
                    FragmentManager fragManager = currentInstance.getFragmentManager();
                    int backStackCount = fragManager.getBackStackEntryCount();
                    // Walks from the top of the back stack down; only entries that have a tag and
                    // a CommonFragment behind it are adjusted.
                    for (int index = backStackCount; index > 0; index--) {
                        FragmentManager.BackStackEntry entry = fragManager.getBackStackEntryAt(index - 1);
                        String tag = entry.getName();
                        if (tag != null) {
                            Fragment fragment = fragManager.findFragmentByTag(tag);
                            if (fragment != null) {
                                if (fragment instanceof CommonFragment) {
                                    CommonFragment fragmentSelected = ((CommonFragment) fragment);
                                    fragmentSelected.adjustFragmentPositionOnScreen();
                                }
                            }
                        }
                    }
                }
            };
            Handler adjustHandler = new Handler();
            adjustHandler.postDelayed(adjustRunnable, 100);
        }
    }

	/**
	 * Builds the whole screen. The timer handlers and their self-reposting tasks are created
	 * before super.onCreate. After the storage check, the layout is chosen by edition, views are
	 * looked up and wired, and settings are created and loaded (an opened file first, defaults
	 * otherwise). The chart view is then installed and the license or compatibility check starts.
	 * The first layout pass later positions the chart buttons through onLayoutChange.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		GPBLManager.initialize();

		Settings.setGuideSettings(false);

		currentInstance = this;
		context = getApplicationContext();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		if (STARRY_NIGHT_EDU && FOR_CHROME) {
			File sky_data_dir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
			if (!sky_data_dir.exists())
				sky_data_dir.mkdirs();
			LoginManager.initialize();
		}
		Settings.setGuideSettings(false);

		setupSkyLanguage();

		updateTimer = new Handler();
		updateTimerTask = new Runnable()
		{
			public void run()
			{
				if (updateTimerRunning) {
					updateChart();
					updateTimer.postDelayed(updateTimerTask, 1000L);
				}
			}
		};

		timeFlowTimer = new Handler();
		timeFlowTimerTask = new Runnable()
		{
			public void run()
			{
				if (timeFlowTimerRunning) {
					flowTime();
					timeFlowTimer.postDelayed(timeFlowTimerTask, 50L);
				}
			}
		};

		scopeUpdateTimer = new Handler();
		scopeUpdateTimerTask = new Runnable()
		{
			public void run()
			{
				if (scopeUpdateTimerRunning) {
					updateScope();
					// The period comes from the readout rate in updates per second, e.g. a rate of
					// 4 gives 250 ms.
					scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
				}
			}
		};

		meteorShowerTimer = new Handler();
		meteorShowerTimerTask = new Runnable()
		{
			public void run()
			{
				if (meteorShowerTimerRunning) {
					chartView.setNeedsDisplay();
					meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100L);
				}
			}
		};

		currentActivity = this;
		setWindowTintColor();
		justCreated = true;
		super.onCreate(savedInstanceState);

		// metrics is needed below by the slew pad sizing and later by layoutToolbar.
		getWindowManager().getDefaultDisplay().getMetrics(metrics = new DisplayMetrics());

		hasSDCard = hasSDCard(true);
		// Without storage, setup stops here; the alert's only button then ends the process.
		if(!hasSDCard)
			return;

		createDocumentsDir();
		File sky_data_dir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
		sky_data_dir.mkdirs();

		if (SKY_BOX) {
			setContentView(R.layout.skybox);   // SkyBox uses the same activity
		}
		else {
			setContentView(R.layout.skysafari);
		}

		mainContentView  = findViewById(R.id.mainContentView);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorFusion = new SensorFusion(this);

		skyGuideHolder = findViewById(R.id.skyGuideHolder);

		chartViewHolder  = findViewById(R.id.chartViewHolder);
		chartButtons = findViewById(R.id.chart_buttons);
		chartView = new ChartView(this);

		// The native telescope connection is created once per activity and handed to the chart.
		long telescopeConnection = Telescope.nativeTelescopeInit();
		SkyChart.setTelescopeConnection(telescopeConnection);

		if (SKY_BOX) {
			skyBoxMenuBtn      = findViewById(R.id.skyBoxMenuButton);
			skyBoxTonightBtn   = findViewById(R.id.skyBoxTonightButton);
			skyBoxScopeBtn     = findViewById(R.id.skyBoxScopeButton);
			skyBoxSearchBtn    = findViewById(R.id.skyBoxSearchButton);
			skyBoxInfoBtn      = findViewById(R.id.skyBoxInfoButton);
			skyBoxStatusLabel  = findViewById(R.id.skyBoxStatusLabel);

			skyBoxMenuBtn.setOnClickListener(this);
			skyBoxTonightBtn.setOnClickListener(this);
			skyBoxScopeBtn.setOnClickListener(this);
			skyBoxSearchBtn.setOnClickListener(this);
			skyBoxInfoBtn.setOnClickListener(this);

			skyBoxStatusHandler = new Handler();

			showSkyBoxStatus(getString(R.string.SkyBoxStatusReadyToObserve));
		}
		else {   // Normal SkySafari interface
			recordBtn = findViewById(R.id.recordButton);
			toggleToolbarBtn = findViewById(R.id.toggleToolbarButton);

			zoomInBtn   = findViewById(R.id.zoomInButton);
			zoomOutBtn  = findViewById(R.id.zoomOutButton);
			flyInBtn    = findViewById(R.id.flyInButton);
			flyOutBtn   = findViewById(R.id.flyOutButton);
			centerBtnSpacer = findViewById(R.id.centerBtnSpacer);

			homeBtn = findViewById(R.id.homeButton);
			currentListBtn = findViewById(R.id.currentListButton);

			statusBar       = findViewById(R.id.statusBar);
			statusLabels    = findViewById(R.id.statusLabels);
			dateTimeLabel   = findViewById(R.id.dateTimeLabel);
			locationLabel   = findViewById(R.id.locationLabel);
			statusInfoLabel = findViewById(R.id.quickInfoLabel);

			timeFlowView              = findViewById(R.id.timeFlowView);
			centerCoordsLabel         = findViewById(R.id.centerCoordsLabel);
			fovLabel                  = findViewById(R.id.fovLabel);
			fpsLabel                  = findViewById(R.id.fpsLabel);
			timeFlowMultiplierBtn     = timeFlowView.findViewById(R.id.timeflow_multiplier_button);
			timeFlowTimeLabel         = timeFlowView.findViewById(R.id.timeflow_selectableTimeLabel);
			onScreenInfoBtn           = findViewById(R.id.onScreenInfoButton);

			mainToolbar       = findViewById(R.id.main_toolbar);
			cosmosCollectionBtn = findViewById(R.id.toolbar_cosmosCollection);
			apolloMissionsBtn = findViewById(R.id.toolbar_apolloMissions);
			searchBtn         = findViewById(R.id.toolbar_search);
			infoBtn           = findViewById(R.id.toolbar_info);
			settingsBtn       = findViewById(R.id.toolbar_settings);
			timeFlowBtn       = findViewById(R.id.toolbar_timeflow);
			scopeBtn          = findViewById(R.id.toolbar_scope);
			focuserBtn        = findViewById(R.id.toolbar_focuser);
			compassBtn        = findViewById(R.id.toolbar_compass);
			centerBtn         = findViewById(R.id.toolbar_center);
			nightVisionBtn    = findViewById(R.id.toolbar_nightvision);
			tonightBtn        = findViewById(R.id.toolbar_tonight);
			helpBtn           = findViewById(R.id.toolbar_help);
			skyGuideBtn       = findViewById(R.id.toolbar_skyguide);
			calendarBtn       = findViewById(R.id.toolbar_calendar);
			shareBtn          = findViewById(R.id.toolbar_share);
			liveSkyBtn        = findViewById(R.id.toolbar_livesky);
			selectionBtn      = findViewById(R.id.toolbar_selection);
			observeBtn        = findViewById(R.id.toolbar_observe);

			scopeControlView              = findViewById(R.id.scopeControlView);
			scopeControlMainView          = findViewById(R.id.scopeControl_mainView);
			scopeControlCEConnectView     = findViewById(R.id.scopeControl_ceConnectView);
			scopeControlCEAlignView       = findViewById(R.id.scopeControl_ceAlignView);

			scopeSlewPadHolder     = findViewById(R.id.scopeSlewPadHolder);
			scopeLeftSlewPad       = findViewById(R.id.scopeLeftSlewPad);
			scopeRightSlewPad      = findViewById(R.id.scopeRightSlewPad);

			// The left pad and the tilt button are told their roles; the right pad keeps its
			// default.
			scopeLeftSlewPad.isLeftPad = true;

			scopeTiltToSlewBtn = findViewById(R.id.scopeTiltToSlewBtn);
			scopeTiltToSlewBtn.isTiltToSlew = true;

			// Only one edition keeps the on-screen info button; the others remove it from the
			// layout.
			if (SKY_SAFARI_LITE) {
				onScreenInfoBtn.setOnClickListener(this);
			}
			else
				((ViewGroup) onScreenInfoBtn.getParent()).removeView(onScreenInfoBtn);

			if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
				centerCoordsLabel.setOnClickListener(this);
				fovLabel.setOnClickListener(this);
			}
			else if (PLUTO_SAFARI) {
				centerCoordsLabel.setOnClickListener(this);
			}

			// colorize scope controller
			Utility.colorize(scopeControlView, false, true);

			// set scope slew pad sizes
			final int padWidth       = (int)(50 * metrics.scaledDensity);
			final int tabletPadWidth       = (int)(60 * metrics.scaledDensity);
			final int padHeight      = (int)(140 * metrics.scaledDensity);
			final int tabletPadHeight      = (int)(280 * metrics.scaledDensity);

			ViewGroup.LayoutParams params;

			// Pad sizes in scaled units: 50×140 on phones and 60×280 on tablets, e.g. a phone pad
			// is 100×280 px at density 2.
			params = scopeLeftSlewPad.getLayoutParams();
			params.height = isRunningOnTablet(this) ? tabletPadHeight : padHeight;
			params.width  = isRunningOnTablet(this) ? tabletPadWidth : padWidth;
			scopeLeftSlewPad.setLayoutParams(params);

			params = scopeRightSlewPad.getLayoutParams();
			params.height = isRunningOnTablet(this) ? tabletPadHeight :padHeight;
			params.width  = isRunningOnTablet(this) ? tabletPadWidth :padWidth;
			scopeRightSlewPad.setLayoutParams(params);

			// fly and home buttons are hidden
			flyInBtn.setVisibility(View.GONE);
			flyOutBtn.setVisibility(View.GONE);
			homeBtn.setVisibility(View.GONE);

			// In one edition the list button becomes a time flow shortcut and takes the time flow
			// button's top icon, which is index 1 of the compound drawables.
			if (PLUTO_SAFARI) {
				Drawable[] currentTimeDrawable = timeFlowBtn.getCompoundDrawables();
				currentListBtn.setImageDrawable(currentTimeDrawable[1]);
			}
			else
				currentListBtn.setVisibility(hasCurrentList ? ImageButton.VISIBLE : ImageButton.GONE);

			Animation inAnim = new AlphaAnimation(0.0f, 1.0f);
			inAnim.setDuration(500);
			Animation outAnim = new AlphaAnimation(1.0f, 0.0f);
			outAnim.setDuration(500);
			statusBar.setInAnimation(inAnim);
			statusBar.setOutAnimation(outAnim);

			if (!STARRY_NIGHT_EDU)
				skyGuideBtn.setVisibility(View.GONE);

			if (STARRY_NIGHT_EDU) {
				scopeBtn.setVisibility(View.GONE);

				final float labelTextSize = 18.0f;
				locationLabel.setTextSize(labelTextSize);
				dateTimeLabel.setTextSize(labelTextSize);

				centerCoordsLabel.setTextSize(20.0f);
				fovLabel.setTextSize(20.0f);
				fpsLabel.setTextSize(20.0f);

			}

			if (PLUTO_SAFARI) {
				centerCoordsLabel.setTextSize(16.0f);
			}

			// Without a magnetometer the compass button becomes fully transparent, which also
			// keeps configureToolbar from adding it.
			if (magnetometer == null)
				compassBtn.setAlpha(0.0f);

			toolbarBtns = new ArrayList<>();
			toolbarBtns.add(apolloMissionsBtn);
			toolbarBtns.add(cosmosCollectionBtn);
			toolbarBtns.add(searchBtn);
			toolbarBtns.add(selectionBtn);
			toolbarBtns.add(infoBtn);
			toolbarBtns.add(centerBtn);
			toolbarBtns.add(settingsBtn);
			toolbarBtns.add(observeBtn);
			toolbarBtns.add(timeFlowBtn);
			toolbarBtns.add(scopeBtn);
			toolbarBtns.add(focuserBtn);
			toolbarBtns.add(compassBtn);
			toolbarBtns.add(nightVisionBtn);
			toolbarBtns.add(tonightBtn);
			toolbarBtns.add(helpBtn);
			toolbarBtns.add(skyGuideBtn);
			toolbarBtns.add(calendarBtn);
			toolbarBtns.add(shareBtn);
			toolbarBtns.add(liveSkyBtn);

			// Every toolbar button reports to onClick; in one edition each is also widened to 80 ×
			// screenScale.
			for (Button button : toolbarBtns) {
				button.setHapticFeedbackEnabled(true);
				button.setOnClickListener(this);
				if (STARRY_NIGHT_EDU) {
					TOOLBAR_BTN_WIDTH = 80;
					final ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
					layoutParams.width = (int) (TOOLBAR_BTN_WIDTH * screenScale);
					button.setLayoutParams(layoutParams);

					button.setTextSize(FOR_CHROME ? 16 : 13);
				}

			}
			configureToolbar();

			// Don't show apollo missions btn if not valid.
			Date appollo_expire = new GregorianCalendar(2019, 7, 3).getTime();
			Date today = new Date();
			// GregorianCalendar months are zero-based, so the month argument above is one less
			// than the calendar month.
			if (today.after(appollo_expire)) {
				apolloMissionsBtn.setVisibility(View.GONE);
			}

			// Zoom and fly buttons repeat their action every 33 ms while held.
			zoomInBtn.setOnTouchListener(new ZoomListener(33));
			zoomOutBtn.setOnTouchListener(new ZoomListener(33));
			flyInBtn.setOnTouchListener(new ZoomListener(33));
			flyOutBtn.setOnTouchListener(new ZoomListener(33));

			homeBtn.setOnClickListener(this);
			currentListBtn.setOnClickListener(this);
			recordBtn.setOnClickListener(this);
			toggleToolbarBtn.setOnClickListener(this);

			timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX] = timeFlowView.findViewById(R.id.timeflow_flow_back_button);
			timeFlowActionBtns[TIMESTEP_BACKWARD_INDEX] = timeFlowView.findViewById(R.id.timeflow_step_back_button);
			timeFlowActionBtns[TIMEFLOW_NOW_INDEX] = timeFlowView.findViewById(R.id.timeflow_now_button);
			timeFlowActionBtns[TIMESTEP_FORWARD_INDEX] = timeFlowView.findViewById(R.id.timeflow_step_forward_button);
			timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX] = timeFlowView.findViewById(R.id.timeflow_flow_forward_button);

			TimeFlowActionListener tfal = new TimeFlowActionListener();
			for (int i=0; i<timeFlowActionBtns.length; i++) {
				timeFlowActionBtns[i].setHapticFeedbackEnabled(true);
				timeFlowActionBtns[i].setOnClickListener(tfal);
			}
			timeFlowMultiplierBtn.setHapticFeedbackEnabled(true);
			timeFlowMultiplierBtn.setOnClickListener(tfal);

		}

		settings = new Settings(this, true);
		chartView.settings = settings;           // chart needs all-settings too

		Intent intent = getIntent();
		// An ACTION_VIEW intent may carry a settings file, which handleIntent loads; the defaults
		// are read only if nothing was loaded.
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_VIEW))
				handleIntent(intent);
		}

		if (!settings.isSettingsLoaded())
			settings.readFromDefaults();

		installChartView(chartView);

		// initialize status bar
		View.OnTouchListener l = new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float w = view.getWidth();
					float x = event.getX();
					// Only a tap released in the middle third shows object info, e.g. x between
					// 300 and 600 on a 900 px bar.
					if (x > w / 3.0f && x < w * 2.0f / 3.0f)
						showStatusObjectInfo(true);
				}
				// Returns true, so every touch on the status bar is consumed.
				return true;
			}
		};
		if (statusBar != null) {
			statusBar.setOnTouchListener(l);
		}

		if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) ObjectListMgr.loadHistory();

		registerSensorListeners();

		readyToDraw = true;
		chartView.setNeedsDisplay();

		adjustUIForAppTheme();

		// Editions and viewer modes without a license check go straight to the post-license tasks,
		// while one edition first runs a device compatibility check; emulators also skip the
		// check, and everything else starts the license checker.
		if (STELLA_ACCESS ||
			FOR_CHROME ||
			SKY_WEEK ||
			PLUTO_SAFARI ||
			SKY_BOX ||
			viewSettingsMode ||
			skyWeekMode) {
			if(SKY_BOX)
				SkyBoxDeviceCompatibility.deviceCompatibilityCheckStart(this);
			else
				doPostLicenseTasks();
		}
		else if(Utility.isRunningOnEmulator()) {
			doPostLicenseTasks();
		}
		else {
			licenseChecker = new LicenseChecker_LVL();
			licenseChecker.checkLicense(this);
		}

		// reduce toolbars if this is SkyWeek, Pluto, or a View Settings presentation
		if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode) {
			View toolbarContent = findViewById(R.id.main_toolbar_content);
			toolbarContent.setVisibility(View.GONE);

			if (SKY_WEEK) { // hide zoom buttons in SkyWeek
				zoomInBtn.setVisibility(View.GONE);
				zoomOutBtn.setVisibility(View.GONE);
			}
		}

		if (SKY_PORTAL && SkySafariData.getInstance().assetsDownloaded())
			showCEQuickHelp();

		Configuration configuration = getResources().getConfiguration();
		// Applied now so the slew pads and chart buttons match the starting orientation.
		onConfigurationChanged(configuration);

		// Draw only naked-eye objects unless a telescope is connected.
		if (SKY_PORTAL) {
			if (Telescope.isTelescopeOpen())
				SkyChart.setDrawNakedEyeObjectsOnly(false);
			else
				SkyChart.setDrawNakedEyeObjectsOnly(true);
		}

		// black overlay view and fade animations
		if (STARRY_NIGHT_EDU) {
			blackView = new View(this);
			blackView.setBackgroundColor(Color.BLACK);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			blackView.setLayoutParams(params);
			fadeInAnim = AnimationUtils.loadAnimation(this,
					R.anim.fade_in_500);
			fadeOutAnim = AnimationUtils.loadAnimation(this,
					R.anim.fade_out_500);

			// The guide controller, the black overlay and the fade animations exist only in this
			// edition, and showImageInChart, playMovieInChart and loadSettingsWithFade rely on
			// them.
			skyGuideController = new SkyGuideController(this);
			skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

			cleanUpTempFiles();
			LoginManager.addLoginListener(this);

			loginChanged();
		}
		// The first layout change after this point triggers positionChartButtons once.
		mainContentView.addOnLayoutChangeListener(this);
		waitingForLayout = true;


		if(skyWeekMode)
		{
			// In this viewer mode stars are capped at magnitude 7 and only Messier deep-sky
			// objects are drawn.
			if(SkyChart.getStarMagnitudeLimit() > 7.0f)
				SkyChart.setStarMagnitudeLimit(7.0f);

			SkyChart.setDrawMessierDeepSkyObjectsOnly(true);
		}

		if(CommonActivity.SKY_PORTAL)
		{
			SkyChart.setDrawMeridianLine(false);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.i("NotificationMgr", "title = " + extras.getString("com.norvelin.skysafari.NotificationTitle", null));
		}
		// A notification that launched the activity selects and centers its object.
		if ((extras != null) && (extras.getString("com.norvelin.skysafari.NotificationTitle", null) != null)) {
			Log.i("NotificationMgr", "Showing notification from onCreate()");
			showNotification(extras);
		}
		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().setActivity(this);
			UserData.currentUserData().addFetchedDataListenerForKey (this, UserData.DATA_LOAD_FINISHED);
			UserData.currentUserData().addFetchedDataListenerForKey (this, ObservingList.getDataCompleteKey());

		}
		updateSelectedObject();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The launch count drives the rating prompt, the quick start and the notification
		// permission ask. For example, the push prompt first appears on the launch that raises the
		// stored count from 5 to 6.
		int launchCount = sharedPreferences.getInt("LaunchCount", 0);
		launchCount++;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("LaunchCount", launchCount);
		editor.apply();

		if(hasPush())
		{
			if (launchCount > 5){
				OneSignal.promptForPushNotifications();
			}
		}

		Utility.runAfterDelay(new Runnable() {
			@Override
			public void run() {
				chartView.setNeedsDisplay();
				chartView.requestFocus();
			}
		}, 5000);
	}

	/**
	 * Stops the compass and timers and releases the chart view and license checker before the
	 * shared data is released.
	 */
	@Override
	protected void onDestroy()
	{
		if (STARRY_NIGHT_EDU && LoginManager.isLoggedIn())
			LoginManager.execute("end");
		turnCompassOff();
		stopTimers(false);
		chartView.onDestroy();
		if (licenseChecker != null)
			licenseChecker.onDestroy();
		// onStart of a newer instance, or of the chart a closed viewer returns to, may already have
		// replaced currentInstance, so it and the data it uses are cleared only if it still points here.
		if (currentInstance == this) {
			currentInstance = null;
			SkySafariData.destroyInstance();
		}

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			UserData.currentUserData().removeFetchedDataListenerForKey(this, UserData.DATA_LOAD_FINISHED);
			UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());

			SCParse.inst().setActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * PopupWindow dismissal: the observe and selection menus faded the HUD to 0 when they opened,
	 * so it fades back to full here.
	 */
	@Override
	public void onDismiss()
	{
		adjustViewVisibilityForMenu(1);
	}

	/**
	 * Forgets currentDialog once it closes; onResume re-shows it while it is still set.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (dialog == currentDialog)
			currentDialog = null;
	}

	/**
	 * An open web view gets key presses first. Outside the secondary modes the menu key toggles
	 * the toolbar. '+' or '=' zooms in and '-' or '_' zooms out by a factor of 1.07 per press,
	 * clipped to the chart's zoom limits, e.g. a 10° field becomes 9.35° on '+'. The D-pad moves
	 * the center by one sixtieth of the field, vertically by the field scaled to the view's
	 * height.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		char keyChar = keyEvent.getKeyCharacterMap().getDisplayLabel(keyCode);
		WebViewFragment currentFragment = WebViewFragment.currentInstance;
		if (currentFragment != null) {
			if (currentFragment.onKeyDown(keyCode, keyEvent)) {
				return true;
			} else
				return super.onKeyDown(keyCode, keyEvent);
		}
		if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				chartView.setNeedsDisplay();
				View toolbar = findViewById(R.id.main_toolbar_content);
				if (toolbar != null)
					toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				return true;
			}
		}

		double theta = 0, phi = 0, fovDiv = 60;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
			default:
				if (keyChar == '+' || keyChar == '=' || keyChar == '_' || keyChar == '-') {
					float multiplier = (keyChar == '+' || keyChar == '=') ? 1.0f / 1.07f : 1.07f;
					double fov = SkyChart.getFieldAngle();
					fov *= multiplier;
					fov = Utility.CLIP(fov, AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum()));
					SkyChart.setFieldAngle(fov);
					fovChanged();
					chartView.setNeedsDisplay();
					return true;
				}
				return super.onKeyDown(keyCode, keyEvent);
		}
		MutableDouble lon = new MutableDouble();
		MutableDouble lat = new MutableDouble();
		SkyChart.getChartCenter(lon, lat);
		double fov = SkyChart.getFieldAngle();
		theta = lon.value;
		phi = lat.value;
		double vfov = fov * chartView.getHeight() / chartView.getWidth();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				phi -= vfov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				phi += vfov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// In horizon coordinates left lowers the azimuth; in the other coordinate systems
				// left raises the longitude. With a 60° field, each press moves the center 1°.
				if (SkyChart.getCoordinates() == kHorizon)
					theta -= fov / fovDiv;
				else
					theta += fov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (SkyChart.getCoordinates() == kHorizon)
					theta += fov / fovDiv;
				else
					theta -= fov / fovDiv;
				break;
		}
		// Longitude wraps into 0..2π, and latitude is clipped at ±π/2.
		theta = AstroLib.Mod2Pi(theta);
		phi = Utility.CLIP(phi, -Math.PI / 2, Math.PI / 2);
		synchronized (chartView.renderer) {
			SkyChart.setChartCenter(theta, phi);
			centerCoordsChanged();
			chartView.setNeedsDisplay();
		}
		return true;
	}

	/**
	 * Acts only on the first layout after onCreate; one edition also opens the lessons panel
	 * unless the user left it hidden.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		if (waitingForLayout) {
			waitingForLayout = false;
			positionChartButtons();
			if (STARRY_NIGHT_EDU && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LessonsHidden", false)) {
				if (!skyGuideController.lessonsVisible())
					toggleSkyGuide();
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId()) {
			case SHOW_CURRENT_LIST:
				showCurrentList();
				break;
			case UNHIGHLIGHT_LIST: {
				// Removing the key unhighlights the list; refreshHighlightedList then clears the
				// chart highlights and hides the list button.
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.remove("HighlightedListName");
				edit.commit();
				refreshHighlightedList();
			}
				break;
			case SELECT_NEXT_OBJECT:
				selectNextObjectInHighlightedList();
				break;
			case SURPRISE_ME:
				surpriseMe();
				break;
			case SHOW_LIST_IN_GALAXY_VIEW:
				if (SkyChart.inOrbitMode()) {
					Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
				} else {
					GalaxyViewFragment fragment = new GalaxyViewFragment();
					fragment.showHighlightedList = true;
					CommonFragment.addFragment(fragment, R.id.mainContentView);
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * A notification tapped while the activity exists arrives here and selects its object.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		Log.i("NotificationMgr", "onNewIntent() called");
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getString("com.norvelin.skysafari.NotificationTitle", null) != null) {
			Log.i("NotificationMgr", "Showing notification from onNewIntent()");
			showNotification(extras);
		}
	}

	/**
	 * Saves settings and history unless a secondary mode is active, stops sensors, time flow and
	 * timers, and records whether the lessons panel was hidden. paused is set first, so a timer
	 * tick that still runs returns at once.
	 */
	@Override
	protected void onPause()
	{
		paused = true;
		if (settings != null)
			settings.pauseLocationService();
		chartView.onPause();
		if (!SKY_WEEK && !PLUTO_SAFARI && !skyWeekMode && !viewSettingsMode) {
			settings.saveToDefaults();
			ObjectListMgr.saveHistory();
		}
		unregisterSensorListeners();
		if (timeFlowTimerRunning)
			timeFlowStop();
		updateChart();
		stopTimers(false);

		if (STARRY_NIGHT_EDU) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putBoolean("LessonsHidden", !skyGuideController.lessonsVisible());
			edit.commit();
		}

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().onPause();
		}

		super.onPause();
	}

	/**
	 * Dispatches by request code; results for 201 go to the callback stored by
	 * setOnRequestPermissionsResultCallback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 202: { // SkyBox
				if (SkyBoxCameraUtility.handlePermissionsCheckResult(this, requestCode, permissions, grantResults))
					SkyBoxDeviceCompatibility.deviceCompatibilityCheckStart(this);
			}
			break;
			case 201: { // SDCard
				if (onRequestPermissionsResultCallback != null)
					onRequestPermissionsResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
			case 200: { // Location
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					settings.getCurrentLocationAfterPermission(this, true);
			}
			break;

			case 204: { // Notifications
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					NotificationMgr.setUpLocalNotifications();
			}
		}
	}

	/**
	 * Installs the billing listener. Then, if storage exists, it reloads default settings unless
	 * just created or in view-settings mode, and resumes location, chart, timers and sensors. It
	 * also restores the theme, refreshes the HUD and shows any pending notification.
	 */
	@Override
	protected void onResume()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onResume();
		setupSkyLanguage();
		// GPBL MGR
		GPBLManager.setOnGPBLManagerListener(new GPBLManager.OnGPBLManagerListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
				int responseCode = billingResult.getResponseCode();
				if (billingResult == null || responseCode != BillingClient.BillingResponseCode.OK || list == null) {
					Log.d("SKY_BILLING", "[PURCHASE] FAILED");
					return;
				}

				// Each purchase goes to GPBLManager; afterwards the first open store fragment,
				// checked in a fixed order, is told the purchase completed.
				for (Purchase purchase : list) {
					GPBLManager.handlePurchase(purchase);
				}

				GPBLManager.resetGPBLAfterPurchase();

				if (StoreFragment.currentInstance != null)
					StoreFragment.currentInstance.purchaseCompleted();
				else if (CosmosCollectionFragment.currentInstance != null)
					CosmosCollectionFragment.currentInstance.purchaseCompleted();
				else if (ApolloMissionsStoreFragment.currentInstance != null)
					ApolloMissionsStoreFragment.currentInstance.purchaseCompleted();

				Log.d("SKY_BILLING", "[PURCHASE] OK");
			}
		});

		if (!hasSDCard)
			return;

		Intent intent = getIntent();
		// This local copy of the intent extra shadows the field of the same name within onResume.
		boolean viewSettingsMode = intent != null && intent.getBooleanExtra("ViewSettingsMode", false);
		if (!justCreated && !viewSettingsMode)
			settings.readFromDefaults();
		if (settings != null)
			settings.resumeLocationService();
		chartView.onResume();
		justCreated = false;
		if (scopeController != null)
			scopeController.onResume();

		if (skyGuideController != null)
			skyGuideController.onResume();

		paused = false;

		setupAllowRotation();
		SkyChart.setNeedsComputation(true);

		timeDateChanged();
		locationChanged();

		restartTimers();
		registerSensorListeners();

		if (timeFlowSign != 0)
			timeFlowStart();

		if (!SKY_BOX) {
			fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.GONE);
			showHUDIndicator(settings.isShowHUDAlways() || compassOn);
			updateHUD();
		}

		setOnResumeAction(0);
		// A dialog still held in currentDialog is hidden and shown again.
		if (currentDialog != null) {
			currentDialog.hide();
			currentDialog.show();
		}

		// The stored theme defaults to 2; when it differs from the current theme, it is applied
		// and the UI is recolored.
		int theme = sharedPrefs.getInt("AppTheme", 2);
		if (theme != getAppTheme()) {
			setAppTheme(theme);
			adjustUIForAppTheme();
		}

		if (!SKY_BOX && scopeControlView.getVisibility() == View.VISIBLE)
			adjustScopeConnectView();

		if (onResumeBundle != null && onResumeBundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null) {
			Log.i("NotificationMgr", "Showing notification from onResume()");
			showNotification(onResumeBundle);
		}

		if (!SKY_BOX) {
			if (!sharedPrefs.getBoolean("VoiceControlEnabled", false))
				recordBtn.setVisibility(View.INVISIBLE);

			if (viewSettingsMode)
				toggleToolbarBtn.setVisibility(View.GONE);
		}

		if (SKY_BOX) {
			SkyBoxDeviceCompatibility.refreshCameraId();

			if (skyBox == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					skyBox = new SkyBox(this);
				else
					Log.e("SkySafari", "Minimum API level for SkyBox should be 21");
			}

			settings.setScopeType(ScopeType.CELESTRON_SKY_BOX);

			if (!skyBox.isTrackingActive())
				startSkyBoxScopeButtonAnimation();

			// Best objects are refreshed when more than 60 s have passed since the last refresh,
			// and a new object is selected when more than an hour has passed.
			double unixTime = Utility.currentTimeInSeconds();
			double elapsedTimeInSeconds = unixTime - lastSkyBoxHighlightedListSeconds;
			if (elapsedTimeInSeconds > 60) {
				highlightSkyBoxObjectList(elapsedTimeInSeconds > 60 * 60);
				lastSkyBoxHighlightedListSeconds = unixTime;
			}
		}

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().onResume();
		}
	}

	/**
	 * Opens search only once the assets exist; returning false reports that no system search was
	 * started.
	 */
	@Override
	public boolean onSearchRequested()
	{
		if (SkySafariData.getInstance().assetsDownloaded())
			showSearch();
		return false;
	}

	/**
	 * Claims currentInstance, checks orbital elements when the assets are present, and starts the
	 * billing service in three editions.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		currentInstance = this;
		isInForeground = true;

		if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode && SkySafariData.getInstance().assetsDownloaded())
			doOrbitalElementCheck();

		if (SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
			GPBLManager.initGPBLService();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		isInForeground = false;
	}

	/**
	 * Refuses while a telescope is connected or when the selection cannot be a home object. If
	 * there is no home object yet it enters orbit mode first, then pans to the selection, using
	 * the planet that a surface feature belongs to.
	 */
	public void orbitModeTapped()
	{
		if (Telescope.isTelescopeOpen()) {
			Utility.showAlert(SkySafariActivity.this, getString(R.string.skysafari_orbitneedstelescopeconn), null);
			return;
		}

		SkyObjectID selectedID = SkyChart.getSelectedObjectID();

		if (!SkyChart.canBeHomeObjectID(selectedID)) {
			SkyObject skyObject = SkyChart.getSelectedObject();
			Utility.showAlert(SkySafariActivity.this, SkyChart.getSkyObjectName(skyObject.cSkyObjectPtr, false), getString(R.string.skysafari_orbitobjecterror), null);
			return;
		}

		SkyObject currentHomeObject = SkyChart.getHomeObject();
		SkyObject selectedObject = SkyChart.getSelectedObject();

		if (currentHomeObject == null) // we're not already in orbit mode
			transitionOrbitMode(true);

		SkyObjectID orbitObjID = selectedID;
		if (selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_PLANET_FEATURE)
			orbitObjID = SkyData.getPlanetID(SkyDatabase.getFeaturePlanet(SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr).cSkyObjectPtr).cSkyObjectPtr);
		chartView.startPanToSelectedObject(orbitObjID, settings.isShowAnimation());
	}

	/**
	 * Opens object info, then after 500 ms asks the fragment held in
	 * ObjectInfoFragment.currentInstance to play the tour.
	 */
	private void playAudioTour()
	{
		showObjectInfo();
		Utility.runAfterDelay(new Runnable()
		{
			@Override
			public void run() {
				ObjectInfoFragment.currentInstance.playAudioTour();
			}
		}, 500);
	}

	/**
	 * Same fade pattern as showImageInChart: once the screen is black, any image or movie is
	 * removed, a VideoView with a media controller replaces the hidden chart at index 0 and starts
	 * playing, and the overlay fades out. onCompletion later removes the video and shows the chart
	 * again.
	 */
	public void playMovieInChart(final String url, final Runnable onFinishedAction)
	{
		skyGuideBtn.setEnabled(false);
		chartViewHolder.addView(blackView);
		blackView.setAlpha(1);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blackView.setAlpha(1);
				removeImageInChart(false);
				removeMovieInChart(false);
				MediaController mediaController = new MediaController(SkySafariActivity.this);
				videoView = new VideoView(SkySafariActivity.this);
				videoView.setLayoutParams(chartView.getLayoutParams());
				chartView.setVisibility(View.GONE);
				chartViewHolder.addView(videoView, 0);
				videoView.setOnCompletionListener(SkySafariActivity.this);
				videoView.setMediaController(mediaController);
				mediaController.setAnchorView(videoView);
				videoView.setVideoPath(url);
				videoView.start();
				blackView.startAnimation(fadeOutAnim);
			}

		};
		Animation.AnimationListener listener2 = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blackView.setAlpha(0);
				chartViewHolder.removeView(blackView);
				skyGuideBtn.setEnabled(true);
				if (onFinishedAction != null)
					onFinishedAction.run();
				hideButtonsAndTimeFlow();
			}

		};
		fadeInAnim.setAnimationListener(listener);
		fadeOutAnim.setAnimationListener(listener2);
		blackView.startAnimation(fadeInAnim);
	}

	/**
	 * Sets the bottom margin and height of the chart button column so it clears the scope control
	 * or time flow panel. Overlap means the space beside the panel is narrower than two button
	 * widths plus the margin, and then the column sits on top of the panel. Otherwise, with a
	 * highlighted list (or orbit mode, for time flow), the column is stretched beside the panel
	 * and the center spacer hidden. For example, scaleFactor 2 gives a 20 px margin and a 70 px
	 * step.
	 */
	public void positionChartButtons()
	{
		if (SKY_BOX || chartView == null)
			return;
		int bottomMargin = 0;
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, kept when no branch sets a height.
		int height = -2;

		centerBtnSpacer.setVisibility(View.VISIBLE);
		float scaleFactor = chartView.getScaleFactor();
		float marginSpacing = 10 * scaleFactor;
		bottomMargin = (int)marginSpacing;
		int buttonInc = (int)(35 * scaleFactor);
		int buttonWidth = zoomInBtn.getWidth();
		// Falls back to the fly button when the zoom button reports no width.
		if (buttonWidth == 0)
			buttonWidth = flyInBtn.getWidth();
		if (scopeControlView.getVisibility() == View.VISIBLE && !scopeController.doingCEAlignment()) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			boolean overlaps = size.x - scopeControlView.getWidth() < buttonWidth * 2 + marginSpacing;
			int slewRatePanelHeight = 0;
			View slewRatePanel = scopeController.getSlewRatePanel();
			if (slewRatePanel.getVisibility() == View.VISIBLE) {
				slewRatePanelHeight = slewRatePanel.getHeight();
				if (slewRatePanelHeight == 0) {
					// A panel that has not been laid out yet is measured on the spot to get its
					// height.
					slewRatePanel.measure(2000, 2000);
					slewRatePanelHeight = slewRatePanel.getMeasuredHeight();
				}
			}
			if (overlaps) {
				// recenter zoom buttons above scope control, + spacing
				bottomMargin = scopeControlView.getHeight();
				if (hasCurrentList && slewRatePanelHeight > 0) {
					// recenter zoom buttons above scope control and slew rate controls
					height = slewRatePanelHeight + buttonInc + (int)(scaleFactor * 16) /*extra spacing*/;
				}
			} else {
				if (hasCurrentList) {
					// put zoom buttons on the outside left of the scope control
					height = scopeControlView.getHeight() + slewRatePanelHeight + buttonInc;
					centerBtnSpacer.setVisibility(View.GONE);
				}
			}
		} else if (timeFlowView.getVisibility() == View.VISIBLE) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			boolean overlaps = size.x - timeFlowView.getWidth() < buttonWidth * 2 + marginSpacing;

			if (overlaps) {
				// recenter zoom buttons above timeflow control, + spacing
				bottomMargin = timeFlowView.getHeight();
			} else {
				if (hasCurrentList || SkyChart.inOrbitMode()) {
					// put zoom buttons on the outside left of the timeflow control
					int buttonHeight = timeFlowView.getHeight();
					height = buttonHeight + buttonInc;
					centerBtnSpacer.setVisibility(View.GONE);
				}
			}
		}
		RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams)chartButtons.getLayoutParams();
		mlp.setMargins(0, 0, 0, bottomMargin);
		mlp.height = height;
		chartViewHolder.requestLayout();
	}

    /**
     * Plays the pronunciation asset that getSoundFilesForSelectedObject found. The player releases
     * itself on completion, and is released at once when there is no file or reading fails.
     */
    private void pronounceObject() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            String pronounceFilePath = this.pronounceFilePath;
            if (pronounceFilePath != null) {
                AssetFileDescriptor assetFile = Utility.getAssetFileDescriptor(pronounceFilePath);
                try {
                    mediaPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                } finally {
                    assetFile.close();
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                mediaPlayer.release();
            }
        }
        catch (IOException e) {
            mediaPlayer.release();
        }


    }



    /**
     * Loads each optional catalog only when it has been bought and is not marked inactive in
     * preferences under its product id plus INACTIVE_SUFFIX.
     */
    public void readExtensionDatabases()
    {

        boolean ucac5Purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.ucac5_extension");
        boolean pgcPurchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.pgc_extension");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentInstance);
        // An extension marked inactive is not loaded even when purchased
        ucac5Purchased = settings.getBoolean("com.norvelin.skysafari6pro.ucac5_extension" + StoreFragment.INACTIVE_SUFFIX, false) == true ? false : ucac5Purchased;
        pgcPurchased = settings.getBoolean("com.norvelin.skysafari6pro.pgc_extension" + StoreFragment.INACTIVE_SUFFIX, false) == true ? false : pgcPurchased;

        SkyChart.readOptionalCatalogs(ucac5Purchased, pgcPurchased);
    }
    /**
     * Reads the highlighted list name: names ending in .skylist come from the observing lists,
     * others from ObjectListMgr. Each object gets its display name and the chart highlights them
     * with circles and labels; with no name, the highlights are cleared. hasCurrentList follows,
     * and the list button and chart buttons adjust.
     */
    void refreshHighlightedList() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HIGHLIGHTED_LIST_NAME_KEY, "");
        int listCount = 0;
        SkyChart.setDrawHilitedObjectCircles(true);
        SkyChart.setDrawHilitedObjectLabels(true);
        SkyObjectID[] objectIDs = null;
        if (currentListName != null && currentListName.length() != 0) {

            if (currentListName.endsWith(".skylist")) {
                ObservingList observingList = ObservingListsMgr.getHighLightedList();
                if (observingList != null) {
                    ArrayList<SkyObjectHashMap> objectsInList = observingList.getSortedAndFilteredObjects();
                    objectIDs = new SkyObjectID[objectsInList.size()];
                    for (SkyObjectHashMap map : objectsInList) {
                        objectIDs[listCount++] = map.getSkyObjectID();
                    }
                }
            } else {
                // Any other name is looked up in ObjectListMgr with the current settings.
                ObjectList currentList = ObjectListMgr.getList(currentListName, settings);
                objectIDs = currentList.skyObjectIDs;
                listCount = currentList.count;

            }
            for (int i = 0; i < listCount; i++) {
                SkyObjectID objectID = objectIDs[i];
                String name = SkyChart.getSkyObjectName(objectID, true);
                objectID.name = name;

            }
            SkyChart.setHilitedObjects(objectIDs, listCount);
            hasCurrentList = true;
        } else {
            SkyChart.setHilitedObjects(null, 0);
            hasCurrentList = false;

        }
        if (!PLUTO_SAFARI) {
            currentListBtn.setVisibility( (hasCurrentList == false || SkyChart.inOrbitMode()) ? View.GONE : View.VISIBLE);
        }
        positionChartButtons();
        this.chartView.setNeedsDisplay();

    }

    private void registerSensorListeners() {
        // Faster sensor updates while the compass or sky box tracking is active
        if (skyBox != null) {
            if (compassOn || skyBox.isTrackingActive())
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_GAME);
            else
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_NORMAL);
        }
        else {
            if (compassOn)
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_GAME);
            else
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void removeImageInChart(boolean animate) {
        if (this.imageView != null) {
            chartViewHolder.removeView(imageView);
            imageView = null;
        }
    }

    public void removeMovieInChart(boolean animate) {
        if (this.videoView != null) {
            chartViewHolder.removeView(videoView);
            videoView = null;
        }
    }

    /**
     * Counterpart of stopTimers: shows the HUD as the settings ask and restarts the real-time
     * update, time flow, telescope readout (in editions with scope control) and, for a selected
     * meteor shower, the meteor timer. Skipped entirely during live adjust.
     */
    public void restartTimers() {
        if (!doingLiveAdjust) {
            showHUDIndicator(settings.isShowHUDAlways() || compassOn);
            if (settings.isRealTime())
                startUpdateTimer();
            if (timeFlowSign != 0)
                timeFlowStart();
            if ((SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) && isTelescopeOpen())
                startScopeTimer();
            SkyObject selectedObject = SkyChart.getSelectedObject();
            if (selectedObject != null && selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER)
                startMeteorShowerTimer();
        }
    }

    /**
     * On sets the daylight rule for the chart location; off sets rule 0.
     */
    public void setAutoDST(boolean onOff) {
        if (onOff)
            SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(SkyChart.getLongitude(), SkyChart.getLatitude()));
        else
            SkyChart.setDaylightTimeRule(0);
        timeDateChanged();
    }

    public void setHudColor(int color) {
        centerCoordsLabel.setTextColor(color);
        fovLabel.setTextColor(color);
        fpsLabel.setTextColor(color);
    }

    /**
     * Keeps the chart and the telescope on the same date and refreshes the date labels.
     */
    public void setJulianDate(double julianDate) {
        SkyChart.setJulianDate(julianDate);
        SkyChart.setNeedsComputation(true);
        Telescope.setJulianDate(julianDate);
        timeDateChanged();
    }

    /**
     * While the units editor is open the typed text is kept as it is; otherwise the stored
     * multiplier is formatted.
     */
    public void updateTimeFlowUnitsBtn() {

        String multiplierStr = "";
        if(timeFlowUnitsController != null &&  timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE )
            multiplierStr = getTimeFlowMultiplierStr();
        else
            multiplierStr = multiplierFormatter.format(settings.getTimeFlowMultiplier());

        updateTimeFlowUnitsBtn(multiplierStr);
    }

    /**
     * Units index 100 uses the real-time format. A number without '.' or ',' gets the singular
     * unit string when it parses to exactly 1 and the plural otherwise, e.g. "1" uses the singular
     * day string and "3" the plural. A number with a separator uses the unit label, as "number
     * unit" in English and through the units-per-step format elsewhere. The time label's selected
     * unit is updated last.
     */
    public void updateTimeFlowUnitsBtn(String multiplierStr) {
        int unitsIndex = settings.getTimeFlowIndex();

        boolean containsPeriod = false;
        if (multiplierStr.contains("."))
            containsPeriod = true;
        if (multiplierStr.contains(","))
            containsPeriod = true;
        if (unitsIndex == 100) {
            String realTimeMultiplier = String.format(getString(R.string.skysafari_realtimeformat), multiplierStr);
            this.timeFlowMultiplierBtn.setText(realTimeMultiplier);
        } else if (containsPeriod == false) {
            String timeFlowUnitsBtnString = "";
            NumberFormat numberFormatter = NumberFormat.getInstance();
            Number number = 0;
            // A string that cannot be parsed leaves number at 0, which picks the plural form.
            try {
             number = numberFormatter.parse(multiplierStr);
            }
             catch (Exception e) {};

            if (unitsIndex == 0) {
                // Year
                String oneYear = getString(R.string.generic_year);
                String zeroOrMany = getString(R.string.generic_years);
                String yearsString = ((number.intValue() == 1) ? oneYear : zeroOrMany);
                timeFlowUnitsBtnString = yearsString;
            } else if (unitsIndex == 1) {
                // Month
                String oneMonth = getString(R.string.generic_month);
                String zeroOrManyMonths = getString(R.string.generic_months);
                String monthsString = ((number.intValue() == 1) ? oneMonth : zeroOrManyMonths);
                timeFlowUnitsBtnString = monthsString;
            } else if (unitsIndex == 2) {
                // Day
                String oneDay = getString(R.string.generic_day);
                String zeroOrManyDays = getString(R.string.generic_days);
                String daysString = ((number.intValue() == 1) ? oneDay : zeroOrManyDays);
                timeFlowUnitsBtnString = daysString;
            } else if (unitsIndex == 3) {
                // Hour
                String oneHour = getString(R.string.generic_hour);
                String zeroOrManyHours = getString(R.string.generic_hours);
                String hoursString = ((number.intValue() == 1) ? oneHour : zeroOrManyHours);
                timeFlowUnitsBtnString = hoursString;
            } else if (unitsIndex == 4) {
                // Minute
                String oneMinute = getString(R.string.generic_minute);
                String zeroOrManyMinutes = getString(R.string.generic_minutes);
                String minutesString = ((number.intValue() == 1) ? oneMinute : zeroOrManyMinutes);
                timeFlowUnitsBtnString = minutesString;
            } else if (unitsIndex == 5) {
                // Second
                String oneSecond = getString(R.string.generic_second);
                String zeroOrManySeconds = getString(R.string.generic_seconds);
                String secondsString = ((number.intValue() == 1) ? oneSecond : zeroOrManySeconds);
                timeFlowUnitsBtnString = secondsString;
            } else if (unitsIndex == 6) {
                // Sidereal Day
                String oneSiderealDay = getString(R.string.generic_siderealday);
                String zeroOrManySiderealDays = getString(R.string.generic_siderealdays);
                String siderealDayString = ((number.intValue() == 1) ? oneSiderealDay : zeroOrManySiderealDays);
                timeFlowUnitsBtnString = siderealDayString;
            } else if (unitsIndex == 7) {
                // Sidereal Month
                String oneSiderealMonth = getString(R.string.generic_siderealmonth);
                String zeroOrManySiderealMonths = getString(R.string.generic_siderealmonths);
                String siderealMonthsString = ((number.intValue() == 1) ? oneSiderealMonth : zeroOrManySiderealMonths);
                timeFlowUnitsBtnString = siderealMonthsString;
            } else if (unitsIndex == 8) {
                // Synodic Month
                String oneSynodicMonth = getString(R.string.generic_synodicmonth);
                String zeroOrManySynodicMonths = getString(R.string.generic_synodicmonths);
                String synodicMonthsString = ((number.intValue() == 1) ? oneSynodicMonth : zeroOrManySynodicMonths);
                timeFlowUnitsBtnString = synodicMonthsString;
            } else if (unitsIndex == 9) {
                // Lunar Year
                String oneLunarYear = getString(R.string.generic_lunaryear);
                String zeroOrManyLunarYears = getString(R.string.generic_lunaryyears);
                String lunarYearsString = ((number.intValue() == 1) ? oneLunarYear : zeroOrManyLunarYears);
                timeFlowUnitsBtnString = lunarYearsString;
            } else if (unitsIndex == 10) {
                // Julian Year
                String oneJulianYear = getString(R.string.generic_julianyear);
                String zeroOrManyJulianYears = getString(R.string.generic_julianyears);
                String julianYearsString = ((number.intValue() == 1) ? oneJulianYear : zeroOrManyJulianYears);
                timeFlowUnitsBtnString = julianYearsString;
            } else if (unitsIndex == 11) {
                // Sidereal Year
                String oneSiderealYear = getString(R.string.generic_siderealyear);
                String zeroOrManySiderealYears = getString(R.string.generic_siderealyears);
                String siderealYearsString = ((number.intValue() == 1) ? oneSiderealYear : zeroOrManySiderealYears);
                timeFlowUnitsBtnString = siderealYearsString;
            } else if (unitsIndex == 12) {
                // Saros
                String oneSaros = getString(R.string.generic_saros);
                String zeroOrManySaroses = getString(R.string.generic_saroses);
                String sarosesString = ((number.intValue() == 1) ? oneSaros : zeroOrManySaroses);
                timeFlowUnitsBtnString = sarosesString;
            }

            multiplierStr += " " + timeFlowUnitsBtnString;

            timeFlowMultiplierBtn.setText(multiplierStr);
        }
        else {
            String unitLabel = TimeFlowUnitsController.unitLabelForTimeFlowIndex(settings.getTimeFlowIndex());
            String unitsPerStepStr = "";
            Locale curLocale = Locale.getDefault();
            String curLanguage = Locale.getDefault().getLanguage();
            boolean isEnglishLocale = curLanguage.equals("en");
            if (isEnglishLocale)
                unitsPerStepStr =  multiplierStr + " " + unitLabel;
            else
                unitsPerStepStr = String.format(getString(R.string.skysafari_unitsperstep), multiplierStr, "");

            timeFlowMultiplierBtn.setText(unitsPerStepStr);
        }

        if (timeFlowTimeLabel != null)
            timeFlowTimeLabel.setSelectedTimeUnit(unitsIndex);

    }

    /**
     * Walks the highlighted list circularly, starting after the selected object, and selects the
     * first entry for which getSkyObjectDescription returns true. For example, with 5 entries and
     * the selection at index 3 it tries 4, 0, 1, 2. Observing lists also skip objects that already
     * have an observation. Alerts when the selection is not in the list or when no entry
     * qualifies.
     */
    private void selectNextObjectInHighlightedList() {

        String title = getString(R.string.skysafari_selectnextobject);
        SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
        SkyObjectHashMap selectedObject = SkyObjectHashMap.createWithSkyObjectID(selectedObjectID);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HIGHLIGHTED_LIST_NAME_KEY, "");
        int currentListIndex = -1;
        if(SCParse.doesParse() && currentListName != null && currentListName.endsWith(".skylist")) {
            ObservingList observingList = ObservingListsMgr.getHighLightedList();


            UserData userData = UserData.currentUserData();
            ArrayList<SkyObjectObservation> preloadedObservations = userData.getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(observingList);

            ArrayList<SkyObjectHashMap> objectsInList = observingList.getSortedObjects();
            int count = objectsInList.size();

            for (int i=0;i<count;i++) {
                SkyObjectHashMap object = objectsInList.get(i);
                if(selectedObject.isEqualToSkyObject(object)) {
                    currentListIndex = i;
                    break;
                }
            }

            if (currentListIndex == -1) {
                String message = getString(R.string.skysafari_selectedObjectNotInList);
                Utility.showAlert(this, title, message, null);
                return;
            }
            else {
                int index = currentListIndex +1;
                if (index == count)
                    index = 0;

                // The walk stops on returning to the selection, after trying every other entry
                // once.
                while (index != currentListIndex) {
                    SkyObjectHashMap object = observingList.getSortedObjects().get(index);

                    // Only objects without an observation are candidates
                    if (observingList.findObservationForSkyObjectInObservations(object, preloadedObservations) == null) {
                        SkyObjectID objectID = object.getSkyObjectID();
                        String[] name = new String[1];

                        if(SkyChart.getSkyObjectDescription(objectID, name)) {
                            SkyChart.setSelectedObject(objectID);
                            centerSelectedObject();
                            showStatusObjectInfo(false);
                            return;
                        }
                    }
                    index++;
                    if (index == count)
                        index = 0;

                }
                String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                Utility.showAlert(this, title, message, null);
                return;
            }


        }
        else {
            ObjectList currentList = ObjectListMgr.getList(currentListName, settings);
            int listCount = currentList.count;
            SkyObjectID[] objectIDs = currentList.skyObjectIDs;

        int currentIndex = -1;

            for (int i = 0; i < listCount; i++) {
                SkyObjectID objectID = objectIDs[i];
                if(SkyObjectID.skyObjectIDsEqual(selectedObjectID, objectID)) {
                    currentIndex = i;
                    break;
                }
            }

            String[] name = new String[1];
            int count = listCount;

            if (currentIndex == -1) {
                String message = getString(R.string.skysafari_selectedObjectNotInList);
                Utility.showAlert(this, title, message, null);
                return;
            }
            else {
                int index = currentIndex +1;
                if (index == count)
                    index = 0;

                while (index != currentIndex) {
                    SkyObjectID objectID = objectIDs[index];
                    if(SkyChart.getSkyObjectDescription(objectID, name)) {
                        SkyChart.setSelectedObject(objectID);
                        centerSelectedObject();
                        showStatusObjectInfo(false);
                        return;
                    }

                    index++;
                    if (index == count)
                        index = 0;

                }

                String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);

                Utility.showAlert(this, title, message, null);

                return;
            }
        }
    }

    public void setOnRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        this.onRequestPermissionsResultCallback = listener;
    }

    /**
     * Two editions ignore this. Otherwise the multiplier is stored and the chart's animation step
     * recomputed under the renderer lock.
     */
    public void setTimeFlowMultiplier(float value) {

        if (SKY_SAFARI_LITE || SKY_PORTAL)
            return;
        settings.setTimeFlowMultiplier(value);
        synchronized (this.chartView.renderer) {
            double timeStep = timeFlowAmt(settings.getTimeFlowIndex());
            SkyChart.setAnimationTimeStep(timeStep);

            this.chartView.setNeedsDisplay();

        }
    }

    /**
     * Maps the device language to the sky data language id, e.g. "pt" gives 7 and "ru" gives 5; an
     * unlisted language leaves the current setting.
     */
    private void setupSkyLanguage() {
        String currentLanguage = Locale.getDefault().getLanguage();
        String languages[] = { "en", "es", "fr", "de", "it", "pt", "ja", "ru"};
        int languageIDs[] = { 0, 1, 2, 3, 4, 7, 6, 5};
        for (int i = 0; i < languages.length; i++)
            if (currentLanguage.equals(languages[i])) {
                SkyData.setSkyLanguage(languageIDs[i]);
                return;
            }

    }

    /**
     * Two editions get a fixed landscape or portrait orientation. Otherwise, during an AUX
     * alignment or when rotation is off in settings, the current orientation is locked: landscape
     * at rotation 0 or 90 stays landscape, else reverse landscape; portrait at 0 or 270 stays
     * portrait, else reverse portrait. In every other case rotation is free.
     */
    public void setupAllowRotation() {
        if (STARRY_NIGHT_EDU)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (SKY_BOX)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            boolean ceAlignInProgress = (settings.getScopeType() == ScopeType.CELESTRON_AUX && this.scopeControlCEAlignView != null && scopeControlCEAlignView.getVisibility() == View.VISIBLE);
            if (ceAlignInProgress || !settings.isAllowRotation()) {
                // Lock the orientation the device currently has
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                int rotation = windowManager.getDefaultDisplay().getRotation();

                int requestedOrientation;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }

                setRequestedOrientation(requestedOrientation);
            }
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * A spinner with a transparent background; showActivity(false) dismisses it and clears the
     * reference. progressDialog is shared with the alignment spinners, so a new show replaces the
     * stored one.
     */
    public void showActivity(boolean show) {
        if (show) {


            progressDialog = ProgressDialog.show(this, null , null);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(new ProgressBar(this));
        }
        else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showApolloMissions() {

        WebViewFragment fragment = new WebViewFragment();
        fragment.url = "https://missions.stellar-app.example/index.html";
        fragment.title = "Apollo Missions";
        fragment.showSettingsFiles = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);

        return;



    }

    private void showApolloMissionsStore() {
        ApolloMissionsStoreFragment fragment = new ApolloMissionsStoreFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }
    /**
     * Turns tracking off first, then opens the camera fragment unless one is already open;
     * tryToConnect tells it whether to connect.
     */
    public void showCamera(boolean tryToConnect) {

        if (skyBox != null && skyBox.isTrackingActive()) {
            skyBox.setTrackingActive(false);
        }
            if (SkyBoxCameraFragment.currentInstance == null) {
                SkyBoxCameraFragment fragment = new SkyBoxCameraFragment();
                fragment.setNeedsConnect(tryToConnect);
                CommonFragment.addFragment(fragment, R.id.mainContentView);

            }

    }

    /**
     * Shows the quick start help once; the flag saved in preferences makes later launches skip it.
     * The language segment is always EN.
     */
    public void showCEQuickHelp() {
        if (SKY_PORTAL && (SkySafariData.getInstance().assetsDownloaded())) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isHelpShown = sharedPrefs.getBoolean(QUICK_CE_HELP_SHOWN, false);

            if (!isHelpShown) {
                String language = "EN";
                final String HELPPATH = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/" + language + "/Quick Start.html" + Utility.getCSSFileString();
                WebViewFragment fragment = new WebViewFragment();
                fragment.url =HELPPATH;
                CommonFragment.addFragment(fragment, R.id.mainContentView);
                SharedPreferences.Editor editor =  sharedPrefs.edit();
                editor.putBoolean(QUICK_CE_HELP_SHOWN, true);
                editor.commit();



            }


        }
    }

    private void showCosmosCollection() {
        CosmosCollectionFragment fragment = new CosmosCollectionFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showCurrentList( ) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HIGHLIGHTED_LIST_NAME_KEY, "");

        if (currentListName != null && currentListName.length() > 0) {
            if(SCParse.doesParse() && currentListName.endsWith(".skylist")) {

                ArrayList<ObservingList> observingLists = UserData.currentUserData().getObservingLists();

                for (int listNo=0; listNo < observingLists.size(); listNo++) {
                    ObservingList currentObservationList = observingLists.get(listNo);
                    if (currentObservationList.getListName().equals(currentListName)) {
                        ObservingListFragment fragment = new ObservingListFragment();
                        fragment.observingList = currentObservationList;
                        CommonFragment.addFragment(fragment, R.id.mainContentView);

                        break;
                    }
                }
            }
            else {
                String[] listTitles = ObjectListMgr.getTitlesOfLists();
                int currentListIndex = -1;

                for (int i = 0; i < listTitles.length; i++) {
                    if (listTitles[i].equals(currentListName)) {
                        currentListIndex = i;
                        break;
                    }
                }

                if (currentListIndex >= 0) {
                    ObjectList currentObjectList = ObjectListMgr.getList(currentListName, settings);
                    ObjectListFragment fragment = new ObjectListFragment();
                    fragment.objectList = currentObjectList;
                    fragment.showSettings = false;
                    fragment.searchRow = currentListIndex;
                    CommonFragment.addFragment(fragment, R.id.mainContentView);
                }
            }

        }
    }

    private void showEquipment() {

        ScopeEquipmentFragment fragment = new ScopeEquipmentFragment();

        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Needs an open telescope with a focus motor; otherwise it alerts. When fragments are open,
     * the press only closes them. The new fragment is kept in the static field so updateScope can
     * refresh it.
     */
    public void showFocuserControl() {

        Boolean showAlert = (Telescope.isTelescopeOpen() && Telescope.doesFocusMotor()) == false;


        if (showAlert) {
            String message = (getString(R.string.skysafari_focusernotfound)) + "\n\n" + (getString(R.string.skysafari_celestronfocusernotfoundmessage));

            Utility.showAlert(this, message, null);
            return;
        }
        if (hideFragments()) {
            return;
        }
        
        focuserControlFragment = new FocuserControlFragment();
        CommonFragment.addFragment(focuserControlFragment, R.id.mainContentView);

        return;
    }

    private void showGraph() {
        GraphFragment fragment = new GraphFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);

        return;
    }

    private void showHelp() {
        this.chartView.setNeedsDisplay();
        HelpMainFragment fragment = new HelpMainFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Changes the HUD label visibility only when it differs from the requested state; the FPS
     * label shows only when enabled in settings.
     */
    public void showHUDIndicator(boolean show) {
        if (!doingLiveAdjust) {
            TextView hudLabel = this.centerCoordsLabel;
            if (!SKY_BOX) {
                if (show && hudLabel.getVisibility() != View.VISIBLE) {
                    centerCoordsLabel.setVisibility(View.VISIBLE);
                    this.fovLabel.setVisibility(View.VISIBLE);
                    this.fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.INVISIBLE);
                } else if (!show && hudLabel.getVisibility() == View.VISIBLE) {
                    centerCoordsLabel.setVisibility(View.INVISIBLE);
                    this.fovLabel.setVisibility(View.INVISIBLE);
                    this.fpsLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Fades black in, then replaces the chart with an image: paths containing the data prefix are
     * decoded from the asset, and others are loaded as files. It then fades out and runs
     * finishedAction. The image goes in just below the overlay, which is the holder's last child.
     */
    public void showImageInChart(final String urlString, final Runnable finishedAction) {
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.f);

        Animation.AnimationListener blackViewFadeInAnimListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(1.f);
                removeImageInChart(false);
                removeMovieInChart(false);

                imageView = new ImageView(SkySafariActivity.this);
                imageView.setBackgroundColor(Color.BLACK);
                if (urlString.contains(SkySafariData.SKYSAFARIDATA_PREFIX)) {
                    AssetFileDescriptor afd = Utility.getAssetFileDescriptor(Utility.stripZip_Asset(urlString));
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(afd.createInputStream());
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Uri uri = Uri.fromFile(new File(urlString));
                    imageView.setImageURI(uri);
                }
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                int nChildren = chartViewHolder.getChildCount();
                chartViewHolder.addView(imageView, nChildren - 1, layoutParams); // insert before blackView
                chartViewHolder.requestLayout();
                chartView.setVisibility(View.GONE);

                Utility.colorize(imageView, true, false);

                blackView.startAnimation(fadeOutAnim);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        };

        Animation.AnimationListener blackViewFadeOutAnimListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(0.f);
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (finishedAction != null)
                    finishedAction.run();

                hideButtonsAndTimeFlow();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        fadeInAnim.setAnimationListener(blackViewFadeInAnimListener);
        fadeOutAnim.setAnimationListener(blackViewFadeOutAnimListener);
        blackView.startAnimation(fadeInAnim);
    }

    private void showLiveSky() {
        SCParse.inst().goToWebPortal();
    }

    private void showInGalaxyView() {
        if (SkyChart.inOrbitMode())
            Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
        else
            CommonFragment.addFragment(new GalaxyViewFragment(), R.id.mainContentView);
    }

    /**
     * At most once per second (the time is static, so across instances), and after a 1000 ms
     * delay, selects the object described by the extras, switches to real time, sets a 90° field
     * and centers the object. onResumeBundle is cleared even when the call is skipped.
     */
    public void showNotification(final Bundle extras) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShowNotificationTime > 1000) { // don't do this more than once every second
            lastShowNotificationTime = currentTime;
            Utility.runAfterDelay(
                    new Runnable() {
                        public void run() {
                            SkyObjectID object = new SkyObjectID();
                            object.file = extras.getLong("com.norvelin.skysafari.NotificationFile");
                            object.region = extras.getLong("com.norvelin.skysafari.NotificationRegion");
                            object.index = extras.getLong("com.norvelin.skysafari.NotificationIndex");
                            object.catnum = extras.getLong("com.norvelin.skysafari.NotificationCatNum");
                            object.name = extras.getString("com.norvelin.skysafari.NotificationName");

                            currentInstance.settings.setRealTime(true);
                            SkyChart.setSelectedObject(object);
                            SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90.0f));

                            currentInstance.fovChanged();
                            currentInstance.updateSelectedObject();
                            currentInstance.centerSelectedObject();
                        }
                    },
                    1000
            );
        }

        onResumeBundle = null;
    }

    public void showObjectInfo() {
        chartView.setNeedsDisplay();
        CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
    }

    private void showObservationsForSelectedObject() {
        ObservationsFragment observationFrag = new ObservationsFragment();
        observationFrag.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID(SkyChart.getSelectedObjectID());
        CommonFragment.addFragment(observationFrag, R.id.mainContentView);
    }

    /**
     * Opens a popup above the observe button: the y offset is minus the menu's measured height
     * plus the button's height, so the menu is drawn upward from the button. Each choice opens its
     * fragment and closes the menu; the HUD fades while the menu is open and returns in
     * onDismiss().
     */
    private void showObserveMenu() {
        if (hideFragments())
            return;
        int popupTheme = SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
        Context context = new ContextThemeWrapper(this, popupTheme);
        final PopupWindow observeMenu = new PopupWindow(context);
        observeMenu.setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.observe_menu, null);
        final Button plannerBtn = layout.findViewById(R.id.observeMenu_plannerBtn);
        final Button observingListsBtn = layout.findViewById(R.id.observeMenu_observingListBtn);
        final Button observationsBth = layout.findViewById(R.id.observeMenu_observationsBtn);
        final Button sessionsBtn = layout.findViewById(R.id.observeMenu_sessionsBtn);
        final Button sitesBtn = layout.findViewById(R.id.observeMenu_sitesBtn);
        final Button scopeDisplayBtn = layout.findViewById(R.id.observeMenu_scopeDisplayBtn);
        final Button equipmentBtn = layout.findViewById(R.id.observeMenu_equipmentBtn);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == plannerBtn)
                    showPlanner();
                else if (v == observingListsBtn)
                    showObservingLists();
                else if (v == observationsBth)
                    showObservingGroups();
                else if (v == sessionsBtn)
                    showSessions();
                else if (v == sitesBtn)
                    showObservingSites();
                else if (v == scopeDisplayBtn)
                    showScopeDisplay();
                else if (v == equipmentBtn)
                    showEquipment();
                observeMenu.dismiss();
            }
        };
        plannerBtn.setOnClickListener(buttonListener);
        observingListsBtn.setOnClickListener(buttonListener);
        observationsBth.setOnClickListener(buttonListener);
        sessionsBtn.setOnClickListener(buttonListener);
        sitesBtn.setOnClickListener(buttonListener);
        scopeDisplayBtn.setOnClickListener(buttonListener);
        equipmentBtn.setOnClickListener(buttonListener);
        Utility.colorize(layout, true, true);
        observeMenu.setContentView(layout);
        observeMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        observeMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        observeMenu.setFocusable(true);
        layout.measure(0, 0);
        final int menuHeight = layout.getMeasuredHeight() + observeBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0);
        observeMenu.showAsDropDown(observeBtn, 0, -menuHeight, Gravity.TOP);
    }

    private void showObservingGroups() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        fragment.showObservationGroups = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingLists() {
        ObservingListsFragment fragment = new ObservingListsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingSites() {
        SettingsLocationsFragment fragment = new SettingsLocationsFragment();
        fragment.locationGroup = 0;
        fragment.standAlone = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showPlanner() {
        CommonFragment.addFragment(new PlannerFragment(), R.id.mainContentView);
    }

    private void showScopeDisplay() {
        CommonFragment.addFragment(new ScopeDisplayFragment(), R.id.mainContentView);
    }

    private void showSearch() {
        if (hideFragments())
            return;
        chartView.setNeedsDisplay();
        SearchFragment fragment = new SearchFragment();
        if (isRunningOnTablet(this))
            fragment.popOutButton = searchBtn;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Same popup pattern as showObserveMenu, with items hidden by edition and purchases. The
     * center item reads Locate while the compass is on, and the measure-from item's label follows
     * its current state.
     */
    private void showSelectionMenu() {
        if (hideFragments())
            return;
        int popupTheme = SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
        Context context = new ContextThemeWrapper(this, popupTheme);
        final PopupWindow selectionMenu = new PopupWindow(context);
        selectionMenu.setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.selection_menu, null);
        final Button infoBtn = layout.findViewById(R.id.selectionMenu_infoBtn);
        final Button centerBtn = layout.findViewById(R.id.selectionMenu_centerBtn);
        final Button graphBtn = layout.findViewById(R.id.selectionMenu_graphBtn);
        final Button orbitBtn = layout.findViewById(R.id.selectionMenu_orbitBtn);
        final Button galaxyViewBtn = layout.findViewById(R.id.selectionMenu_galaxyViewBtn);
        final Button pronounceBtn = layout.findViewById(R.id.selectionMenu_pronounceBtn);
        final Button audioTourBtn = layout.findViewById(R.id.selectionMenu_audioTourBtn);
        final Button measureFromBtn = layout.findViewById(R.id.selectionMenu_measureFromBtn);
        final View separator = layout.findViewById(R.id.selectionMenu_separator);
        final Button addToObservingListBtn = layout.findViewById(R.id.selectionMenu_addToObservingListBtn);
        final Button createNewObservationBtn = layout.findViewById(R.id.selectionMenu_createNewObservationBtn);
        final Button showObservationsBtn = layout.findViewById(R.id.selectionMenu_showObservationsBtn);
        centerBtn.setText(getString(compassOn ? R.string.skysafari_locateObject : R.string.skysafari_centerObject));
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS || STAR_SEEK ||
                GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode"))
            orbitBtn.setVisibility(View.VISIBLE);
        else
            orbitBtn.setVisibility(View.GONE);
        if (!GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            galaxyViewBtn.setVisibility(View.GONE);
            pronounceBtn.setVisibility(View.GONE);
            audioTourBtn.setVisibility(View.GONE);
        }
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            graphBtn.setVisibility(View.GONE);
            measureFromBtn.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            addToObservingListBtn.setVisibility(View.GONE);
            createNewObservationBtn.setVisibility(View.GONE);
            showObservationsBtn.setVisibility(View.GONE);
        }
        if (SkyChart.measureFromSelectedObject())
            measureFromBtn.setText(getString(R.string.skysafari_cancelMeasureFrom));
        else
            measureFromBtn.setText(getString(R.string.skysafari_measureFrom));
        View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == infoBtn)
                    showObjectInfo();
                else if (v == centerBtn)
                    centerSelectedObject();
                else if (v == graphBtn)
                    showGraph();
                else if (v == orbitBtn)
                    orbitModeTapped();
                else if (v == measureFromBtn)
                    toggleMeasureFrom();
                else if (v == galaxyViewBtn)
                    showInGalaxyView();
                else if (v == pronounceBtn)
                    pronounceObject();
                else if (v == audioTourBtn)
                    playAudioTour();
                else if (v == addToObservingListBtn)
                    addToObservingList();
                else if (v == createNewObservationBtn)
                    createNewObservation();
                else if (v == showObservationsBtn)
                    showObservationsForSelectedObject();
                else
                    notImplemented();
                selectionMenu.dismiss();
            }
        };
        infoBtn.setOnClickListener(buttonListener);
        centerBtn.setOnClickListener(buttonListener);
        graphBtn.setOnClickListener(buttonListener);
        orbitBtn.setOnClickListener(buttonListener);
        galaxyViewBtn.setOnClickListener(buttonListener);
        pronounceBtn.setOnClickListener(buttonListener);
        audioTourBtn.setOnClickListener(buttonListener);
        measureFromBtn.setOnClickListener(buttonListener);
        addToObservingListBtn.setOnClickListener(buttonListener);
        createNewObservationBtn.setOnClickListener(buttonListener);
        showObservationsBtn.setOnClickListener(buttonListener);

        // The audio items are enabled only when getSoundFilesForSelectedObject finds a file for
        // the selection.
        if (SKY_SAFARI_LITE && GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            getSoundFilesForSelectedObject();
            audioTourBtn.setEnabled(audioTourFilePath != null);
            pronounceBtn.setEnabled(pronounceFilePath != null);
        }

        Utility.colorize(layout, true, true);
        selectionMenu.setContentView(layout);
        selectionMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionMenu.setFocusable(true);
        layout.measure(0, 0);
        final int menuHeight = layout.getMeasuredHeight() + selectionBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0);
        selectionMenu.showAsDropDown(selectionBtn, 0, -menuHeight, Gravity.TOP);
    }

    private void showSessions() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showSettings() {
        if (hideFragments())
            return;
        chartView.setNeedsDisplay();
        CommonFragment.addFragment(new SettingsMainFragment(), R.id.mainContentView);
    }

    private void showSkyBoxMenu() {
        SkyBoxMenuFragment menuFrag = new SkyBoxMenuFragment();
        if (skyBox != null)
            menuFrag.setSkyBox(skyBox);
        CommonFragment.addFragment(menuFrag, R.id.mainContentView);
    }

    public void setSkyBoxStatusVisible(boolean showing) {
        if (SKY_BOX && skyBoxStatusLabel != null)
            skyBoxStatusLabel.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts to the UI thread; shows the message only when status messages are enabled and the
     * message is not empty, and hides the label otherwise.
     */
    public void showSkyBoxStatus(final String statusMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                boolean showStatusMessages = prefs.getBoolean("SkyBoxShowStatusMessagesKey", true);
                if (!showStatusMessages) {
                    skyBoxStatusLabel.setText("");
                    skyBoxStatusLabel.setVisibility(View.GONE);
                } else {
                    skyBoxStatusLabel.setText(statusMsg);
                    skyBoxStatusLabel.setVisibility(statusMsg.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * On the UI thread, disconnects and shows an alert; when a help URL is given, the alert's help
     * button opens it with ACTION_VIEW.
     */
    public void stopSkyBoxTracking(final String alertMsg, final String helpURLString) {
        runOnUiThread(new Runnable() {
            public void run() {
                disconnectScope();

                if (helpURLString == null) {
                    Utility.showAlert(currentInstance, alertMsg, null);
                } else {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Uri uri = Uri.parse(helpURLString);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    currentInstance.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Utility.showAlertOKCancel(currentInstance, null, alertMsg, getString(R.string.menu_help), getString(R.string.generic_app_cancel), buttonListener);
                }
            }
        });
    }

    public void showSkyBoxUnlockIfNeeded() {
        if (SKY_BOX && !SkyBoxUnlockFragment.isUnlocked())
            CommonFragment.addFragment(new SkyBoxUnlockFragment(), R.id.mainContentView);
    }

    /**
     * Saves settings first, then opens the calendar web page with the night vision or the normal
     * theme.
     */
    private void showCalendar() {
        settings.saveToDefaults();

        WebViewFragment fragment = new WebViewFragment();
        fragment.showSettingsFiles = true;
        fragment.title = getString(R.string.titleCalendar);
        if (isNightVision())
            fragment.url = "https://data.example/calendar/prod/calendar.html?theme=nightvision";
        else
            fragment.url = "https://data.example/calendar/prod/calendar.html?theme=onyx";
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Puts the selected object's name and description into the info label. If the label is not
     * already showing, the status bar flips to it and, after 4 s, flips back unless it has moved
     * on already.
     */
    public void showStatusObjectInfo(boolean withMagnitude) {
        if (SKY_BOX)
            return;
        String[] objStr = new String[1];
        SkyObjectID obj = SkyChart.getSelectedObjectID();
        if (obj != null) {
            SkyChart.getSkyObjectDescription(obj, objStr, true, !isRunningOnTablet(this), false);
            String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), obj, SkyObject.kObjectNameStyleCommonThenCatalog);
            statusInfoLabel.setText(String.format("%s - %s", name, objStr[0]));
        } else {
            statusInfoLabel.setText(R.string.skysafari_noobjectselected);
        }
        if (statusBar.getCurrentView() != statusInfoLabel) {
            statusBar.showNext();
            Utility.runAfterDelay(new Runnable() {
                public void run() {
                    if (statusBar.getCurrentView() == statusInfoLabel)
                        statusBar.showNext();
                }
            }, 4000);
        }
    }

    public void showTonightAtAGlance() {
        if (hideFragments())
            return;
        TonightAtAGlanceFragment fragment = new TonightAtAGlanceFragment();
        if (isRunningOnTablet(this))
            fragment.popOutButton = tonightBtn;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Warns before pointing at the sun (unless slewing to the chart center) and returns 0 while
     * that dialog is open; confirming slews without a further warning.
     */
    public int slewScope() {
        if (!slewToChartCenter && SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID())) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        slewScopeWithoutWarning();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.generic_warning);
            builder.setMessage(R.string.skysafari_viewsundangerous);
            builder.setNegativeButton(getString(R.string.generic_app_cancel), dialogClickListener);
            builder.setPositiveButton(R.string.skysafari_gotosun, dialogClickListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Utility.colorizeDialog(alertDialog);
            return 0;
        } else {
            return (slewScopeWithoutWarning());
        }
    }

    /**
     * Targets the chart center or the selected object, converts the direction to RA and Dec and
     * then to altitude; a negative altitude gives -19 without sending a command. Codes -18 to -22
     * show an alert with the error sound, and other non-zero codes are returned silently. Returns
     * 0 when nothing is selected.
     */
    public int slewScopeWithoutWarning() {
        int error;
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();

        MutableDouble y = new MutableDouble();
        MutableDouble x = new MutableDouble();
        MutableDouble z = new MutableDouble();
        if (slewToChartCenter) {
            XYZ xyz = new XYZ();
            SkyChart.getChartCenter(xyz);
            x.value = xyz.x;
            y.value = xyz.y;
            z.value = xyz.z;
        } else {
            SkyObject so = SkyChart.getSelectedObject();
            if (so == null) return (0);
            SkyChart.computeObjectEphemeris(so.cSkyObjectPtr);
            so.getDirection(so.cSkyObjectPtr, x, y, z);
        }
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
        MutableDouble azm = new MutableDouble();
        MutableDouble alt = new MutableDouble();
        Telescope.fundamental2Horizon(ra.value, dec.value, azm, alt);
        if (alt.value < 0) {
            error = -19;
        } else {
            error = Telescope.slewTelescope(ra.value, dec.value);
        }
        String description;
        if (error == 0) {
            description = null;
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE) {
                Utility.playSound(this, R.raw.scope_go_to, 1.0f, settings);
            }
        } else if (error == -18) {
            description = getString(R.string.skysafari_scopecommandnotsupportederror);
        } else if (error == -19) {
            description = getString(R.string.skysafari_scopeslewbelowhorizonerror);
        } else if (error == -20) {
            description = getString(R.string.skysafari_scopeslewoutofreachcoord);
        } else if ((error == -21) || (error == -22)) {
            description = getString(R.string.skysafari_scopeslewcoordinvalid);
        } else description = null;
        if (description != null) {
            Utility.showAlert(this, getString(R.string.skysafari_tel_commandfailure), description, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }
        return (error);
    }

    /**
     * Runs on the worker thread started by connectScope. It configures the telescope library from
     * the chart's location, time and settings, picks an address by communication method, then
     * calls openTelescope in a loop. The follow-up setup runs only for a first connect, and the
     * result goes back through telError to finishConnectingScope on the UI thread.
     */
    public void startConnectingScope() {
        boolean isDaylightTime;
        int scopeType;
        double longitude;
        double latitude;
        double JD;
        double tz;
        double tzWithDST;
        int hError;
        long ipAddress, deviceAddress;
        String detectedHost;
        longitude = SkyChart.getLongitude();
        latitude = SkyChart.getLatitude();
        JD = SkyChart.getJulianDate();
        tz = SkyChart.getTimeZone();
        isDaylightTime = SkyChart.isDaylightTime();
        // The time zone is handled as a fraction of a day here, so daylight time adds 1/24, e.g.
        // -5/24 becomes -4/24.
        if (isDaylightTime) {
            tzWithDST = tz + 1.0 / 24.0;
        } else tzWithDST = tz;
        scopeType = settings.getScopeType();
        Telescope.setLonLatZone(longitude, latitude, tzWithDST);
        Telescope.setJulianDate(JD);
        Telescope.setTelescopeType(scopeType);
        Telescope.setTelescopeMountType(settings.getScopeMountType());
        // Zero steps per revolution tells the library to query them from the mount; otherwise the
        // stored values are used.
        if (settings.isScopeQueryEncoderTicks()) {
            Telescope.setAzmEncoderStepsPerRev(0);
            Telescope.setAltEncoderStepsPerRev(0);
        } else {
            Telescope.setAzmEncoderStepsPerRev(settings.getScopeRAEncoderTicksPerRev());
            Telescope.setAltEncoderStepsPerRev(settings.getScopeDecEncoderTicksPerRev());
        }
        if (settings.getScopeCommMethod() == Settings.kScopeCommViaBluetooth) {
            Telescope.setTelescopeIPAddress(0);
        } else if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            Telescope.setTelescopeType(ScopeType.CELESTRON_AUX);
            Telescope.setTelescopeMountType(MountType.ALTAZ_GOTO_MOUNT);
            // In access-point mode an auto-detected host wins over the stored address; otherwise a
            // fixed address is used. This link uses port 2000 with keep-alive on.
            if (settings.isScopeSkyQUseAccessPoint()) {
                detectedHost = Telescope.autoDetectSkyQLink();
                if (detectedHost != null) {
                    ipAddress = GUILib.GHostNameToIPAddress(detectedHost);
                } else {
                    ipAddress = GUILib.GHostNameToIPAddress(settings.getScopeSkyQIPAddress());
                }
            } else ipAddress = GUILib.GHostNameToIPAddress("1.2.3.4");
            Telescope.setTelescopeIPAddress(ipAddress);
            Telescope.setTelescopePort(2000);
            Telescope.keepAlive(true);
        } else {
            ipAddress = GUILib.GHostNameToIPAddress(settings.getScopeCommIPAddress());
            if (settings.isScopeAutoDetectSkyFi()) {
                detectedHost = Telescope.autoDetectSkyFi(settings.getScopeSkyFiName());
                if (detectedHost != null) {
                    deviceAddress = GUILib.GHostNameToIPAddress(detectedHost);
                    ipAddress = deviceAddress;
                }

            }
            Telescope.setTelescopeIPAddress(ipAddress);
            Telescope.setTelescopePort(settings.getScopeCommPortNum());
            Telescope.keepAlive(false);
        }
        Telescope.setTelescopeReadRate(settings.getScopeReadoutRate());
        // Prepares a Looper for this worker thread.
        Looper.prepare();
        long endTime = System.currentTimeMillis() + 1000 * 15;//timeout after 15 seconds
        // Retry rules: the no-telescope type clears address and port and tries again; a reconnect
        // waits 1 s between tries; anything else gives up after one try. Every case stops at the
        // 15 s deadline.
        while (true) {
            telError = Telescope.openTelescope(telComLog);
            if (telError == 0) // success
            {
                break;
            }
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE) {
                Telescope.setTelescopeIPAddress(0);
                Telescope.setTelescopePort(0);
            } else if (reconnectScope) {
                Utility.sleep(1000);
            } else {
                break;
            }
            if (System.currentTimeMillis() >= endTime) break;
        }

        if (telError == 0)// success
        {
            // For the mount type checked here, an uninitialized controller (-14) without an
            // encoder is initialized at once. With an encoder the user picks an unpark option from
            // a dialog, and this method returns early, leaving finishConnectingScope to the
            // dialog.
            if (Telescope.getTelescopeType() == ScopeType.ASTROPHYSICS_GTO) {
                hError = Telescope.testAstroPhysicsGTOCP();
                if (hError == 0) {
                    hError = telError = Telescope.isAstroPhysicsGTOCP4Initialized();
                    if (hError == -14 && Telescope.isAstroPhysicsGTOCPEncoder() == 0)    //error from isAstroPhysicsGTOCP4Initialized; we need to initialize CP4
                    {
                        telError = Telescope.initAstrophysicsGTOCP4(0);
                    } else if (hError == -14) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (currentInstance == null) return;
                                final SkySafariActivity thisActivity = currentInstance;
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentInstance == null) return;
                                        final SkySafariActivity thisActivity = currentInstance;
                                        // Items 0 to 2 pick unpark options 0, 3 and 4, and item 3
                                        // is cancel, which disconnects. Every item then finishes
                                        // the connection, so the state and buttons reset.
                                        if (which == 0) {
                                            telError = Telescope.initAstrophysicsGTOCP4(0);
                                        } else if (which == 1) {
                                            telError = Telescope.initAstrophysicsGTOCP4(3);
                                        } else if (which == 2) {
                                            telError = Telescope.initAstrophysicsGTOCP4(4);
                                        } else {
                                            thisActivity.connectingScope = false;
                                            thisActivity.disconnectScope();
                                        }
                                        if (which <= 3) {
                                            thisActivity.finishConnectingScope();
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                                builder.setTitle(R.string.scope_init_astro_physics_title);
                                String title1 = thisActivity.getString(R.string.scope_unpark0_astro_physics);
                                String title2 = thisActivity.getString(R.string.scope_unpark3_astro_physics);
                                String title3 = thisActivity.getString(R.string.scope_unpark4_astro_physics);
                                final CharSequence[] items = {title1, title2, title3, thisActivity.getString(R.string.generic_app_cancel)};
                                builder.setItems(items, listener);
                                AlertDialog theDialog = builder.create();
                                theDialog.show();
                                Utility.colorizeDialog(theDialog);
                            }
                        });
                        return;
                    } else if (hError == 0) {
                        telError = Telescope.unparkAndTrackAstrophysicsGTOCP4();
                    }
                }
            }
        }
        if (telError == 0) {
            if (!reconnectScope) {
                if (settings.isScopeSendTimeAndLocation()) {
                    Telescope.setTimeAndLocation(JD, tz, isDaylightTime, longitude, latitude);
                }
                // A contiguous range of scope types is switched to high precision mode.
                if ((scopeType >= ScopeType.MEADE_LX200_CLASSIC) && (scopeType <= ScopeType.MEADE_LX90)) {
                    telError = Telescope.setMeadeHighPrecisionMode(true);
                }
                if (settings.isScopeQueryEncoderTicks() && (Telescope.getAzmEncoderStepsPerRev() != 0) && (Telescope.getAltEncoderStepsPerRev() != 0)) {
                    settings.setScopeRAEncoderTicksPerRev(Telescope.getAzmEncoderStepsPerRev());
                    settings.setScopeDecEncoderTicksPerRev(Telescope.getAltEncoderStepsPerRev());
                }
                // Set scope's motion rate
                telError = Telescope.setMotionRate(settings.getScopeMotionRate());

                // Read the scope to get pointing position
                MutableDouble raPtr = new MutableDouble();
                MutableDouble decPtr = new MutableDouble();
                telError = Telescope.readTelescope(raPtr, decPtr);
            }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                finishConnectingScope();
            }
        });
    }

    /**
     * Starts the 100 ms redraw loop for a meteor shower; a running timer is not started twice.
     */
    public void startMeteorShowerTimer() {
        if (meteorShowerTimerRunning == false && meteorShowerTimer != null) {
            meteorShowerTimerRunning = true;
            meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100);
        }
    }

    public void startSkyBoxScopeButtonAnimation() {
        if (skyBoxScopeAnim == null) {
            skyBoxScopeAnim = ObjectAnimator.ofFloat(skyBoxScopeBtn, "alpha", 0.35f, 1.0f);
            skyBoxScopeAnim.setDuration(1000);
            skyBoxScopeAnim.setRepeatCount(ValueAnimator.INFINITE);
            skyBoxScopeAnim.setRepeatMode(ValueAnimator.REVERSE);
        }
        skyBoxScopeAnim.start();
    }

    public void stopSkyBoxScopeButtonAnimation() {
        if (skyBoxScopeAnim != null) skyBoxScopeAnim.end();
    }

    /**
     * Starts the readout loop at 1000 / readout rate ms unless it is already running.
     */
    public void startScopeTimer() {
        if (scopeUpdateTimerRunning == false && scopeUpdateTimer != null) {
            scopeUpdateTimerRunning = true;
            scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
        }
    }

    /**
     * Posts the first update at once rather than after a delay; refuses while paused.
     */
    public void startUpdateTimer() {
        if (updateTimerRunning == false && !paused && updateTimer != null) {
            updateTimerRunning = true;
            updateTimer.post(updateTimerTask);
        }
    }

    public void stopMeteorShowerTimer() {
        if (meteorShowerTimerRunning) {
            meteorShowerTimerRunning = false;
            meteorShowerTimer.removeCallbacks(meteorShowerTimerTask);
        }
    }

    public void stopScopeTimer() {
        if (scopeUpdateTimerRunning) {
            scopeUpdateTimerRunning = false;
            scopeUpdateTimer.removeCallbacks(scopeUpdateTimerTask);
        }
    }

    /**
     * Stops everything restartTimers starts, plus any pan in progress. stoppedByUser shows the
     * HUD, as a zoom press does.
     */
    public void stopTimers(boolean stoppedByUser) {
        if (doingLiveAdjust) return;

        if (timeFlowSign != 0) timeFlowStop();
        if (settings.isRealTime()) stopUpdateTimer();
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) {
            if (isTelescopeOpen()) {
                stopScopeTimer();
            }
        }
        if (chartView.panTimerRunning) chartView.stopPanToSelectedObject(false);
        if (stoppedByUser) showHUDIndicator(true);
        if (meteorShowerTimerRunning) stopMeteorShowerTimer();
    }

    public void stopUpdateTimer() {
        if (updateTimerRunning) {
            updateTimerRunning = false;
            updateTimer.removeCallbacks(updateTimerTask);
        }
    }

    /**
     * Tries up to 4 × the list size random entries, e.g. 40 tries for 10 items, and selects the
     * first that is not the current selection and for which getSkyObjectDescription is true.
     * Observing list entries must also have no observation yet. Nothing changes if every try
     * fails.
     */
    private void surpriseMe() {
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String highlightedListName = sharedPreferences.getString("HighlightedListName", "");
        if (SCParse.doesParse() && highlightedListName != null && highlightedListName.endsWith(".skylist")) {
            ObservingList observingList = ObservingListsMgr.getHighLightedList();
            ArrayList<SkyObjectObservation> observations = (UserData.currentUserData().getSkyObjectObservationArrayMgr()).getReferencingObjectsInLoadedObjects(observingList);
            if (observingList != null) {
                int listSize = observingList.getSortedObjects().size();
                for (int i = 0; i < listSize * 4; i++) {
                    int randIndex = rand.nextInt(listSize);
                    String[] description = new String[1];
                    SkyObjectHashMap skyObjectHashMap = observingList.getSortedObjects().get(randIndex);
                    SkyObjectID soID = skyObjectHashMap.getSkyObjectID();
                    if (!SkyObjectID.skyObjectIDsEqual(selID, soID) && (observingList.findObservationForSkyObjectInObservations(skyObjectHashMap, observations) == null) && SkyChart.getSkyObjectDescription(soID, description)) {
                        //object passed the tests; do it!
                        SkyChart.setSelectedObject(soID);
                        centerSelectedObject();
                        showStatusObjectInfo(false);
                        break;
                    }
                }
            }
        } else {
            ObjectList objList = ObjectListMgr.getList(highlightedListName, settings);
            int numOfObjs = objList.count;
            for (int i = 0; i < (numOfObjs * 4); i++) {
                int randIndex = rand.nextInt(numOfObjs);
                String[] soDescription = new String[1];
                SkyObjectID soid = objList.skyObjectIDs[randIndex];
                if (SkyChart.getSkyObjectDescription(soid, soDescription) && !SkyObjectID.skyObjectIDsEqual(selID, soid)) {
                    //object passed the tests; do it!
                    SkyChart.setSelectedObject(soid);
                    centerSelectedObject();
                    showStatusObjectInfo(false);
                    break;
                }
            }
        }
    }

    /**
     * Clears the date label until settings have loaded. Otherwise it updates the date text, the
     * date of a telescope that is not open, the time flow label, the HUD when the selection is
     * locked, and any open object info.
     */
    public void timeDateChanged() {
        if (settings == null || !settings.isSettingsLoaded()) {
            if (dateTimeLabel != null) dateTimeLabel.setText("");
            return;
        }
        if (!SKY_BOX) {
            String dst;
            dst = SkyChart.formatLocalDateTime(SkyChart.getJulianDate());
            if (dateTimeLabel != null) {
                dateTimeLabel.setText(dst);
            }
            if (!Telescope.isTelescopeOpen())
                Telescope.setJulianDate(SkyChart.getJulianDate());

            if (timeFlowView.getVisibility() == View.VISIBLE) {
                updateTimeFlowString();
            }
            if (SkyChart.getSelectedObjectLocked()) updateHUDAfterDraw();
        }
        if (ObjectInfoFragment.currentInstance != null) ObjectInfoFragment.currentInstance.timeChanged();
        chartView.setNeedsDisplay();
    }

    /**
     * Length of one step in days for the units index, times the multiplier, e.g. minutes give
     * 1/1440 × 5 ≈ 0.00347 day, i.e. 5 minutes per 50 ms tick. The real-time-multiple case
     * measures wall time since its previous call, so at multiplier 10 a 50 ms gap gives 0.5 s of
     * chart time, and its first call gives 0. Unknown indices give 0.
     */
    public double timeFlowAmt(int index) {
        double amt = 0;
        switch (index) {
            case kTimeFlowYears:
                amt = 365;
                break;
            case kTimeFlowMonths:
                amt = 30;
                break;
            case kTimeFlowDays:
                amt = 1;
                break;
            case kTimeFlowHours:
                amt = 1.0f / 24.0f;
                break;
            case kTimeFlowMinutes:
                amt = 1.0f / 1440.0f;
                break;
            case kTimeFlowSeconds:
                amt = 1.0f / 86400.0f;
                break;
            case kTimeFlowSiderealDays:
                amt = DAY_PER_SIDEREAL_DAY;
                break; // sidereal day
            case kTimeFlowSiderealMonths:
                amt = DAY_PER_SIDEREAL_MONTH;
                break;
            case kTimeFlowSynodicMonths:
                amt = DAY_PER_SYNODIC_MONTH;
                break;
            case kTimeFlowLunarYears:
                amt = 12 * DAY_PER_SYNODIC_MONTH;
                break;                // lunar year (12 synodic months)
            case kTimeFlowJulianYears:
                amt = DAY_PER_JYEAR;
                break;            // # of days in Julian year (365.25)
            case kTimeFlowSiderealYears:
                amt = DAY_PER_SIDEREAL_YEAR;
                break;        // # of days in sidereal year (365.256363004)
            case kTimeFlowSaros:    // saros
            {
                amt = DAY_PER_SAROS;
                break;
            }
            case kTimeFlowXRealTime: {
                double newTime = Utility.currentTimeInSeconds();
                if (lastTimeFlowTime > 0) {
                    amt = (newTime - lastTimeFlowTime) / SEC_PER_DAY;        // number of seconds in a day
                }
                lastTimeFlowTime = newTime;
                break;
            }
        }
        return (amt * settings.getTimeFlowMultiplier());
    }

    public void timeFlowAmtChanged() {
        adjustTimeFlowBtns();
        SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
        chartView.setNeedsDisplay();
        timeFlowTimeLabel.setSelectedTimeUnit(settings.getTimeFlowIndex());
    }

    /**
     * Edits the multiplier from typed characters. Backspace (0x08) drops the last character, or
     * plays a sound when the text is empty. The first key replaces the text, and a second decimal
     * separator is rejected with a sound. The text is stored only when NumberFormat can parse it,
     * e.g. '1', '.', '5' gives 1.5, while the button shows the raw text.
     */
    public void timeFlowCharacterPressed(char ch) {
        char ch1;
        ch1 = ch;
        String timeFlowStr = getTimeFlowMultiplierStr();
        // Check if it's a control character...
        if (ch1 == 0x08) {
            firstChar = false;
            // Handle backspace
            if (timeFlowStr.length() == 0) {
                // Hmmm, they just hit backspace, but there's nothing to delete. Just play a sound
                Utility.playSound(this, R.raw.select_object, 1.0f, settings);
            } else {
                timeFlowStr = timeFlowStr.substring(0, timeFlowStr.length() - 1);
            }
        } else {
            // Handle a printable character
            if (firstChar) {
                // If it's the first letter pressed, clear the label and set string to just that letter.
                timeFlowStr = String.format("%c", ch1);
                firstChar = false;
            } else {
                String separator = String.format("%c", decimalSeparator);
                if (ch1 == decimalSeparator && timeFlowStr.contains(separator)) {
                    // Don't allow two decimal points.
                    Utility.playSound(this, R.raw.select_object, 1.0f, settings);
                } else {
                    trailingPeriod = ch1 == decimalSeparator;
                    timeFlowStr = timeFlowStr + ch1;
                }
            }
        }
        NumberFormat nf = NumberFormat.getInstance();
        try {
            Number number = nf.parse(timeFlowStr);
            settings.setTimeFlowMultiplier(number.floatValue());
        } catch (java.text.ParseException e) {
        }
        updateTimeFlowUnitsBtn(timeFlowStr);
        timeFlowAmtChanged();
    }

    /**
     * Under the renderer lock, stores the new units index, updates the button and sets the chart's
     * animation step to match.
     */
    public void timeFlowUnitsChanged(int index) {
        // In SkySafariLite, Week and Portal the time flow multiplier is reset to 1 when the units change
        if ((SKY_SAFARI_LITE || SKY_WEEK || SKY_PORTAL) && settings.getTimeFlowMultiplier() != 1.0f) {
            settings.setTimeFlowMultiplier(1.0f);
        }
        synchronized (chartView.renderer) {
            settings.setTimeFlowIndex(index);
            updateTimeFlowUnitsBtn();
            SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
            chartView.setNeedsDisplay();
        }
    }

    /**
     * Stops the one-second real-time updates while time flows, so the two do not both set the
     * date, and turns on fast drawing; timeFlowStop undoes both.
     */
    protected void timeFlowStart() {
        if (timeFlowTimerRunning == false) {
            if (settings.isRealTime()) {
                stopUpdateTimer();
            }
            timeFlowTimerRunning = true;
            timeFlowTimer.postDelayed(timeFlowTimerTask, 50);
            SkyChart.setDrawFast(true);
        }
    }

    protected void timeFlowStop() {
        if (timeFlowTimerRunning == true) {
            timeFlowTimerRunning = false;
            timeFlowTimer.removeCallbacks(timeFlowTimerTask);
            if (settings.isRealTime()) {
                startUpdateTimer();
            }
            SkyChart.setDrawFast(false);
        }
    }

    /**
     * Finds a toolbar button by its view tag, with one legacy tag mapped to the calendar button.
     * Returns null for an unknown tag, which configureToolbar then skips.
     */
    public Button toolbarButtonWithTag(String tag){
        if (tag.equals(getString(R.string.skyweekBtnId))) {
            tag = getString(R.string.calendarBtnId);
        }
        Button displayedBtn = null;
        for (Button btn : toolbarBtns){
            if (tag.equals(btn.getTag())) {
                displayedBtn = btn;
                break;
            }
        }
        return displayedBtn;
    }

    /**
     * Refused in orbit mode when turning on. It flips the state, copies it to staticCompassOn,
     * re-registers sensors at the new rate and swaps the button text and icon. Turning on shows
     * the HUD, unlocks the selection and telescope, and forces horizon coordinates; turning off
     * hides the leader and restores the HUD setting.
     */
    public void toggleCompass(boolean fromButton) {

        if (compassOn == false && SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.skysafari_compassinorbitmodeerror) + getString(R.string.skysafari_compassorbitreturnearth), null);
            return;
        }

        compassOn = !compassOn;
        staticCompassOn = compassOn;
        centerBtn.setText(getString(compassOn ? R.string.generic_locate : R.string.generic_center));
        registerSensorListeners();
        int res = compassOn ? R.drawable.btn_stop : R.drawable.btn_compass;
        compassBtn.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
        Utility.colorize(compassBtn, true, true);

        if (compassOn) {
            showHUDIndicator(true);
            SkyChart.setSelectedObjectLocked(false);
            chartView.setNeedsDisplay();

            if (SkyChart.getTelescopeLocked()) {
                SkyChart.setTelescopeLocked(false);
            }

            if (SkyChart.getCoordinates() != kHorizon) {
                SkyChart.setCoordinates(kHorizon);
            }
        } else {
            SkyChart.showSelectedObjectLeader(false);
            showHUDIndicator(settings.isShowHUDAlways());
            compassOnFromButton = false;
        }
    }

    /**
     * Only some editions. Turning it on also resets the measurement target to HUGE_VAL on both
     * axes.
     */
    private void toggleMeasureFrom() {

        if (STARRY_NIGHT_EDU || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
            if (SkyChart.measureFromSelectedObject()) {
                SkyChart.measureFromSelectedObject(false);
            } else {
                SkyChart.measureFromSelectedObject(true);
                SkyChart.setMeasurementTarget(AstroLib.HUGE_VAL(), AstroLib.HUGE_VAL());
            }
            chartView.setNeedsDisplay();
        }
    }

    /**
     * When fragments are open, the tap only closes them. Otherwise it flips the theme between 2
     * and 3, saves it, retints the window and recolors the UI 100 ms later.
     */
    public void toggleNightVision() {

        if (this.hideFragments()) {
            return;
        }

        int appTheme = this.getAppTheme();
        appTheme = (appTheme == 3) ? 2 : 3;
        setAppTheme(appTheme);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("AppTheme", appTheme);
        ed.commit();
        this.setWindowTintColor();

        Utility.runAfterDelay(new Runnable() {

            @Override
            public void run() {
                adjustUIForAppTheme();
            }
        }, 100);
    }

    /**
     * The scope control and time flow panels exclude each other: opening one closes the other. The
     * controller is created on first show and shared with both slew pads and the tilt button.
     * Hiding uses INVISIBLE, and the visibility is saved in settings.
     */
    public void toggleScopeControl(boolean autoShow) {
        if (scopeControlView.getVisibility() != View.VISIBLE && SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.skysafari_telescopenotinorbitmode) + getString(R.string.skysafari_telescopenotinorbitmessage), null);
            return;
        }

        if (timeFlowView.getVisibility() == View.VISIBLE) {
            toggleTimeFlow(false);
        }

        if (this.scopeControlView.getVisibility() != View.VISIBLE) {
            if (scopeController == null) {
                scopeController = new ScopeController(this);
                scopeLeftSlewPad.scopeController = scopeController;
                scopeRightSlewPad.scopeController = scopeController;
                scopeTiltToSlewBtn.scopeController = scopeController;
                scopeController.onResume();
            }

            scopeController.adjustScopeControlColor();
            adjustScopeConnectView();
            scopeControlView.setVisibility(View.VISIBLE);
            settings.setScopeControlVisible(true);

        } else {
            scopeControlView.setVisibility(View.INVISIBLE);
            settings.setScopeControlVisible(false);
        }

        positionChartButtons();
    }

    /**
     * Opening adds the guide panel, 286 × scaledDensity wide, and shows the lesson's image or
     * movie; with guide settings but no media, it fades to those settings instead. With media, the
     * guide settings load once the media has faded in. Closing while guide settings are active
     * saves to defaults, switches back and fades to the current settings file, removing the panel
     * afterwards; otherwise media and panel are removed at once.
     */
    public void toggleSkyGuide() {

        final View usedSkyGuideView = skyGuideController.skyGuideView;
        if (!skyGuideController.lessonsVisible()) {

            skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

            usedSkyGuideView.setPadding(0, 0, 1, 0);

            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (SKY_GUIDE_WIDTH * outMetrics.scaledDensity), RelativeLayout.LayoutParams.MATCH_PARENT);
            skyGuideHolder.addView(usedSkyGuideView, 0, lp);
            skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide_on, 0, 0);
            Utility.colorize(skyGuideBtn, false, true);

            Runnable disableRunnable = (!skyGuideController.hasGuideSettings) ? null : new Runnable() {
                @Override
                public void run() {
                    Settings.setGuideSettings(true);
                    File dir = Utility.savedSettingsDir();
                    File file = new File(dir, "[GuideSettings].skyset");
                    settings.readFromFile(file);
                }
            };

            boolean didPlayMedia = false;
            if (skyGuideController.associatedURL != null) {
                if (skyGuideController.associatedURL.endsWith(".png") || skyGuideController.associatedURL.endsWith(".jpg")) {
                    showImageInChart(SkySafariData.SKYSAFARIDATA_PREFIX + skyGuideController.associatedURL, disableRunnable);
                    didPlayMedia = true;
                } else if (skyGuideController.associatedURL.endsWith(".mp4")) {
                    String skyGuideFilePath = Utility.copyOBBFileToTempFile(skyGuideController.associatedURL);
                    playMovieInChart(skyGuideFilePath, disableRunnable);
                    didPlayMedia = true;
                }
            }
            if (!didPlayMedia && skyGuideController.hasGuideSettings) {
                Settings.setGuideSettings(true);
                File dir = Utility.savedSettingsDir();
                loadSettingsWithFade(new File(dir, "[GuideSettings].skyset").getAbsolutePath(), null);
            }

            if (didPlayMedia) {
                hideButtonsAndTimeFlow();
            }
        } else {
            // If the guide settings are active, restore the current settings before removing the view.
            if (skyGuideController.hasGuideSettings && Settings.isGuideSettings()) {
                Runnable removeView = new Runnable() {
                    @Override
                    public void run() {
                        skyGuideHolder.removeView(usedSkyGuideView);
                    }
                };
                settings.saveToDefaults();
                Settings.setGuideSettings(false);
                File dir = Utility.savedSettingsDir();
                loadSettingsWithFade(new File(dir, "[CurrentSettings].skyset").getAbsolutePath(), removeView);
            } else {
                chartView.setVisibility(View.VISIBLE);
                removeImageInChart(false);
                removeMovieInChart(false);
                skyGuideHolder.removeView(usedSkyGuideView);
            }
            skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide, 0, 0);
            Utility.colorize(skyGuideBtn, false, true);
        }
        Utility.colorize(skyGuideBtn, true, true);

        skyGuideHolder.requestLayout();
    }

    /**
     * Only INVISIBLE counts as hidden here: from GONE the first call sets INVISIBLE and a second
     * call shows the panel. Showing refreshes the units and time labels; hiding closes the units
     * editor.
     */
    public void toggleTimeFlow(boolean autoShow) {
        if (scopeControlView.getVisibility() == View.VISIBLE) {
            toggleScopeControl(false);
        }

        if (this.timeFlowView.getVisibility() == View.INVISIBLE) {
            updateTimeFlowUnitsBtn();
            updateTimeFlowString();
            timeFlowView.setVisibility(View.VISIBLE);
            settings.setTimeFlowVisible(true);
        } else {
            if (timeFlowUnitsController != null) {
                timeFlowUnitsController.hideTimeFlowUnitsView();
            }
            timeFlowView.setVisibility(View.INVISIBLE);
            settings.setTimeFlowVisible(false);
        }

        positionChartButtons();
    }

    /**
     * Opening creates a new TimeFlowUnitsController on the time flow panel's parent and moves the
     * underline to the multiplier; closing hides the editor and drops the controller.
     */
    public void toggleTimeFlowUnitsView() {

        if (isTimeFlowUnitsViewVisible()) {
            timeFlowMultiplierBtn.setDrawUnderline(false);
            timeFlowTimeLabel.setDrawUnderline(true);
            timeFlowUnitsController.hideTimeFlowUnitsView();
            timeFlowUnitsController = null;
        } else {
            timeFlowMultiplierBtn.setDrawUnderline(true);
            timeFlowTimeLabel.setDrawUnderline(false);
            timeFlowUnitsController = new TimeFlowUnitsController(this);
            ViewGroup viewGroup = ((ViewGroup) timeFlowView.getParent());
            timeFlowUnitsController.showTimeFlowUnitsView(viewGroup);
        }

    }

    private void toggleToolbar() {
        Drawable drawable;
        if (mainToolbar.getVisibility() == View.VISIBLE) {
            mainToolbar.setVisibility(View.GONE);
            drawable = this.getResources().getDrawable(R.drawable.toolbar_show);
        } else {
            mainToolbar.setVisibility(View.VISIBLE);
            drawable = this.getResources().getDrawable(R.drawable.toolbar_hide);
        }
        toggleToolbarBtn.setImageDrawable(drawable);

    }

    /**
     * Entering saves the selection, its lock state and the chart center, swaps in the solar system
     * settings, switches to a stereographic ecliptic view, closes scope control and the compass,
     * and shows the fly buttons. Leaving swaps the settings back, restores the center, clears the
     * home object and restores the saved selection, or selects the sun when none was saved.
     */
    public void transitionOrbitMode(boolean enterOrbitMode) {
        if (enterOrbitMode) {
            oldSelectedObjID = SkyChart.getSelectedObjectID();
            oldSelectedObjLocked = SkyChart.getSelectedObjectLocked();
            settings.setSsSaveDisplayCenterLon(AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude()));
            settings.setSsSaveDisplayCenterLat(AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()));
            settings.swapSSSettings();
            SkyChart.setProjection(kStereographic);
            SkyChart.setCoordinates(kEcliptic);
            if (scopeControlView.getVisibility() == View.VISIBLE) {
                toggleScopeControl(false);
            }
            if (compassOn) {
                toggleCompass(false);
            }

            flyInBtn.setVisibility(View.VISIBLE);
            flyOutBtn.setVisibility(View.VISIBLE);
            homeBtn.setVisibility(viewSettingsMode || skyWeekMode ? View.GONE : View.VISIBLE);
            zoomInBtn.setVisibility(View.GONE);
            zoomOutBtn.setVisibility(View.GONE);
            if (!PLUTO_SAFARI) {
                currentListBtn.setVisibility(View.GONE);
            }
        } else {
            settings.swapSSSettings();
            SkyChart.setCenterLatitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLat()));
            SkyChart.setCenterLongitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLon()));

            SkyObjectID newSkyObject = new SkyObjectID();
            SkyChart.setHomeObjectID(newSkyObject);
            settings.setHomeObjectID(newSkyObject);

            SkyChart.setProjection(kStereographic);

            if (SkyObjectID.isNullSkyObjectID(oldSelectedObjID)) {
                SkyObjectID sunSkyObject = new SkyObjectID();
                SkyObjectID.setSunSkyObjectID(sunSkyObject);
                SkyChart.setSelectedObject(sunSkyObject);
                SkyChart.setSelectedObjectLocked(false);
            } else {
                SkyChart.setSelectedObject(oldSelectedObjID);
                SkyChart.setSelectedObjectLocked(oldSelectedObjLocked);
            }
            updateSelectedObject();
            SkyChart.setNeedsComputation(true);
            settings.updateUIAfterReadingSettings(false);
            this.chartView.setNeedsDisplay();

            centerCoordsChanged();
        }
    }

    public void turnCompassOff() {
        if (compassOn) toggleCompass(false);
    }

    public ChartView uninstallChartView() {
        this.chartViewHolder.removeView(chartView);
        chartView.renderer.shadersID = 0;      // make the renderer reinitialize its shaders
        return chartView;
    }

    private void unregisterSensorListeners() {
        sensorFusion.unregisterListeners();
    }

    /**
     * Runs every second from the update timer. In real time it sets the date to now. In horizon
     * coordinates, when a pixel covers less than 15 arcseconds and the center is not at the
     * zenith, the center vector is saved and restored around the date change, so the center holds
     * still. In one edition the best-object list is also refreshed each minute, with a new
     * selection forced after an hour.
     */
    public void updateChart() {
        if (paused) return;

        synchronized (chartView.renderer) {
            if (settings.isRealTime()) {
                boolean horAdjust = (SkyChart.getCoordinates() == kHorizon);
                boolean maxZoom = horAdjust && (SkyChart.pixelsToRadians(1.0f) < AstroLib.ARCSEC_TO_RAD(15.0));
                boolean nearZenith = horAdjust && (Math.abs(SkyChart.getCenterLatitude()) >= Math.PI / 2.0);
                double currentJulianDay = AstroLib.AACurrentUTC();
                XYZ saveCenter = new XYZ();
                if (maxZoom && !nearZenith) SkyChart.getChartCenter(saveCenter);
                setJulianDate(currentJulianDay);
                SkyChart.setNeedsComputation(true);
                if (maxZoom && !nearZenith) {
                    SkyChart.setChartCenter(saveCenter);
                    updateHUD();
                }
            }

            // highlight skyBox object lists if necessary
            if (SKY_BOX) {
                final double currentTimeInSeconds = Utility.currentTimeInSeconds();
                final double secondsDifference = currentTimeInSeconds - lastSkyBoxHighlightedListSeconds;
                if (secondsDifference > 60.0) {
                    boolean forceAll = secondsDifference > 3600.0;
                    this.highlightSkyBoxObjectList(forceAll);
                    lastSkyBoxHighlightedListSeconds = currentTimeInSeconds;
                }
            }
        }
    }

    /**
     * Feeds tilt-to-slew while it is on, then handles tilt-for-compass. With that setting on, no
     * scope connected and orbit mode off, turning the device from face down to face up for more
     * than 500 ms turns the compass on. lastFacingDown is left unchanged while waiting, so the
     * transition stays pending until the 500 ms have passed.
     */
    public void gravityChanged() {
        if (SKY_BOX) {
            return;
        }

        if (Telescope.isTelescopeOpen() && scopeController.isTiltToSlewOn()) {
            scopeTiltToSlewBtn.gravityChanged(sensorFusion);
        }

        if (magnetometer == null || sensorFusion.accelerometersInitialized == false) return;

        boolean isConnected = Telescope.isTelescopeOpen();
        boolean facingDown = sensorFusion.isDeviceFacingDown();
        if (facingDown == false) {
            if (startFacingUpMillis == 0) {
                startFacingUpMillis = System.currentTimeMillis();
            }
        } else {
            startFacingUpMillis = 0;
        }

        if (!compassOn && settings.isTiltForCompass() && !facingDown && lastFacingDown && !isConnected) {
            if (!SkyChart.inOrbitMode() && startFacingUpMillis > 0 &&
                    System.currentTimeMillis() - startFacingUpMillis > 500) {
                toggleCompass(true);
                lastFacingDown = facingDown;
            }
        } else {
            lastFacingDown = facingDown;
        }
    }

    /**
     * Reads the three rows of the rotation sensor matrix, or of the smoothed accelerometer and
     * magnetometer matrix when no valid rotation matrix exists, into u, v (negated) and t. It
     * builds xyz with u, v and t as its columns, then passes axes to setChartCenterFromMatrix
     * arranged for the display rotation.
     */
    public void updateForCompass() {
        if (!compassOn) return;

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();

        synchronized (chartView.renderer) {
            final int m = 3;

            double[] u = {1.0, 0.0, 0.0};
            double[] v = {0.0, 1.0, 0.0};
            double[] t = {0.0, 0.0, 1.0};

            final double[] xyz = {1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};

            if (sensorFusion.hasRotationSensor && sensorFusion.isRotationSensorMatrixValid()) {
                for (int i = 0; i < m; i++) {
                    v[i] = -sensorFusion.rotationSensorMatrix[i];
                    u[i] = sensorFusion.rotationSensorMatrix[i + m];
                    t[i] = sensorFusion.rotationSensorMatrix[i + 2 * m];
                }
            } else {
                for (int i = 0; i < m; i++) {
                    v[i] = -sensorFusion.smoothedAccMagSensorMatrix[i];
                    u[i] = sensorFusion.smoothedAccMagSensorMatrix[i + m];
                    t[i] = sensorFusion.smoothedAccMagSensorMatrix[i + 2 * m];
                }
            }
            xyz[0] = u[0];
            xyz[1] = v[0];
            xyz[2] = t[0];
            xyz[3] = u[1];
            xyz[4] = v[1];
            xyz[5] = t[1];
            xyz[6] = u[2];
            xyz[7] = v[2];
            xyz[8] = t[2];

            int rotation = d.getOrientation();
            // The display rotation picks which axes, and which signs, become the chart's axes.
            switch (rotation) {
                case Surface.ROTATION_0:       //   0
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], -xyz[0], -xyz[1], -xyz[2], xyz[3], xyz[4], xyz[5]);
                    break;
                case Surface.ROTATION_90:      //  90
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], xyz[3], xyz[4], xyz[5], xyz[0], xyz[1], xyz[2]);
                    break;
                case Surface.ROTATION_180:     // 180
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], xyz[0], xyz[1], xyz[2], -xyz[3], -xyz[4], -xyz[5]);
                    break;
                case Surface.ROTATION_270:     // 270
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], -xyz[3], -xyz[4], -xyz[5], -xyz[0], -xyz[1], -xyz[2]);
                    break;
            }
        }
        centerCoordsChanged();
        chartView.setNeedsDisplay();
    }

    public void updateForGyros() {
        if (SKY_BOX && skyBox != null) {
            skyBox.processMotion(this);
        }
    }

    public void updateFPS(float fps) {
        fpsLabel.setText(String.format("FPS: %.1f", fps));
    }

    /**
     * Formats the center coordinates and field size when the HUD is always shown, and clears them
     * otherwise. Orbit mode also refreshes the position line.
     */
    public void updateHUD() {
        String coordsString = "";
        String fovString = "";

        if (SkySafariActivity.SKY_BOX) {
            //don't do anything
            return;
        }

        if (settings.isShowHUDAlways()) {
            int coords = SkyChart.getCoordinates();
            double chartX;
            double chartY;

            chartX = SkyChart.getCenterLongitude();
            chartY = SkyChart.getCenterLatitude();

            double pixelRadialDistance = SkyChart.pixelsToRadians(1.0f);
            pixelRadialDistance = AstroLib.RAD_TO_DEG(pixelRadialDistance);

            if (PLUTO_SAFARI)
                coordsString = getString(R.string.skysafari_poweredbyskysafari);
            else if (coords == 2 /*alt-az*/) {

                // Refraction is added to the altitude using fixed arguments passed to
                // AARefractionAngle.
                if (SkyChart.getRefraction()) {
                    chartY += AstroLib.AARefractionAngle(chartY, 1010.0, 10.0, true);
                }

                String az = SkyChart.azimuthToCardinalDirection(chartX, true);

                String azString = "", altString = "";

                // 1/60 degree is one arcminute per pixel; coarser scales show plain degrees, e.g.
                // a 90° field over 1000 px is 0.09° per pixel, and finer scales show fully
                // formatted values.
                if (pixelRadialDistance > 0.016666666666666666) {
                    azString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartX));
                    altString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartY));

                } else {
                    azString = SkyChart.formatAzimuth(chartX);
                    altString = SkyChart.formatAltitude(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_diraltazformat), az, azString, altString);

            } else if (coords == 1 /*equatorial*/) {

                String raString = "", decString = "";

                if (pixelRadialDistance > 0.016666666666666666) {
                    raString = SkyChart.formatHourAngle(chartX, 2);
                    decString = SkyChart.formatLatitude(chartY, 6);
                } else {
                    raString = SkyChart.formatRightAscension(chartX);
                    decString = SkyChart.formatDeclination(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_radecformat), raString, decString);
            } else {

                String longString = "", latString = "";

                if (pixelRadialDistance > 0.016666666666666666) {
                    longString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartX));
                    latString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartY));
                } else if (coords == 3 /*ecliptic*/) {
                    longString = SkyChart.formatEclipticLongitude(chartX);
                    latString = SkyChart.formatEclipticLatitude(chartY);
                } else {
                    longString = SkyChart.formatGalacticLongitude(chartX);
                    latString = SkyChart.formatGalacticLatitude(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_lonlatformat), longString, latString);
            }

            centerCoordsLabel.setText(coordsString);

            double fovx = SkyChart.getWidthAngle();
            double fovy = SkyChart.getHeightAngle();
            fovx = AstroLib.RAD_TO_DEG(fovx);
            fovy = AstroLib.RAD_TO_DEG(fovy);

            // A field of at least 1° on either axis shows degrees; otherwise arcminutes, e.g. 0.5°
            // × 0.3° shows 30.0' × 18.0'.
            if (fovx >= 1.0 || fovy >= 1.0) {
                fovString = String.format("%4.1f\u00ba x %4.1f\u00ba", fovx, fovy);
            } else {
                fovx *= 60.0;
                fovy *= 60.0;
                fovString = String.format("%4.1f' x %4.1f'", fovx, fovy);
            }

            fovLabel.setText(fovString);

        } else {
            centerCoordsLabel.setText("");
            fovLabel.setText("");
        }

        if (SkyChart.inOrbitMode()) {
            updateOrbitModePositionInfo();
        }
    }

    /**
     * Queues updateHUD on the renderer, so it reads the center and field after the next draw has
     * applied them.
     */
    public void updateHUDAfterDraw() {
        final Runnable updateHUDForDraw  = new Runnable() {  //called at time chart is drawn
            @Override
            public void run() {
                updateHUD();
            }
        };

        chartView.renderer.addRunnable(updateHUDForDraw);
    }

    /**
     * Once per instance, links the push user to the Parse user's id and, when it is not empty, the
     * user's email.
     */
    public void updateOneSignalWithParseInfo()
    {
        if (SkySafariActivity.hasPush() && SCParse.doesParse() && !oneSignalUpdated) {
            //don't do this if already done once - it shouldn't change
            oneSignalUpdated = true;
            if (SCParseUser.currentUser().getObjectId() != null)
            {
                OneSignal.setExternalUserId(SCParseUser.currentUser().getObjectId());
                if (!SCParseUser.currentUser().getEmail().isEmpty())
                {
                    OneSignal.setEmail(SCParseUser.currentUser().getEmail());
                }
            }

        }
    }


    /**
     * Shows the distance and the home object's name; tablets in landscape also get the viewpoint's
     * ecliptic longitude and latitude.
     */
    public void updateOrbitModePositionInfo() {

        if (!SkyChart.inOrbitMode()) {
            return;
        }

        String objectName = SkyChart.getSkyObjectName(SkyChart.getHomeObject().cSkyObjectPtr, false);
        String latString = SkyChart.formatEclipticLatitude(SkyChart.getHomeOffsetLatitude());
        String longString = SkyChart.formatEclipticLongitude(SkyChart.getHomeOffsetLongitude());
        String distanceString = AstroLib.DistanceString(SkyChart.getHomeOffsetDistance());
        String locString;
        Display display = getWindowManager().getDefaultDisplay();
        Point sz = new Point();
        display.getSize(sz);

        if (isRunningOnTablet(this) && sz.x > sz.y) {
            locString = String.format(getString(R.string.skysafari_fromlatlon),
                    distanceString, objectName, longString, latString);
        } else {
            locString = String.format(getString(R.string.skysafari_fromsormay), distanceString, objectName);
        }

        locationLabel.setText(locString);
    }


    /**
     * Runs on the scope timer under the renderer lock. It reads the telescope and, for the AUX
     * type, services the focuser and the camera alignment states. On a good read it copies RA and
     * Dec to the chart, recentering when locked. Three failed reads in a row disconnect and offer
     * a reconnect.
     */
    public void updateScope() {

        if (chartView == null)
            return;
        
        synchronized (chartView.renderer) {
            if (Telescope.isTelescopeOpen() && !connectingScope) {
                MutableDouble tRA = new MutableDouble();
                MutableDouble tDec = new MutableDouble();
                int err = Telescope.readTelescope(tRA, tDec);

                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    if (Telescope.doesFocusMotor()) {
                        Telescope.celestronAuxFocuserUpdate();

                        if (Telescope.celestronAuxFocuserIsCalibrating()) {
                            sFocuserWasCalibrating = true;

                            MutableInt focPos = new MutableInt(settings.getScopeFocusMotorPosition());
                            int status = Telescope.celestronAuxFocuserGetPosition(focPos);

                            if (status == 0) {
                                settings.setScopeFocusMotorPosition(focPos.value);
                            }

                            //cheat a little to keep the foc log working.

                            settings.setScopeFocusMotorPositionMin(0);
                            settings.setScopeFocusMotorPositionMax(60000);
                        } else {
                            if (sFocuserWasCalibrating) //only do this setup the first time after calibration
                            {
                                sFocuserWasCalibrating = false;

                                MutableInt min = new MutableInt(0);
                                MutableInt max = new MutableInt(60000);
                                Telescope.celestronAuxFocuserGetMinMaxPositions(min, max);
                                settings.setScopeFocusMotorPositionMin(min.value);
                                settings.setScopeFocusMotorPositionMax(max.value);

                                //for setting up after calibration, so the log focuser works.
                                MutableInt focusPosition = new MutableInt(-1);
                                Telescope.celestronAuxFocuserGetPosition(focusPosition);
                                settings.setScopeFocusMotorPosition(focusPosition.value);


                            } else {
                                MutableInt focPos = new MutableInt(settings.getScopeFocusMotorPosition());
                                int status = Telescope.celestronAuxFocuserGetPosition(focPos);

                                if (status == 0) {
                                    settings.setScopeFocusMotorPosition(focPos.value);
                                }
                            }
                        }

                        if (focuserControlFragment != null) {
                            focuserControlFragment.refresh();
                        }
                    }

                    //check for status of starsense plate solves and adds.
                    int alignmentType = settings.getScopeCEAlignmentType();

                    // Align state 9 with the mount no longer slewing saves the alignment file,
                    // re-enables the UI and disconnects.
                    if (scopeController.getCEVOAlignState() == 9  /*aximAligned*/ &&
                            !Telescope.isTelescopeSlewing()) {
                        scopeController.saveCelestronAuxAlignmentFile();
                        scopeController.disableUIForStarSense(false);
                        disconnectScope();
                        Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);
                    } else if (alignmentType == 4 /*aligntypestarsensegps*/ ||
                            alignmentType == 3 /*aligntypestarsensemanual*/ ||
                            alignmentType == 5 /*aligntypestarsenselearn*/) {

                        Telescope.getStarSenseAlignStatus(ScopeController.curAlignStepObj,
                                ScopeController.curAisCameraStateObj,
                                ScopeController.curAlignGotoStateObj,
                                ScopeController.curStarSenseAlignStateObj,
                                ScopeController.lastPlateCountObj);

                        int roughAlignStep = ScopeController.curAlignStepObj.value;
                        int starSenseCameraState = ScopeController.curAisCameraStateObj.value;
                        int autoGotoState = ScopeController.curAlignGotoStateObj.value;
                        int curStarSenseAlignState = ScopeController.curStarSenseAlignStateObj.value;
                        int curPlateCount = ScopeController.lastPlateCountObj.value;

                        // Camera state 9 with an align state other than 3 or 6 is handled as a
                        // finished, failed run: the spinner is dismissed, the run is completed and
                        // an alert shows the last error.
                        if (starSenseCameraState == 9 &&// startsensealignstatusfinished &&
                                curStarSenseAlignState != 3 &&//align_complete_failed_plate_solve_unknown_reason &&
                                curStarSenseAlignState != 6) /*align_complete_failed_too_few_stars)*/ {

                            //Alignment thinks it's done and it didn't work.
                            //camera busy or in error state

                            //wrap up the failure while we're working on the message.

                            if (progressDialog != null) {
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            int lastError = Telescope.getStarSenseLastError();

                            Telescope.celestronAuxStarSenseAlignComplete();

                            String errMsg = "";

                            switch (lastError) {
                                case 1://starsense_camera_io_error:
                                    errMsg = getString(R.string.skysafari_starsenseerrorcommunicating);
                                    break;
                                case 2: //starsense_too_few_stars:
                                    errMsg = getString(R.string.skysafari_starsensetoofewstars);
                                    break;
                                case 3: //starsense_platesolve_failed:
                                    errMsg = getString(R.string.skysafari_starsensecouldnotplatesolve);
                                    break;
                                default:
                                    errMsg = getString(R.string.skysafari_starsenseunspecifiederror);
                                    break;
                            }

                            Utility.showAlert(this,
                                    getString(R.string.skysafari_operationfailed),
                                    errMsg,
                                    null);

                        }

                        // States 11 and 12 end an add-star operation; 11 saves the alignment and
                        // reports the new star count, while 12 reports the pointing error as too
                        // large.
                        if (curStarSenseAlignState == 11 || curStarSenseAlignState == 12) // align_complete_added_star || align_complete_star_too_far)
                        {
                            // an 'add pointing' star sense operation just completed.

                            if (progressDialog != null) {
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            String title;
                            String message;
                            Telescope.celestronAuxStarSenseAlignComplete();
                            if (curStarSenseAlignState == 11) {
                                scopeController.saveCelestronAuxAlignmentFile();
                                title = getString(R.string.skysafari_referenceadded);
                                message = String.format(getString(R.string.skysafari_addedstarsensealignment), Telescope.getEncoderAlignmentStarCount());
                            } else {
                                title = getString(R.string.skysafari_addalignfailed);
                                message = getString(R.string.skysafari_alignmentpointingtoolarge);
                            }

                            Utility.showAlert(this, title, message, null);


                        }

                        if (curStarSenseAlignState == 15) /*align_complete_done_calibrating_autoguider*/ {
                            if (progressDialog != null) {
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            TelescopeConfig cfg = new TelescopeConfig();
                            Telescope.getTelescopeConfiguration(cfg);

                            if (cfg.telCanDoStarSenseAutoGuiderB) {
                                //this is a new starsense
                                Telescope.celestronAuxStarSenseCalibrateDone();

                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                String title = getString(R.string.skysafari_calibrationcomplete);
                                String message = getString(R.string.skysafari_calibrationcompletemessage);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                break;
                                        }
                                    }
                                };

                                alert.setTitle(title);
                                alert.setMessage(message);
                                alert.setPositiveButton(getString(R.string.generic_app_ok), clickListener);

                                AlertDialog statusAlert = alert.create();
                                statusAlert.show();
                                Utility.colorizeDialog(statusAlert);
                            }
                            else {              //older starsense: offer to redo the alignment

                                MutableInt ncx = new MutableInt();
                                MutableInt ncy = new MutableInt();

                                Telescope.celestronAuxStarSenseCalibrateDone();
                                Telescope.getStarSenseCalibratedCentroid(ncx, ncy);

                                AlertDialog.Builder alert;
                                String title;
                                String message;
                                DialogInterface.OnClickListener clickListener;

                                title = getString(R.string.skysafari_calibrationcomplete);
                                String message1 = getString(R.string.skysafari_newcalibrationcenter);
                                String message2 = getString(R.string.skysafari_newstarsenserequired);
                                message1 += message2;

                                message = String.format(message1, ncx.value, ncy.value);

                                clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:

                                                break;

                                            case DialogInterface.BUTTON_POSITIVE:
                                                Telescope.celestronAuxStarSenseCalibrateDone();
                                                settings.setScopeCEStarSenseCalRequired(false);
                                                Telescope.celestronAuxAlignInit(); //should erase previous alignment

                                                scopeController.connectionChangedB();

                                                scopeController.updateAlignStatus();
                                                scopeController.resetCancelButton();

                                                scopeController.setCENeedsAlignment(true);

                                                scopeController.showSlewButtons();
                                                SkyChart.setTelescopeLocked(false);

                                                break;
                                        }
                                    }
                                };

                                alert = new AlertDialog.Builder(this);
                                alert.setTitle(title);
                                alert.setMessage(message);
                                alert.setNegativeButton(getString(R.string.generic_app_cancel), clickListener);
                                alert.setPositiveButton(getString(R.string.generic_app_ok), clickListener);

                                AlertDialog statusAlert = alert.create();
                                statusAlert.show();
                                Utility.colorizeDialog(statusAlert);
                            }
                        }
                    }
                }

                // A good read resets the failure count.
                if (err == 0) {
                    failedUpdates = 0;

                    if (scopeController != null)
                        scopeController.updateScopeController();

                    Telescope.setJulianDate(AstroLib.AACurrentUTC());
                    double ra = Telescope.getTelescopeRA();
                    double dec = Telescope.getTelescopeDec();

                    // Only a changed position updates the chart, recenters a locked chart and
                    // redraws.
                    if (ra != SkyChart.getTelescopeRA() || dec != SkyChart.getTelescopeDec()) {
                        SkyChart.setTelescopeRA(ra);
                        SkyChart.setTelescopeDec(dec);

                        if (SkyChart.getTelescopeLocked()) {
                            SkyChart.centerTelescope();
                            centerCoordsChanged();
                        }

                        chartView.setNeedsDisplay();

                        //temma2 and servocat need a repeated move request while moving
                        int type = Telescope.getTelescopeType();

                        if (type == ScopeType.TAKAHASHI_TEMMA2 || type == ScopeType.STELLARCAT_SERVOCAT) {
                            if (scopeController != null) {
                                if (scopeController.isMoving() && System.currentTimeMillis() - lastMoveTick > 1000) {
                                    int direction = Telescope.getMotionDirection();

                                    Telescope.moveTelescope(direction, true);
                                    lastMoveTick = System.currentTimeMillis();
                                } else {
                                    lastMoveTick = 0L;
                                }
                            }
                        }
                    }

                } else {
                    failedUpdates++;

                    // failedUpdates > 2 is the third failure in a row.
                    if (failedUpdates > 2) {
                        disconnectScope();

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // A reconnect: retried for up to 15 s, without the first-connect setup.
                                        reconnectScope = true;
                                        connectScope();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(getString(R.string.skysafari_connectionfailure));
                        alert.setMessage(R.string.skysafari_telescopenotresponding);
                        alert.setNegativeButton(getString(R.string.generic_app_cancel), clickListener);
                        alert.setPositiveButton(getString(R.string.generic_app_connect), clickListener);

                        AlertDialog statusAlert = alert.create();
                        statusAlert.show();
                        Utility.colorizeDialog(statusAlert);

                        Utility.playSound(this, R.raw.scope_error, 1.0f, settings);

                        failedUpdates = 0;
                    }
                }
            }
        }
    }

    /**
     * Called after each selection change: it informs the scope controller, runs the meteor timer
     * only for meteor showers, resets slewToChartCenter and adds the object to history. In one
     * edition the info button is resized to text width + 40 dp + 30 px, e.g. 200 px of text at
     * density 2 gives 310 px. While tracking there, auto zoom is renewed and the selection time
     * set 10 s ahead.
     */
    public void updateSelectedObject() {
        if (scopeController != null)
            scopeController.updateSelectedObject();

        SkyObject selectedObject = SkyChart.getSelectedObject();

        if (selectedObject != null && selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER)
            startMeteorShowerTimer();
        else
            stopMeteorShowerTimer();

        slewToChartCenter = false;
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        if (SKY_BOX) {
            //update control bar
            String objName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), selID, SkyObject.kObjectNameStyleCommonThenCatalog);

            skyBoxInfoBtn.setText(objName);

            Rect rect = new Rect();
            Paint paint = skyBoxInfoBtn.getPaint();
            float widthNeeded = paint.measureText(objName.toUpperCase());


            //set it width to accommodate text
            ViewGroup.LayoutParams layoutParams = skyBoxInfoBtn.getLayoutParams();
            layoutParams.width = (int)(widthNeeded +40 * getResources().getDisplayMetrics().density + 20 + 10);

            skyBoxInfoBtn.setLayoutParams(layoutParams);

            boolean tracking = (skyBox != null ? skyBox.isTrackingActive() : false);

            if (tracking) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                if (prefs.getBoolean("SkyBoxAutoZoomKey", true))
                    SkyChart.setSkyBoxAutoZoom(true);

                skyBox.lastSelObjTime = (System.currentTimeMillis() + 10000); //reset selection time for the new target object
            }
        }

        ObjectListMgr.addSkyObjectIDToHistory(selID);
    }

    /**
     * Adds seconds to the two recognized time formats, e.g. %H:%M becomes %H:%M:%S; other formats
     * stay as they are.
     */
    private void updateTimeFlowString() {
        String dateFormatString = SkyChart.getLocalDateFormat();
        String timeFormatString = SkyChart.getLocalTimeFormat();

        //make time format have seconds in it

        if (timeFormatString.equals("%I:%M %p"))
            timeFormatString = "%I:%M:%S %p";
        else if (timeFormatString.equals("%H:%M"))
            timeFormatString = "%H:%M:%S";

        String text = dateFormatString + " " + timeFormatString;

        text = SkyChart.formatLocalDateTime(text);
        timeFlowTimeLabel.setText(text);

    }

    public void updateUIAfterPurchase() {
        //if user has made the purchase of the cosmos package, hide the collection button and repackage the toolbar

        if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            cosmosCollectionBtn.setVisibility(View.GONE);
            layoutToolbar();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Static helper that schedules local rise and flare alerts through AlarmManager, as broadcasts
     * to AlarmHandler, and asks for the exact alarm and notification permissions. It reaches the
     * activity through currentInstance and currentActivity.
     */
    static class NotificationMgr {
        /**
         * Permission requests wait until the stored launch count reaches 3.
         */
        public static final int NUM_LAUNCHES_BEFORE_NOTIFICATION_PERM_ASK = 3;
        /**
         * Next PendingIntent request code; reset to 0 before each scheduling run and advanced once
         * per scheduled alarm.
         */
        private static int requestCode = 0;
        /**
         * Keeps the rationale dialog from being shown twice at once.
         */
        private static boolean permissionsRationaleShowing = false;

        /**
         * Below API level S exact alarms need no permission, so the answer is true there.
         */
        static boolean canScheduleAlarms() {
            if (currentInstance == null) {
                return false;
            }
            final AlarmManager alarmManager = (AlarmManager) currentInstance.getSystemService(ALARM_SERVICE);
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
        }

        /**
         * Below API level TIRAMISU there is no runtime notification permission, so the answer is
         * true there.
         */
        static boolean canSendNotifications() {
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

        /**
         * Returns false when both alert kinds are off or there is no activity; otherwise it
         * returns whether alarms can be scheduled, checked before any prompt. From the third
         * launch it asks for exact alarms first (the result comes back to onActivityResult), and
         * only when alarms are allowed asks for notification permission, with a rationale dialog
         * when the system says one is due.
         */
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
            boolean toReturn = canScheduleAlarms();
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
                                // Opens the system screen for this package's exact alarm
                                // permission; the result returns under request code 2002.
                                Uri uri = Uri.parse("package:" + currentInstance.getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri);
                                currentInstance.startActivityForResult(intent, 2002);
                            } else {
                                NotificationMgr.handleAlarmPermissionDenied();
                            }
                        }
                    }).setCancelable(false);
                } else if (!canSendNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // While the rationale dialog is showing, further calls return true at once.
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
         * Turns both alert preferences off and tells the user that notifications are disabled.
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

        /**
         * Cancels earlier alarms and checks permissions. It then computes planet and satellite
         * info at the current time and, outside testing, planet info again one day later,
         * scheduling alerts from each pass. The two passes use at most 16 and 10 request codes,
         * within the range cancelled first.
         */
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
            // alarms are set. They are broadcasts to AlarmHandler, as setUpLocalNotificationsFor
            // makes them.
            for (int i = 0; i < MAX_PLANET_INFOS + EXCLUDE_SATS_INFOS; i++) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity,
                        i, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            requestCode = 0;
            if (!checkForAlarmAndNotificationPermissionAndRequestIfNecessary()) {
                return;
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
            final boolean planetNotification = sharedPrefs.getBoolean("ShowPlanetNotifications", false);
            final boolean satellitesNotification = sharedPrefs.getBoolean("ShowSatelliteNotifications", true);
            // The chart's Julian date is moved for these computations and set back to its earlier
            // value afterwards.
            if (planetNotification || satellitesNotification) {
                BasicObjectInfo[] basicObjectInfo = new BasicObjectInfo[MAX_PLANET_INFOS];
                double previousJD = SkyChart.getJulianDate();
                double currentJD = AstroLib.AACurrentUTC();
                SkyChart.setNeedsComputation(true);
                SkyChart.setJulianDate(currentJD);
                setUpLocalNotificationsFor(basicObjectInfo, SkyChart.getBasicPlanetInfo(basicObjectInfo, MAX_PLANET_INFOS));
                if (!TESTING) {
                    Log.i("NotificationMgr", "Second 24 hours");
                    SkyChart.setJulianDate(currentJD + 1);
                    SkyChart.setNeedsComputation(true);
                    setUpLocalNotificationsFor(basicObjectInfo, SkyChart.getBasicPlanetInfo(basicObjectInfo, EXCLUDE_SATS_INFOS));
                }
                SkyChart.setJulianDate(previousJD);
                SkyChart.setNeedsComputation(true);
            }
            double timeTaken = Utility.currentTimeInSeconds() - t;
            Log.e("SkySafariActivity", String.format("setUpLocalNotifications took %2.2f seconds", timeTaken));
        }

        /**
         * Entries 0–9 are planets and 10 onward are satellites: the loop starts at 0 only when
         * planet alerts are on, else at 10, and stops at 10 when satellite alerts are off. Flares
         * alert 3 minutes early and rises at rise time. Do-not-disturb drops alerts inside the
         * quiet window, and only future alerts are scheduled, each carrying its object's ids in
         * the extras and a fresh request code.
         */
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
            // Quiet window in minutes of the day: the default 22:00 to 8:00 is 1320 to 480. Since
            // the start is later than the end, the window wraps midnight, so 23:30 (1410) and
            // 07:59 (479) are dropped while 08:00 (480) is kept.
            int dndStartMinuteAll = dndStartHour * 60 + dndStartMinute;
            int dndEndMinuteAll = dndEndHour * 60 + dndEndMinute;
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
                    // A rise entry at index 10 or above counts as a satellite.
                    forSatellite = i >= 10;
                }
                if (TESTING && !forSatellite) {
                    continue;
                }
                if (useDND && fireDate != 0) {
                    DateTime utc = AstroLib.AAJDToDateTime(fireDate, Utility.getAdjustedTimeZone());
                    int fireMin = utc.hour * 60 + utc.minute;
                    if (dndStartMinuteAll < dndEndMinuteAll) {
                        if (fireMin > dndStartMinuteAll && fireMin < dndEndMinuteAll)
                            fireDate = 0;
                    } else {
                        if (fireMin > dndStartMinuteAll || fireMin < dndEndMinuteAll)
                            fireDate = 0;
                    }
                }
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
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(currentInstance, requestCode++, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    DateTime utc = AstroLib.AAJDToDateTime(fireDate, Utility.getAdjustedTimeZone());
                    Calendar alarmStartTime = Calendar.getInstance();
                    if (!TESTING || numInfos <= EXCLUDE_SATS_INFOS) {
                        // Calendar months are zero-based, hence month - 1; testing alarms fire 15
                        // s from now instead.
                        alarmStartTime.set(utc.year, utc.month - 1, (int) utc.day, utc.hour, utc.minute, (int) utc.second);
                    } else {
                        alarmStartTime.add(Calendar.SECOND, 15);
                    }
                    if (canScheduleAlarms()) {
                        final AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // From API 21 setAlarmClock is used; before that, setExact with type 0
                            // (RTC_WAKEUP).
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmStartTime.getTimeInMillis(), pendingIntent), pendingIntent);
                        } else {
                            alarmManager.setExact(0, alarmStartTime.getTimeInMillis(), pendingIntent);
                        }
                    }
                    Log.i("NotificationMgr", "Posting notification:");
                    Log.i("NotificationMgr", "Title: " + title);
                    Log.i("NotificationMgr", "Body: " + message);
                    Log.i("NotificationMgr", "Fire time: " + SkyChart.formatLocalDateTime(fireDate));
                }
                // In testing only the first entry is processed.
                if (TESTING) return;
            }
        }

        /**
         * MAX_PLANET_INFOS bounds the first pass and EXCLUDE_SATS_INFOS the second, so the second
         * pass never reaches the satellite slots.
         */
        private static boolean TESTING = false;
        private static int MAX_PLANET_INFOS = 16;
        private static int EXCLUDE_SATS_INFOS = 10;
    }

    /* Listen for Zoom
     */
    private class ZoomListener implements View.OnTouchListener, Runnable {
        /**
         * Repeats a zoom or fly action while a button is held: ACTION_DOWN stops the timers, plays
         * a sound and acts once. Each action queues the next one after period ms, until ACTION_UP
         * or ACTION_CANCEL removes it and restarts the timers.
         */
        private View viewTouched;
        private int period;
        private Handler handler;
        /**
         * With Alt held, a fly button changes the field of view instead of the distance.
         */
        private boolean altPressed;
        long lastUpdate;

        public ZoomListener(int period) {
            this.period = period;
            handler = new Handler();
        }

        private void doAction() {
            synchronized (chartView.renderer) {
                // Zoom buttons change the field of view; in orbit mode the other buttons
                // change the distance from home, or the field of view while Alt is held.
                if (viewTouched == zoomInBtn || viewTouched == zoomOutBtn) {
                    // 0.9345794 is 1/1.07, so an in step and an out step cancel, e.g. 10° → 9.35°
                    // → 10°.
                    double zoom = (viewTouched == zoomInBtn) ? 0.9345794F : 1.07F;
                    SkyChart.setFieldAngle(Utility.CLIP(zoom * SkyChart.getFieldAngle(),
                            AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
                    fovChanged();
                } else if (SkyChart.inOrbitMode()) {
                    double zoom = (viewTouched == flyInBtn) ? 0.9345794F : 1.07F;
                    if (!altPressed) {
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
                // repeats every period until ACTION_UP or ACTION_CANCEL.
                handler.removeCallbacks(this);
                // lastUpdate is 0 from ACTION_DOWN on, so each repeat is queued a full period
                // later, 33 ms for these buttons.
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
                    stopTimers(true);
                    lastUpdate = 0;
                    doAction();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(this);
                    restartTimers();
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view still handles it.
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
        /**
         * Every time flow button first turns off real time and clears the startup flow sign. The
         * flow buttons toggle continuous flow in their direction. The step buttons set the sign
         * for a single flowTime call and reset it to 0. Now stops the flow and returns to real
         * time, and the multiplier button opens or closes the units editor. While guide settings
         * are active, the resulting sign is kept as the startup sign.
         */
        @Override
        public void onClick(View v) {
                Button b = (Button) v;
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                settings.setRealTime(false);
                settings.setTimeFlowSignStartup(0);
                if (b == timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX]) {
                    if (timeFlowSign > -1) {
                        timeFlowSign = -1;
                        timeFlowStart();
                        ((ToggleButton ) b).setChecked(true);
                        Utility.colorize(b, true, false);
                    } else {
                        timeFlowSign = 0;
                        timeFlowStop();
                    }
                } else if (b == timeFlowActionBtns[TIMESTEP_BACKWARD_INDEX]) {
                    timeFlowSign = -1;
                    flowTime();
                    timeFlowSign = 0;
                }
                else if (b == timeFlowActionBtns[TIMEFLOW_NOW_INDEX]) {
                    synchronized (chartView.renderer) {
                        timeFlowSign = 0;
                        timeFlowStop();
                        settings.setRealTime(true);
                    }
                } else if (b == timeFlowActionBtns[TIMESTEP_FORWARD_INDEX]) {
                    timeFlowSign = 1;
                    flowTime();
                    timeFlowSign = 0;
                } else if (b == timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX]) {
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

                if (Settings.isGuideSettings()) {
                    settings.setTimeFlowSignStartup(timeFlowSign);
                }

        }
    }

}
