package com.onesignal;

import android.content.Context;

/**
 * Stands in for the OneSignal push service SDK (4.x API), which is not served here. It keeps what
 * the app tells it in static fields and sends nothing anywhere.
 */
public class OneSignal {

    /** Log levels as the 4.x API names them. */
    public enum LOG_LEVEL {
        NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    public static LOG_LEVEL logLevel;
    public static LOG_LEVEL visualLogLevel;
    public static Context context;
    public static String appId;
    /** How many times the app asked to prompt the user for push permission. */
    public static int pushPromptCount;
    public static String externalUserId;
    public static String email;

    public static void setLogLevel(LOG_LEVEL inLogCatLevel, LOG_LEVEL inVisualLogLevel) {
        logLevel = inLogCatLevel;
        visualLogLevel = inVisualLogLevel;
    }

    public static void initWithContext(Context ctx) {
        context = ctx;
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void promptForPushNotifications() {
        pushPromptCount++;
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void setEmail(String newEmail) {
        email = newEmail;
    }
}
