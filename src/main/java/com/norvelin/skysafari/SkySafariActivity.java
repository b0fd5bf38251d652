package com.norvelin.skysafari;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Random;

public class SkySafariActivity extends CommonActivity implements
    Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
    MediaPlayer.OnCompletionListener, View.OnClickListener,
    View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
    ActivityCompat.OnRequestPermissionsResultCallback,
    PopupWindow.OnDismissListener, ObservingListPickedListener,
    UserDataListener, ElementsDownloaderCallback {

  public static Bundle onResumeBundle;
  public static com.norvelin.skysafari.SkySafariActivity currentInstance;
  public static com.norvelin.skysafari.FocuserControlFragment focuserControlFragment;

  private static final int SHOW_CURRENT_LIST = 0;
  private static final int UNHIGHLIGHT_LIST = 1;
  private static final int SELECT_NEXT_OBJECT = 2;
  private static final int SURPRISE_ME = 3;
  private static final int SHOW_LIST_IN_GALAXY_VIEW = 4;
  private static int SKY_GUIDE_WIDTH = 286;
  private static int TOOLBAR_BTN_WIDTH = 54;
  public static final int TIME_FLOW_MILLIS = 50;
  /**
   * Each scroll step moves the view by 1/60 of the current field of view.
   */
  private static final double FRACTION_OF_FOV_PER_SCROLL = 1.0 / 60;
  /**
   * Indices into timeFlowActionBtns. TIMEFLOW_NUM_BUTTONS sizes that array, so it must stay one
   * past the highest index.
   */
  private static final int TIMEFLOW_BACKWARD_INDEX = 0;
  private static final int TIMESTEP_BACKWARD_INDEX = 1;
  private static final int TIMEFLOW_NOW_INDEX = 2;
  private static final int TIMESTEP_FORWARD_INDEX = 3;
  private static final int TIMEFLOW_FORWARD_INDEX = 4;
  private static final int TIMEFLOW_NUM_BUTTONS = 5;
  private static final String QUICK_CE_HELP_SHOWN = "QuickCEHelpShown";
  private static final String VOICE_CONTROL_ENABLED_KEY = "VoiceControlEnabled";
  private static final String ASK_TO_RATE_LAUNCH_COUNT_KEY = "AskToRateLaunchCount";
  private static final String LAUNCH_COUNT_KEY = "LaunchCount";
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

  int timeFlowSign;
  /**
   * Sized from TIMEFLOW_NUM_BUTTONS, so every index constant above must be below it.
   */
  Button[] timeFlowActionBtns = new Button[TIMEFLOW_NUM_BUTTONS];
  UnderlinedButton timeFlowMultiplierBtn;
  ImageButton recordBtn;
  ImageButton toggleToolbarBtn;
  private boolean reconnectScope;

  TextView dateTimeLabel;
  TextView locationLabel;
  TextView statusInfoLabel;

  ChartView chartView;
  RelativeLayout chartViewHolder;
  View scopeSlewPadHolder;
  RelativeLayout mainContentView;
  ImageButton skyBoxMenuBtn;
  ImageButton skyBoxSearchBtn;
  ImageButton skyBoxTonightBtn;
  ImageButton skyBoxScopeBtn;

  SensorFusion sensorFusion;

  Settings settings;

  ViewAnimator statusBar;

  Button skyBoxInfoBtn;
  Button centerBtn;
  Button compassBtn;
  Button nightVisionBtn;
  Button focuserBtn;
  ImageButton onScreenInfoBtn;

  boolean ignoreBackButton;

  private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback;
  private boolean hasCurrentList;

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
  String settingsFileFromIntent;

  boolean paused;
  boolean justCreated;

  boolean waitingForLayout;

  Handler skyBoxStatusHandler;

  Runnable skyBoxStatusTask;

  boolean isInForeground;
  TextView skyBoxStatusLabel;

  ObjectAnimator skyBoxScopeAnim;
  SkyBox skyBox;

  boolean compassOn;
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  boolean oldCompassOn;
  boolean lastFacingDown;
  private int failedUpdates;
  SkyObjectID oldSelectedObjID;
  boolean oldSelectedObjLocked;
  long lastCompassUpdate;
  double lastSkyBoxHighlightedListSeconds;
  long startFacingUpMillis;
  long lastCompassTurnOnTime;
  boolean compassOnFromButton;

  SplitSlewPad scopeLeftSlewPad;
  SplitSlewPad scopeRightSlewPad;
  SplitSlewPad scopeTiltToSlewBtn;
  View scopeControlView;
  View scopeControlMainView;
  private double lastTimeFlowTime;

  ScopeController scopeController;
  View scopeControlCEConnectView;
  View scopeControlCEAlignView;

  private TimeFlowUnitsController timeFlowUnitsController;

  double targetCenterLatitude;
  double targetCenterLongitude;
  boolean skyWeekMode;
  boolean viewSettingsMode;
  boolean haveCheckedLocationPermission;


  public static final String HIGHLIGHTED_LIST_NAME_KEY = "HighlightedListName";
  public static final String LESSONS_HIDDEN_KEY = "LessonsHidden";
  boolean slewToChartCenter;
  private long lastMoveTick;
  boolean validLocation;

  public static final String SKY_WEEK_MODE = "SkyWeekMode";
  public static final String VIEW_SETTINGS_MODE = "ViewSettingsMode";

  public static final String CURRENT_SETTINGS_NAME = "[CurrentSettings].skyset";
  public static final String DOCUMENTS_PREFIX = "${Documents}/";
  public static final String GUIDE_SETTINGS_NAME = "[GuideSettings].skyset";

  /**
   * Builds the key "LastOrbitUpdateTime-100663296". Changing the number makes previously stored
   * values unreachable under the new key.
   */
  public static final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d", 100663296);

  private String telComLog;
  private static int telError = 0;
  private static boolean quickStartShown = false;
  private static boolean unlockShown = false;
  private static boolean brightMoonAlertShown = false;
  private static boolean userInformedDeviceIsIncompatible = false;
  private static boolean sFocuserWasCalibrating = false;
  boolean hasSDCard;
  private boolean oneSignalUpdated;

  DisplayMetrics metrics;
  boolean readyToDraw;
  double azimuth;
  double altitude;

  String expansionFileName;
  String expansionURL;
  long expansionFileSize;
  public static final int SCHEDULE_EXACT_ALARM_REQUEST = 2002;


  private boolean firstChar = true;

  private boolean trailingPeriod = false;
  /**
   * Prints up to eight fraction digits with no trailing zeros: 2.5 gives "2.5", 1.0 gives "1".
   */
  private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");
  /**
   * The separator comes from the default locale at the time the activity is constructed.
   */
  private char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
  public static final String TAG = "SkySafari";
  private boolean loadingSettingsWithFade;
  Handler updateTimer;
  boolean updateTimerRunning;

  Handler scopeUpdateTimer;
  boolean scopeUpdateTimerRunning;

  Handler meteorShowerTimer;
  boolean meteorShowerTimerRunning;

  Handler timeFlowTimer;
  boolean timeFlowTimerRunning;
  boolean doingLiveAdjust;
  boolean haveDrawnChart;
  boolean connectingScope;
  Runnable updateTimerTask;
  Runnable scopeUpdateTimerTask;
  Runnable meteorShowerTimerTask;
  Runnable timeFlowTimerTask;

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

  public static final int UPDATE_MILLIS = 1000;

  private static final boolean USE_CALENDAR = true;


  private static long lastShowNotificationTime;
  Random rand = new Random();

  @Override
  public void elementsDownloadDone() {
    // Once an elements download finishes, the current user data's stored sky object validations
    // are cleared.
    UserData.currentUserData().clearSkyObjectValidations();
  }

  public static String appExternalStorageName() {
    if (SKY_SAFARI_LITE) {
      return "SkySafari";
    } else if (SKY_SAFARI_PLUS) {
      return "SkySafari 6 Plus";
    } else if (SKY_SAFARI_PRO) {
      return "SkySafari 6 Pro";
    } else {
      // Editions other than these three use the common app name.
      return com.norvelin.skysafari.CommonActivity.appName();
    }
  }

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
      // Editions not listed get an empty ID.
      return "";
    }
  }

  public static int getOnResumeAction() {
    return onResumeAction;
  }

  private void getSoundFilesForSelectedObject() {
    // Clear both paths first so files found for the previously selected object never carry over. A
    // null here means nothing has been found yet for this object.
    audioTourFilePath = null;
    pronounceFilePath = null;

    SkyObject sObj = SkyChart.getSelectedObject();
    String names[] = new String[16];
    // Precondition: an object is selected, since sObj is dereferenced. At most 16 names are
    // filled, and only the first compNum entries are read.
    int compNum = SkyChart.getSkyObjectNameArray(sObj.cSkyObjectPtr, names, 16);

    for (int i = 0; i < compNum; i++) {
      // These editions stop looking once both files have been found
      if ((SKY_PORTAL || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
          && audioTourFilePath != null && pronounceFilePath != null) {
        break;
      }

      String name = names[i];

      // The first name in array order with a matching file wins, because a found path is never
      // overwritten. Editions that don't break early therefore get the same result, just after
      // checking more names.
      if (audioTourFilePath == null) {
        String filename = ObjectInfoFragment.findFilenameForObjectInDirectory(
            name, 0L, "SkyAudio", "", ".mp4");
        if (filename != null) {
          // The path is relative to the data directory, e.g. "SkyAudio" + separator + the file
          // name found.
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
   * True only for the Plus, Pro, StarSeek and Stella Access editions.
   */
  public static boolean hasEquipmentAndFOVs() {
    return (SKY_SAFARI_PLUS
        || SKY_SAFARI_PRO
        || STAR_SEEK
        || STELLA_ACCESS);
  }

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
    // App theme 3 is night vision; every other theme counts as normal.
    return getAppTheme() == 3;
  }

  public static boolean isRunningOnTablet() {
    return isRunningOnTablet(CommonActivity.currentActivity);
  }

  public static boolean isRunningOnTablet(Activity activity) {

    // IS_TABLET below zero means not yet computed. It is worked out once from whichever activity
    // is passed first, and later calls return the cached answer without reading their argument.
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

      // Treats the device as a tablet when the screen diagonal exceeds 1000 scaled pixels. For
      // example, 1080x1920 at scaledDensity 3 gives (1166400 + 3686400) / 9 = 539200, under
      // 1000000, so it is a phone; 2560x1600 at density 2 gives 9113600 / 4 = 2278400, so it is a
      // tablet.
      if (((w * w + h * h) / (density * density)) > (1000 * 1000)) {
        IS_TABLET = 1;
      } else {
        IS_TABLET = 0;
      }
    }

    return IS_TABLET == 1;
  }

  public void addToObservingList() {
    // Does nothing at all when SCParse is unavailable.
    if (!SCParse.doesParse()) {
      return;
    }
    ArrayList<ObservingList> lists = UserData.currentUserData().getObservingLists();
    // With exactly one list the object goes straight into it. With none or several, the picker is
    // shown instead.
    if (lists.size() == 1) {
      observingListPicked(lists.get(0));
    } else {
      ObservingListsFragment fragment = new ObservingListsFragment();
      fragment.listPickedListener = this;
      CommonFragment.addFragment(fragment, R.id.mainContentView);
    }
  }

  public void adjustButtonVisibility() {
    boolean orbitMode = SkyChart.inOrbitMode();
    // Orbit mode swaps the zoom buttons for fly in/out, so exactly one of the two pairs is
    // visible. Home is shown only in orbit mode on a primary viewer.
    zoomInBtn.setVisibility(orbitMode ? View.GONE : View.VISIBLE);
    zoomOutBtn.setVisibility(orbitMode ? View.GONE : View.VISIBLE);
    if (!PLUTO_SAFARI) {
      // PLUTO_SAFARI leaves the current-list button's visibility as it is.
      currentListBtn.setVisibility(hasCurrentList && !orbitMode && !isSecondaryViewer() ? View.VISIBLE : View.GONE);
    }
    flyInBtn.setVisibility(orbitMode ? View.VISIBLE : View.GONE);
    flyOutBtn.setVisibility(orbitMode ? View.VISIBLE : View.GONE);
    homeBtn.setVisibility(orbitMode && !isSecondaryViewer() ? View.VISIBLE : View.GONE);
  }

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
      // Here color style 1 gives white, 2 gives black, and any other value gives the tint color.
      if (colorStyle == 1) {
        color = Color.WHITE;
      } else if (colorStyle == 2) {
        color = Color.BLACK;
      } else {
        color = getTintColor();
      }
    }

    // MULTIPLY scales each icon pixel by the color: white keeps the icon's own colors, while black
    // turns every opaque pixel black.
    toggleToolbarBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    recordBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    zoomInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    zoomOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    flyInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    flyOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    homeBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    currentListBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  public void adjustHudColor() {
    int colorStyle = settings.getColorStyle();

    // This is the same test as isNightVision().
    if (getAppTheme() == 3) {
      // In night vision, use red unless the color style is 2
      if (colorStyle == 2) {
        setHudColor(Color.BLACK);
      } else {
        setHudColor(Color.RED);
      }
    } else {
      // Unlike the button coloring, a color style outside 0 to 2 leaves the HUD color unchanged
      // when not in night vision.
      if (colorStyle == 0) {
        setHudColor(getTintColor());
      } else if (colorStyle == 1) {
        setHudColor(Color.WHITE);
      } else if (colorStyle == 2) {
        setHudColor(Color.BLACK);
      }
    }
  }

  public void adjustTimeFlowColor() {
    Utility.colorize(timeFlowView, true, true);
    View separatorLine = findViewById(R.id.timeflow_multiplier_separator);
    if (separatorLine != null) {
      Utility.colorize(separatorLine, true, true);
    }
  }

  public void adjustTimeFlowBtns() {
    // The backward and forward slots must hold ToggleButtons. A negative timeFlowSign checks
    // backward, a positive one checks forward, and zero checks neither.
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

  public void adjustToolbarColor() {
    Utility.colorize(mainToolbar, true, true);
    if (!isNightVision()) {
      Utility.setScrollBarsEnabled(mainToolbar, true);
      View separatorView = mainToolbar.findViewById(R.id.main_toolbar_separator);
      // Outside night vision the separator's background filter is removed, so it shows its own
      // colors. The separator view must exist in the toolbar, because its background is used
      // without a null check.
      Drawable fill = separatorView.getBackground();
      fill.setColorFilter(null);
    }
  }

  public void adjustScopeConnectView() {
    // SKY_BOX builds leave the scope control views untouched.
    if (!SKY_BOX) {
      int scopeType = settings.getScopeType();

      // For this scope type the main controls appear only while the telescope is open; otherwise
      // the connect view replaces them. The align view is always hidden here.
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

  public void adjustUIForAppTheme() {
    int colorTheme;
    int textColor;

    if (getAppTheme() == 3) {
      // In night vision, color style 2 maps to chart theme 4 and every other style to theme 3.
      // Otherwise the theme number equals the color style.
      colorTheme = settings.getColorStyle() == 2 ? 4 : 3;
      textColor = Color.RED;
    } else {
      colorTheme = settings.getColorStyle();
      textColor = Color.WHITE;
    }
    // A very dark red, (32, 0, 0), in night vision and plain black otherwise.
    int bgColor = isNightVision() ? Color.rgb(32, 0, 0) : Color.BLACK;

    SkyChart.setColorTheme(colorTheme);

    // SKY_BOX has its own button set, so only those buttons and the status label are recolored.
    // Status bar, toolbar, HUD, time flow and scope colors are left alone.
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
    // Redraw so the chart picks up the new color theme.
    chartView.setNeedsDisplay();
  }

}
