package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The event alerts the user has set, kept in the default shared preferences under "Alerts" as a
 * JSON array of {jd, warningTimeInMinutes, message}. An alert is removed when its alarm goes off
 * or when the user deletes it in the alerts list.
 */
public class AlertMgr {
    private static final String TAG = "AlertMgr";
    static final String ALERTS_KEY = "Alerts";

    private static final String JD = "jd";
    private static final String WARNING = "warningTimeInMinutes";
    private static final String MESSAGE = "message";

    private static SharedPreferences prefs() {
        Context context = MyApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored alerts, oldest first; empty when there are none. */
    public static synchronized ArrayList<AlertInfo> readFromDefaults() {
        ArrayList<AlertInfo> alerts = new ArrayList<>();
        String json = prefs().getString(ALERTS_KEY, null);
        if (json == null)
            return alerts;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AlertInfo info = new AlertInfo();
                info.jd = o.getDouble(JD);
                info.warningTimeInMinutes = o.getDouble(WARNING);
                info.message = o.optString(MESSAGE, "");
                alerts.add(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "readFromDefaults: " + e);
        }
        return alerts;
    }

    private static void saveToDefaults(ArrayList<AlertInfo> alerts) {
        JSONArray array = new JSONArray();
        try {
            for (AlertInfo info : alerts) {
                JSONObject o = new JSONObject();
                o.put(JD, info.jd);
                o.put(WARNING, info.warningTimeInMinutes);
                o.put(MESSAGE, info.message);
                array.put(o);
            }
        } catch (JSONException e) {
            Log.e(TAG, "saveToDefaults: " + e);
            return;
        }
        prefs().edit().putString(ALERTS_KEY, array.toString()).commit();
    }

    /** Removes the alert at index (as in readFromDefaults) and returns the alerts left. */
    public static synchronized ArrayList<AlertInfo> deleteAlert(int index) {
        ArrayList<AlertInfo> alerts = readFromDefaults();
        if (index >= 0 && index < alerts.size()) {
            alerts.remove(index);
            saveToDefaults(alerts);
        }
        return alerts;
    }

    /** Removes the first alert with this time, warning and message, if there is one. */
    public static synchronized void deleteAlert(double jd, double warningTimeInMinutes, String message) {
        ArrayList<AlertInfo> alerts = readFromDefaults();
        for (int i = 0; i < alerts.size(); i++) {
            AlertInfo info = alerts.get(i);
            boolean sameMessage = message == null ? info.message == null || info.message.isEmpty() : message.equals(info.message);
            if (info.jd == jd && info.warningTimeInMinutes == warningTimeInMinutes && sameMessage) {
                alerts.remove(i);
                saveToDefaults(alerts);
                return;
            }
        }
    }
}
