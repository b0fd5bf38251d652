/*
 * Works out whether the device can run SkyBox and reports its hardware to a remote compatibility
 * service. determineCamera picks one back-facing camera that supports Camera2 at a level other
 * than LEGACY and caches that choice, and CameraFeatures reads each camera's characteristics for
 * this. updateCompatibilityLevel probes the sensors and that camera, then hands a parameter map to
 * an AsyncTask that posts it as JSON. The task stores the suggested gain, exposure, focus and
 * support level from the reply in shared static fields and preferences. Once the reply is handled,
 * deviceCompatibilityCheckInformUser shows a dialog if the level changed, saves the level and can
 * let startup finish.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SkyBoxDeviceCompatibility {
    static final String TAG = "SkyBoxDeviceCompatibility";

    static final String SKYBOX_COMPATIBILITY_SECRETKEY = "YOUR_SECRET_KEY";
    static final String SKYBOX_COMPATIBILITY_URL = "https://device-compat.example/dev/createorupdatedevice";

    /**
     * These names are the JSON keys; the same names are used for outgoing fields and for the
     * fields read back from the server reply.
     */
    static final String SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM = "manufacturer";
    static final String SKYBOX_COMPATIBILITY_MODEL_PARAM = "model_number";
    static final String SKYBOX_COMPATIBILITY_MODELNAME_PARAM = "model_name";
    static final String SKYBOX_COMPATIBILITY_SECRETKEY_PARAM = "secretKey";
    static final String SKYBOX_COMPATIBILITY_GYRO_PARAM = "gyro";
    static final String SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM = "accelerometer";
    static final String SKYBOX_COMPATIBILITY_CAMERA2API_PARAM = "camera2api";
    static final String SKYBOX_COMPATIBILITY_GAIN_PARAM = "gain";
    static final String SKYBOX_COMPATIBILITY_SOLVED_PARAM = "number_successful_solves";
    static final String SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM = "number_attempted_solves";
    static final String SKYBOX_COMPATIBILITY_EXPOSURE_PARAM = "exposure";
    static final String SKYBOX_COMPATIBILITY_FOCUS_PARAM = "focus";
    static final String SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM = "compatibility";

    /**
     * Levels of SkyBox support for the device.
     * _UnknownSupport (-1) means that no level has been determined yet.
     * _Unsupported (0) means that the compatibility DB reports the device as not
     *                  supporting SkyBox.
     * _TestedSupport (1) means that the compatibility DB reports the device as
     *                    tested and supporting SkyBox.
     * _UntestedSupport (2) means that the device is treated as supported, but
     *                      has not been tested.
    */
    static final int kUnknownSupport = -1;
    static final int kUnsupported = 0;
    static final int kTestedSupport = 1;
    static final int kUntestedSupport = 2;

    /**
     * Shared across the app and written from the background thread in
     * PostDeviceCapabilities.doInBackground. It is read on the main thread only after
     * onPostExecute has run, so the user check sees the reply's value.
     */
    public static int compatibilityLevel = kUnknownSupport;

    /**
     * The first two keys hold per-kind counters that onPostExecute increments. The third persists
     * the last support level, so a change can be detected on the next run.
     */
    static final String SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY = "SkyBoxCompatibilityHardware";
    static final String SKYBOX_COMPATIBILITY_SOLVED_PREFKEY = "SkyBoxCompatibilitySolved";
    static final String SKYBOX_SUPPORT_LEVEL_KEY = "SkyBoxSupportLevelKey";

    /**
     * Cache for determineCamera. The flag stays set even when the search fails or finds nothing,
     * so the result is reused until refreshCameraId clears both fields.
     */
    private static boolean hasDeterminedCamera = false;
    private static String useableCameraId = null;

    /**
     * Filled from the server reply. A value of 0 means no suggestion has been received in this
     * process.
     */
    public static float idealExposure = 0;
    public static int idealISO = 0;
    public static float idealFocus = 0;

    /**
     * Per-process flag, so the "not compatible" alert appears at most once until the process
     * restarts.
     */
    private static boolean userInformedDeviceIsIncompatible = false;


    /**
     * The first call runs the full camera search; later calls return the cached id.
     */
    public static String getUseableCameraId() {
        return determineCamera(CommonActivity.currentActivity);
    }

    /**
     * Also triggers the camera search if it has not run yet. A null id, from no camera or a failed
     * search, gives false.
     */
    public static boolean hasUseableCamera() {
        determineCamera(CommonActivity.currentActivity);
        return (useableCameraId != null && !useableCameraId.isEmpty());
    }

    /**
     * Only exposure and ISO count; a missing focus suggestion still counts as having ideal
     * settings.
     */
    public static boolean hasIdealSettings() {
        return (idealExposure > 0 && idealISO > 0);
    }

    /**
     * Booleans are sent as 1 or 0. The reply is the path by which the ideal settings and support
     * level get updated.
     */
    public static void postHardwareInfoAndReceiveIdealSettings(
            final boolean hasGyro,
            final boolean hasAccelerometer,
            final boolean hasCamera2API,
            final boolean finishStartupRoutine) {
        HashMap<String, Object> allDict = new HashMap<>();
        allDict.put(SKYBOX_COMPATIBILITY_GYRO_PARAM, hasGyro ? 1 : 0);
        allDict.put(SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM, hasAccelerometer ? 1 : 0);
        allDict.put(SKYBOX_COMPATIBILITY_CAMERA2API_PARAM, hasCamera2API ? 1 : 0);
        postCompatibilityAndReceiveIdealSettings(allDict, SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY, finishStartupRoutine);
    }

    /**
     * Reports plate-solve results under a different counter key. It never asks to finish startup,
     * so this post only updates settings and may show a level-change dialog.
     */
    public static void postPlateSolveInfo(
            final int isoValue,
            final long exposureSeconds,
            final int numSolved,
            final int attempts) {
        HashMap<String, Object> allDict = new HashMap<>();
        allDict.put(SKYBOX_COMPATIBILITY_GAIN_PARAM, isoValue);
        allDict.put(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM, exposureSeconds);
        allDict.put(SKYBOX_COMPATIBILITY_SOLVED_PARAM, numSolved);
        allDict.put(SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM, attempts);
        postCompatibilityAndReceiveIdealSettings(allDict, SKYBOX_COMPATIBILITY_SOLVED_PREFKEY, false);
    }

    // Adds the device identification to the data and posts it to the compatibility DB server.
    private static void postCompatibilityAndReceiveIdealSettings(HashMap<String, Object> allDict, String prefKey, boolean finishStartupRoutine) {
        try {
            // An empty or null map posts nothing, and then the user-inform step and the startup
            // finish are never scheduled.
            if (allDict != null && allDict.size() > 0) {
                allDict.put(SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM, Build.MANUFACTURER);
                allDict.put(SKYBOX_COMPATIBILITY_MODEL_PARAM, Build.MODEL);
                // The model name is always sent empty; only the manufacturer and model from Build
                // identify the device.
                allDict.put(SKYBOX_COMPATIBILITY_MODELNAME_PARAM, "");
                allDict.put(SKYBOX_COMPATIBILITY_SECRETKEY_PARAM, SKYBOX_COMPATIBILITY_SECRETKEY);
                // The map is wrapped in a one-element array because AsyncTask.execute takes
                // varargs.
                new PostDeviceCapabilities(SkySafariActivity.currentActivity, SKYBOX_COMPATIBILITY_URL, prefKey, finishStartupRoutine)
                        .execute(new HashMap[]{allDict});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 100 ms delay lets the current UI work, such as a dialog being dismissed, complete first.
     * The null check skips the work if the main activity is gone.
     */
    static void finishStartupSequence() {
        Utility.runAfterDelay(new Runnable() {
            public void run()
            {
                if (SkySafariActivity.currentInstance != null)
                    SkySafariActivity.currentInstance.doPostLicenseTasks();
            }
        }, 100);
    }

    /**
     * Returns a decision based on the level already known (static or stored). The server reply
     * arrives later, asynchronously, and may change compatibilityLevel after this returns.
     * hardwareInfo collects human-readable reasons for any missing capability.
     */
    static boolean updateCompatibilityLevel(Activity activity, StringBuilder hardwareInfo, boolean updateCompatibilityAndCloseLoadingPage) {
        // On first use in a process, the level saved by a previous run is loaded so the return
        // value is not always false.
        if (SkyBoxDeviceCompatibility.compatibilityLevel == kUnknownSupport) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SkyBoxDeviceCompatibility.compatibilityLevel = prefs.getInt(SkyBoxDeviceCompatibility.SKYBOX_SUPPORT_LEVEL_KEY, kUnknownSupport);
        }

        boolean deviceSupportsCamera2Api = false;

        boolean hasGyro = false, hasAccelerometer = false;

        // Sensors are only probed when a usable camera exists. Without one, gyro and accelerometer
        // are reported as absent even if the device has them.
        if (SkyBoxDeviceCompatibility.hasUseableCamera()) {
            deviceSupportsCamera2Api = true;
            SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                hardwareInfo.append("sensorManager is null. ");
            } else {
                hasGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
                if (!hasGyro) {
                    hardwareInfo.append("No gyroscope found. ");
                }
                hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
                if (!hasAccelerometer) {
                    hardwareInfo.append("No accelerometer found. ");
                }
            }
            // The features are read again for the selected camera, so the messages describe
            // exactly that camera.
            CameraFeatures cameraFeatures = new CameraFeatures(activity, SkyBoxDeviceCompatibility.getUseableCameraId());
            if (!cameraFeatures.isManualExposureSupported()) {
                hardwareInfo.append("Camera does not allow manual exposure control. ");
            }
            if (!cameraFeatures.isManualISOSupported()) {
                hardwareInfo.append("Camera does not allow manual ISO control. ");
            }
            if (!cameraFeatures.isInfinityFocusSupported()) {
                hardwareInfo.append("Camera does not support infinity focus. ");
            }
        } else  {
            hardwareInfo.append("Device does not support Camera2 API. ");
        }

        // The post's reply later calls deviceCompatibilityCheckInformUser, which finishes startup
        // when updateCompatibilityAndCloseLoadingPage is true.
        postHardwareInfoAndReceiveIdealSettings(hasGyro, hasAccelerometer, deviceSupportsCamera2Api, updateCompatibilityAndCloseLoadingPage);

        // Both tested and untested support count as usable; unknown (-1) and unsupported (0) give
        // false.
        return (SkyBoxDeviceCompatibility.compatibilityLevel == SkyBoxDeviceCompatibility.kTestedSupport ||  SkyBoxDeviceCompatibility.compatibilityLevel == SkyBoxDeviceCompatibility.kUntestedSupport);
    }

    /**
     * Compares the in-memory level, possibly just set by the server reply, against the value
     * stored by the previous run, and decides whether to alert. For example, stored 2 with a reply
     * of 1 shows the "tested" dialog, while stored 1 with a reply of 1 shows nothing.
     */
    static void deviceCompatibilityCheckInformUser(Activity activity, boolean finishStartupRoutineNotification){
        AlertDialog dialog1 = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int curCompatibilityLevel = kUnknownSupport;
        // Read before the new level is written at the end of this method, so it still holds the
        // previous run's value.
        curCompatibilityLevel = prefs.getInt(SkyBoxDeviceCompatibility.SKYBOX_SUPPORT_LEVEL_KEY, kUnknownSupport);

        Log.d(TAG, "skyBoxDeviceCompatibilityCheckInformUser: curSupportLevel = " + curCompatibilityLevel + ", newSupportLevel = " + SkyBoxDeviceCompatibility.compatibilityLevel );
        // Unsupported is alerted regardless of whether the level changed, but the flag limits it
        // to once per process.
        if (SkyBoxDeviceCompatibility.compatibilityLevel == SkyBoxDeviceCompatibility.kUnsupported) {
            if (!userInformedDeviceIsIncompatible) {
                // The alert is shown only once.
                userInformedDeviceIsIncompatible = true;
                Log.w(TAG, "SkyBox Support Level: Unsupported");
                dialog1 = Utility.showAlert(activity, activity.getString(R.string.skyBox_notCompatibleTitle), activity.getString(R.string.skyBox_notCompatibleMsg), null);
            }
        } else if (SkyBoxDeviceCompatibility.compatibilityLevel != curCompatibilityLevel) {
            // The compatibility level has changed to a new value; inform the user.
            if (SkyBoxDeviceCompatibility.compatibilityLevel == SkyBoxDeviceCompatibility.kUntestedSupport) {
                // An unknown level (-1) that differs from the stored value shows no dialog,
                // because only untested and tested are handled here.
                Log.d(TAG, "SkyBox Support Level: Untested Support");
                dialog1 = Utility.showAlert(activity, activity.getString(R.string.skyBox_untestedTitle), activity.getString(R.string.skyBox_untestedMsg), null);
            } else if (SkyBoxDeviceCompatibility.compatibilityLevel == SkyBoxDeviceCompatibility.kTestedSupport) {
                Log.d(TAG, "SkyBox Support Level: Tested Support");
                dialog1 = Utility.showAlert(activity, activity.getString(R.string.skyBox_testedTitle), activity.getString(R.string.skyBox_testedMsg), null);
            }
        }

        // When a dialog is shown, startup waits until the user dismisses it. When no dialog is
        // shown, startup is finished directly.
        if (dialog1 != null) {
            if (finishStartupRoutineNotification) {
                dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishStartupSequence();
                    }
                });
            }
        } else if (finishStartupRoutineNotification) {
            finishStartupSequence();
        }

        // Saves the current level, even an unknown one, so the next comparison starts from it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SkyBoxDeviceCompatibility.SKYBOX_SUPPORT_LEVEL_KEY, SkyBoxDeviceCompatibility.compatibilityLevel);
        editor.commit();
    }

    public static int getCompatibilityLevel() {
        return compatibilityLevel;
    }

    // Picks the back-facing Camera2 camera with the most useful field of view, and caches the choice.
    private static String determineCamera(final Activity activity) {
        // The flag is set before the search, so a failed search is not retried on later calls.
        if (hasDeterminedCamera) {
            return useableCameraId;
        }
        hasDeterminedCamera = true;
        try {
            Context context = activity.getApplicationContext();
            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            ArrayList<String> likeMamoCameras = new ArrayList<String>();
            ArrayList<String> otherCameras = new ArrayList<String>();

            // Each camera is kept only if it is Camera2-capable beyond LEGACY and back-facing. It
            // then goes into one of two lists by field of view.
            for (final String cameraId : manager.getCameraIdList()) {
                Log.d(TAG, "determineCamera: investigating " + cameraId);
                CameraFeatures cameraFeatures = new CameraFeatures(activity, cameraId);
                if (!cameraFeatures.isCamera2ApiSupported()) {
                    Log.d(TAG, "determineCamera: camera " + cameraId + " does NOT have camera2 support");
                    continue;
                }
                Log.d(TAG, "determineCamera: camera " + cameraId + " has camera2 support");
                if (!cameraFeatures.isBackFacing()) {
                    Log.d(TAG, "determineCamera: camera " + cameraId + " is NOT back facing");
                    continue;
                }
                Log.d(TAG, "determineCamera: camera " + cameraId + " is back facing");

                // Log the maximum ISO of the camera.
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
                // The upper bound of the sensitivity range is the maximum ISO; 0 is used when the
                // range is not reported.
                Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                int rangeIso = isoRange != null ? isoRange.getUpper() : 0;
                Log.d(TAG, "determineCamera " + cameraId + " has iso " + rangeIso );


                Log.d(TAG, "determineCamera: camera " + cameraId + " has fov on longest side: " + cameraFeatures.getLargestViewAngleDeg());

                float viewAngleDeg = cameraFeatures.getLargestViewAngleDeg();
                // The band 50°–75° is inclusive. For example, 70° is preferred and 80° goes to the
                // fallback list.
                if (!(viewAngleDeg >= 50 && viewAngleDeg <= 75)) {
                    Log.d(TAG, "determineCamera: camera " + cameraId + " does not have useful FOV: " + viewAngleDeg);
                    otherCameras.add(cameraId);
                } else {
                    Log.d(TAG, "determineCamera: camera " + cameraId + " has adequate FOV: " + viewAngleDeg);
                    likeMamoCameras.add(cameraId);
                }
            }

            // Order cameras closest to 62.5 deg first...
            otherCameras.sort(new Comparator<String>() {
                // The fallback list is ordered by distance of the widest angle from 62.5°. For
                // example, 30° has distance 32.5 and 80° has 17.5, so 80° sorts first, while 45°
                // and 80° tie at 17.5.
                @Override
                public int compare(String cameraId1, String cameraId2) {
                    CameraFeatures features = new CameraFeatures(activity, cameraId1);
                    // A fresh CameraFeatures is built for each comparison, so every compare
                    // re-reads the camera characteristics.
                    float fov_closeness1 = Math.abs( features.getLargestViewAngleDeg() - 62.5f );
                    features = new CameraFeatures(activity, cameraId2);
                    float fov_closeness2 = Math.abs( features.getLargestViewAngleDeg() - 62.5f );
                    Log.d(TAG, "determineCamera: camera " + cameraId1 + " has dist " + fov_closeness1 + ", camera " + cameraId2 + " has dist " + fov_closeness2);
                    return Float.compare(fov_closeness1, fov_closeness2);
                }
            });

            // Order cameras with the highest maximum ISO first...
            likeMamoCameras.sort(new Comparator<String>() {
                // The preferred list is ordered by maximum ISO, highest first.
                @Override
                public int compare(String cameraId1, String cameraId2) {
                    try {
                        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId1);
                        Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        int iso1 = isoRange != null ? isoRange.getUpper() : 0;
                        cameraCharacteristics = manager.getCameraCharacteristics(cameraId2);
                        isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        int iso2 = isoRange != null ? isoRange.getUpper() : 0;
                        Log.d(TAG, "determineCamera: camera " + cameraId1 + " has iso " + iso1 + ", camera " + cameraId2 + " has iso " + iso2);
                        // Descending order: with iso1 3200 and iso2 6400 the result is 3200,
                        // positive, so cameraId2 sorts ahead. A CameraAccessException makes the
                        // pair compare equal.
                        return iso2-iso1;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });

            // Any camera in the 50°–75° band wins over all others; the fallback list is used only
            // when that band is empty. With no candidates the id stays null.
            if (likeMamoCameras != null && likeMamoCameras.size() > 0)
                useableCameraId = likeMamoCameras.get(0);
            else if (otherCameras != null && otherCameras.size() > 0)
                useableCameraId = otherCameras.get(0);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        if (useableCameraId != null)
            Log.d(TAG, "Selected camera " + useableCameraId);
        else
            Log.d(TAG, "No camera selected!");

        return useableCameraId;
    }

    /**
     * Clears the cache so the next getUseableCameraId or hasUseableCamera runs the search again.
     */
    static void refreshCameraId() {
        hasDeterminedCamera = false;
        useableCameraId = null;
    }

    /**
     * Returns false without probing or posting when the camera permission check fails. Otherwise
     * startup is finished after the server reply has been handled.
     */
    public static boolean deviceCompatibilityCheckStart(Activity activity) {
        boolean result = false;

        if (SkyBoxCameraUtility.checkPermissions(activity)) {
            StringBuilder hardwareSummary = new StringBuilder();
            result = updateCompatibilityLevel(activity,hardwareSummary, true);
        }

        return result;
    }


    /**
     * Posts one parameter map as JSON on a background thread and applies the reply to shared state
     * and preferences. On the main thread it then schedules the user check.
     */
    private static class PostDeviceCapabilities extends AsyncTask<HashMap<String, Object>, Void, String> {
        private Activity activity;

        private String urlString;
        // Preference key whose count is incremented when the data has been
        // received by the compatibility DB server.
        private String prefKey;

        // Whether the startup sequence is to be finished once the user has been
        // informed of the compatibility level.
        private boolean finishStartupSequence = false;

        /**
         * activity is used only as the Context for default shared preferences.
         */
        public PostDeviceCapabilities(Activity activity, String url_string, String prefKey, boolean finishStartupSequence) {
            this.activity = activity;
            this.urlString = url_string;
            this.prefKey = prefKey;
            this.finishStartupSequence = finishStartupSequence;
        }

        // onPreExecute() is called when calling execute() and before calling doInBackground().
        protected void onPreExecute(){

        }

        /**
         * Returns prefKey only to signal a successful receipt that onPostExecute counts; every
         * other outcome returns null.
         */
        @Override
        protected String doInBackground(HashMap<String, Object>[] allParams) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                URL url = new URL(urlString);
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: url = " + urlString);

                int resCode = 500;

                urlConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput is needed before getOutputStream for the request body to be written.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Only the first map is read; any further elements of the varargs array are
                // ignored here.
                HashMap<String, Object> params = allParams[0];

                JSONObject jsonParam = new JSONObject();
                for (String key : params.keySet()) {
                    jsonParam.put(key, params.get(key));
                }

                // The unmodified string is what gets sent; the copy below exists only for logging.
                String writeStream = jsonParam.toString(0);
                // Leave the secret key out of the log.
                JSONObject loggedParam = new JSONObject(writeStream);
                // The logged copy drops the key parameter, so it never reaches the log.
                loggedParam.remove(SKYBOX_COMPATIBILITY_SECRETKEY_PARAM);
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: write stream = " + loggedParam.toString(0));

                OutputStream os = urlConnection.getOutputStream();
                os.write(writeStream.getBytes("UTF-8"));
                os.close();

                // A status of 400 or higher makes getInputStream throw an IOException, which lands
                // in the catch and skips the reply handling.
                resCode = urlConnection.getResponseCode();
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: status = " + resCode);

                in = urlConnection.getInputStream();
                // The whole body is joined without line breaks and parsed as one JSON object.
                if(in != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    // A body that is not a JSON object throws here, so none of the fields below
                    // are applied.
                    JSONObject jsonObject = new JSONObject(sb.toString());

                    SharedPreferences defaultSharedPreferencePref = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = defaultSharedPreferencePref.edit();
                    // When the user has chosen manual camera settings, the suggestions still go
                    // into the static fields but do not overwrite the saved camera preferences.
                    boolean usingManualCameraSettings = defaultSharedPreferencePref.getBoolean("SkyBoxAdvancedCamera", false);

                    // Each field is optional; a missing or JSON-null key leaves the current value
                    // unchanged.
                    if (!jsonObject.isNull(SKYBOX_COMPATIBILITY_GAIN_PARAM)) {
                        SkyBoxDeviceCompatibility.idealISO = jsonObject.getInt(SKYBOX_COMPATIBILITY_GAIN_PARAM);
                        if (!usingManualCameraSettings) {
                            editor.putInt("SkyBoxCameraGainISO", SkyBoxDeviceCompatibility.idealISO);
                            editor.commit();
                        }
                    }
                    if (!jsonObject.isNull(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM)) {
                        SkyBoxDeviceCompatibility.idealExposure = (float) jsonObject.getDouble(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM);
                        if (!usingManualCameraSettings) {
                            editor.putFloat("SkyBoxCameraExposureSec", SkyBoxDeviceCompatibility.idealExposure);
                            editor.commit();
                        }
                    }
                    if (!jsonObject.isNull(SKYBOX_COMPATIBILITY_FOCUS_PARAM)) {
                        SkyBoxDeviceCompatibility.idealFocus = (float) jsonObject.getDouble(SKYBOX_COMPATIBILITY_FOCUS_PARAM);
                        if (!usingManualCameraSettings) {
                            editor.putFloat("SkyBoxCameraFocusM", SkyBoxDeviceCompatibility.idealFocus);
                            editor.commit();
                        }
                    }
                    // Overwrites the shared level. It is read later on the main thread by
                    // deviceCompatibilityCheckInformUser.
                    if (!jsonObject.isNull(SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM)) {
                        SkyBoxDeviceCompatibility.compatibilityLevel = jsonObject.getInt(SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM);
                    }

                    Log.d(TAG,"PostDeviceCapabilities.doInBackground: response = " + sb);
                    reader.close();
                }

                // Only 2xx and 3xx statuses count as received.
                if (200 <= resCode && resCode < 400 && allParams.length > 1) {
                    // This is a signal that the data has been correctly
                    // received by the DB server.
                    return prefKey;
                }

            } catch (Exception e) {
                // All failures, whether network, HTTP status or JSON parsing, end here and give a
                // null result.
                Log.d(TAG, "Exception posting to compatibility DB: " + e);
                e.printStackTrace();
            } finally {
                // The input stream and connection are released on both success and failure paths.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(String prefKey) {
            super.onPostExecute(prefKey);
            // Increments the counter stored under the returned key; a missing count starts at 0,
            // so the first success stores 1.
            if (prefKey != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                int prefVal = prefs.getInt(prefKey, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(prefKey, prefVal + 1);
                editor.commit();
            }

            // Scheduled whether or not the post succeeded, so a network failure does not block the
            // user check or the startup finish.
            Utility.runAfterDelay(new Runnable() {
                public void run()
                {
                    if (SkySafariActivity.currentInstance != null) {
                        deviceCompatibilityCheckInformUser(SkySafariActivity.currentInstance, finishStartupSequence);
                    }
                }
            }, 10);


        }
    }

    /**
     * A snapshot of one camera's characteristics, taken in the constructor. If reading fails,
     * every flag stays false and every number stays 0, so the camera looks unusable.
     */
    static class CameraFeatures {
        private float minFocusDistance;
        private float largestViewAngleDeg;
        private boolean infinityFocusSupported;
        private boolean manualExposureSupported;
        private boolean manualISOSupported;

        private int maxISO;

        private int minISO;

        private boolean backFacing;
        private boolean camera2ApiSupported;

        /**
         * Exceptions are logged and swallowed, so construction never fails. Fields set before the
         * failure keep their values.
         */
        public CameraFeatures(Context context, String cameraId) {
            CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // This lookup throws for an unknown id, which leaves all fields at their defaults.
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
                Float lensDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE );
                if (lensDistance != null) {
                    minFocusDistance = lensDistance;
                }
                float[] focalLength = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                float fl = 0f;
                if (focalLength != null && focalLength.length > 0)
                    fl = focalLength[0];
                // Find the field-of-view for the longest view angle on the sensor.
                SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                // With no focal length (fl 0) or no sensor size, largestViewAngleDeg stays 0. Such
                // a camera falls outside the 50°–75° band.
                if (sensorSize != null && fl != 0) {
                    float sensorWidth = sensorSize.getWidth();
                    float sensorHeight = sensorSize.getHeight();
                    Rect activeRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Size pixArrSize = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    if (activeRect != null && pixArrSize != null) {
                        // Scales the physical size to the active part of the pixel array. For
                        // example, 6.4 mm × 4000 / 4032 px gives about 6.35 mm.
                        sensorWidth = (sensorSize.getWidth() * activeRect.width()) / pixArrSize.getWidth();
                        sensorHeight = (sensorSize.getHeight() * activeRect.height()) / pixArrSize.getHeight();
                    }

                    // Pinhole field of view is 2·atan(size / 2f). For example, width 5.6 mm with f
                    // = 4.0 mm gives 2·atan(0.7) ≈ 70.0°. Height 4.2 mm gives 2·atan(0.525) ≈
                    // 55.4°, so the larger value, 70.0°, is kept.
                    double azimuthViewAngle = 2 * Math.atan(sensorWidth / (2 * fl));
                    double altitudeViewAngle = 2 * Math.atan(sensorHeight / (2 * fl));
                    largestViewAngleDeg = Math.max((float) Math.toDegrees(azimuthViewAngle), (float) Math.toDegrees(altitudeViewAngle));
                }

                // Manual exposure requires that auto-exposure can be turned off entirely.
                manualExposureSupported = false;
                int controlAEModes [] = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (controlAEModes != null) {
                    for (int mode : controlAEModes) {
                        if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                            manualExposureSupported = true;
                        }
                    }
                }

                manualISOSupported = false;
                Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (isoRange != null) {
                    // Any reported range passes, because a Range's upper bound is never below its
                    // lower one. An ISO range of exactly one value therefore also counts as manual
                    // ISO.
                    if (isoRange.getUpper() - isoRange.getLower() >= 0) {
                        manualISOSupported = true;
                        minISO = isoRange.getLower();
                        maxISO = isoRange.getUpper();
                    }
                }

                // Infinity focus is treated as available when autofocus can be switched off, so
                // the lens distance can be set manually.
                infinityFocusSupported = false;
                int[] controlAFModesAvailable = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (controlAFModesAvailable != null) {
                    for (int mode : controlAFModesAvailable) {
                        if (mode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                            infinityFocusSupported = true;
                        }
                    }
                }

                Integer lensOrientation = chars.get(CameraCharacteristics.LENS_FACING);
                // A missing LENS_FACING value counts as not back-facing.
                backFacing = (lensOrientation != null && lensOrientation == CameraMetadata.LENS_FACING_BACK);

                // With a required level of 0 (LIMITED), every non-LEGACY level qualifies: FULL
                // (1), LEVEL_3 (3) and any higher value. LEGACY (2) is rejected.
                camera2ApiSupported = isHardwareLevelSupported(chars, 0, cameraId);
            } catch (NullPointerException e) {
                Log.d(TAG, e.getMessage());
            } catch (CameraAccessException e) {
                Log.e(TAG, "CameraAccessException exception trying to get camera characteristics");
                e.printStackTrace();
            } catch (Throwable tr) {
                Log.e(TAG, "exception trying to get camera characteristics");
                tr.printStackTrace();
            }
        }

        public boolean isBackFacing() {
            return this.backFacing;
        }

        /**
         * LEGACY has numeric value 2 but ranks below LIMITED (0), so it cannot be compared
         * numerically and is only accepted when exactly required.
         */
        private static boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel, String cameraId) {
            int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: {
                    Log.d(TAG, "Camera " + cameraId + " has LEGACY Camera2 support");
                    break;
                }
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d(TAG, "Camera " + cameraId + " LIMITED Camera2 support");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d(TAG, "Camera " + cameraId + " has FULL Camera2 support");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d(TAG, "Camera " + cameraId + " has Level 3 Camera2 support");
                    break;
                default:
                    Log.d(TAG, "Camera " + cameraId + " has unknown Camera2 support: " + deviceLevel);
                    break;
            }

            // For example, requiredLevel 0 with LEGACY gives 0 == 2, which is false. With FULL it
            // gives 0 <= 1, which is true.
            if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return requiredLevel == deviceLevel;
            }
            // deviceLevel is not LEGACY, can use numerical sort
            return requiredLevel <= deviceLevel;
        }

        public boolean isCamera2ApiSupported() {
            return camera2ApiSupported;
        }

        public boolean isInfinityFocusSupported() {
            return infinityFocusSupported;
        }

        public boolean isManualExposureSupported() {
            return manualExposureSupported;
        }

        public boolean isManualISOSupported() {
            return manualISOSupported;
        }

        public float getLargestViewAngleDeg() {
            return largestViewAngleDeg;
        }

        public int getMaxISO() {
            return maxISO;
        }

        public int getMinISO() {
            return minISO;
        }

        public float getMinFocusDistance() {
            return minFocusDistance;
        }

        /**
         * Logs every characteristic key of one camera; an empty or null id logs nothing. Any
         * exception ends the dump with a single log line.
         */
        public static void logCapabilities(Context context, String cameraId) {
            if (cameraId != null && cameraId.length() != 0) {
                try {
                    CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
                    List<CameraCharacteristics.Key<?>> keys = chars.getKeys();

                    for (CameraCharacteristics.Key<?> key : keys) {
                        Object value = chars.get(key);
                        String output;
                        // Array values are printed element by element through reflection, because
                        // primitive arrays have no readable toString. Each element is followed by
                        // ", ", including the last.
                        if (value.getClass().isArray()) {
                            output = "[";
                            for (int i = 0; i < Array.getLength(value); i++) {
                                output = output + Array.get(value, i).toString() + ", ";
                            }
                            output = output + "]";
                        } else {
                            output = value.toString();
                        }
                        output = "camera " + cameraId + ": key " + key.toString() + " -> " + output;
                        Log.d(TAG, output);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "logCapabilities: " + e.getMessage());
                }
            }
        }
    }
}
