/*
 * Base activity holding app-wide static state that every screen shares: which product variant
 * runs, the current and last-created activity, the cached theme and tint colors, and saved
 * positions for search sublists. Its lifecycle methods keep that state current. onCreate records
 * the last-created activity, prepares colors, app data and the sky chart, and attaches a keyboard
 * layout listener that onDestroy removes. onStart makes the activity current and hands it to the
 * sky chart, and onStart and onResume reapply the night-vision window settings. The static theme
 * and tint getters compute lazily and need a current or last-created activity; without one they
 * fall back to a default or leave the cache unset.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CommonActivity extends LocaleActivity implements Constants {
    public static final int PERMISSIONS_REQUEST_LOCATION = 200;
    public static final int PERMISSIONS_REQUEST_BLUETOOTH = 201;
    public static final int PERMISSIONS_REQUEST_CAMERA = 202;
    public static final int PERMISSIONS_REQUEST_MEDIA = 203;
    public static final int PERMISSIONS_REQUEST_NOTIFICATIONS = 204;
    public static int IS_TABLET = -1;

    public static int appID = -1;
    public static String appName = "Unknown";

    public static final int SKY_SAFARI_LITE_TYPE = 1;
    public static final int SKY_SAFARI_PLUS_TYPE = 2;
    public static final int SKY_SAFARI_PRO_TYPE = 3;
    public static final int SKY_WEEK_TYPE = 4;
    public static final int SKY_BOX_TYPE = 6;
    public static final int SKY_PORTAL_TYPE = 7;
    public static final int STARRY_NIGHT_COL_TYPE = 8;
    public static final int STARRY_NIGHT_HS_TYPE = 9;
    public static final int STARRY_NIGHT_MS_TYPE = 10;
    public static final int PLUTO_SAFARI_TYPE = 11;
    public static final int STAR_SEEK_TYPE = 12;
    public static final int STELLA_ACCESS_TYPE = 13;

    public static final int kListTypeBuiltInList = 0;
    public static final int kListTypeObservingList = 1;
    public static final int MAX_BUILT_IN_LIST_POSITIONS = 20;
    public static final int MAX_OBS_LIST_POSITIONS = 256;
    public static int appTheme = 2;
    public static boolean appThemeInited = false;
    /**
     * Sum of system UI visibility bits passed to setSystemUiVisibility, 3846 in all: hide
     * navigation (2), fullscreen (4), layout stable (256), layout hide navigation (512), layout
     * fullscreen (1024) and immersive (2048).
     */
    public final static int NIGHT_VISION_FLAGS = 2+4+256+512+1024+2048;
    /**
     * Indexed by list element: built-in lists use the first MAX_BUILT_IN_LIST_POSITIONS slots and
     * observing lists the first MAX_OBS_LIST_POSITIONS; the accessors below ignore writes at or
     * above those caps and read them as 0.
     */
    protected static int[] subSearchTopForBuiltInLists;
    protected static int[] subSearchScrollPointsForBuiltInLists;
    protected static int[] subSearchTopForObsLists;
    protected static int[] subSearchScrollPointsForObsLists;
    protected static int lastSearchTop;
    protected static int lastSearchVisiblePos;
    public static Activity lastCreatedActivity;
    public static Activity currentActivity;
    public static boolean keepScreenOn = false;
    public static boolean staticCompassOn = false;


    static public final int GOOGLE_APP_STORE = 0;
    static public final int AMAZON_APP_STORE = 1;
    static public final int CHROME_APP_STORE = 2;
    public static boolean SKY_SAFARI_LITE;
    public static boolean SKY_SAFARI_PLUS;
    public static boolean SKY_SAFARI_PRO;
    public static boolean SKY_WEEK;
    public static boolean SKY_BOX;
    public static boolean SKY_PORTAL;
    public static boolean STARRY_NIGHT_EDU;
    public static boolean STARRY_NIGHT_COL;
    public static boolean STARRY_NIGHT_HS;
    public static boolean STARRY_NIGHT_MS;
    public static boolean PLUTO_SAFARI;
    static public boolean STAR_SEEK;
    static public boolean STELLA_ACCESS;

    public static boolean FOR_CHROME;

    static public int tintColor = 0;
    static public ColorStateList tintTextColor;
    public static String SHOW_RED_KEYBOARD_OVERLAY = "showRedKeyboardOverlay";
    public static int onResumeAction = 0;

    public float screenScale;
    private KeyboardLayoutListener layoutListener;

    private View.OnSystemUiVisibilityChangeListener visibilityChangeListener;


    /**
     * In night vision, hides the system bars, turns button brightness off and caps screen
     * brightness at 0.25, so 0.8 becomes 0.25 while 0.1 stays. Otherwise it clears the flags, and
     * -1 hands both brightness values back to the system default.
     */
    public void adjustNavButtonsForTheme() {
        View decorView = getWindow().getDecorView();
        if(decorView != null) {
            if (SkySafariActivity.isNightVision()) {
                decorView.setSystemUiVisibility(NIGHT_VISION_FLAGS);
            } else {
                decorView.setSystemUiVisibility(0);
            }
        }
        Window win = getWindow();
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        if (SkySafariActivity.isNightVision()) {
            layoutParams.buttonBrightness = 0;
            if (layoutParams.screenBrightness > 0.25) {
                layoutParams.screenBrightness = (float) 0.25;
            }
        } else {
            layoutParams.buttonBrightness = -1;
            layoutParams.screenBrightness = -1;
        }
        win.setAttributes(layoutParams);

    }

    public static int appID() {
        return appID;
    }

    public static String appName() {
        return appName;
    }

    /**
     * With no activity it returns 2 without setting appThemeInited, so a later call still reads
     * the "AppTheme" preference. Once read, the cached value is returned and the preference is not
     * read again.
     */
    public  static  int getAppTheme() {
        Activity activity = currentActivity != null ? currentActivity : lastCreatedActivity;
        if (activity == null) return 2;

        if (!appThemeInited) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            appTheme = prefs.getInt("AppTheme", 2);
            appThemeInited = true;
        }
        return appTheme;
    }


    /**
     * Updates only the in-memory cache and marks it initialized, so getAppTheme will not overwrite
     * it from preferences; nothing is saved here.
     */
    public static void setAppTheme(int theme){
        appTheme = theme;
        appThemeInited = true;
    }


    /**
     * Returns 0 for an unknown list type or an element past the cap, e.g. element 25 of a built-in
     * list.
     */
    public static int getLastSubSearchTop(int element, int listType){
        if(listType == kListTypeBuiltInList ){
            if(element < MAX_BUILT_IN_LIST_POSITIONS) return subSearchTopForBuiltInLists[element];
        } else if(listType == kListTypeObservingList ){
            if(element < MAX_OBS_LIST_POSITIONS) return subSearchTopForObsLists[element];
        }
        return 0;
    }

    public static void setLastSubSearchTop(int element, int top, int listType){
        if(listType == kListTypeBuiltInList ){
            if(element < MAX_BUILT_IN_LIST_POSITIONS) subSearchTopForBuiltInLists[element] = top;
        } else if(listType == kListTypeObservingList ){
            if(element < MAX_OBS_LIST_POSITIONS) subSearchTopForObsLists[element] = top;
        }
    }

    public static int getLastSubSearchVisiblePos(int element, int listType){
        if(listType == kListTypeBuiltInList ){
            if(element < MAX_BUILT_IN_LIST_POSITIONS) return subSearchScrollPointsForBuiltInLists[element];
        } else if(listType == kListTypeObservingList ){
            if(element < MAX_OBS_LIST_POSITIONS) return subSearchScrollPointsForObsLists[element];
        }
        return 0;
    }

    /**
     * The parameter named top carries the visible position, stored in the scroll-point arrays.
     */
    public static void setLastSubSearchVisiblePos(int element, int top, int listType){
        if(listType == kListTypeBuiltInList ){
            if(element < MAX_BUILT_IN_LIST_POSITIONS) subSearchScrollPointsForBuiltInLists[element] = top;
        } else if(listType == kListTypeObservingList ){
            if(element < MAX_OBS_LIST_POSITIONS) subSearchScrollPointsForObsLists[element] = top;
        }
    }

    public static void setOnResumeAction(int onResumeAction){
        CommonActivity.onResumeAction = onResumeAction;
    }

    /**
     * A tint of 0 means "not computed yet". If no activity exists, setWindowTintColor leaves it 0
     * and the next call tries again.
     */
    public static int getTintColor(){
        if(tintColor == 0) setWindowTintColor();
        return tintColor;
    }
    public static ColorStateList getTintTextColor(){
        if(tintTextColor == null) setWindowTintColor();
        return tintTextColor;
    }

    public static void setWindowTintColor(){
        int style = Settings.readCurrentColorStyle();
        setWindowTintColor(style);
    }

    /**
     * Branch order sets precedence: theme 3 gives red whatever the style, so theme 3 with style 1
     * yields red, not white. Styles 1 and 2 give white, SKY_BOX gives orange and everything else
     * light blue, each paired with its matching text color list.
     */
    public static void setWindowTintColor(int style){
        Activity activity = currentActivity != null ? currentActivity : lastCreatedActivity;
        if (activity == null) return;

        int theme = getAppTheme();

        if(theme == 3){
            tintColor = Color.argb(255, 255, 0, 0);
            tintTextColor = activity.getResources().getColorStateList(R.color.btn_text_night);
        } else if(style == 2 || style == 1) {
            tintColor = Color.argb(255, 255, 255, 255);
            tintTextColor = activity.getResources().getColorStateList(R.color.btn_text);
        } else if(SKY_BOX){
            int fillColor = Color.argb(255, 255, 127, 0);
            tintColor = fillColor;
            tintTextColor = activity.getResources().getColorStateList(R.color.btn_text_celestron);
        } else {
            tintColor = Color.argb(255, 51, 204, 255);
            tintTextColor = activity.getResources().getColorStateList(R.color.btn_text_blue);
        }
    }

    /**
     * Reapplies the night-vision system UI flags each time the window regains focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && SkySafariActivity.isNightVision()) {
            getWindow().getDecorView().setSystemUiVisibility(NIGHT_VISION_FLAGS);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate: " + getClass().getName());
        // The theme is set before super.onCreate so it is already in place when the activity
        // builds its views.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            setTheme(R.style.oldTheme);
        }
        super.onCreate(savedInstanceState);

        screenScale = Resources.getSystem().getDisplayMetrics().scaledDensity;

        // Every variant except SKY_BOX runs fullscreen; SKY_BOX clears the flag explicitly.
        if(CommonActivity.SKY_BOX == false) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(CommonActivity.STARRY_NIGHT_EDU) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        lastCreatedActivity = this;
        // A null redText marks the shared color lists as not yet built, so they are created once
        // by the first activity.
        if(Utility.redText == null) {
            Utility.initializeColorStateLists(this);
        }

        SkySafariData.getInstance().initialize();
        // A native pointer of 0L means no sky chart exists; later activities reuse the one already
        // created.
        if (SkyChart.getCSkyChartPtr() == 0L) {
            System.out.println("Calling createSkyChart from CommonActivity");
            SkyChart.createSkyChart(this);
        }

        // Kept in a field so onDestroy can tear down its overlay and remove this same listener
        // instance.
        layoutListener = new KeyboardLayoutListener();
        getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);
    }

    protected void onDestroy(){
        layoutListener.destroyKeyboardOverlay();

        View currentView = getWindow().getDecorView();
        currentView.removeOnLayoutChangeListener(layoutListener);

        super.onDestroy();
    }

    protected void onStart() {
        System.out.println("onStart: " + getClass().getName());
        super.onStart();

        // currentActivity is not cleared in onStop, so it always names the most recently started
        // activity.
        currentActivity = this;
        Window win = getWindow();
        // setFlags with a value of 0 under the FLAG_KEEP_SCREEN_ON mask clears that bit.
        if(SkySafariActivity.keepScreenOn) win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else win.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adjustNavButtonsForTheme();
        SkyChart.setCurrentJavaContext(currentActivity);
    }


    protected void onStop(){
        System.out.println("onStop: " + getClass().getName());
        super.onStop();
    }

    protected void onPause(){
        super.onPause();
        // The pause is delayed rather than immediate; onResume of the next activity cancels it, so
        // moving between screens does not interrupt ambient sound.
        if(AmbientSoundMgr.hasAmbientSound()) AmbientSoundMgr.delayedPauseAmbientSound();
    }

    protected void onResume() {
        super.onResume();
        if(AmbientSoundMgr.hasAmbientSound()) AmbientSoundMgr.cancelDelayedPauseAmbientSound();
        // Reapplied on every resume because the window attributes may have been changed while
        // paused.
        adjustNavButtonsForTheme();
    }

}
