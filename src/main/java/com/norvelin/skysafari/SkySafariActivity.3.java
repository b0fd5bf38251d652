package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SkySafariActivity
        extends CommonActivity
        implements
                Constants,
                LoginManager.LoginListener,
                DialogInterface.OnDismissListener,
                MediaPlayer.OnCompletionListener,
                View.OnClickListener,
                View.OnLayoutChangeListener,
                PopupMenu.OnMenuItemClickListener,
                ActivityCompat.OnRequestPermissionsResultCallback,
                PopupWindow.OnDismissListener,
                ObservingListPickedListener,
                UserDataListener,
                ElementsDownloaderCallback {

    // Static fields
    public static SkySafariActivity currentInstance;
    /**
     * The last connect result is shared across activity instances and read by
     * finishConnectingScope.
     */
    private static int telError = 0;
    /**
     * These flags are static, so each prompt appears at most once per process, not once per
     * activity instance.
     */
    private static boolean quickStartShown = false;
    private static boolean unlockShown = false;
    private static boolean brightMoonAlertShown = false;

    /**
     * The key is fixed when the class loads. If the number in it changes, the previously stored
     * time is no longer found, and the next check downloads again.
     */
    static public final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d", Integer.valueOf(100663296));

    // Fields for scope tilt to slew (SkyBox)
    SplitSlewPad scopeTiltToSlewBtn;

    Settings settings;
    ScopeController scopeController;

    ImageButton skyBoxScopeBtn;
    UnderlinedButton timeFlowMultiplierBtn;

    SkyBox skyBox;
    boolean paused;

    int timeFlowSign;
    boolean viewSettingsMode;
    boolean skyWeekMode;
    ChartView chartView;
    private boolean reconnectScope;
    boolean connectingScope;

    /**
     * Creates an observation of the object at the current chart date. The most recent session is
     * reused only if its site is within 500 m of the chart location and the date falls inside its
     * time window. Otherwise a new untitled session is saved, and it is linked to the observation
     * only after that save succeeds. The returned observation may therefore still have no session.
     */
    public SkyObjectObservation createNewObservationFor(SkyObjectHashMap object, ObservingList observingList) {
        ObservingSession session = mostRecentSession();
        // The date is read once so that session matching, the end-time extension and the
        // observation all use the same instant.
        double jdAtCreation = SkyChart.getJulianDate();
        if (session != null) {
            // The most recent session is reused only if it is near here and still running
            boolean sessionMatches = false;
            try {
                Location deviceLocation = new Location("");
                deviceLocation.setLatitude(AstroLib.RAD_TO_DEG(SkyChart.getLatitude()));
                deviceLocation.setLongitude(AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));

                Location siteLocation = new Location("");
                ObservingSite site = session.getSite();
                if (site != null && site.getLocation() != null) {
                    siteLocation.setLatitude(site.getLocation().getLatitude());
                    siteLocation.setLongitude(site.getLocation().getLongitude());

                    if (deviceLocation.distanceTo(siteLocation) <= 500.0f) {
                        // The reuse window opens strictly after the session start and closes 0.25
                        // day (6 hours) after its end. For example, with an end JD of 2460000.50,
                        // a creation at 2460000.70 matches (0.20 < 0.25) and extends the end, but
                        // one at 2460000.80 does not.
                        if (jdAtCreation > session.getStartJD() && jdAtCreation < session.getEndJD() + 0.25) {
                            sessionMatches = true;
                            // Update the session end time to now
                            if (jdAtCreation > session.getEndJD()) {
                                session.setEndJD(jdAtCreation);
                                session.persistForUserData(null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
            }
            session = sessionMatches ? session : null;
        }
        SkyObjectHashMap skyObject = object;
        SkyObjectObservation newObservation = SkyObjectObservation.createObservation(skyObject, session, observingList, jdAtCreation);
        if (session == null) {
            final SkyObjectObservation finalNewObservation = newObservation;
            final ObservingSession newObservingSession = ObservingSession.createObservingSessionNamed(currentInstance.getString(R.string.generic_untitledSessionName));
            // If the save fails, the observation stays without a session and nothing here retries.
            newObservingSession.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        finalNewObservation.setSession(newObservingSession);
                        finalNewObservation.persistForUserData(null);
                    }
                }
            });
        }
        return newObservation;
    }

    /**
     * Teardown runs only while a telescope is open. Buttons are re-enabled either way, so calling
     * this when already closed just refreshes their state.
     */
    public void disconnectScope() {
        if (Telescope.isTelescopeOpen()) {
            if (settings.isScopeTiltToSlew()) {
                scopeTiltToSlewBtn.stopTiltToSlew();
            }
            Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);
            Telescope.closeTelescope();
            stopScopeTimer();

            if (scopeController != null) {
                scopeController.connectionChanged();
                scopeController.updateScopeController();
            }
            SkyChart.setTelescopeLocked(false);
            // The lock and the telescope position are reset so the chart stops following a scope
            // that is gone.
            SkyChart.setTelescopeRA(0.);
            SkyChart.setTelescopeDec(0.);
            // Limits drawing to naked-eye objects while no scope is connected. Connecting a
            // Celestron AUX scope clears this again.
            if (SKY_PORTAL) SkyChart.setDrawNakedEyeObjectsOnly(true);
            chartView.setNeedsDisplay();
            if (SKY_BOX) {
                SkyChart.showSelectedObjectLeader(false);
                skyBoxScopeBtn.setSelected(false);
                if (skyBox != null) skyBox.setTrackingActive(false);
                unregisterSensorListeners();
                if (SkyChart.getTelescopeLocked()) {
                    SkyChart.setTelescopeLocked(false);
                }
            }
        }

        if (scopeController != null) {
            scopeController.enableButtons();
        }
    }

    /**
     * A missing stored time defaults to "0", so the first check downloads unless a download is
     * already running. The stored string must parse as a double, or parseDouble throws. A download
     * starts only when the elapsed value from AACurrentUTC exceeds 7. Otherwise local
     * notifications are set up after a 10 s delay.
     */
    public void doOrbitalElementCheck() {
        if (PLUTO_SAFARI) return;

        double lastOrbElementDownloadAt = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(this).getString(LAST_ORBIT_UPDATE_TIME_KEY, "0"));
        double now = AstroLib.AACurrentUTC();
        double timeSinceDownload = now - lastOrbElementDownloadAt;

        // The static updatingOrbitData flag keeps a second download from starting while one is
        // running.
        if (!ElementsDownloader.updatingOrbitData && timeSinceDownload > 7.) {
            ElementsDownloader downloader = new ElementsDownloader(false);
            // The callback is static and is set before execute, so it is in place when the
            // download finishes.
            ElementsDownloader.setCallback(this);
            downloader.execute();
        } else {
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    NotificationMgr.setUpLocalNotifications();
                }
            }, 10000);
        }
    }

    /**
     * Shows at most one of quick start, unlock or bright-moon alert per call, in that priority.
     * Returns true only if one was shown. The list highlight does not count as a new view.
     */
    boolean doPostDownloadSkyBoxTasks() {
        boolean yieldsNewView = false;
        if (SKY_BOX) {
            SkyObjectID currentObject = SkyChart.getSelectedObjectID();
            if (SkyObjectID.isNullSkyObjectID(currentObject) || SkyObjectID.isSunSkyObjectID(currentObject)) {
                // Nothing useful selected: point the user to the object list
                highlightSkyBoxObjectList(true);
            }

            int launchCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("LaunchCount", 0);
            // LaunchCount values 0 to 2 qualify. The static flag limits this to once per process.
            if (launchCount < 3 && !quickStartShown) {
                quickStartShown = true;
                SkyBoxQuickStartFragment skyBoxQuickStart = new SkyBoxQuickStartFragment();
                skyBoxQuickStart.inStartupMode = true;
                CommonFragment.addFragment(skyBoxQuickStart, R.id.mainContentView);
                yieldsNewView = true;
            } else if (!unlockShown && !SkyBoxUnlockFragment.isUnlocked()) {
                unlockShown = true;
                showSkyBoxUnlockIfNeeded();
                yieldsNewView = true;
            } else if (!brightMoonAlertShown && SkyChart.isTheMoonBright()) {
                brightMoonAlertShown = true;
                Utility.showAlert(this, getString(R.string.skyBox_brightMoonTitle), getString(R.string.skyBox_brightMoonMsg), null);
                yieldsNewView = true;
            }
        }
        return yieldsNewView;
    }

    /**
     * The announcement and rating steps run only after the assets are downloaded and a network
     * connection exists.
     */
    void doPostLicenseTasks() {
        // Start the asset download if necessary.
        SkySafariData.getInstance().assetDownloadStartIfNecessary(this);

        // Skip all this if the assets aren't downloaded yet
        if (!SkySafariData.getInstance().assetsDownloaded()) return;

        if (!Utility.hasNetworkConnection(this, false)) return;

        checkForAnnouncement();

        // Determine whether we need to ask the user to rate the app;
        // some editions never ask, and Sky Box asks only if it showed nothing else
        boolean needToRequestRating;
        if (SKY_BOX) {
            // Sky Box asks for a rating only when no other view was shown, so two popups never
            // stack.
            needToRequestRating = !doPostDownloadSkyBoxTasks();
        } else {
            needToRequestRating = !STAR_SEEK && !STELLA_ACCESS && !SKY_WEEK && !SKY_PORTAL && !STARRY_NIGHT_EDU && !PLUTO_SAFARI;
        }

        // Don't ask in view settings mode or SkyWeek mode
        if (needToRequestRating && !viewSettingsMode && !skyWeekMode) {
            doRatingAlert();
        }
    }

    /**
     * AskToRateLaunchCount holds the launch count at which to prompt. A value of 0 means unset and
     * is treated as 5.
     */
    private void doRatingAlert() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int launchCount = sharedPreferences.getInt("LaunchCount", 0);
        int ratePromptCount = sharedPreferences.getInt("AskToRateLaunchCount", 0);
        if (ratePromptCount == 0) {
            // Not set yet: wait until the user has launched the app 5 times before we prompt
            ratePromptCount = 5;

            editor.putInt("AskToRateLaunchCount", ratePromptCount);
        }
        // For example, with LaunchCount 5 and a threshold of 5, the prompt shows.
        if (ratePromptCount <= launchCount) {
            final AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (which == DialogInterface.BUTTON_NEGATIVE) { // Don't ask again
                        // No launch count can exceed Integer.MAX_VALUE, so the prompt never
                        // returns.
                        editor.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) { // Open app page in store
                        editor.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                        Utility.rateApp(SkySafariActivity.this);
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Ask again in a few launches
                        int askLater = sharedPreferences.getInt("AskToRateLaunchCount", 0);
                        // For example, with LaunchCount 8 the next prompt comes at launch 13.
                        askLater = sharedPreferences.getInt("LaunchCount", 0) + 5;
                        editor.putInt("AskToRateLaunchCount", askLater);
                    }
                    // commit writes synchronously, before the dialog closes.
                    editor.commit();
                }
            };
            String title = String.format(getString(R.string.generic_app_rateformat), appName());
            String msg = String.format(getString(R.string.generic_app_pleaseratemessage), appName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.generic_app_ratenow, listener);
            builder.setNeutralButton(R.string.generic_app_asklater, listener);
            builder.setNegativeButton(R.string.generic_app_dontaskagain, listener);

            // All done; display the alert:
            AlertDialog alert = builder.create();
            alert.show();
            // This is called after show, because the dialog's views exist only once it is shown.
            Utility.colorizeDialog(alert);
        }
    }

    @Override
    public void finish() {
        // Ends the login session before the activity finishes, only for this edition and only when
        // logged in.
        if (STARRY_NIGHT_EDU && LoginManager.isLoggedIn()) {
            LoginManager.execute("end");
        }
        super.finish();
    }

    /**
     * telError 0 means the connect succeeded and -10 means a wireless error. Any other value is a
     * generic failure that also closes the telescope. Every path clears reconnectScope and
     * connectingScope and re-enables the controller buttons at the end.
     */
    private void finishConnectingScope() {
        boolean reconnectResumedOK = (telError == 0);
        int scopeType = Telescope.getTelescopeType();
        if (reconnectResumedOK) {
            boolean couldConnectScopeOK = true;
            // This test depends on ScopeType numbering, where TANGENT_BBOX through
            // TAKAHASHI_SUPER_NAVIGATOR are a contiguous range of encoder-based types. A zero
            // steps-per-revolution count on either axis aborts the connect and closes the
            // telescope.
            if (ScopeType.TANGENT_BBOX <= scopeType && scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR || scopeType == ScopeType.SITECH_CONTROLLER) {
                if (Telescope.getAzmEncoderStepsPerRev() == 0 || Telescope.getAltEncoderStepsPerRev() == 0) {
                    String msg = appName() + getString(R.string.skysafari_encoderstepsrevolutionerror);
                    Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
                    Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
                    couldConnectScopeOK = false;
                    Telescope.closeTelescope();
                }
            }
            if (couldConnectScopeOK) {
                Utility.playSound(this, R.raw.scope_connect, 1.0f, settings);
                if (scopeController != null) {
                    scopeController.connectionChanged();
                }
                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    int trackingRate = 0;
                    int celeTrackingRate = settings.getScopeCETrackingRate();
                    // Setting 2 maps to 1 and setting 3 maps to 2; every other value gives 0. A
                    // setting of 0 also turns tracking off through the first argument below.
                    switch (celeTrackingRate) {
                        case 2:
                            trackingRate = 1;
                            break;
                        case 3:
                            trackingRate = 2;
                            break;
                    }
                    // Alignment type 0 gives position 0; any other value gives 1.
                    int position = settings.getScopeCEAlignmentType() == 0 ? 0 : 1;
                    TelescopeConfig telconfig = new TelescopeConfig();
                    Telescope.getTelescopeConfiguration(telconfig);
                    // The StarSense wedge setting applies when the scope can do StarSense;
                    // otherwise the plain wedge-alignment setting is used.
                    boolean canStarSense = (telconfig.telCanDoStarSenseB || telconfig.telCanDoStarSenseAutoGuiderB);
                    boolean enableStarSense = (canStarSense && settings.isScopeCEStarSenseWedgeEnabled())
                            || (!canStarSense && settings.getScopeCEWedgeAlignment());
                    telError = Telescope.celestronOnConnect(celeTrackingRate != 0, trackingRate, position, settings.isScopeCECordWrapEnabled(), settings.getScopeCESlewLimitMin(), settings.getScopeCESlewLimitMax(), settings.isScopeCETrackRAOnly(), enableStarSense, settings.isScopeCEStarSenseUsePreciseGoto());
                    scopeController.connectionChangedB();
                }
                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    if (Telescope.doesFocusMotor()) {
                        MutableInt min = new MutableInt(0);
                        // These are only the starting values; whatever the call leaves in min and
                        // max is stored.
                        MutableInt max = new MutableInt(60000);
                        Telescope.celestronAuxFocuserGetMinMaxPositions(min, max);
                        settings.setScopeFocusMotorPositionMin(min.value);
                        settings.setScopeFocusMotorPositionMax(max.value);
                        if (Telescope.celestronAuxFocuserIsCalibrated()) {
                            // The stored position seeds the value and is replaced by the focuser's
                            // reading, which is only taken once the focuser is calibrated.
                            MutableInt pos = new MutableInt(settings.getScopeFocusMotorPosition());
                            Telescope.celestronAuxFocuserGetPosition(pos);
                            settings.setScopeFocusMotorPosition(pos.value);
                        }
                        // No prompt is shown while a calibration is already running.
                        if (!Telescope.celestronAuxFocuserIsCalibrated() && !Telescope.celestronAuxFocuserIsCalibrating()) {
                            // Focuser is not calibrated; ask the user if they want to calibrate.
                            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) { // Calibrate only if user pressed OK
                                        Telescope.celestronAuxFocuserStartCalibration();
                                    }
                                }
                            };
                            Utility.showAlertOKCancel(this,
                                    getString(R.string.focuser_not_calibrated_alert_title),
                                    getString(R.string.focuser_not_calibrated_alert_message),
                                    getString(R.string.focuser_not_calibrated_alert_ok_button),
                                    getString(R.string.focuser_not_calibrated_alert_cancel_button),
                                    buttonListener);
                        }
                    }
                    settings.setScopeReadoutRate(2);
                    // If alignment is still needed, the chart is unlocked from the scope and the
                    // timer runs instead of panning to it.
                    if (scopeController.getCENeedsAlignment()) {
                        scopeController.updateAlignStatus();
                        SkyChart.setTelescopeLocked(false);
                        startScopeTimer();
                    } else {
                        chartView.startPanToTelescope();
                    }
                    SkyChart.setDrawNakedEyeObjectsOnly(false);
                } else if (settings.getScopeType() == ScopeType.CELESTRON_SKY_BOX) {
                    if (SKY_BOX) {
                        skyBoxScopeBtn.setSelected(true);
                    }
                    if (skyBox != null) {
                        skyBox.setTrackingActive(true);
                    }
                    registerSensorListeners();
                    SkyChart.setSelectedObjectLocked(false);

                    chartView.setNeedsDisplay();
                    if (!SkyChart.getTelescopeLocked()) {
                        SkyChart.setTelescopeLocked(true);
                    }
                    if (SkyChart.getCoordinates() != 2) {
                        SkyChart.setCoordinates(2);
                    }
                    if (SkyBoxUnlockFragment.getSkyBoxTelescopeModel() != null) {
                        SkyBox.setSkyBoxTelescopeFields(SkyBoxUnlockFragment.getSkyBoxTelescopeModel());
                    } else {
                        Log.e("SkySafari", "No telescope model selected");
                    }
                } else {
                    chartView.startPanToTelescope();
                }
            }
        } else if (telError == -10) {
            // Wireless connection error
            String msg;
            if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                msg = appName() + getString(R.string.skysafari_wirelessconnperscopeerror);
            } else {
                msg = appName() + getString(R.string.skysafari_wirelessconnectionbluetootherror);
            }
            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        } else {
            // Failure: make sure telescope is closed
            if (Telescope.isTelescopeOpen()) {
                Telescope.closeTelescope();
            }
            String msg = appName() + getString(R.string.skysafari_scopenotrespondingerror);
            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), msg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }
        // These flags are cleared on every outcome, success or failure.
        reconnectScope = false;
        connectingScope = false;
        if (scopeController != null) {
            scopeController.enableButtons();
            scopeController.updateScopeController();
        }
    }

    private void flowTime() {
        if (paused) {
            return;
        }
        // This holds the renderer lock so drawing never sees the date changed but paths not yet
        // updated.
        synchronized (chartView.renderer) {
            double timeFlowAmt = timeFlowAmt(settings.getTimeFlowIndex());

            double jd = SkyChart.getJulianDate();
            // The step is signed. For example, a sign of -1 with an amount of 0.5 moves the date
            // back by 0.5.
            setJulianDate(jd + timeFlowSign * timeFlowAmt);

            SkyChart.setNeedsComputation(true);
            SkyChart.setAnimationTimeStep((double) timeFlowSign * timeFlowAmt);
            SkyChart.updateObjectPaths(true);
        }
    }

    public void fovChanged() {
        updateHUD();
    }

    /**
     * Each entry is a "1" or "0" flag followed by a button id, and entries are separated by ";".
     * Editions not listed get an empty string.
     */
    public String getDefaultToolbarBtnOrder() {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
            return "1" + getString(R.string.searchBtnId) + ";" + "0" + getString(R.string.infoBtnId) + ";"
                    + "0" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.selectionBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.observeBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.scopeBtnId) + ";"
                    + "0" + getString(R.string.focuserBtnId) + ";"
                    + "1" + getString(R.string.tonightBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.calendarBtnId) + ";"
                    + "1" + getString(R.string.shareBtnId) + ";"
                    + "1" + getString(R.string.liveskyBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else if (SKY_SAFARI_LITE) {
            return "1" + getString(R.string.apolloMissionsBtnId) + ";"
                    + "1" + getString(R.string.cosmosCollectionBtnId) + ";"
                    + "1" + getString(R.string.searchBtnId) + ";"
                    + "0" + getString(R.string.infoBtnId) + ";"
                    + "0" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.selectionBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.tonightBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.calendarBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else if (SKY_PORTAL) {

            return "1" + getString(R.string.searchBtnId) + ";"
                    + "1" + getString(R.string.infoBtnId) + ";"
                    + "1" + getString(R.string.centerBtnId) + ";"
                    + "1" + getString(R.string.settingsBtnId) + ";"
                    + "1" + getString(R.string.compassBtnId) + ";"
                    + "1" + getString(R.string.scopeBtnId) + ";"
                    + "1" + getString(R.string.focuserBtnId) + ";"
                    + "1" + getString(R.string.timeflowBtnId) + ";"
                    + "1" + getString(R.string.nightVisionBtnId) + ";"
                    + "1" + getString(R.string.helpBtnId);
        } else {
            return "";
        }
    }

    /**
     * Reads up to 100 characters as UTF-8, trims whitespace and matches the header prefix. It
     * returns "" for unknown, empty or unreadable content, because IOException is swallowed.
     */
    private String getFileType(Uri fileUri) {
        // Determine the file type from the start of the file's contents
        String fType = "";
        try {
            InputStream istream = getContentResolver().openInputStream(fileUri);
            InputStreamReader reader = new InputStreamReader(istream, "UTF-8");
            char[] fTypeStrArray = new char[100];
            int numChars = reader.read(fTypeStrArray); // Returns the number actually read, or -1 at end of stream
            String fTypeStr = new StringBuilder().append(fTypeStrArray, 0, Math.max(numChars, 0)).toString().trim();
            if (fTypeStr.startsWith("SkySafariSettingsVersion")) fType = ".skyset";
            else if (fTypeStr.startsWith("SkySafariObservingListVersion"))
                fType = ".skylist";
            reader.close();
            istream.close();
        } catch (IOException e) {
        }
        return fType;
    }

    /**
     * Returns the first space-separated word of the button text, for example "10x" from "10x
     * speed". Empty text gives "", as does any edition not listed.
     */
    public String getTimeFlowMultiplierStr() {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STARRY_NIGHT_EDU || STAR_SEEK || STELLA_ACCESS || SKY_WEEK) {
            String timeFlowStr = "";
            String[] timeFlowStrParts = timeFlowMultiplierBtn.getText().toString().split(" ");
            if (timeFlowStrParts.length > 0) {
                timeFlowStr = timeFlowStrParts[0];
            }
            return timeFlowStr;
        } else {
            return "";
        }
    }

}
