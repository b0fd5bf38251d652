/*
 * Downloads an announcement text on a background thread and shows it in an alert on the UI thread,
 * unless it matches the text stored in the default shared preferences. The caller sets urlStr
 * before execute(). doInBackground returns the trimmed text, or null on any failure. onPostExecute
 * drops null, empty or already-seen text and a finishing activity, then stores the text and shows
 * it.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches (execute()) the edition's announcement text from urlStr in the background and shows it in an alert,
 * once: the text last shown is kept (preference "LastAnnouncement"), so the same announcement is
 * not shown again. An empty file, or one that cannot be fetched, shows nothing.
 */
public class AnnouncementChecker extends AsyncTask<Void, Void, String> {
    private static final String TAG = "AnnouncementChecker";
    static final String LAST_ANNOUNCEMENT_KEY = "LastAnnouncement";
    /**
     * Used for both connecting and reading, so each of those steps waits at most 15000 ms before
     * an IOException ends the task with no announcement.
     */
    static final int TIMEOUT_MILLIS = 15000;

    private final Activity activity;
    public String urlStr;

    public AnnouncementChecker(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (urlStr == null)
            return null;
        try {
            // This setting is static, so it applies to every HttpURLConnection in the process, not
            // only this one.
            HttpURLConnection.setFollowRedirects(true);
            URLConnection connection = new URL(Utility.convertToHTTPIfNeeded(urlStr)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200, such as 404, gives null, so an error page's body is never
            // shown as an announcement.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try {
                // Trimming lets a file of only whitespace count as empty, and keeps a changed
                // trailing newline from making an unchanged text look new.
                return Utility.convertStreamToString(in).trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "no announcement from " + urlStr + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String announcement) {
        if (announcement == null || announcement.length() == 0)
            return;
        // Returning here stores nothing, so a later run still shows this text.
        if (activity.isFinishing())
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (announcement.equals(prefs.getString(LAST_ANNOUNCEMENT_KEY, null)))
            return;
        // The text is stored before the alert opens, so it counts as seen as soon as it has been
        // shown once.
        prefs.edit().putString(LAST_ANNOUNCEMENT_KEY, announcement).commit();
        Utility.showAlert(activity, CommonActivity.appName(), announcement, null);
    }
}
