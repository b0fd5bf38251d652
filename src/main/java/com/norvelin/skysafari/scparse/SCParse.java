package com.norvelin.skysafari.scparse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.CommonFragment;
import com.norvelin.skysafari.LiveSkyAccountFragment;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.Utility;
import com.parse.ManifestInfo;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * The app's link to Parse: sets Parse up at application start, tells which editions use it,
 * and gives the Parse classes the activity, alerts, strings and the flags kept in the
 * preferences. The server address, application id and client key come from the manifest
 * meta-data com.parse.SERVER_URL, com.parse.APPLICATION_ID and com.parse.CLIENT_KEY.
 */
public class SCParse {
    private static final String PREFS_NAME = "SCParse";
    private static final String PREF_FOVS_CREATED = "FOVsCreated";
    private static final String PREF_USER_NOT_BACKING_UP = "UserNotBackingUp";

    /**
     * The LiveSky web portal, opened for a user with an account.
     */
    private static final String WEB_PORTAL_URL = "https://live.astronomyapp.example/";

    private static SCParse instance;
    private static boolean initialized;

    private Context context;
    private SkySafariActivity activity;
    private boolean liveSkyAccountLoginOpen;

    public static SCParse inst() {
        if (instance == null)
            instance = new SCParse();
        return instance;
    }

    /**
     * The editions that keep user data on the Parse server.
     */
    public static boolean doesParse() {
        return CommonActivity.SKY_SAFARI_LITE
                || CommonActivity.SKY_SAFARI_PLUS
                || CommonActivity.SKY_SAFARI_PRO
                || CommonActivity.STAR_SEEK
                || CommonActivity.STELLA_ACCESS
                || CommonActivity.SKY_PORTAL;
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Registers the Parse classes and starts Parse with the manifest's server settings, with an
     * automatic anonymous user. Runs once per process; editions without Parse skip it.
     */
    public static void onCreate(MyApplication application) {
        inst().context = application;
        if (!doesParse() || initialized)
            return;

        ParseObject.registerSubclass(SCParseUser.class);
        ParseObject.registerSubclass(Equipment.class);
        ParseObject.registerSubclass(StaticEquipment.class);
        ParseObject.registerSubclass(FOVIndicator.class);
        ParseObject.registerSubclass(ObservingList.class);
        ParseObject.registerSubclass(ObservingSession.class);
        ParseObject.registerSubclass(ObservingSite.class);
        ParseObject.registerSubclass(SkyObjectObservation.class);

        Bundle metaData = ManifestInfo.getApplicationMetadata(application);
        String server = getMetaDataString(application, metaData, "com.parse.SERVER_URL");
        String applicationId = getMetaDataString(application, metaData, "com.parse.APPLICATION_ID");
        String clientKey = getMetaDataString(application, metaData, "com.parse.CLIENT_KEY");
        if (server == null || applicationId == null) {
            Log.e("SCParse", "the manifest has no Parse server settings");
            return;
        }
        Parse.initialize(new Parse.Configuration.Builder(application)
                .server(server)
                .applicationId(applicationId)
                .clientKey(clientKey)
                .build());
        ParseUser.enableAutomaticUser();
        initialized = true;
    }

    /**
     * A meta-data value given as a string or as a string resource.
     */
    private static String getMetaDataString(Context context, Bundle metaData, String key) {
        Object value = metaData != null ? metaData.get(key) : null;
        if (value instanceof Integer)
            return context.getString((Integer) value);
        return value != null ? value.toString() : null;
    }

    public SkySafariActivity getActivity() {
        return activity;
    }

    public void setActivity(SkySafariActivity activity) {
        this.activity = activity;
    }

    private Context getContext() {
        if (activity != null)
            return activity;
        return context != null ? context : MyApplication.getAppContext();
    }

    public String getStringFromOwner(int resId) {
        return getContext().getString(resId);
    }

    // ---------------------------------------------------------------------------------------
    // Flags

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once the default FOV indicators were saved.
     */
    public boolean getFOVsCreated() {
        return getPreferences().getBoolean(PREF_FOVS_CREATED, false);
    }

    public void setFOVsCreated(boolean created) {
        getPreferences().edit().putBoolean(PREF_FOVS_CREATED, created).apply();
    }

    /**
     * True when the user turned backup off: then the app neither logs in nor syncs by itself.
     */
    public boolean getUserNotBackingUp() {
        return getPreferences().getBoolean(PREF_USER_NOT_BACKING_UP, false);
    }

    public void setUserNotBackingUp(boolean notBackingUp) {
        getPreferences().edit().putBoolean(PREF_USER_NOT_BACKING_UP, notBackingUp).apply();
        if (notBackingUp)
            SCParseUser.stopSynchronizeTimer();
    }

    public boolean isLiveSkyAccountLoginOpen() {
        return liveSkyAccountLoginOpen;
    }

    public void setLiveSkyAccountLoginIsOpen(boolean open) {
        liveSkyAccountLoginOpen = open;
    }

    // ---------------------------------------------------------------------------------------
    // Activity life cycle

    /**
     * Saves the edits not saved yet and stops the periodic sync.
     */
    public void onPause() {
        SCParseUser.stopSynchronizeTimer();
        if (initialized)
            UserData.currentUserData().saveDirtyObjects();
    }

    /**
     * Logs in (which loads the user's data) unless the user turned backup off.
     */
    public void onResume() {
        SCParseUserMgr.inst().autoLogin();
    }

    // ---------------------------------------------------------------------------------------
    // Server, alerts and spinner

    /**
     * True when Parse is set up and the device has a network connection.
     */
    public boolean isParseServerConnected() {
        if (!initialized)
            return false;
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public void showConnectivityAlert(String message) {
        Activity alertActivity = activity != null ? activity : CommonActivity.currentActivity;
        if (alertActivity != null)
            Utility.showAlert(alertActivity, message, null);
    }

    public void showSpinner(boolean show) {
        if (activity != null)
            activity.showActivity(show);
    }

    /**
     * Logs a failed Parse call; e == null (success) logs nothing.
     */
    public void errorHandleFailure(String tag, String message, ParseException e) {
        if (e != null)
            Log.e(tag, message + " (" + e.getCode() + ": " + e.getMessage() + ")");
    }

    /**
     * Opens the LiveSky web portal; a user without an account gets the account screen to sign up
     * first.
     */
    public void goToWebPortal() {
        SCParseUser user = SCParseUser.currentUser();
        if (user == null || !user.isSignedUp()) {
            CommonFragment.addFragment(new LiveSkyAccountFragment(), R.id.mainContentView);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PORTAL_URL));
        if (!(getContext() instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
