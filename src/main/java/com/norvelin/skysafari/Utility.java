package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvelin.skysafari.scparse.ObservingSite;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the whole app: alerts, night-vision colouring, the documents folder
 * layout, access to the OBB data, downloads, local time and small list, file and string helpers.
 */
public class Utility {
    private static final String TAG = "Utility";

    /** The red that night vision lays over drawables (opaque, a dimmed red). */
    public static final int NIGHT_VISION_RED = 0xffAA0000;

    /** Text colours for night vision (btn_text_night) and normal display (btn_text). */
    public static ColorStateList redText;
    public static ColorStateList whiteText;

    /** While true, colorize leaves EditText views alone (date and time pickers keep their look). */
    public static boolean dontColorizeEditText = false;

    /** Text colours a view had before colorize first changed them, so they can be put back. */
    private static final Map<TextView, ColorStateList> originalTextColors = new WeakHashMap<>();

    /** Decoded object icons, by data path. */
    private static final HashMap<String, Bitmap> iconCache = new HashMap<>();

    private static final String SAVED_SETTINGS_DIR = "Saved Settings";
    private static final String SKY_IMAGES_DIR = "SkyImages";
    private static final String LOG_FILE_NAME = "SkySafariLog.txt";
    private static final String USERNAME_KEY = "LoginUsername";
    private static final String PASSWORD_KEY = "LoginPassword";
    private static final String DSS_CACHE_SIZE_KEY = "DSSCacheSize";

    // ==============================================================================================
    // Alerts

    /** Shows a message with a single OK button (BUTTON_POSITIVE) and no title. */
    public static AlertDialog showAlert(Activity activity, String message, DialogInterface.OnClickListener listener) {
        return showAlert(activity, null, message, listener);
    }

    /**
     * Shows a message with a single OK button, which reports BUTTON_POSITIVE to the listener. The
     * dialog is returned already shown and coloured.
     */
    public static AlertDialog showAlert(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.generic_app_ok, listener);
        AlertDialog alert = builder.create();
        alert.show();
        colorizeDialog(alert);
        return alert;
    }

    /** Shows a two-button alert: okText is BUTTON_POSITIVE, cancelText BUTTON_NEGATIVE. */
    public static AlertDialog showAlertOKCancel(Activity activity, String title, String message, String okText, String cancelText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okText, listener);
        builder.setNegativeButton(cancelText, listener);
        AlertDialog alert = builder.create();
        alert.show();
        colorizeDialog(alert);
        return alert;
    }

    /**
     * Shows a message without buttons. With a positive durationMillis it dismisses itself after
     * that time; with 0 it stays until the caller (or Back) dismisses it.
     */
    public static AlertDialog showAlertWithoutButtons(Activity activity, String title, String message, int durationMillis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        final AlertDialog alert = builder.create();
        alert.show();
        colorizeDialog(alert);
        if (durationMillis > 0) {
            runAfterDelay(new Runnable() {
                public void run() {
                    if (alert.isShowing())
                        alert.dismiss();
                }
            }, durationMillis);
        }
        return alert;
    }

    // ==============================================================================================
    // Colours

    /** Loads the night-vision and normal text colours; CommonActivity calls it once. */
    public static void initializeColorStateLists(CommonActivity activity) {
        Resources res = activity.getResources();
        redText = res.getColorStateList(R.color.btn_text_night);
        whiteText = res.getColorStateList(R.color.btn_text);
    }

    /**
     * Colours a view for the current display mode. In night vision text turns red and drawables
     * (images, compound drawables, backgrounds) get a red filter. Otherwise, with tint, text and
     * images take the colour style's tint (CommonActivity.getTintTextColor) and backgrounds are left
     * as they are; without tint, text gets back its own colour and every filter is removed.
     * recursive also colours the children of a ViewGroup.
     */
    public static void colorize(View view, boolean recursive, boolean tint) {
        if (view == null)
            return;
        if (dontColorizeEditText && view instanceof EditText)
            return;

        boolean night = SkySafariActivity.isNightVision();

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (night || tint) {
                ColorStateList color = night ? redText : CommonActivity.getTintTextColor();
                if (color != null) {
                    if (!originalTextColors.containsKey(textView))
                        originalTextColors.put(textView, textView.getTextColors());
                    textView.setTextColor(color);
                }
            } else {
                ColorStateList original = originalTextColors.remove(textView);
                if (original != null)
                    textView.setTextColor(original);
            }
            for (Drawable d : textView.getCompoundDrawables())
                applyColorFilter(d, night, tint);
            // Check box and radio button drawables are tinted by SSCheckBox/SSRadioButton;
            // here they only follow night vision or the tint.
            if (view instanceof CompoundButton && (night || tint) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                applyColorFilter(((CompoundButton) view).getButtonDrawable(), night, tint);
        }

        if (view instanceof ImageView)
            applyColorFilter(((ImageView) view).getDrawable(), night, tint);

        Drawable background = view.getBackground();
        if (night)
            applyColorFilter(background, true, false);
        else if (!tint)
            clearColorFilter(background);

        if (recursive && view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                colorize(group.getChildAt(i), true, tint);
        }
    }

    /** Colours a shown dialog's whole window (call it after show()). */
    public static void colorizeDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null)
            colorize(window.getDecorView(), true, false);
    }

    /**
     * With nightVision the drawable gets the red filter; else with tint it takes the colour style's
     * tint list (which follows its states); else its filter and tint are removed.
     */
    public static void applyColorFilter(Drawable drawable, boolean nightVision, boolean tint) {
        if (drawable == null)
            return;
        // mutate so that drawables sharing the same resource state are not coloured too
        drawable.mutate();
        if (nightVision) {
            drawable.setTintList(null);
            drawable.setColorFilter(NIGHT_VISION_RED, PorterDuff.Mode.MULTIPLY);
        } else if (tint) {
            drawable.clearColorFilter();
            drawable.setTintList(CommonActivity.getTintTextColor());
        } else {
            clearColorFilter(drawable);
        }
    }

    /** Removes any colour filter and tint. */
    public static void clearColorFilter(Drawable drawable) {
        if (drawable == null)
            return;
        drawable.clearColorFilter();
        drawable.setTintList(null);
    }

    /** Sets the text colour of the view and of every TextView under it. */
    public static void setTextColor(View view, ColorStateList color) {
        if (view == null || color == null)
            return;
        if (view instanceof TextView)
            ((TextView) view).setTextColor(color);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setTextColor(group.getChildAt(i), color);
        }
    }

    public static void setScrollBarsEnabled(HorizontalScrollView scrollView, boolean enabled) {
        scrollView.setHorizontalScrollBarEnabled(enabled);
    }

    // ==============================================================================================
    // Folders
    //
    // Everything the user keeps lives in one documents folder, named for the edition
    // (SkySafariActivity.appExternalStorageName), inside the app's external files folder:
    //   <external files>/<edition>/               History.txt, Celestron.dat, Equipment.txt, ...
    //   <external files>/<edition>/Saved Settings/     .skyset files
    //   <external files>/<edition>/Observing Lists/    .skylist files
    //   <external files>/<edition>/Horizon Panoramas/
    //   <external files>/<edition>/SkyImages/

    /** The app's external files folder (null when there is no external storage). */
    public static File getExternalFilesDirFromActivity(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getExternalFilesPathFromActivity(Context context) {
        File dir = getExternalFilesDirFromActivity(context);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** Bytes free on the volume of the external files folder. */
    public static long getExternalStorageDirAvailableBytes(Context context) {
        File dir = getExternalFilesDirFromActivity(context);
        if (dir == null)
            return 0;
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }

    /** The documents folder (not created here). */
    public static File getExternalStorageDirForSkySafari() {
        return new File(getExternalFilesDirFromActivity(MyApplication.getAppContext()),
                SkySafariActivity.appExternalStorageName());
    }

    /** The documents folder's path. */
    public static String getDocsDir() {
        return getExternalStorageDirForSkySafari().getAbsolutePath();
    }

    public static File savedSettingsDir() {
        return new File(getExternalStorageDirForSkySafari(), SAVED_SETTINGS_DIR);
    }

    public static File observingListsDir() {
        return new File(getExternalStorageDirForSkySafari(), ObservingListsMgr.OBSERVING_LISTS_DIR);
    }

    /** Same folder as observingListsDir, found from the given activity's context. */
    public static File observingListsDirFromActivity(Activity activity) {
        File docs = new File(getExternalFilesDirFromActivity(activity), SkySafariActivity.appExternalStorageName());
        return new File(docs, ObservingListsMgr.OBSERVING_LISTS_DIR);
    }

    public static File panoramasDir() {
        return new File(getExternalStorageDirForSkySafari(), SkySafariActivity.PANORAMAS_DIR);
    }

    public static String localSkyImagesDirectory() {
        return new File(getExternalStorageDirForSkySafari(), SKY_IMAGES_DIR).getAbsolutePath();
    }

    // ==============================================================================================
    // Files

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        out.flush();
    }

    /** Copies a file, or a folder with everything in it. */
    public static void copyFile(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            String[] names = src.list();
            if (names != null)
                for (String name : names)
                    copyFile(new File(src, name), new File(dest, name));
            return;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        dest.setLastModified(src.lastModified());
    }

    /** Deletes a file, or a folder with everything in it; throws if something stays. */
    public static void deleteFile(File file) throws IOException {
        if (file.isDirectory())
            removeDirectory(file);
        else
            file.delete();
        if (file.exists())
            throw new IOException("Could not delete " + file.getAbsolutePath());
    }

    /** Deletes a folder and everything in it. A missing folder is fine. */
    public static void removeDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    removeDirectory(f);
                else
                    f.delete();
            }
        dir.delete();
    }

    /** Extracts a zip file into destDir, keeping its folders. Errors are logged. */
    public static void unzip(String zipPath, String destDir) {
        File dest = new File(destDir);
        try {
            String destRoot = dest.getCanonicalPath() + File.separator;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(dest, entry.getName());
                    // an entry naming a place outside destDir is skipped
                    if (!(out.getCanonicalPath() + File.separator).startsWith(destRoot))
                        continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        OutputStream os = new FileOutputStream(out);
                        try {
                            copy(zip, os);
                        } finally {
                            os.close();
                        }
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipPath + ": " + e);
        }
    }

    public static void setLastModifiedTime(File file, long millis) {
        file.setLastModified(millis);
    }

    /** The part after the last '/', so "a/b.txt" gives "b.txt" and "a/" gives "". */
    public static String lastPathComponent(String path) {
        if (path == null)
            return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Drops the extension of the last path component: "a/b.c.mp3" gives "a/b.c". */
    public static String removeExtention(String name) {
        if (name == null)
            return null;
        int dot = name.lastIndexOf('.');
        if (dot > name.lastIndexOf('/'))
            return name.substring(0, dot);
        return name;
    }

    /** Replaces the characters that file systems refuse (\ / : * ? " < > | and controls) with '_'. */
    public static String makeNameFileSystemSafe(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
                sb.append('_');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toString("UTF-8");
    }

    public static String loadStringFromRawResource(Resources resources, int resId) {
        try {
            InputStream is = resources.openRawResource(resId);
            try {
                return convertStreamToString(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "loadStringFromRawResource: " + e);
            return "";
        }
    }

    // ==============================================================================================
    // Data (OBB) resources. Paths are relative to the data root ("SkyInfo/Onyx.css"), with or
    // without SkySafariData.SKYSAFARIDATA_PREFIX; SkySafariData finds the location that holds them.

    public static AssetFileDescriptor getAssetFileDescriptor(String path) {
        if (path == null)
            return null;
        SkySafariData data = SkySafariData.getInstance();
        // Screens that are not a CommonActivity (Pluto Safari's browser) read the data before any chart opens it.
        data.initialize();
        return data.openFd(path);
    }

    public static boolean zipResourceExists(String path) {
        AssetFileDescriptor afd = getAssetFileDescriptor(path);
        if (afd == null)
            return false;
        try {
            afd.close();
        } catch (IOException e) {
            // nothing to do
        }
        return true;
    }

    public static InputStream inputStreamForZipResource(String path) {
        AssetFileDescriptor afd = getAssetFileDescriptor(path);
        if (afd == null)
            return null;
        try {
            return afd.createInputStream();
        } catch (IOException e) {
            Log.e(TAG, "inputStreamForZipResource " + path + ": " + e);
            return null;
        }
    }

    /**
     * Turns a data URL into the data path: drops everything up to and including the data prefix,
     * and any query or anchor. "file:///skysafaridata/Help/EN/A.html?cssfile=x" gives
     * "Help/EN/A.html". Text without the prefix only loses its query and anchor.
     */
    public static String stripZip_Asset(String url) {
        if (url == null)
            return null;
        String path = url;
        int start = path.indexOf(SkySafariData.SKYSAFARIDATA_PREFIX);
        if (start >= 0)
            path = path.substring(start + SkySafariData.SKYSAFARIDATA_PREFIX.length());
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        int anchor = path.indexOf('#');
        if (anchor >= 0 && anchor < end)
            end = anchor;
        return path.substring(0, end);
    }

    /**
     * Copies a data resource to a "temp" file in the documents folder (removed at the next start
     * by SkySafariActivity.cleanUpTempFiles) and returns its path, or null if it is not found.
     */
    public static String copyOBBFileToTempFile(String path) {
        InputStream in = inputStreamForZipResource(path);
        if (in == null)
            return null;
        File docs = getExternalStorageDirForSkySafari();
        docs.mkdirs();
        File temp = new File(docs, "temp" + lastPathComponent(urlDecode(stripZip_Asset(path))));
        try {
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "copyOBBFileToTempFile " + path + ": " + e);
            return null;
        }
        return temp.getAbsolutePath();
    }

    /** The style sheet query that help and info pages get for the current display mode. */
    public static String getCSSFileString() {
        Activity activity = CommonActivity.currentActivity;
        boolean tablet = activity != null && SkySafariActivity.isRunningOnTablet(activity);
        String css;
        if (SkySafariActivity.isNightVision())
            css = tablet ? "SkyInfo/NightVision-iPad.css" : "SkyInfo/NightVision.css";
        else
            css = tablet ? "SkyInfo/Onyx-iPad.css" : "SkyInfo/Onyx.css";
        return "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + css;
    }

    /**
     * Data pages are written under "/EN/". When the app runs in another language and the data holds
     * the page under that language's folder ("/DE/" ...), that page's URL is returned instead.
     */
    public static String localizedUrl(String url) {
        if (url == null || !url.contains(SkySafariData.SKYSAFARIDATA_PREFIX) || !url.contains("/EN/"))
            return url;
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
        if (language.length() == 0 || language.equals("EN"))
            return url;
        String localized = url.replaceFirst("/EN/", "/" + language + "/");
        return zipResourceExists(stripZip_Asset(localized)) ? localized : url;
    }

    /** Icon for an object's type from the data's generic icons, or null. */
    public static Bitmap findIconFor(SkyObjectID objectID) {
        if (objectID == null)
            return null;
        SkyObject object = SkyDatabase.getSkyObject(objectID);
        if (object == null)
            return null;
        char type = object.getType(object.getcSkyObjectPtr());
        String name;
        if (SkyObjectID.isMoonSkyObjectID(objectID) || type == SkyObject.TYPE_MOON)
            name = "moon";
        else if (type == SkyObject.TYPE_PLANET)
            name = "planet";
        else if (type == SkyObject.TYPE_ASTEROID)
            name = "minorplanet";
        else if (type == SkyObject.TYPE_COMET)
            name = "comet";
        else if (type == SkyObject.TYPE_SATELLITE || type == SkyObject.TYPE_SPACECRAFT)
            name = "satellite";
        else if (type == SkyObject.TYPE_DOUBLE_STAR || type == SkyObject.TYPE_BINARY_STAR)
            name = "doublestar";
        else if (type == SkyObject.TYPE_VARIABLE_STAR || type == SkyObject.TYPE_DBL_VAR_STAR
                || type == SkyObject.TYPE_BIN_VAR_STAR || type == SkyObject.TYPE_SUPERNOVA)
            name = "variablestar";
        else if (type == SkyObject.TYPE_SINGLE_STAR || type == SkyObject.TYPE_DEEP_STAR)
            name = "star";
        else if (type == SkyObject.TYPE_CONSTELLATION)
            name = "constellation";
        else if (type == SkyObject.TYPE_ASTERISM)
            name = "asterism";
        else if (type == SkyObject.TYPE_METEOR_SHOWER)
            name = "meteorshower";
        else if (type >= SkyObject.TYPE_NON_STAR && type <= SkyObject.TYPE_BLACK_HOLE)
            name = "galaxy";
        else
            return null;

        String path = "Icons/Generic/generic_" + name + ".png";
        synchronized (iconCache) {
            if (iconCache.containsKey(path))
                return iconCache.get(path);
        }
        Bitmap image = null;
        InputStream in = inputStreamForZipResource(path);
        if (in != null) {
            image = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        synchronized (iconCache) {
            iconCache.put(path, image);
        }
        return image;
    }

    /**
     * Checks the DSS image cache (cache folder "dssCache") against the size set in Storage settings
     * ("DSSCacheSize", MB, default 20). Returns true when it is over that size. With trim, the
     * oldest images are deleted until it fits.
     */
    public static boolean flushDSSCache(boolean trim) {
        Context context = SkySafariActivity.currentInstance != null ? SkySafariActivity.currentInstance : MyApplication.getAppContext();
        File cache = new File(context.getCacheDir(), DSSViewerFragment.DSS_CACHE_NAME);
        File[] files = cache.listFiles();
        if (files == null)
            return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long limit = prefs.getInt(DSS_CACHE_SIZE_KEY, 20) * 1024L * 1024L;
        long total = 0;
        for (File f : files)
            total += f.length();
        if (total <= limit)
            return false;
        if (trim) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length && total > limit; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        }
        return true;
    }

    // ==============================================================================================
    // Network

    /** True when a network is connected; with wifiOnly it must be Wi-Fi or Ethernet. */
    public static boolean hasNetworkConnection(Activity activity, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        if (wifiOnly)
            return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET;
        return true;
    }

    /** True when the URL answers (any status below 400) within timeoutMillis. Network thread only. */
    public static boolean ping(String url, int timeoutMillis) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            return code > 0 && code < 400;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads url into the file at path (network thread only). The progress dialog, if any, is
     * moved along its 0..getMax() range as bytes arrive. Returns false on any failure, including an
     * HTTP error status, and then leaves no partial file behind.
     */
    public static boolean downloadURL(String url, String path, ProgressDialog progressDialog) {
        File file = new File(path);
        try {
            HttpURLConnection.setFollowRedirects(true);
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.i(TAG, "downloadURL " + url + ": HTTP " + code);
                    http.disconnect();
                    return false;
                }
            }
            long length = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long received = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        received += count;
                        if (progressDialog != null && length > 0)
                            progressDialog.setProgress((int) (progressDialog.getMax() * received / length));
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "downloadURL " + url + ": " + e);
            file.delete();
            return false;
        }
    }

    /** Android before 5.0 lacks the TLS versions the servers need, so it is sent over http there. */
    public static String convertToHTTPIfNeeded(String url) {
        if (url != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.startsWith("https://"))
            return "http://" + url.substring("https://".length());
        return url;
    }

    /** Decodes %xx escapes ('+' stays a plus). */
    public static String urlDecode(String s) {
        return Uri.decode(s);
    }

    /** Escapes a file name for a URL, except its spaces. */
    public static String urlEncodeKeepingSpaces(String s) {
        return Uri.encode(s, " ");
    }

    // ==============================================================================================
    // Time. Time zones here are in days, as the chart keeps them (SkyChart.getTimeZone).

    public static double currentTimeInSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    /** The chart's time zone plus an hour when daylight time is in force at the chart's date. */
    public static double getAdjustedTimeZone() {
        double zone = SkyChart.getTimeZone();
        if (SkyChart.isDaylightTime())
            zone += 1.0 / 24.0;
        return zone;
    }

    /**
     * The time zone at jd: the site's standard zone (the chart's when site is null) plus an hour
     * when the chart's daylight-time rule is in force at jd.
     */
    public static double getAdjustedTimeZone(double jd, ObservingSite site) {
        double chartJD = SkyChart.getJulianDate();
        boolean daylight;
        if (jd == chartJD) {
            daylight = SkyChart.isDaylightTime();
        } else {
            SkyChart.setJulianDate(jd);
            daylight = SkyChart.isDaylightTime();
            SkyChart.setJulianDate(chartJD);
        }
        double zone = site != null ? site.getTimezone() / 24.0 : SkyChart.getTimeZone();
        return daylight ? zone + 1.0 / 24.0 : zone;
    }

    /** Local date and time of jd in the chart's adjusted time zone. */
    public static DateTime convertJDToDateTime(double jd) {
        return AstroLib.AAJDToDateTime(jd, getAdjustedTimeZone());
    }

    /** Local date and time of jd at the site. */
    public static DateTime convertJDToDateTime(double jd, ObservingSite site) {
        return AstroLib.AAJDToDateTime(jd, getAdjustedTimeZone(jd, site));
    }

    /** jd as local date and time at the site, in the chart's date and time formats. */
    public static String formatLocalDateTime(double jd, ObservingSite site) {
        if (site == null)
            return SkyChart.formatLocalDateTime(jd);
        double shift = getAdjustedTimeZone(jd, site) - getAdjustedTimeZone(jd, null);
        return SkyChart.formatLocalDateTime(jd + shift);
    }

    /**
     * Rise (-1), transit (0) or set (1) time of a solar-system body (0 = the Sun) on the chart's
     * date, for an altitude given in arcminutes (-1080 = 18 degrees below the horizon).
     */
    public static double getRiseSetTime(int planet, short riseSet, double altitudeArcmin) {
        Planet body = SkyDatabase.getPlanet(planet, SkyChart.getCSkyChartPtr());
        return SkyChart.computeObjectRiseSetTime(body.getcSkyObjectPtr(), riseSet,
                AstroLib.DEG_TO_RAD(altitudeArcmin / 60.0));
    }

    // ==============================================================================================
    // Small helpers

    /** Runs r on the main thread after delayMillis; the Handler returned can cancel it. */
    public static Handler runAfterDelay(Runnable r, long delayMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(r, delayMillis);
        return handler;
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** value limited to [min, max]. */
    public static double CLIP(double value, double min, double max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    public static boolean validEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Replaces degree signs (and the ordinal sign used for them) with a space for parseAngle. */
    public static String replaceDegreeSign(String s) {
        return s.replace('\u00b0', ' ').replace('\u00ba', ' ');
    }

    private static final String[] COMPASS_16 = {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

    /**
     * The compass point of an azimuth in radians (0 = north, east = pi/2): one of the 16 points
     * with sixteenPoints, else one of the 8 (N, NE, E, ...).
     */
    public static String azimuthToCardinalDirection(double azimuth, boolean sixteenPoints) {
        double degrees = Math.toDegrees(azimuth) % 360.0;
        if (degrees < 0)
            degrees += 360.0;
        if (sixteenPoints)
            return COMPASS_16[(int) Math.floor(degrees / 22.5 + 0.5) % 16];
        return COMPASS_16[2 * ((int) Math.floor(degrees / 45.0 + 0.5) % 8)];
    }

    /** Plays a raw sound unless the settings turn sound effects off. */
    public static void playSound(Activity activity, int resId, float volume, Settings settings) {
        playSound(activity, resId, volume, settings, false, 0);
    }

    /**
     * Plays a raw sound at volume (0..1). It is skipped when settings has sound effects off, unless
     * alwaysPlay; it starts after delayMillis.
     */
    public static void playSound(final Activity activity, final int resId, final float volume, Settings settings, boolean alwaysPlay, int delayMillis) {
        if (activity == null)
            return;
        if (!alwaysPlay && settings != null && !settings.isSoundEffects())
            return;
        Runnable play = new Runnable() {
            public void run() {
                try {
                    MediaPlayer player = MediaPlayer.create(activity, resId);
                    if (player == null)
                        return;
                    player.setVolume(volume, volume);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                } catch (RuntimeException e) {
                    Log.e(TAG, "playSound: " + e);
                }
            }
        };
        if (delayMillis > 0)
            runAfterDelay(play, delayMillis);
        else
            play.run();
    }

    /** Opens the app's page in the store (the web page when no store app is there). */
    public static void rateApp(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Saves the app's log to SkySafariLog.txt in the documents folder, then offers it for e-mail
     * (Chrome OS builds only save it and say where).
     */
    public static void emailLogFile(Activity activity) {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        log.append(line).append('\n');
                } finally {
                    reader.close();
                }
            } finally {
                process.destroy();
                process.getErrorStream().close();
                process.getOutputStream().close();
            }
        } catch (IOException e) {
            log.append("Log unavailable: ").append(e).append('\n');
        }

        File docs = getExternalStorageDirForSkySafari();
        docs.mkdirs();
        File logFile = new File(docs, LOG_FILE_NAME);
        try (OutputStream out = new FileOutputStream(logFile)) {
            out.write(log.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "emailLogFile: " + e);
        }

        if (CommonActivity.FOR_CHROME) {
            Toast.makeText(activity, logFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, CommonActivity.appName() + " " + LOG_FILE_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, log.toString());
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, logFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    // ==============================================================================================
    // Lists and keyboard

    /**
     * Shows the adapter's current rows. The app's adapters keep no observers, so the adapter is set
     * again (which clears the checked row); the scroll position and the checked row are kept.
     */
    public static void reloadListView(ListView listView, BaseAdapter adapter) {
        int position = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        int top = first == null ? 0 : first.getTop() - listView.getPaddingTop();
        int checked = listView.getCheckedItemPosition();
        listView.setAdapter(adapter);
        if (checked != ListView.INVALID_POSITION)
            listView.setItemChecked(checked, true);
        listView.setSelectionFromTop(position, top);
    }

    public static void removeOverscroll(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /** Makes the list (and its swipe layout) exactly as tall as its rows, for lists inside a scroll view. */
    public static void setListViewHeightBasedOnItems(ListView listView, SwipeRefreshLayout swipeLayout) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        int width = listView.getWidth();
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        height += listView.getDividerHeight() * Math.max(0, count - 1);
        height += listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params != null) {
            params.height = height;
            listView.setLayoutParams(params);
        }
        if (swipeLayout != null && swipeLayout.getLayoutParams() != null) {
            ViewGroup.LayoutParams swipeParams = swipeLayout.getLayoutParams();
            swipeParams.height = height;
            swipeLayout.setLayoutParams(swipeParams);
        }
    }

    public static void hideKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity == null)
            return;
        View view = fragment.getView();
        if (view == null)
            view = activity.getCurrentFocus();
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ==============================================================================================
    // Account (SkyWeek sign-in) and device

    /** Keeps the web account's sign-in, which userLoggedIn then reports. */
    public static void storeUsernameAndPassword(Context context, String username, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USERNAME_KEY, username);
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    public static boolean userLoggedIn(Context context) {
        String username = PreferenceManager.getDefaultSharedPreferences(context).getString(USERNAME_KEY, "");
        return username != null && username.length() > 0;
    }

    /**
     * True on the Android emulator only, recognised by its own build values (generic fingerprint,
     * emulator model names, goldfish/ranchu hardware). Robolectric's values ("robolectric") are not
     * among them, so the licence check runs there.
     */
    public static boolean isRunningOnEmulator() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        return fingerprint.startsWith("generic")
                || fingerprint.contains("emulator")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu");
    }
}
