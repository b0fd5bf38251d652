/*
 * Runs a screen that walks the user through setup help pages, a camera-centering page and a
 * scope-alignment step, saving the alignment offset and camera settings to the default
 * SharedPreferences. The TextureView's surface listener creates the camera through
 * SkyBoxCameraUtility. updateCameraSettings then chooses between a live auto-exposure preview and
 * a stacked long exposure shown in a separate ImageView, reading every value back from
 * preferences. Slider changes flow through onProgressChanged into updateAdvancedCameraSettings,
 * which writes the value into the shared SkyBox object and preferences and pushes it to the camera
 * controller; the setXSeekBarProgress helpers go the other way, turning stored values into slider
 * positions. After construction, currentMode and setupAssistantPage change only through
 * setCalibrating, which always ends by redrawing the screen in updateUIForCalibrateChange.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Acts as its own listener for the buttons, the long-exposure checkbox, the three sliders and the
 * camera controller's callbacks, so each handler below compares the event source against the
 * stored view fields.
 */
public class SkyBoxCameraFragment extends CustomTitleFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, CameraController.CameraCallback
{
    private final static String TAG = "SkyBoxCameraFragment";

    /**
     * Cleared just before the saved long-exposure state is applied to the checkbox when the
     * surface appears, so an unchecking caused by that restore skips its own updateCameraSettings
     * call; onCheckedChanged sets it back to true after any change of the box.
     */
    private boolean doUpdateCameraSettings = true;
    /**
     * Read from the SkyBoxAdvancedCamera preference in onCreateView; when true the exposure, gain
     * and focus sliders replace the long-exposure checkbox.
     */
    public boolean advancedCamera = false;
    /**
     * ISO range taken from the camera features; both stay 0 when manual ISO is unsupported, which
     * setGainSeekBarProgress treats as an empty range and ignores.
     */
    private int minGain = 0;
    private int maxGain = 0;
    /**
     * Minimum focus distance reported by the camera features; the focus slider maps progress 0 to
     * this value and progress 1000 to 0.
     */
    private float minFocus = 0;
    private SkyBoxCameraUtility skyBoxCameraUtility;

    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private TextView exposureTextView;
    private TextView gainTextView;
    private TextView focusTextView;
    private TextView exposureValueTextView;
    private TextView gainValueTextView;
    private TextView focusValueTextView;
    private SeekBar exposureSeekBar;
    private SeekBar gainSeekBar;
    private SeekBar focusSeekBar;
    private TextView autoAdjustStatusTextView;
    private String autoAdjustStatusMessage;
    private HistogramView histogram;
    private Button defaultsButton;

    private TextureView textureView;
    private WebView webView;
    private ImageView crossHairVertical;
    private ImageView crossHairHorizontal;
    private ImageView longExposureImageView;
    private TextView instructionsTextView;
    private CheckBox longExposureCheckBox;
    private ImageButton cameraHelpButton;
    private Button backButton;
    private Button applyButton;
    private AlignmentScrollView alignmentScrollView;
    /**
     * Set by the constructor and cleared in onStop so other code can reach the live fragment;
     * being static, it holds only the most recently constructed instance.
     */
    public static SkyBoxCameraFragment currentInstance = null;
    public static final int SETUPASSISTANT_AUTOSHOW_CNT = 3;	// Show setup assistant for 1st n startups of Camera
    private static final String SETUPASSISTANT_LAUNCH_COUNT_KEY = "SetupAssistantLaunchCount";
    /**
     * Static, so it outlives this fragment: the launch-count based auto-show happens at most once
     * per process, while the always-show preference can still force the assistant.
     */
    private static boolean setupAssistantAlreadyShown = false;	// only want to show once

    /**
     * Help pages run from 0 to 5; page 2 is the live camera page, and when the assistant is hidden
     * setCalibrating jumps straight to it.
     */
    private static final int SETUPASSISTANT_PAGE_FIRST = 0;
    private static final int SETUPASSISTANT_PAGE_CAMERA = 2;
    private static final int SETUPASSISTANT_PAGE_LAST = 5;

    private int setupAssistantPage;
    private boolean showSetupAssistant;
    public static final String SETUPASSISTANT_KEY = "AlwaysShowSetupAssistant";

    public static final String SKYBOX_CAMERA_EXPOSURE_SEC = "SkyBoxCameraExposureSec";
    public static final String SKYBOX_CAMERA_GAIN_ISO = "SkyBoxCameraGainISO";
    public static final String SKYBOX_CAMERA_FOCUS_M = "SkyBoxCameraFocusM";
    public static final String SKYBOX_LONG_EXPOSURE = "SkyBoxLongExposure";
    public static final String SKYBOX_ALIGN_OFFSET_X = "SkyBoxAlignOffsetX";
    public static final String SKYBOX_ALIGN_OFFSET_Y = "SkyBoxAlignOffsetY";

    /**
     * Mode and page together decide what the screen shows; updateUIForCalibrateChange reads both.
     */
    private int currentMode = MODE_CENTER_CAMERA_OR_ASSIST;
    public static final int MODE_CENTER_CAMERA_OR_ASSIST = 0;
    public static final int MODE_ALIGN_SCOPE = 1;

    /**
     * Mirrors the SKYBOX_LONG_EXPOSURE preference; updateCameraSettings and
     * updateAdvancedCameraSettings recompute it from preferences on each call.
     */
    private int exposureMode = MODE_AUTO_EXPOSURE;
    public static final int MODE_AUTO_EXPOSURE = 0;
    public static final int MODE_LONG_EXPOSURE = 1;

    private boolean needsConnect;	// when set, the scope is connected once alignment is done


    /**
     * Registers itself as the current instance at construction, before any view exists.
     */
    public SkyBoxCameraFragment() {
        currentInstance = this;
    }

    /**
     * Inflates the layout, wires every listener to this fragment and defers all camera work to the
     * surface listener, because the camera needs the TextureView's SurfaceTexture, which exists
     * only once onSurfaceTextureAvailable fires.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.skybox_camera, container, false);

        textureView = (TextureView) mainView.findViewById(R.id.skyBoxCamera_textureView);
        alignmentScrollView = (AlignmentScrollView) mainView.findViewById(R.id.skyBoxCamera_alignmentScrollView);

        webView = (WebView)mainView.findViewById(R.id.skyBoxCamera_webView);
        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.default_background));
        // Once a help page finishes loading, calls load() on its first video element, if the page
        // has one, through a JavaScript URL.
        webView.setWebViewClient(new SSWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:(function() { var v = document.getElementsByTagName('video')[0]; if (v) {v.load();} })()");
            }
        });
        webView.setWebChromeClient(new FullscreenableChromeClient(getActivity()));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the video snippet above to run; file access lets the
        // WebView open file URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAllowFileAccess(true);
        crossHairVertical = (ImageView)mainView.findViewById(R.id.skyBoxCamera_crossHairVertical);
        crossHairHorizontal = (ImageView)mainView.findViewById(R.id.skyBoxCamera_crossHairHorizontal);
        longExposureImageView = (ImageView)mainView.findViewById(R.id.skyBoxCamera_longExposureImageView);
        instructionsTextView = (TextView)mainView.findViewById(R.id.skyBoxCamera_instructionsTextView);
        longExposureCheckBox = (CheckBox)mainView.findViewById(R.id.skyBoxCamera_longExposureCheckBox);
        cameraHelpButton = (ImageButton)mainView.findViewById(R.id.skyBoxCamera_helpButton);
        backButton = (Button)mainView.findViewById(R.id.skyBoxCamera_backButton);
        applyButton = (Button)mainView.findViewById(R.id.skyBoxCamera_applyButton);

        longExposureCheckBox.setOnCheckedChangeListener(this);
        cameraHelpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once here; updateCameraSettings reads the same preference again on its own each
        // time it runs.
        advancedCamera = prefs.getBoolean("SkyBoxAdvancedCamera", false);

        exposureTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_exposureTextView);
        focusTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_focusTextView);
        gainTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_gainTextView);
        exposureValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_exposureValueTextView);
        focusValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_focusValueTextView);
        gainValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_gainValueTextView);
        exposureSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_exposureSeekBar);
        focusSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_focusSeekBar);
        gainSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_gainSeekBar);
        autoAdjustStatusTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_autoAdjustStatusTextView);
        histogram = (HistogramView) mainView.findViewById(R.id.skyBoxCamera_histogram);
        defaultsButton = (Button) mainView.findViewById(R.id.skyBoxCamera_defaultsButton);

        defaultsButton.setOnClickListener(this);
        exposureSeekBar.setOnSeekBarChangeListener(this);
        focusSeekBar.setOnSeekBarChangeListener(this);
        gainSeekBar.setOnSeekBarChangeListener(this);

        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureAvailable: width = " + width + " height = " + height);
                initializeCamera();

                // Lets a restore that unchecks the box skip its own camera update, since
                // updateCameraSettings runs unconditionally at the end of this method.
                doUpdateCameraSettings = false;
                // Advanced mode restores the three sliders from preferences, and each setProgress
                // that moves a slider re-enters updateAdvancedCameraSettings, which reapplies the
                // value to the camera; simple mode only restores the checkbox and the exposure
                // mode.
                if (advancedCamera) {
                    float exposure = prefs.getFloat(SKYBOX_CAMERA_EXPOSURE_SEC, 2.0f);
                    int gain = prefs.getInt(SKYBOX_CAMERA_GAIN_ISO, 1600);
                    float focus = prefs.getFloat(SKYBOX_CAMERA_FOCUS_M, 0.0f);
                    setExposureSeekBarProgress(exposure);
                    setGainSeekBarProgress(gain);
                    setFocusSeekBarProgress(focus);
                } else {
                    boolean longExposure = prefs.getBoolean(SKYBOX_LONG_EXPOSURE, false);
                    longExposureCheckBox.setChecked(longExposure);
                    if (longExposure) {
                        exposureMode = MODE_LONG_EXPOSURE;
                    } else {
                        exposureMode = MODE_AUTO_EXPOSURE;
                    }
                }
                // Applies the stored settings in one pass after either branch; the resolution is
                // not requested again because initializeCamera already did it.
                updateCameraSettings(false);
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureSizeChanged: width = " + width + " height = " + height);
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureDestroyed ");
                // Returning true lets the TextureView release the SurfaceTexture itself; onResume
                // re-registers this listener when no surface is available.
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        // By operator precedence this is (launch count below SETUPASSISTANT_AUTOSHOW_CNT and not
        // yet shown in this process) or the always-show preference; with a stored count of 3 and
        // the preference off, the assistant stays hidden.
        showSetupAssistant = (prefs.getInt(SETUPASSISTANT_LAUNCH_COUNT_KEY, 0) < SETUPASSISTANT_AUTOSHOW_CNT) && !setupAssistantAlreadyShown || getAlwaysShowSetupAssistant();
        setupAssistantAlreadyShown = true;	// only want to do this once
        // Starts in centering mode; with the assistant hidden this lands directly on the camera
        // page.
        setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST);

        Utility.colorize(mainView, true, false);

        // Keeps the display awake while this screen is in use; onStop clears the flag again.
        CommonActivity.currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return mainView;
    }

    /**
     * Back and Apply step through pages and modes as a small state machine, Help reopens the
     * assistant from page 0, and Defaults resets the three sliders.
     */
    @Override
    public void onClick(View v)
    {
        if (v == backButton) {
            // Back from alignment returns to the last assistant page, which setCalibrating turns
            // into the camera page when the assistant is hidden.
            if (currentMode == MODE_ALIGN_SCOPE) {
                setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, SETUPASSISTANT_PAGE_LAST);
            } else if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                // Back steps one help page down; on the first page, or whenever the assistant is
                // hidden, it leaves the screen instead.
                if (setupAssistantPage > SETUPASSISTANT_PAGE_FIRST && showSetupAssistant) {
                    setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, setupAssistantPage - 1);
                } else {
                    popFragment();
                }
            }

        } else if (v == applyButton) {
            if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                // Next advances one page until page 5; with the assistant hidden the current page
                // is always the camera page, so Next goes straight to alignment.
                if (showSetupAssistant && setupAssistantPage != SETUPASSISTANT_PAGE_LAST) {
                    setCalibrating(currentMode, setupAssistantPage + 1);
                } else {
                    setCalibrating(MODE_ALIGN_SCOPE, SETUPASSISTANT_PAGE_LAST);
                }
            } else if (currentMode == MODE_ALIGN_SCOPE) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // The offsets are truncated to int before being saved and passed to the SkyBox
                // object, so the stored and applied values match.
                int alignX = (int)alignmentScrollView.xOffset;
                int alignY = (int)alignmentScrollView.yOffset;
                editor.putInt(SKYBOX_ALIGN_OFFSET_X, alignX);
                editor.putInt(SKYBOX_ALIGN_OFFSET_Y, alignY);

                // the launch count only goes up once the scope has been aligned
                int cnt = prefs.getInt("SetupAssistantLaunchCount", 0);
                // The literal key is the same string as SETUPASSISTANT_LAUNCH_COUNT_KEY, so this
                // count feeds the auto-show test in onCreateView; after three completed alignments
                // the assistant no longer opens by itself.
                editor.putInt("SetupAssistantLaunchCount", ++cnt);
                // commit writes synchronously, so the offsets are on disk before the fragment is
                // popped.
                editor.commit();

                SkySafariActivity.currentInstance.skyBox.setAlignOffset(alignX, alignY);

                // show alert after this view is dismissed
                final Spanned msgHtml = Html.fromHtml(getString(R.string.skyBox_readyToLocate));
                // The message is built before popping, while getString can still use the
                // fragment's context, and the Runnable keeps only the resulting Spanned. When a
                // connection was requested, the scope is connected and popToFragmentNamed is
                // called with null rather than popping just this fragment.
                if (needsConnect) {
                    SkySafariActivity.currentInstance.connectScope();
                    popToFragmentNamed(null);
                } else {
                    popFragment();
                }
                if (showSetupAssistant) {
                    // The alert is shown on the activity's instance rather than on this fragment,
                    // after a 200 ms delay, and setMessage is then called with the formatted
                    // Spanned in place of its plain-text form.
                    Utility.runAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(SkySafariActivity.currentInstance, msgHtml.toString(), null).setMessage(msgHtml);
                        }
                    }, 200L);
                }
            }

        } else if (v == cameraHelpButton) {
            // Forces the assistant on and restarts it at page 0, even after it was hidden at
            // launch.
            showSetupAssistant = true;
            setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST);

        } else if (v == defaultsButton) {
            // Uses the device's ideal values when known, otherwise 2 s exposure, ISO 1600 and
            // focus 0, the same fallbacks the preference reads use; each setter moves a slider,
            // which stores and applies the value through updateAdvancedCameraSettings.
            if (SkyBoxDeviceCompatibility.hasIdealSettings()) {
                setExposureSeekBarProgress(SkyBoxDeviceCompatibility.idealExposure);
                setGainSeekBarProgress(SkyBoxDeviceCompatibility.idealISO);
                setFocusSeekBarProgress(SkyBoxDeviceCompatibility.idealFocus);
            } else {
                setExposureSeekBarProgress(2.0f);
                setGainSeekBarProgress(1600);
                setFocusSeekBarProgress(0.0f);
            }
        }
    }

    /**
     * Saves the checkbox state before applying it because updateCameraSettings derives the
     * exposure mode from preferences, not from the exposureMode field.
     */
    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked)
    {
        if (cb == longExposureCheckBox) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // Checking always reapplies the settings; unchecking does so only while
            // doUpdateCameraSettings is set.
            if (checked) {
                exposureMode = MODE_LONG_EXPOSURE;
                editor.putBoolean(SKYBOX_LONG_EXPOSURE, checked);
                editor.commit();
                updateCameraSettings(false);
            } else {
                exposureMode = MODE_AUTO_EXPOSURE;
                editor.putBoolean(SKYBOX_LONG_EXPOSURE, checked);
                editor.commit();
                if (doUpdateCameraSettings) {
                    updateCameraSettings(false);
                }
            }
            // Re-arms camera updates after the restore done in onSurfaceTextureAvailable.
            doUpdateCameraSettings = true;	// for UI
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Fires for user drags and for programmatic setProgress alike, so the setXSeekBarProgress
     * helpers reach the camera through here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        updateAdvancedCameraSettings(seekBar, progress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Acts only when a camera controller was already created. If the surface is available, the
     * camera is closed and rebuilt; otherwise the listener is re-registered so
     * onSurfaceTextureAvailable reinitializes it. On first start skyBoxCameraUtility is null and
     * the listener set in onCreateView does the work.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
            if (textureView.isAvailable()) {
                closeCamera();
                initializeCamera();
            } else {
                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    @Override
    public void onStop() {
        // Calling setFlags with value 0 and the keep-screen-on mask clears only that flag.
        CommonActivity.currentActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
        // The camera is released on every stop; onResume rebuilds it.
        closeCamera();
        currentInstance = null;
    }

    /**
     * Does nothing without camera permission; onRequestPermissionsResult calls it again when
     * handlePermissionsCheckResult returns true. Order matters: the controller is created and
     * given the preview texture, the ISO and focus ranges are read from its features, settings are
     * applied with the fixed resolution, and only then are the background thread and the camera
     * opened.
     */
    private void initializeCamera() {
        if (SkyBoxCameraUtility.checkPermissions(getActivity())) {
            Log.d(TAG, "initializeCamera");
            skyBoxCameraUtility = new SkyBoxCameraUtility(getActivity(), 0, null, this);
            SurfaceTexture texture = textureView.getSurfaceTexture();
            skyBoxCameraUtility.createImageGallery(getActivity());
            skyBoxCameraUtility.createCameraController();
            alignmentScrollView.setCameraController(skyBoxCameraUtility.getCameraController());
            skyBoxCameraUtility.getCameraController().setPreviewTexture(texture);

            SkyBoxDeviceCompatibility.CameraFeatures features = skyBoxCameraUtility.getCameraController().getCameraFeatures();
            // When manual ISO is unsupported the gain range keeps its earlier values, 0 and 0 on
            // first use, which makes setGainSeekBarProgress return without moving the slider.
            if (features.isManualISOSupported()) {
                minGain = features.getMinISO();
                maxGain = features.getMaxISO();
            }
            minFocus = features.getMinFocusDistance();
            updateCameraSettings(true);
            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            skyBoxCameraUtility.getCameraController().openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries camera setup for this request code only when the utility reports the permission
        // result as sufficient.
        if (requestCode == 202) {
            if (SkyBoxCameraUtility.handlePermissionsCheckResult(getActivity(), requestCode, permissions, grantResults)) {
                initializeCamera();
            }
        }
    }

    /**
     * Rebuilds the camera configuration entirely from preferences, using 2 s, ISO 1600 and focus 0
     * when a key is missing, so callers must save a setting before calling it. With setResolution
     * true it first requests a 1280x720 preview and picture and records the picture size the
     * controller reports. The camera is left untouched until a controller exists.
     */
    private void updateCameraSettings(boolean setResolution)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float exposure = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_EXPOSURE_SEC, 2.0f);
        int iso = prefs.getInt(SkyBoxCameraFragment.SKYBOX_CAMERA_GAIN_ISO, 1600);
        float focus = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_FOCUS_M, 0.0f);
        boolean longExposure = prefs.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, false);
        boolean advanced = prefs.getBoolean("SkyBoxAdvancedCamera", false);
        exposureMode = longExposure ? MODE_LONG_EXPOSURE : MODE_AUTO_EXPOSURE;

        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
            if (setResolution) {
                skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
                skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
                skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
            }

            // Stops any running stacking before the controller is reconfigured.
            skyBoxCameraUtility.stopHandler();

            skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
            skyBoxCameraUtility.getCameraController().setManualFocus(false);
            skyBoxCameraUtility.getCameraController().setFocusDistance(focus);

            // Long exposure and advanced mode share the stacking path: a fixed 500000000 passed to
            // setExposure, the stored exposure as the stack duration (the default 2.0 s becomes
            // 2000000000 ns), and manual ISO at the stored gain.
            if (longExposure || advanced) {
                skyBoxCameraUtility.setExposure(500000000L);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());

                skyBoxCameraUtility.setStackDuration((long)(exposure * 1000000000.0)); // in nanoseconds
                skyBoxCameraUtility.getCameraController().setManualISO(true, iso);

                skyBoxCameraUtility.status = 0;
                skyBoxCameraUtility.stackExposure(textureView);

                // The live preview stays VISIBLE but fully transparent, and the stacked-image view
                // is shown instead.
                textureView.setVisibility(View.VISIBLE);
                textureView.setAlpha(0f);
                longExposureImageView.setVisibility(View.VISIBLE);
            } else {
                // Auto exposure turns manual ISO off, shows the live preview opaque, and hides the
                // stacked image after resetting it to black.
                skyBoxCameraUtility.getCameraController().setManualISO(false, 0);
                textureView.setVisibility(View.VISIBLE);
                textureView.setAlpha(1f);
                longExposureImageView.setVisibility(View.INVISIBLE);
                longExposureImageView.setImageResource(R.color.black);
            }
        }
    }

    /**
     * Converts a slider position into a camera value, stores it both in the shared SkyBox object
     * and in preferences, and applies it to the controller; changes are ignored unless
     * advancedCamera is set and a controller exists.
     */
    public void updateAdvancedCameraSettings(SeekBar seekBar, int progress)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        exposureMode = prefs.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, false) ? MODE_LONG_EXPOSURE : MODE_AUTO_EXPOSURE;
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null && advancedCamera) {
            SharedPreferences.Editor editor = prefs.edit();
            if (seekBar.getId() == R.id.skyBoxCamera_exposureSeekBar) {
                if (skyBoxCameraUtility != null) {
                    skyBoxCameraUtility.stopHandler();
                }
                SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
                // Exposure progress p gives 1 + 0.5p seconds, kept in nanoseconds; p = 2 gives
                // 2000000000 ns, stored as 2.0 s and shown as 2000 ms.
                skyBox.exposureTime = ((long)((1.0+0.5*progress)*1000000000));
                editor.putFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_EXPOSURE_SEC, SkySafariActivity.currentInstance.skyBox.exposureTime / 1000000000.0f);
                editor.commit();
                // The stack duration takes the new value while the per-frame exposure stays at the
                // utility's current setting, and stacking is restarted on the preview.
                skyBoxCameraUtility.setStackDuration(SkySafariActivity.currentInstance.skyBox.exposureTime);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
                skyBoxCameraUtility.stackExposure(textureView);
                exposureValueTextView.setText(String.format("%d ms", SkySafariActivity.currentInstance.skyBox.exposureTime/1000000));
            } else if (seekBar.getId() == R.id.skyBoxCamera_focusSeekBar) {
                SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
                // Focus falls linearly from minFocus at progress 0 to 0 at progress 1000; with
                // minFocus 10 and progress 500 it is 5, shown as 1/5 = 0.20 m. At progress 1000
                // the label divides by zero, which for doubles formats as Infinity.
                skyBox.focus = minFocus - ((float)progress) / 1000 * minFocus;
                editor.putFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_FOCUS_M, SkySafariActivity.currentInstance.skyBox.focus);
                editor.commit();
                // Moving the slider switches to manual focus; updateCameraSettings turns manual
                // focus off again.
                skyBoxCameraUtility.getCameraController().setManualFocus(true);
                skyBoxCameraUtility.getCameraController().setFocusDistance(SkySafariActivity.currentInstance.skyBox.focus);
                focusValueTextView.setText(String.format("%.2f m", 1.0 / SkySafariActivity.currentInstance.skyBox.focus));
            } else if (seekBar.getId() == R.id.skyBoxCamera_gainSeekBar) {
                SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
                // Gain progress 0..100 maps linearly onto minGain..maxGain and is truncated to
                // int; with a range of 100..3200 and progress 50 it is 1650.
                skyBox.gain = (int)(minGain + ((double)progress)/100*(maxGain-minGain));
                editor.putInt(SkyBoxCameraFragment.SKYBOX_CAMERA_GAIN_ISO, SkySafariActivity.currentInstance.skyBox.gain);
                editor.commit();
                skyBoxCameraUtility.getCameraController().setManualISO(true, SkySafariActivity.currentInstance.skyBox.gain);
                gainValueTextView.setText(String.format("%d", SkySafariActivity.currentInstance.skyBox.gain));
            }
        }
    }

    /**
     * Redraws labels, help content, crosshairs and visibility for the current mode and page;
     * returns false only when currentMode is neither known mode, after still applying the
     * visibility rules.
     */
    public boolean updateUIForCalibrateChange()
    {
        boolean ret = true;
        if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
            applyButton.setText(R.string.skyBox_next);
            // Cancel appears on page 0, or on the camera page when the assistant is hidden, since
            // that page is then the first one shown.
            if (setupAssistantPage == SETUPASSISTANT_PAGE_FIRST || (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA && !showSetupAssistant)) {
                backButton.setText(R.string.generic_app_cancel);
            } else {
                backButton.setText(R.string.skyBox_back);
            }
            if (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA) {
                instructionsTextView.setText(R.string.skyBox_centerCamera);
            } else {
                // Page n loads Help/EN/Setup<n>.html under the data prefix, e.g. Setup3.html for
                // page 3, with the CSS string appended before the URL is localized.
                String helpPath = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Setup" + setupAssistantPage + ".html";
                String url = helpPath + Utility.getCSSFileString();
                webView.loadUrl(Utility.localizedUrl(url));
                if (setupAssistantPage == 0) {
                    instructionsTextView.setText(R.string.skyBox_setup0);
                } else if (setupAssistantPage == 1) {
                    instructionsTextView.setText(R.string.skyBox_setup1);
                } else if (setupAssistantPage == 2) {
                    instructionsTextView.setText(R.string.skyBox_centerCamera);
                } else if (setupAssistantPage == 3) {
                    instructionsTextView.setText(R.string.skyBox_setup3);
                } else if (setupAssistantPage == 4) {
                    instructionsTextView.setText(R.string.skyBox_setup4);
                } else if (setupAssistantPage == 5) {
                    instructionsTextView.setText(R.string.skyBox_setup5);
                }
            }
            // Centering mode hides the crosshairs, stops the alignment view from moving, resets it
            // and clears its coordinates text.
            crossHairHorizontal.setVisibility(View.INVISIBLE);
            crossHairVertical.setVisibility(View.INVISIBLE);
            alignmentScrollView.canMove(false);
            alignmentScrollView.reset();
            alignmentScrollView.clearCoordinatesTextView();

        } else if (currentMode == MODE_ALIGN_SCOPE) {
            crossHairHorizontal.setVisibility(View.VISIBLE);
            crossHairVertical.setVisibility(View.VISIBLE);
            alignmentScrollView.canMove(true);
            instructionsTextView.setText(R.string.skyBox_alignScope);
            backButton.setText(R.string.skyBox_back);
            applyButton.setText(R.string.generic_app_done);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Integer.MIN_VALUE marks a missing stored offset; a default is computed only when
            // both coordinates are missing and a controller exists.
            int initialXOffset = prefs.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_X, Integer.MIN_VALUE);
            int initialYOffset = prefs.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_Y, Integer.MIN_VALUE);

            // if we don't have any previous values stored, make a default guess as to where it will appear in live view
            if (initialXOffset == Integer.MIN_VALUE && initialYOffset == Integer.MIN_VALUE &&
                    skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
                // The default Y offset is minus 1.5 × 10 × the longer resolution side divided by
                // the widest view angle; for 1280 px and 64 degrees that is 300, giving the offset
                // (0, -300).
                float viewAngle = skyBoxCameraUtility.getCameraController().getCameraFeatures().getLargestViewAngleDeg();
                int width = Math.max(skyBoxCameraUtility.resolution.height, skyBoxCameraUtility.resolution.width);
                double scaleMargin = 1.5;

                initialXOffset = 0;
                initialYOffset = -(int)(scaleMargin*10*width/viewAngle);
            }
            alignmentScrollView.setOffset(initialXOffset, initialYOffset);
        }
        // The WebView shows every assistant page except the camera page and swaps with the
        // alignment view; the checkbox appears only outside advanced mode while the WebView is
        // hidden, and the sliders only on the advanced centering page.
        boolean showWebView = (currentMode == MODE_CENTER_CAMERA_OR_ASSIST && setupAssistantPage != SETUPASSISTANT_PAGE_CAMERA);
        webView.setVisibility(showWebView ? View.VISIBLE : View.GONE);
        alignmentScrollView.setVisibility(showWebView ? View.GONE : View.VISIBLE);
        cameraHelpButton.setVisibility(showWebView ? View.INVISIBLE : View.VISIBLE);
        longExposureCheckBox.setVisibility((showWebView || advancedCamera) ? View.GONE : View.VISIBLE);
        setSlidersVisibility((showWebView || !advancedCamera || currentMode == MODE_ALIGN_SCOPE) ? View.INVISIBLE : View.VISIBLE);

        if (currentMode != MODE_CENTER_CAMERA_OR_ASSIST && currentMode != MODE_ALIGN_SCOPE) {
            ret = false;
        }

        return ret;
    }

    /**
     * Stops stacking before destroying the controller, and does nothing before the first
     * initializeCamera.
     */
    private void closeCamera() {
        if (skyBoxCameraUtility != null) {
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.destroyCameraController();
        }
    }

    /**
     * Shows or hides every advanced control together: labels, values, sliders, status text,
     * histogram and the Defaults button.
     */
    private void setSlidersVisibility(int visibility) {
        exposureTextView.setVisibility(visibility);
        focusTextView.setVisibility(visibility);
        gainTextView.setVisibility(visibility);
        exposureValueTextView.setVisibility(visibility);
        focusValueTextView.setVisibility(visibility);
        gainValueTextView.setVisibility(visibility);
        exposureSeekBar.setVisibility(visibility);
        focusSeekBar.setVisibility(visibility);
        gainSeekBar.setVisibility(visibility);
        autoAdjustStatusTextView.setVisibility(visibility);
        histogram.setVisibility(visibility);
        defaultsButton.setVisibility(visibility);
    }

    /**
     * Can be called from a non-UI thread: the message is kept in a field and the TextView is
     * updated on the UI thread, and nothing is posted once the fragment is detached. A null
     * debugInfo leaves the previous text in place.
     */
    public void updateAutoAdjustStatus(float exposureTime, int iso, StringBuilder debugInfo)
    {
        autoAdjustStatusMessage = (debugInfo != null) ? debugInfo.toString() : null;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (autoAdjustStatusMessage != null) {
                    autoAdjustStatusTextView.setText(autoAdjustStatusMessage);
                }
            }
        });
    }

    /**
     * Inverse of the exposure mapping: 2.0 s gives index 2. If the slider already sits there,
     * setProgress would report no change, so the label is set directly; otherwise setProgress
     * triggers onProgressChanged, which stores and applies the value.
     */
    public void setExposureSeekBarProgress(float exposure)
    {
        int exposureIndex = (int)(2*(exposure-1.0f));
        if (exposureIndex == exposureSeekBar.getProgress()) {
            exposureValueTextView.setText(String.format("%d ms", (int)(exposure*1000)));
        } else {
            exposureSeekBar.setProgress(exposureIndex);
        }
    }

    /**
     * Returns early on an empty range, which also avoids dividing by zero. Integer division
     * truncates: with a range of 100..3200, ISO 1600 gives 100*1500/3100 = 48.
     */
    public void setGainSeekBarProgress(int gain)
    {
        if (maxGain == minGain) {
            return;
        }
        int gainIndex = 100*(gain - minGain)/(maxGain-minGain);
        if (gainIndex == gainSeekBar.getProgress()) {
            gainValueTextView.setText(String.format("%d", gain));
        } else {
            gainSeekBar.setProgress(gainIndex);
        }
    }

    /**
     * Inverse of the focus mapping: with minFocus 10, focus 5 gives (1 - 0.5)*1000 = 500, and a
     * stored focus of 0 gives 1000.
     */
    public void setFocusSeekBarProgress(float focus)
    {
        int focusIndex = (int)((1.0 - focus/minFocus)*1000.0);
        if (focusIndex == focusSeekBar.getProgress()) {
            focusValueTextView.setText(String.format("%.2f m", 1.0 / focus));
        } else {
            focusSeekBar.setProgress(focusIndex);
        }
    }

    public void updateHistogram(final int histogram[])
    {
        // Posts to the activity's UI thread so callers on other threads can deliver histogram
        // data.
        SkySafariActivity.currentInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkyBoxCameraFragment.this.histogram.updateData(histogram);
            }
        });
    }

    // Read the SETUPASSISTANT_KEY setting from SharedPreferences
    public static boolean getAlwaysShowSetupAssistant() {
        // Uses the activity's static instance rather than a fragment context, so it needs
        // SkySafariActivity.currentInstance to be set.
        SharedPreferences conPrefs = PreferenceManager.getDefaultSharedPreferences (SkySafariActivity.currentInstance);
        return conPrefs.getBoolean (SETUPASSISTANT_KEY, false);
    }

    // Store the SETUPASSISTANT_KEY setting in SharedPreferences
    public static void setAlwaysShowSetupAssistant(boolean setValue) {
        SharedPreferences conPrefs = PreferenceManager.getDefaultSharedPreferences (SkySafariActivity.currentInstance);
        SharedPreferences.Editor ed = conPrefs.edit();
        ed.putBoolean(SETUPASSISTANT_KEY, setValue);
        ed.commit();
    }

    public void setNeedsConnect(boolean value) {
        needsConnect = value;
    }

    /**
     * Always restarts at the first page, or at the camera page when the assistant is hidden; the
     * two-argument overload assigns currentMode again.
     */
    public void setCalibrating(int value) {
        currentMode = value;
        setCalibrating(value, SETUPASSISTANT_PAGE_FIRST);
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * Single entry point for mode and page changes; the requested page is ignored when the
     * assistant is hidden.
     */
    public void setCalibrating(int value, int page) {
        currentMode = value;
        if (showSetupAssistant) {
            setupAssistantPage = page;
        } else {
            setupAssistantPage = SETUPASSISTANT_PAGE_CAMERA;    // skip Setup Assistant pages
        }
        updateUIForCalibrateChange();
    }

    /**
     * Of the camera callbacks, all but onConfigured only log.
     */
    @Override
    public void onOpened() {
        Log.d(TAG, "onOpened");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
    }

    @Override
    public void onError() {
        Log.w(TAG, "onError");
    }

    /**
     * Reapplies the stored settings when the controller calls back, since the settings applied in
     * initializeCamera were set before the camera was opened.
     */
    @Override
    public void onConfigured() {
        Log.d(TAG, "onConfigured");
        updateCameraSettings(false);
    }
}
