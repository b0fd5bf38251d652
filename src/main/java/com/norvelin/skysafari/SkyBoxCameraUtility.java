/*
 * Runs the camera side of sky-position finding. It opens and closes a CameraController, grabs
 * frames from a TextureView and adds them into a long-exposure pixel buffer. In tracking mode it
 * passes that buffer to SkyChart's native sky-image routines, which find stars and solve where the
 * camera points. stackExposure posts 100 timed captures on the handler, and each accepted capture
 * starts a StackThread that adds one frame to stackedImage. The frame after the last needed one
 * calls processStackedImage, which solves or displays the image and, while a SkyBoxCameraFragment
 * instance is current, calls stackExposure again to start the next cycle. Exposure values are
 * nanoseconds, and pSkyImage, the gyro and calibration values and the success and failure counters
 * carry state from one cycle into the next solve.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.TextureView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SkyBoxCameraUtility implements CameraController.CameraCallback {
    private static final String TAG = "SkyBoxCameraUtility";
    /**
     * Values held in status; kSkyBoxNotReady applies until the first stack starts, and
     * processStackedImage normally sets it back to kSkyBoxIdle.
     */
    static final int kSkyBoxIdle = 0;
    static final int kSkyBoxNotReady = 1;
    private static final int kSkyBoxStacking = 2;
    private static final int kSkyBoxSolving = 3;
    /**
     * Values for mode. Align mode shows the stacked bitmap on screen, and tracking mode sends it
     * to the plate solver.
     */
    static final int kModeAlign = 0;
    static final int kModeTracking = 1;
    /**
     * Message code posted to handler with the stacked Bitmap as its obj; only
     * kMessageStackedBitmap is handled.
     */
    private static final int kMessageTextureViewVisibility = 400;
    private static final int kMessageStackedBitmap = 401;
    /**
     * Native handle of the last successfully solved sky image, where 0 means none. This object
     * owns the handle: a newer solved image replaces it only after the old handle is destroyed,
     * and finalize destroys whatever is left.
     */
    public long pSkyImage;
    public int status = kSkyBoxNotReady;
    /**
     * Wall-clock milliseconds of the most recent failed or motion-discarded solve, as set in
     * processStackedImage.
     */
    public long failTime = 0;
    /**
     * Checked before each frame and again after star identification; when it is true, the stack or
     * solution is thrown away and motion is reported.
     */
    boolean abortPlateSolve;
    CameraController.Size resolution;
    /**
     * Gyro orientation, in radians, at which the image is taken. It is used as the prediction in
     * fake mode and as the input to guessSkyImageField after a success.
     */
    MutableDouble gyroAzm = new MutableDouble();
    MutableDouble gyroAlt = new MutableDouble();
    MutableDouble gyroRot = new MutableDouble();
    /**
     * Identity 3x3 matrix to start with. findCameraGyroMatrix updates gyroMatrix, cameraGyroMatrix
     * and the calibration outputs after each real solve.
     */
    double[] gyroMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    double[] cameraGyroMatrix = {1, 0, 0, 0, -1, 0, 0, 0, 1};
    double[] calibrationVector = {1, 0, 0};
    MutableDouble calibrationAzm = new MutableDouble();
    MutableDouble calibrationAlt = new MutableDouble();
    /**
     * Both flags are loaded from shared preferences in the constructor. In fake mode, daylight is
     * not checked and any image that stars were searched in is accepted at the gyro position.
     */
    boolean fakePlateSolve = false;
    boolean continualPlateSolve = false;
    /**
     * When set, processStackedImage changes skyBox.gain and skyBox.exposureTime after each failed
     * solve, and the first real success saves them to preferences.
     */
    boolean autoAdjustCameraSettings = false;
    private Activity activity;
    private CameraController cameraController;
    private SkyBoxCameraUtility.StackThread stackThread;
    private SkyBox skyBox;
    private CameraController.CameraCallback cameraCallback;
    private int mode;
    /**
     * Widest camera view angle in radians, refreshed by setCameraController; it is 0 while there
     * is no controller.
     */
    private float largestFOV = 0;
    /**
     * Length of one stacked frame in nanoseconds (1,000,000 ns = 1 ms by default).
     */
    private long exposure = 1000000;
    /**
     * Total exposure wanted per stack, in nanoseconds; the frames are summed until this much time
     * is covered.
     */
    private long stackDuration = 0;
    /**
     * Running sum of frame pixels, one int per pixel. It is sized from a fresh TextureView bitmap
     * in stackExposure and is filled by SkyBox.stackImageBuffers.
     */
    private int[] stackedImage;
    private File logFolder;
    /**
     * Wall-clock milliseconds of the last frame that was accepted or rejected, used to measure the
     * delay between frames.
     */
    private long lastStackFrameTimestamp;
    private long stackingStartTime = 0;
    private Handler handler;
    /**
     * exposuresTaken is incremented only inside the StackThread synchronized block. Stacking ends
     * when it goes past exposuresNeeded.
     */
    private int exposuresNeeded = 0;
    private int exposuresTaken = 0;
    private long stackingExposureTime = 0;
    private boolean saveStackedImage = false;
    private boolean plateSolveSucceeded = false;
    private int plateSolveSuccessCount = 0;
    private int plateSolveFailCount = 0;
    private String appVersion = null;

    /**
     * Keeps the owning activity, mode, SkyBox and an optional callback that is forwarded
     * onConfigured. It also builds the UI handler and reads the two solve flags from default
     * shared preferences.
     */
    SkyBoxCameraUtility(Activity _activity, int _mode, SkyBox _skyBox, CameraController.CameraCallback _cameraCallback) {
        activity = _activity;
        mode = _mode;
        skyBox = _skyBox;
        cameraCallback = _cameraCallback;
        // The no-argument Handler binds to the looper of the constructing thread. All postDelayed
        // capture runnables and the stacked-bitmap message run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == kMessageStackedBitmap) {
                    // A stacked image is ready to be shown
                    Log.d(TAG, "Message (Stacked bitmap) received");
                    Bitmap bitmap = (Bitmap) inputMessage.obj;
                    ImageView imageView = activity.findViewById(R.id.skyBoxCamera_longExposureImageView);
                    if (imageView != null)
                        imageView.setImageBitmap(bitmap);
                    else
                        Log.e(TAG, "No such view skyBoxCamera_longExposureImageView");
                }
            }
        };
        // The preference keys must match the ones written by the settings screens; a missing key
        // falls back to false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        fakePlateSolve = prefs.getBoolean("SkyBoxFakePlateSolveKey", false);
        continualPlateSolve = prefs.getBoolean("SkyBoxContinualPlateSolveKey", false);
    }

    /**
     * Frees the native sky image if one is still held, then zeroes the handle so it cannot be
     * destroyed twice.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (pSkyImage != 0)
            SkyChart.destroySkyImage(pSkyImage);
        pSkyImage = 0;
    }

    /**
     * Returns true only when both CAMERA and ACCESS_FINE_LOCATION are already granted. Otherwise
     * it starts an asynchronous request with code 202 and returns false, so the caller must wait
     * for handlePermissionsCheckResult.
     */
    static boolean checkPermissions(Activity activity) {
        Log.d(TAG, "Checking Permissions for Camera/Storage/Location use...");
        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            return true;
        Log.d(TAG, "User has not yet given permission: requesting");
        // The request code 202 must match the case in handlePermissionsCheckResult, or the answer
        // is ignored there.
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION},
                202);
        return false;
    }

    /**
     * Handles the answer to request 202 and returns true only if CAMERA was granted; location
     * alone is not enough. If camera access is refused, it shows a dialog whose button or
     * dismissal ends the process. Any other request code returns false and shows nothing.
     */
    static boolean handlePermissionsCheckResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 202: {
                boolean grantedPermissions = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0) {
                    boolean foundCamera = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            continue;
                        // The bounds check allows for a grantResults array longer than permissions
                        // without reading past the end.
                        if (i < permissions.length) {
                            if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                                foundCamera = true;
                            }
                        }
                    }
                    grantedPermissions = foundCamera;
                }
                if (grantedPermissions == false) {
                    String message = "";
                    if (!grantedPermissions)
                        message = activity.getString(R.string.splashScreen_cantAccessCamera);
                    else if (!grantedPermissions)
                        message = activity.getString(R.string.splashScreen_cantWrite);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(message);
                    // Both the exit button and any dismissal call System.exit, so a refused
                    // permission always ends the app once the dialog closes.
                    builder.setNeutralButton(R.string.generic_app_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            System.exit(-1);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            System.exit(-1);
                        }
                    });
                    dialog.show();
                    Utility.colorizeDialog(dialog);
                } else
                    return true;
            }
        }
        return false;
    }

    /**
     * Shows text in the SkyBox status area of the current activity, with the demo-mode notice on
     * its own line above it when fakePlateSolve is set.
     */
    static void showStatusWithDemoMode(String text, boolean fakePlateSolve) {
        if (fakePlateSolve) {
            String prefix = SkySafariActivity.currentInstance.getString(R.string.skyBox_demoModeMsg);
            SkySafariActivity.currentInstance.showSkyBoxStatus(prefix + "\n" + text);
        } else
            SkySafariActivity.currentInstance.showSkyBoxStatus(text);
    }

    /**
     * Opens the usable camera reported by SkyBoxDeviceCompatibility and installs it, which also
     * sets largestFOV. If no camera is found or the constructor throws CameraControllerException,
     * the controller is set to null. The solve counters are reset in both cases, so each camera
     * session reports its own statistics.
     */
    void createCameraController() {
        CameraController _cameraController;
        try {
            // A camera-level error drops the controller through setCameraController(null);
            // captureStackFrame and processStackedImage then return early because the controller
            // is null.
            CameraController.ErrorCallback cameraErrorCallback =
                    new CameraController.ErrorCallback() {
                        public void onError() {
                            Log.w(TAG, "cameraErrorCallback.onError");
                            if (cameraController != null)
                                setCameraController(null);
                        }
                    };

            if (SkyBoxDeviceCompatibility.hasUseableCamera() == false)
                throw new CameraControllerException("Can't open camera; useable camera not found");
            CameraController.ErrorCallback previewErrorCallback =
                    new CameraController.ErrorCallback() {
                        public void onError() {
                            Log.w(TAG, "previewErrorCallback.onError");
                        }
                    };
            _cameraController = new CameraController(activity, SkyBoxDeviceCompatibility.getUseableCameraId(),
                    previewErrorCallback,
                    cameraErrorCallback,
                    this);
        }
        catch (CameraControllerException e) {
            e.printStackTrace();
            _cameraController = null;
        }
        plateSolveSuccessCount = plateSolveFailCount = 0;
        setCameraController(_cameraController);
    }

    /**
     * Reports this session's ISO, frame exposure and solve counts before closing, but only if a
     * controller exists and at least one solve was attempted. Preview is stopped on the calling
     * thread, and release runs on a new background thread. The field is cleared at once, so later
     * calls see no camera.
     */
    void destroyCameraController() {
        int plateSolveTotal = plateSolveSuccessCount + plateSolveFailCount;
        if (cameraController != null && plateSolveTotal > 0)
            SkyBoxDeviceCompatibility.postPlateSolveInfo(cameraController.getISO(), exposure, plateSolveSuccessCount, plateSolveTotal);
        // Code to close the camera
        final CameraController cameraControllerLocal = getCameraController();
        if (cameraControllerLocal != null) {
            Log.d(TAG, "Closing camera");
            cameraControllerLocal.stopPreview();
            new Thread() {
                public void run() {
                    cameraControllerLocal.release();
                }
            }.start();
        }
        setCameraController(null);
    }

    /**
     * Ensures an "Images & Logs" folder exists under the app's external files directory; logFolder
     * is where processStackedImage writes saved images and the astrometry log.
     */
    void createImageGallery(Activity activity) {
        // Find (and/or create) path for storing plate-solving images
        File baseFolder = Utility.getExternalFilesDirFromActivity(MyApplication.getAppContext());
        logFolder = new File(baseFolder, "Images & Logs");
        if (!logFolder.exists()) {
            if (!logFolder.mkdirs())
                Log.e(TAG, "Failed to create directories");
        }
    }

    /**
     * Starts one stacking cycle. When tracking is active on the main thread, it refuses to run in
     * daylight unless in fake mode, because the sun must be below -6 as reported by
     * SkyChart.getSunAltitude. It sizes stackedImage and computes how many frames are needed. It
     * then posts 100 captures spaced one frame length apart, and stopHandler removes those left
     * over once stacking is done.
     */
    void stackExposure(TextureView textureView) {
        status = kSkyBoxStacking;
        SkySafariActivity skySafari = SkySafariActivity.currentInstance;
        // Status messages are shown only when this runs on the main thread. Calls that come from
        // processStackedImage on a StackThread skip them, and the daylight check, and go straight
        // to scheduling.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (skySafari.skyBox.isTrackingActive()) {
                if (fakePlateSolve == false && !(SkyChart.getSunAltitude() < -6)) {
                    showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityDaylightMessage));
                    return;
                }
                if (autoAdjustCameraSettings)
                    showStatus(String.format(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityExposingMessage), skyBox.exposureTime / 1000000000.f, skyBox.gain));
                else
                    showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityFindingPositionMessage));
            }
        }
        // Height and width are passed in swapped order here, as in StackThread and the histogram
        // image, so stackedImage matches the bitmaps that are summed into it.
        Bitmap bitmap = textureView.getBitmap(resolution.height, resolution.width);
        if (bitmap == null)
            return;
        stackedImage = new int[bitmap.getWidth() * bitmap.getHeight()];
        stackingExposureTime = exposure;
        // Ceiling division. For example, a 2,500,000,000 ns stack with 1,000,000,000 ns frames
        // gives (2.5e9 + 1e9 - 1) / 1e9 = 3 frames.
        exposuresNeeded = (int) ((stackDuration + exposure - 1) / exposure);
        exposuresTaken = 0;
        // The delay converts nanoseconds to milliseconds. With 1 s frames, captures are posted at
        // 0, 1000, 2000 ... 99000 ms. In tracking mode, each capture is skipped while tracking is
        // inactive.
        for (int i = 0; i < 100; i++) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mode == SkyBoxCameraUtility.kModeTracking) {
                        if (skySafari.skyBox.isTrackingActive()) {
                            captureStackFrame(textureView);
                        }
                    } else if (mode == SkyBoxCameraUtility.kModeAlign)
                        captureStackFrame(textureView);
                }
            }, stackingExposureTime * i / 1000000);
        }
    }

    /**
     * Checks one scheduled capture before it is stacked. Motion aborts the whole stack and
     * restores the normal exposure. A frame that arrives more than 100 ms off its expected spacing
     * is dropped, and the last frame has its exposure shortened to fill the remaining stack time.
     * Each accepted frame starts its own StackThread.
     */
    private void captureStackFrame(TextureView textureView) {
        if (cameraController == null)
            return;
        Log.d(TAG, "Exposure time is " + cameraController.getExposureTime());
        // Abort clears all pending captures and restores the single-frame exposure, because a
        // shortened final exposure may already be set on the camera.
        if (abortPlateSolve) {
            stopHandler();
            cameraController.setExposureTime(exposure);
            status = kSkyBoxIdle;
            showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
            return;
        }
        long thisTimestamp = System.currentTimeMillis();
        long exposureMilliSeconds = stackingExposureTime / 1000000;
        // Measures how far the real spacing is from one frame length. With 1000 ms frames, a gap
        // of 1250 ms gives 250 and is dropped, while 1050 ms gives 50 and is kept. The first frame
        // is never dropped because exposuresTaken is 0.
        long frameTimestampDiff = Math.abs((thisTimestamp - lastStackFrameTimestamp) - exposureMilliSeconds);
        if ((frameTimestampDiff > 100) && (exposuresTaken != 0)) {
            Log.d(TAG, String.format("Too Much Stack delay! %d", frameTimestampDiff));
            Log.d(TAG, String.format("Current time %d", thisTimestamp));
            Log.d(TAG, String.format("Last stack frame timestamp %d", lastStackFrameTimestamp));
            Log.d(TAG, String.format("Time diff %d", thisTimestamp - lastStackFrameTimestamp));
            // The timestamp is reset even for a dropped frame, so the next capture is measured
            // from this one rather than from the last accepted frame.
            lastStackFrameTimestamp = thisTimestamp;
            return; // discard frame because too late
        }
        // The final exposure covers only what remains. With a 2.5 s stack and 1 s frames, after 2
        // frames the last one is set to 2.5e9 - 2 * 1e9 = 0.5e9 ns.
        if (exposuresTaken == exposuresNeeded - 1) {
            long stackExposureTime = stackDuration - exposuresTaken * stackingExposureTime;
            // set up final exposure based on total exposure time set by user and exposures so far
            cameraController.setExposureTime(stackExposureTime);
        }
        if (exposuresTaken == 0) {
            Log.d(TAG, "Acceptable Stack delay (first stack frame");
            Log.d(TAG, String.format(String.format("Stacking exposure %d of %d: %d nanosec", exposuresTaken + 1, exposuresNeeded, cameraController.getExposureTime())));
        } else {
            Log.d(TAG, String.format("Acceptable Stack delay %d", frameTimestampDiff));
            Log.d(TAG, String.format("Time diff %d", thisTimestamp - lastStackFrameTimestamp));
            Log.d(TAG, String.format(String.format("Stacking exposure %d of %d: %d nanosec", exposuresTaken + 1, exposuresNeeded, cameraController.getExposureTime())));
        }
        lastStackFrameTimestamp = thisTimestamp;
        // The timestamp is already updated, so an unavailable view costs this frame without
        // counting it as taken.
        if (!textureView.isAvailable()) {
            Log.d(TAG, "Texture view not yet available");
            return;
        }
        // Each frame gets its own thread. exposuresTaken is counted inside that thread, so this
        // method may read a count that is one or more frames behind.
        stackThread = new StackThread(textureView);
        stackThread.start();
    }

    /**
     * Finishes a stack and runs on the StackThread that went past exposuresNeeded. It cancels
     * pending captures and restores the frame exposure. In align mode it posts the summed pixels
     * as a Bitmap, and in tracking mode it runs find, identify and solve on a new native sky
     * image. It then updates the counters, the calibration and the auto-adjust settings, and ends
     * by starting the next stack.
     */
    private void processStackedImage(int width, int height, Bitmap.Config config, TextureView textureView) {
        stopHandler();
        if (cameraController == null)
            return;
        cameraController.setExposureTime(exposure);
        // The Bitmap wraps the summed ints as colour pixels in the captured frame's config, and
        // handler shows it in the long-exposure ImageView on its own thread.
        if (mode == kModeAlign) {
            Bitmap bitmap = Bitmap.createBitmap(stackedImage, width, height, config);
            handler.obtainMessage(kMessageStackedBitmap, bitmap).sendToTarget();
        }

        // A motion abort here leaves without scheduling another stack, so the cycle stops until
        // stackExposure is called again.
        if (skyBox != null && mode == kModeTracking) {
            // after stacked image of longer exposure is captured, align w/ plate solver
            if (abortPlateSolve) {
                status = kSkyBoxIdle;
                showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
                return;
            }
            status = kSkyBoxSolving;
            long pNewSkyImage = 0;
            // The label lets a failed createSkyImage skip the rest of the solve with break solve.
            // Execution then continues to the status reset and the next stack.
            solve:
            try {
                double largestFOVRadians = largestFOV;
                // adjust for pixel
                String deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                // For the listed manufacturer and model strings, the camera's reported view angle
                // is replaced by 61.5 degrees until the first successful solve. After a success,
                // guessSkyImageField provides the field of view instead.
                if (!plateSolveSucceeded && (deviceModel.equals("Google Pixel 8 Pro") || deviceModel.equals("Google Pixel 8") || deviceModel.equals("Google Pixel 7 Pro") || deviceModel.equals("Google Pixel 7")
                    || deviceModel.equals("Google Pixel 6 Pro") || deviceModel.equals("Google Pixel 6")))
                    largestFOVRadians = Math.toRadians(61.5);
                double minimumAltitude = Math.toRadians(15);
                // Infinity marks an unknown centre. The native solver then gets no prediction, and
                // the log records a blind solution.
                double predictedAzm = Double.POSITIVE_INFINITY;
                double predictedAlt = Double.POSITIVE_INFINITY;
                double predictedRot = Double.POSITIVE_INFINITY;
                if (fakePlateSolve) {
                    predictedAzm = gyroAzm.value;
                    predictedAlt = gyroAlt.value;
                    predictedRot = gyroRot.value;
                } else if (pSkyImage != 0 && plateSolveSucceeded) {
                    MutableDouble calibratedAzm = new MutableDouble();
                    MutableDouble calibratedAlt = new MutableDouble();
                    MutableDouble calibratedRot = new MutableDouble();
                    MutableDouble skyFOV = new MutableDouble();
                    SkyChart.guessSkyImageField(pSkyImage, cameraGyroMatrix,
                            gyroMatrix, gyroAzm.value, gyroAlt.value, gyroRot.value, calibratedAzm, calibratedAlt, calibratedRot, skyFOV);
                    predictedAzm = calibratedAzm.value;
                    predictedAlt = calibratedAlt.value;
                    predictedRot = calibratedRot.value;
                    largestFOVRadians = skyFOV.value;
                }
                // The file name uses the local time to the second, so two stacks finished within
                // the same second get the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                String imageFileName = "IMG_" + currentDateAndTime + ".png";

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Read on each solve, so changing the preference takes effect on the next stack
                // without recreating this object.
                saveStackedImage = prefs.getBoolean("SkyBoxSaveImagesKey", false);
                // Total stack time in seconds. For example, 2,000,000,000 ns gives 2.0 f for the
                // log and for createSkyImage.
                float exposureTime = stackDuration / 1000000000.f;
                int iso = cameraController.getISO();
                float focus = cameraController.getFocusDistance();
                // Both calls build the same image with 4 bytes per pixel. The only difference is
                // whether the native code is given log and image file paths under logFolder.
                if (saveStackedImage && mode == SkyBoxCameraUtility.kModeTracking) // save image and log file
                    pNewSkyImage = SkyChart.createSkyImage(width, height, 4, largestFOVRadians, predictedAzm, predictedAlt, predictedRot, stackedImage, false, true, false, logFolder.getPath() + "/" + skyBox.astrometryLogFileName, logFolder.getPath() + "/" + imageFileName, exposureTime, iso);
                else // don't write image and log file to file
                    pNewSkyImage = SkyChart.createSkyImage(width, height, 4, largestFOVRadians, predictedAzm, predictedAlt, predictedRot, stackedImage, false, true, false, null, null, exposureTime, iso);
                // A zero handle means the native image could not be created, so nothing further is
                // logged or solved.
                if (pNewSkyImage == 0)
                    break solve;
                // The version header goes into the log only once per instance, on the first image
                // created.
                if (appVersion == null) {
                    appVersion = String.format("%s version %s on %s %s\n", SkySafariActivity.appName(), "3.5.3.3", Build.MANUFACTURER, Build.MODEL);
                    SkyBox.astrometryLog(pNewSkyImage, appVersion + "\n");
                }
                // Focus is logged as 1.0 / getFocusDistance, labelled in metres; a zero focus
                // distance prints as Infinity.
                SkyBox.astrometryLog(pNewSkyImage, String.format("Exposure %.1f sec, ISO %d, Focus %.2f m\n", exposureTime, iso, 1.0 / focus));
                SkyBox.astrometryLog(pNewSkyImage, String.format("Created new sky image at long %+.3f, lat %+.3f, gyro azm %.3f, alt %.3f, rot %.3f; fov %.3f\n",
                        Math.toDegrees(SkyBox.getSkyImageLongitude(pNewSkyImage)), Math.toDegrees(SkyBox.getSkyImageLatitude(pNewSkyImage)),
                        Math.toDegrees(gyroAzm.value), Math.toDegrees(gyroAlt.value), Math.toDegrees(-gyroRot.value), Math.toDegrees(largestFOVRadians)));
                if (!Double.isInfinite(predictedAzm) && !Double.isInfinite(predictedAlt))
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Predicted image center is azm %.3f, alt %.3f, rot %.3f\n", Math.toDegrees(predictedAzm), Math.toDegrees(predictedAlt), Math.toDegrees(predictedRot)));
                else
                    SkyBox.astrometryLog(pNewSkyImage, "No predicted image center; will attempt blind solution.\n");


                // Next, find the objects in the photo. We do this even in fakeMode.
                SkyImageStats stats = new SkyImageStats();
                // Returns the number of objects detected in the stacked pixels and fills stats,
                // whose median later drives gain reduction in auto-adjust.
                int objectsFound = SkyChart.findSkyImageObjects(pNewSkyImage, minimumAltitude, gyroAlt.value, -gyroRot.value, stats);
                // Six detected objects are the minimum for a real solve. Fake mode always goes on
                // to identification.
                boolean trySolution = objectsFound >= 6 || fakePlateSolve == true;
                int numObjectsIdentified = 0;
                if (trySolution) {
                    double scale = SkyBox.getSkyImageScale(pNewSkyImage);
                    double approxDiagFieldOfView = SkyBox.convertSkyImageScaleToAngle(pNewSkyImage, scale, Math.hypot((float) resolution.height, (float) resolution.width));
                    // Lowers the identification limit to the bottom edge of the field, but never
                    // below 15 degrees. For example, a gyro altitude of 30 degrees with a 40
                    // degree diagonal gives 10, which is raised to 15.
                    double alt = gyroAlt.value - approxDiagFieldOfView / 2;
                    if (alt < minimumAltitude)
                        alt = minimumAltitude;
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Identifying objects above altitude %.3f...\n", Math.toDegrees(alt)));
                    numObjectsIdentified = SkyChart.identifySkyImageObjects(pNewSkyImage, alt);
                    // A real solve counts as successful only when at least one object is
                    // identified against the catalogue.
                    trySolution = numObjectsIdentified > 0;
                } else {
                    SkyBox.astrometryLog(pNewSkyImage, "Fewer than 6 stars found, not attempting plate solve.\n");
                }
                // Tracking stopped during the solve: the image is discarded, and the method
                // returns without resetting status or starting another stack.
                if (!skyBox.isTrackingActive()) {
                    SkyChart.destroySkyImage(pNewSkyImage);
                    return;
                } else if (abortPlateSolve) {
                    SkyBox.astrometryLog(pNewSkyImage, "Motion detected during starfield identification; discarding image and solution.\n");
                    showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
                    SkyChart.destroySkyImage(pNewSkyImage);
                    pNewSkyImage = 0;
                    failTime = System.currentTimeMillis();
                } else if (fakePlateSolve) {
                    // Fake plate solving.
                    plateSolveSucceeded = true;
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Total successes: %d failures: %d\n\n", ++plateSolveSuccessCount, plateSolveFailCount));
                    // Calibrate using the gyro position when the photo was taken
                    calibrationAzm.value = gyroAzm.value;
                    calibrationAlt.value = gyroAlt.value;
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Fake plate solve assumes image center was found at azm %.3f, alt %.3f\n",
                            Math.toDegrees(calibrationAzm.value), Math.toDegrees(calibrationAlt.value)));
                    SkyChart.showSelectedObjectLeader(true);
                    showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage));
                    if (pSkyImage != 0)
                        SkyChart.destroySkyImage(pSkyImage);
                    pSkyImage = pNewSkyImage;
                } else if (trySolution) {
                    plateSolveSucceeded = true;
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Total successes: %d failures: %d\n\n", ++plateSolveSuccessCount, plateSolveFailCount));
                    // plate solve image from back camera photo
                    float centerX = SkyBox.getSkyImageCenterX(pNewSkyImage);
                    float centerY = SkyBox.getSkyImageCenterY(pNewSkyImage);
                    float xTemp = centerX - skyBox.xOffset;
                    float yTemp = centerY - skyBox.yOffset;
                    SkyChart.showSelectedObjectLeader(true);
                    showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage));
                    SkyChart.findCameraGyroMatrix(pNewSkyImage, xTemp, yTemp, calibrationVector, gyroMatrix, cameraGyroMatrix, calibrationAzm, calibrationAlt);
                    if (pSkyImage != 0)
                        SkyChart.destroySkyImage(pSkyImage);
                    pSkyImage = pNewSkyImage;
                    // The first success under auto-adjust saves the gain and exposure that worked,
                    // so later sessions start from them, and then switches auto-adjust off.
                    if (autoAdjustCameraSettings) {
                        autoAdjustCameraSettings = false;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("SkyBoxCameraExposureSec", skyBox.exposureTime / 1000000000.f);
                        editor.putInt("SkyBoxCameraGainISO", skyBox.gain);
                        editor.commit();
                    }
                } else {
                    // A failure clears plateSolveSucceeded, so the next stack falls back to the
                    // camera's view angle and a blind solve instead of guessSkyImageField.
                    plateSolveSucceeded = false;
                    ++plateSolveFailCount;
                    SkyBox.astrometryLog(pNewSkyImage, String.format("Total successes: %d failures: %d\n\n", plateSolveSuccessCount, plateSolveFailCount));
                    SkyChart.destroySkyImage(pNewSkyImage);
                    pNewSkyImage = 0;
                    if (autoAdjustCameraSettings)
                        showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityAutoAdjustingSettingsMessage));
                    else
                        showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPointToClearSkyMessage));
                    failTime = System.currentTimeMillis();
                }
                // On devices with known ideal settings, ten failures with no success end tracking.
                // The message depends on whether the compatibility level is 1.
                if (SkyBoxDeviceCompatibility.hasIdealSettings() && plateSolveFailCount >= 10 && plateSolveSuccessCount == 0) {
                    if (SkyBoxDeviceCompatibility.getCompatibilityLevel() == 1)
                        SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage), "https://www.vendor.example/pages/technical-support");
                    else
                        SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage), "https://www.vendor.example/pages/technical-support");
                }
                // Auto-adjust changes one setting per failed stack. A bright background (median
                // above 127) halves the gain, down to no less than 100. Otherwise, too few
                // identified objects doubles the exposure, up to 8 s. Once either limit is
                // reached, tracking is stopped.
                if (autoAdjustCameraSettings) {
                    if (stats.fMedian > 127) {
                        // For example, a gain of 1600 steps to 800, 400, 200 and 100; a gain of
                        // 150 goes straight to 100.
                        if (skyBox.gain > 100)
                            skyBox.gain = Math.max(skyBox.gain / 2, 100);
                        else if (SkyBoxDeviceCompatibility.getCompatibilityLevel() == 1)
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage), "https://www.vendor.example/pages/technical-support");
                        else
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage), "https://www.vendor.example/pages/technical-support");
                    } else if (numObjectsIdentified < 5) {
                        // For example, 2 s steps to 4 s and then 8 s. A 5 s exposure is capped at
                        // 8 s rather than becoming 10 s.
                        if (skyBox.exposureTime < 8000000000L)
                            skyBox.exposureTime = Math.min(skyBox.exposureTime * 2, 8000000000L);
                        else if (SkyBoxDeviceCompatibility.getCompatibilityLevel() == 1)
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage), "https://www.vendor.example/pages/technical-support");
                        else
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage), "https://www.vendor.example/pages/technical-support");
                    }
                }

                // On devices without ideal settings, ten failures with no success switch on
                // auto-adjust once, starting at gain 1600 and a 2 s exposure.
                if (SkyBoxDeviceCompatibility.hasIdealSettings() == false && plateSolveFailCount >= 10 && plateSolveSuccessCount == 0 && autoAdjustCameraSettings == false) {
                    autoAdjustCameraSettings = true;
                    skyBox.gain = 1600;
                    skyBox.exposureTime = 2000000000L;
                }

                // Applies the adjusted settings to the camera. The stack duration is set to the
                // adjusted exposure so that the next stackExposure uses it.
                if (autoAdjustCameraSettings) {
                    cameraController.setManualISO(true, skyBox.gain);
                    setStackDuration(skyBox.exposureTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Also reached in align mode, after a failed image creation, and after any exception in
        // the solve. The next stack starts only while a camera fragment is current.
        status = kSkyBoxIdle;
        final SkyBoxCameraFragment cameraFragment = SkyBoxCameraFragment.currentInstance;
        if (cameraFragment != null) {
            Runnable code = null;
            // The histogram is computed only for the advanced camera in align mode. It runs
            // synchronously on the current thread before the next stack is scheduled.
            boolean autoAdjust = (cameraFragment.advancedCamera && cameraFragment.getCurrentMode() == kModeAlign);
            if (autoAdjust)
                // update histogram display
                code = new Runnable() {
                    public void run() {
                        // A temporary image with no predicted centre, built only to get pixel
                        // statistics and object counts between 15 and 90 degrees. It is destroyed
                        // before the histogram is copied out.
                        long tempImage = SkyChart.createSkyImage(resolution.height, resolution.width, 4, largestFOV, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, stackedImage,
                                false, true, false,
                                null, null, stackDuration / 1000000000.f, cameraController.getISO());
                        if (tempImage != 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            int nLocalHistogram[] = new int[256];
                            SkyImageStats stats = new SkyImageStats();
                            double minimumAltitude = Math.toRadians(15);
                            double maximumAltitude = Math.toRadians(90);
                            double selectedMinimumAltitude = Math.toRadians(15);
                            int objectsFound = SkyChart.findSkyImageObjects(tempImage, minimumAltitude, maximumAltitude, 0, stats);
                            int numObjectsIdentified = SkyChart.identifySkyImageObjects(tempImage, selectedMinimumAltitude);
                            String text = SkySafariActivity.currentInstance.getString(R.string.skyBox_autoAdjustDisplay);
                            stringBuilder.append(String.format(text, stats.fMin, stats.fMax, stats.fMean, stats.fStdDev, stats.fMedian, stats.fMode, objectsFound, numObjectsIdentified));
                            SkyChart.destroySkyImage(tempImage);
                            float w = 0;
                            // Copies the 256 histogram bins out of stats before handing them to
                            // the fragment.
                            for (int i = 0; i < 256; i++) {
                                nLocalHistogram[i] = stats.nHistogram[i];
                            }
                            cameraFragment.updateAutoAdjustStatus(w, 0, stringBuilder);
                            cameraFragment.updateHistogram(nLocalHistogram);
                        }
                    }
                };
            if (autoAdjust)
                code.run();
            // Restarts stacking with the current exposure and stack duration, which auto-adjust
            // may just have changed.
            stackExposure(textureView); // capture more frames if necessary
        }
    }

    /**
     * Removes every pending capture runnable and any undelivered stacked-bitmap message on
     * handler.
     */
    void stopHandler() {
        handler.removeCallbacksAndMessages(null);
    }

    CameraController getCameraController() {
        return cameraController;
    }

    /**
     * Keeps largestFOV in step with the controller: 0 without a camera, otherwise its widest view
     * angle converted from degrees to radians.
     */
    private void setCameraController(CameraController _cameraController) {
        cameraController = _cameraController;
        if (cameraController == null) {
            largestFOV = 0;
        } else {
            largestFOV = (float) Math.toRadians(cameraController.getCameraFeatures().getLargestViewAngleDeg());
        }
    }

    /**
     * Total nanoseconds per stack. It is read when the next stackExposure computes exposuresNeeded
     * and by the final-frame shortening.
     */
    void setStackDuration(long _stackDuration) {
        stackDuration = _stackDuration;
    }

    public void setResolution(CameraController.Size _resolution) {
        resolution = _resolution;
    }

    public long getExposure() {
        return exposure;
    }

    /**
     * Frame length in nanoseconds. It becomes the capture spacing at the next stackExposure, and
     * the camera is reset to it after each stack.
     */
    public void setExposure(long _exposure) {
        exposure = _exposure;
    }

    public void onOpened() {
        Log.d(TAG, "onOpened");
    }

    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
    }

    public void onError() {
        Log.w(TAG, "onError");
    }

    /**
     * The only camera callback forwarded to the outside callback, if one was given.
     */
    public void onConfigured() {
        Log.d(TAG, "onConfigured");
        if (cameraCallback != null) {
            cameraCallback.onConfigured();
        }
    }

    /**
     * Applies this instance's fakePlateSolve flag to showStatusWithDemoMode.
     */
    void showStatus(String text) {
        showStatusWithDemoMode(text, fakePlateSolve);
    }

    /**
     * Background worker for a single frame. It reads the TextureView bitmap and, under the lock on
     * the outer instance, either adds it to stackedImage or, once exposuresTaken passes
     * exposuresNeeded, processes the finished stack.
     */
    private class StackThread extends Thread {

        TextureView textureView;

        StackThread(TextureView _textureView) {
            textureView = _textureView;
        }

        public void run() {
            Log.d(TAG, "Processing single stack frame");
            // The first bitmap only supplies the width, height and config; the pixels are taken
            // from a second read of the view.
            final Bitmap mutableBitmap = textureView.getBitmap(resolution.height, resolution.width);
            int bitmap_width = mutableBitmap.getWidth();
            int bitmap_height = mutableBitmap.getHeight();
            Bitmap.Config bitmap_config = mutableBitmap.getConfig();

            final Bitmap newMutableBitmap = Bitmap.createBitmap(textureView.getBitmap(resolution.height, resolution.width));

            // The lock serialises frame threads, so the count, the pixel sums and the final
            // processing never overlap. processStackedImage, including the solve, runs while the
            // lock is held.
            synchronized (SkyBoxCameraUtility.this) {
            exposuresTaken++;
            Log.d(TAG, "Exposures taken: " + exposuresTaken + " needed: " + exposuresNeeded);
            // The frame that goes past the count is not stacked. With 3 frames needed, frames 1 to
            // 3 are summed and the 4th triggers processing.
            if (exposuresTaken > exposuresNeeded) {    // we are finished taking multiple exposures and stacking, now process
                Log.d(TAG, "Stacking complete");
                processStackedImage(bitmap_width, bitmap_height, bitmap_config, textureView);
            } else {    // stack this exposure
                // Pixels are read row by row with stride equal to the width, then added into
                // stackedImage by the native stacking routine.
                int[] currentImage = new int[bitmap_width * bitmap_height];
                newMutableBitmap.getPixels(currentImage, 0, newMutableBitmap.getWidth(), 0, 0, newMutableBitmap.getWidth(), newMutableBitmap.getHeight());
                SkyBox.stackImageBuffers(stackedImage, bitmap_width, bitmap_height, currentImage);
            }
            }
        }
    }
}
