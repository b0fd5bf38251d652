/*
 * Base activity for every screen, plus process-wide app state kept in static fields. When the
 * class loads, it loads the native "skychart" library. It then probes a fixed list of variant
 * packages for a splash-screen class, which sets at most one variant flag together with appName
 * and appID. onCreate records lastCreatedActivity, sets up shared color lists and OBB access, and
 * builds the native sky chart once. onStart records currentActivity and hands it to native code.
 * The static theme and tint getters use currentActivity, then lastCreatedActivity, as their
 * Context, and fall back to defaults when neither exists.
 */
package com.lorratia.skysafari;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

/**
 * Implementing Constants lets this class use names such as kOnyxAppTheme and kNightVisionAppTheme
 * without qualification.
 */
public class CommonActivity extends Activity implements Constants {
    // Application type identifiers
    public static final int SKY_SAFARI_LITE_TYPE = 1;
    public static final int SKY_SAFARI_PLUS_TYPE = 2;
    public static final int SKY_SAFARI_PRO_TYPE = 3;
    public static final int SKY_WEEK_TYPE = 4;
    public static final int STAR_SAFARI_TYPE = 5;
    public static final int SATELLITE_SAFARI_TYPE = 6;
    public static final int ELYSIUM_TYPE = 7;
    public static final int SKY_SAFARI_CE_TYPE = 8;
    /**
     * The static initializer assigns this id in the branch that sets SKY_PORTAL, so SKY_PORTAL has
     * no type constant of its own.
     */
    public static final int SKY_SAFARI_CEVO_TYPE = 9;
    public static final int STARRY_NIGHT_COL_TYPE = 10;
    public static final int STARRY_NIGHT_HS_TYPE = 11;
    public static final int STARRY_NIGHT_MS_TYPE = 12;
    public static final int PLUTO_SAFARI_TYPE = 13;


    public static boolean staticCompassOn = false;

    // Which application this build is, detected in the static initializer below.
    public static boolean SKY_SAFARI_LITE = false;
    public static boolean SKY_SAFARI_PLUS = false;
    public static boolean SKY_SAFARI_PRO = false;
    public static boolean SKY_SAFARI_CE = false;
    public static boolean SKY_PORTAL = false;
    public static boolean SKY_WEEK = false;
    public static boolean STAR_SAFARI = false;
    public static boolean SATELLITE_SAFARI = false;
    public static boolean ELYSIUM = false;
    public static boolean STARRY_NIGHT_COL = false;
    public static boolean STARRY_NIGHT_HS = false;
    public static boolean STARRY_NIGHT_MS = false;
    public static boolean PLUTO_SAFARI = false;
    /**
     * Set together with any one of the three STARRY_NIGHT_* variant flags. It forces landscape
     * orientation in onCreate and is one of the conditions for ending the analytics session in
     * onStop.
     */
    public static boolean STARRY_NIGHT_EDU = false;
    /**
     * Set for both satellite variants, SATELLITE_SAFARI and ELYSIUM, alongside their own flag.
     */
    public static boolean IS_SAT_APP = false;

    public static int IS_TABLET = -1;

    /**
     * appName keeps "Unknown" and appID keeps -1 when no variant splash class is found.
     */
    private static String  appName = "Unknown";
    private static int appID = -1;
    /**
     * Cached theme. The first getAppTheme call that has an activity reads it from preferences, and
     * appThemeInited then blocks later reloads until the process restarts.
     */
    private static int appTheme = kOnyxAppTheme;
    private static boolean appThemeInited = false;

    // Saved scroll positions per list, shared across activities.
    private static final int MAX_BUILT_IN_LIST_POSITIONS = 20;
    /**
     * Java zero-fills these arrays, so an unsaved position reads as 0. Setters only check the
     * upper bound, so callers must pass non-negative positions or get
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_OBS_LIST_POSITIONS = 256;
    protected static int[] subSearchTopForBuiltInLists = new int[MAX_BUILT_IN_LIST_POSITIONS];
    protected static int[] subSearchScrollPointsForBuiltInLists = new int[MAX_BUILT_IN_LIST_POSITIONS];
    protected static int[] subSearchTopForObsLists = new int[MAX_OBS_LIST_POSITIONS];
    protected static int[] subSearchScrollPointsForObsLists = new int[MAX_OBS_LIST_POSITIONS];
    protected static int lastSearchTop;
    protected static int lastSearchVisiblePos;

    public static int onResumeAction = 0;
    public static String popToActivity = null;

    public static boolean keepScreenOn;

    /**
     * These values match the literal 0 and 1 that the scroll-position accessors compare listType
     * against.
     */
    public final static int kListTypeBuiltInList = 0;
    public final static int kListTypeObservingList = 1;

    // Cached tint colors for the current color style and theme.
    private static int tintColor = 0;
    /**
     * A tintColor of 0 and a null tintTextColor mean "not computed yet". Every computed color has
     * alpha 255, so once a context exists the getters stop recomputing.
     */
    private static ColorStateList tintTextColor = null;

    /**
     * Neither field is cleared in this class, so each keeps pointing at the most recent activity
     * even after it stops.
     */
    public static Activity currentActivity = null;	// current Activity
    public static Activity lastCreatedActivity = null;

    static
    {
        System.out.println("loading skychart shared library.");
        // Loaded before any other static work, so native methods are bound before the variant
        // probes run; if the library is missing, an UnsatisfiedLinkError aborts class
        // initialization.
        System.loadLibrary("skychart");
        // Becomes true on the first match, and every later probe is skipped, so the order of the
        // blocks decides priority if several splash classes are present in the package.
        boolean isTrialAppFound = false;

        try
        {
            // Class.forName succeeds only if this variant's splash activity is compiled into the
            // APK; ClassNotFoundException means "not this variant" and is deliberately swallowed.
            Class.forName("com.lorratia.skysafari_lite.SplashScreenActivity");
            isTrialAppFound = true;
            SKY_SAFARI_LITE = true;
            appName = "SkySafari";
            appID = SKY_SAFARI_LITE_TYPE;
        }
        catch (ClassNotFoundException cnfe) {}

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.skysafari_plus.SplashScreenActivity");
                isTrialAppFound = true;
                SKY_SAFARI_PLUS = true;
                appName = "SkySafari Plus";
                appID = SKY_SAFARI_PLUS_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.skysafari_pro.SplashScreenActivity");
                isTrialAppFound = true;
                SKY_SAFARI_PRO = true;
                appName = "SkySafari Pro";
                appID = SKY_SAFARI_PRO_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.skyweek.SplashScreenActivity");
                isTrialAppFound = true;
                SKY_WEEK = true;
                appName = "SkyWeek";
                appID = SKY_WEEK_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.starsafari.SplashScreenActivity");
                isTrialAppFound = true;
                STAR_SAFARI = true;
                appName = "StarSafari";
                appID = STAR_SAFARI_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.satellite_safari.SplashScreenActivity");
                isTrialAppFound = true;
                SATELLITE_SAFARI = true;
                IS_SAT_APP = true;
                appName = "Satellite Safari";
                appID = SATELLITE_SAFARI_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.elysium.SplashScreenActivity");
                isTrialAppFound = true;
                ELYSIUM = true;
                IS_SAT_APP = true;
                appName = "Elysium";
                appID = ELYSIUM_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.celestron.cosmos_navigator.SplashScreenActivity");
                isTrialAppFound = true;
                SKY_SAFARI_CE = true;
                appName = "Navigator";
                appID = SKY_SAFARI_CE_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.celestron.skyportal.SplashScreenActivity");
                isTrialAppFound = true;
                SKY_PORTAL = true;
                appName = "Celestron SkyPortal";
                appID = SKY_SAFARI_CEVO_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.starrynightcol.SplashScreenActivity");
                isTrialAppFound = true;
                STARRY_NIGHT_COL = true;
                STARRY_NIGHT_EDU = true;
                appName = "Starry Night College";
                appID = STARRY_NIGHT_COL_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.starrynighths.SplashScreenActivity");
                isTrialAppFound = true;
                STARRY_NIGHT_HS = true;
                STARRY_NIGHT_EDU = true;
                appName = "Starry Night High School";
                appID = STARRY_NIGHT_HS_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                Class.forName("com.lorratia.starrynightms.SplashScreenActivity");
                isTrialAppFound = true;
                STARRY_NIGHT_MS = true;
                STARRY_NIGHT_EDU = true;
                appName = "Starry Night Middle School";
                appID = STARRY_NIGHT_MS_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        if (!isTrialAppFound)
        {
            try
            {
                // This is the last probe, so it leaves isTrialAppFound unchanged; no later block
                // would read it.
                Class.forName("com.norvelin.plutosafari.SplashScreenActivity");
                PLUTO_SAFARI = true;
                appName = "Pluto Safari";
                appID = PLUTO_SAFARI_TYPE;
            }
            catch (ClassNotFoundException cnfe) {}
        }

        // Runs after detection, whether or not any variant matched.
        AssetUpdater.configStrings();
    }

    public static void setOnResumeAction(int newOnResumeAction) {
        onResumeAction = newOnResumeAction;
    }

    public static void setPopToActivity(String newPopToActivity) {
        popToActivity = newPopToActivity;
    }

    /**
     * Returns -1 when no variant splash class was found at load time.
     */
    public static int appID() {
        return appID;
    }

    public static String appName() {
        return appName;
    }

    /**
     * Uses currentActivity, else lastCreatedActivity, as the Context for preferences. With no
     * activity yet it returns kOnyxAppTheme (2) without caching it, so a later call that has a
     * context still reads the stored "AppTheme" value.
     */
    public static int getAppTheme() {
        Activity context = null;

        if (currentActivity != null) {
            context = currentActivity;
        }
        else if (lastCreatedActivity != null) {
            context = lastCreatedActivity;
        }
        if (context != null) {
            if (appThemeInited == false) {
                appTheme = (PreferenceManager.getDefaultSharedPreferences(context)).getInt("AppTheme", kOnyxAppTheme);
                appThemeInited = true;
            }
            return appTheme;
        }
        return kOnyxAppTheme;
    }

    /**
     * Updates only the in-memory cache and writes nothing to preferences; the tint cache keeps its
     * old colors until setWindowTintColor is called again.
     */
    public static void setAppTheme(int theme) {
        appTheme = theme;
        appThemeInited = true;
    }

    // Access pattern to subsearch top and visible position vars
    public static int getLastSubSearchVisiblePos(int position, int listType) {
        // Example: position 25 with listType 0 is beyond the 20 built-in slots and returns 0,
        // while the same position with listType 1 returns the stored value. Any other listType
        // also returns 0.
        if (listType == 0) {
            if (position < MAX_BUILT_IN_LIST_POSITIONS) {
                return subSearchScrollPointsForBuiltInLists[position];
            }
        }
        else if (listType == 1) {
            if (position < MAX_OBS_LIST_POSITIONS) {
                return subSearchScrollPointsForObsLists[position];
            }
        }
        return 0;
    }

    public static void setLastSubSearchVisiblePos(int position, int theVisiblePos, int listType) {
        // Positions beyond the array sizes, and unknown list types, are silently dropped, so a
        // later get returns 0.
        if (listType == 0) {
            if (position < MAX_BUILT_IN_LIST_POSITIONS) {
                subSearchScrollPointsForBuiltInLists[position] = theVisiblePos;
            }
        }
        else if (listType == 1) {
            if (position < MAX_OBS_LIST_POSITIONS) {
                subSearchScrollPointsForObsLists[position] = theVisiblePos;
            }
        }
    }

    public static int getLastSubSearchTop(int position, int listType) {
        // Same bounds and listType rules as getLastSubSearchVisiblePos, but reads the saved top
        // offsets.
        if (listType == 0) {
            if (position < MAX_BUILT_IN_LIST_POSITIONS) {
                return subSearchTopForBuiltInLists[position];
            }
        }
        else if (listType == 1) {
            if (position < MAX_OBS_LIST_POSITIONS) {
                return subSearchTopForObsLists[position];
            }
        }
        return 0;
    }

    public static void setLastSubSearchTop(int position, int theTop, int listType) {
        // Same silent drop as setLastSubSearchVisiblePos for out-of-range positions or unknown
        // list types.
        if (listType == 0) {
            if (position < MAX_BUILT_IN_LIST_POSITIONS) {
                subSearchTopForBuiltInLists[position] = theTop;
            }
        }
        else if (listType == 1) {
            if (position < MAX_OBS_LIST_POSITIONS) {
                subSearchTopForObsLists[position] = theTop;
            }
        }
    }

    public static int getTintColor() {
        // Lazily computed. If no activity exists yet, setWindowTintColor changes nothing, so this
        // returns 0 (transparent) until one is created.
        if (tintColor == 0) {
            setWindowTintColor();
        }
        return tintColor;
    }

    public static ColorStateList getTintTextColor() {
        // Returns null in the same no-activity case as getTintColor.
        if (tintTextColor == null) {
            setWindowTintColor();
        }
        return tintTextColor;
    }

    public static void setWindowTintColor() {
        // Recomputes from the currently saved color style; callers run this after a theme or style
        // change to refresh the cached tints.
        int colorStyle = Settings.readCurrentColorStyle();
        setWindowTintColor(colorStyle);
    }

    /**
     * Monochrome and inverse-monochrome styles give white, whatever the theme. Otherwise the
     * night-vision theme gives red (255,0,0) and every other theme gives blue (0,165,255), each
     * with a matching button text ColorStateList. With no activity, the previous cached values
     * stay.
     */
    public static void setWindowTintColor(int colorStyle) {
        Activity context = null;

        if (currentActivity != null) {
            context = currentActivity;
        }
        else if (lastCreatedActivity != null) {
            context = lastCreatedActivity;
        }
        if (context != null) {
            // The theme comes from getAppTheme, so a theme set through setAppTheme takes effect
            // here only on the next recompute.
            int theme = getAppTheme();
            if ((colorStyle == kColorInverseMonochrome) || (colorStyle == kColorMonochrome)) {
                tintColor = Color.argb(255, 255, 255, 255);
                tintTextColor = context.getResources().getColorStateList(R.color.btn_text);
            }
            else {
                if (theme == kNightVisionAppTheme) {
                    tintColor = Color.argb(255, 255, 0, 0);
                    tintTextColor = context.getResources().getColorStateList(R.color.btn_text_night);
                }
                else {
                    tintColor = Color.argb(255, 0, 165, 255);
                    tintTextColor = context.getResources().getColorStateList(R.color.btn_text_blue);
                }
            }
        }
    }

    @SuppressLint("NewApi")
	public void adjustNavButtonsForTheme() {
        // setSystemUiVisibility needs API 11; older devices skip this. Night vision dims the
        // system bars to low profile, and any other theme restores them to normal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            View v = getWindow().getDecorView();
            if (v != null){
                v.setSystemUiVisibility((SkySafariActivity.isNightVision()) ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies low profile each time the window regains focus in night vision. It never
        // restores visibility; leaving night vision relies on adjustNavButtonsForTheme in
        // onResume.
        if (hasFocus && SkySafariActivity.isNightVision()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate: " + getClass().getName());

        super.onCreate(savedInstanceState);
        // The three education variants run only in landscape; the request is made before any
        // content is set.
        if (STARRY_NIGHT_EDU) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Set before the native chart is created below, so getAppTheme and the tint code already
        // have a Context during that setup.
        lastCreatedActivity = this;

        // A null Utility.redText marks the shared color lists as uninitialized, so they are built
        // once per process by the first activity created.
        if (Utility.redText == null) {
            Utility.initializeColorStateLists(this);
        }

        Utility.initOBBAccess(lastCreatedActivity);

        // A zero native pointer means no chart exists yet; only the first activity to reach here
        // creates it, and later activities reuse it.
        if (SkyChart.getCSkyChartPtr() == 0) {
            System.out.println("Calling createSkyChart from CommonActivity");
            SkyChart.createSkyChart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustNavButtonsForTheme();
    }

    @Override
    protected void onStart() {
        System.out.println("onStart: " + getClass().getName());
        super.onStart();

        // Set at start, not at create, so currentActivity tracks the visible screen; the static
        // theme and tint helpers prefer it over lastCreatedActivity.
        currentActivity = this;

        String flurryApplicationKey = SkySafariActivity.flurryApplicationKey();
        // An empty key skips starting the analytics session entirely.
        if (flurryApplicationKey.length() > 0) {
            FlurryAgent.onStartSession(this, flurryApplicationKey);
        }

        Window win = getWindow();
        // Reads the keepScreenOn flag on SkySafariActivity. setFlags(0, mask) clears
        // FLAG_KEEP_SCREEN_ON, so each activity applies the current setting when it starts.
        if (SkySafariActivity.keepScreenOn)
            win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            win.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SkySafariActivity.dimHardware(this);
        // Passes currentActivity, which was just set to this activity, to the native chart as its
        // Java context.
        SkyChart.setCurrentJavaContext(currentActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();

        System.out.println("onStop: " + getClass().getName());

        // Ends the analytics session only when one of these five variant flags is set.
        if (SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SATELLITE_SAFARI || STARRY_NIGHT_EDU)
            FlurryAgent.onEndSession(this);
    }
}
