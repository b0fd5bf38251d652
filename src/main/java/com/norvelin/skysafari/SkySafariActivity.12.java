package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.onesignal.OneSignal;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserDataListener;

public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {

    public static FocuserControlFragment focuserControlFragment;
    /**
     * Static, so the end of a calibration is still noticed if the activity is recreated
     * mid-calibration.
     */
    private static boolean sFocuserWasCalibrating = false;
    /**
     * Time of the last repeated move command; 0 when not moving.
     */
    private long lastMoveTick ;
    ChartView chartView;
    ScopeController scopeController;
    boolean connectingScope;
    boolean slewToChartCenter;
    SkyBox skyBox;
    TextView centerCoordsLabel;
    TextView fovLabel;
    ProgressDialog progressDialog;
    /**
     * Consecutive failed telescope reads.
     */
    private int failedUpdates;
    Settings settings;
    TextView locationLabel;
    private boolean oneSignalUpdated;
    Button cosmosCollectionBtn;
    SelectableTimeLabel timeFlowTimeLabel;

    Button skyBoxInfoBtn;




    /**
     * Writes the centre coordinates and field of view to the HUD labels, or clears them when the
     * HUD is off.
     */
    public void updateHUD() {
        String coordsString = "";
        String fovString = "";

        // SkyBox mode returns before the orbit-mode update as well.
        if (SkySafariActivity.SKY_BOX) {
            //don't do anything
            return;
        }

        if (settings.isShowHUDAlways()) {
            int coords = SkyChart.getCoordinates();
            double chartX;
            double chartY;

            chartX = SkyChart.getCenterLongitude();
            chartY = SkyChart.getCenterLatitude();

            double pixelRadialDistance = SkyChart.pixelsToRadians(1.0f);
            pixelRadialDistance = AstroLib.RAD_TO_DEG(pixelRadialDistance);

            if (Constants.PLUTO_SAFARI)
                coordsString = getString(R.string.skysafari_poweredbyskysafari);
            else if (coords == 2 /*alt-az*/) {

                if (SkyChart.getRefraction()) {
                    // Only with refraction on, the refraction angle is added to the altitude
                    // before it is formatted.
                    chartY += AstroLib.AARefractionAngle(chartY, 1010.0, 10.0, true);
                }

                String az = SkyChart.azimuthToCardinalDirection(chartX, true);

                String azString = "", altString = "";

                // 0.016666 degrees is 1/60 degree, one arcminute per pixel. Zoomed out past that,
                // one-decimal degrees are precise enough; zoomed in, the full formatter is used.
                if (pixelRadialDistance > 0.016666666666666666) {
                    azString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartX));
                    altString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartY));

                } else {
                    azString = SkyChart.formatAzimuth(chartX);
                    altString = SkyChart.formatAltitude(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_diraltazformat), az, azString, altString);

            } else if (coords == 1 /*equatorial*/) {

                String raString = "", decString = "";

                if (pixelRadialDistance > 0.016666666666666666) {
                    raString = SkyChart.formatHourAngle(chartX, 2);
                    decString = SkyChart.formatLatitude(chartY, 6);
                } else {
                    raString = SkyChart.formatRightAscension(chartX);
                    decString = SkyChart.formatDeclination(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_radecformat), raString, decString);
            } else {

                String longString = "", latString = "";

                // Zoomed out, ecliptic and galactic both show plain degrees; zoomed in, coordinate
                // system 3 is ecliptic and any other value is galactic.
                if (pixelRadialDistance > 0.016666666666666666) {
                    longString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartX));
                    latString = String.format("%.1f\u00ba", AstroLib.RAD_TO_DEG(chartY));
                } else if (coords == 3 /*ecliptic*/) {
                    longString = SkyChart.formatEclipticLongitude(chartX);
                    latString = SkyChart.formatEclipticLatitude(chartY);
                } else {
                    longString = SkyChart.formatGalacticLongitude(chartX);
                    latString = SkyChart.formatGalacticLatitude(chartY);
                }

                coordsString = String.format(getString(R.string.skysafari_lonlatformat), longString, latString);
            }

            centerCoordsLabel.setText(coordsString);

            double fovx = SkyChart.getWidthAngle();
            double fovy = SkyChart.getHeightAngle();
            fovx = AstroLib.RAD_TO_DEG(fovx);
            fovy = AstroLib.RAD_TO_DEG(fovy);

            // Degrees are used if either axis is at least one degree; otherwise both are shown in
            // arcminutes, e.g. 0.5 x 0.25 degrees becomes 30.0' x 15.0'.
            if (fovx >= 1.0 || fovy >= 1.0) {
                fovString = String.format("%4.1f\u00ba x %4.1f\u00ba", fovx, fovy);
            } else {
                fovx *= 60.0;
                fovy *= 60.0;
                fovString = String.format("%4.1f' x %4.1f'", fovx, fovy);
            }

            fovLabel.setText(fovString);

        } else {
            centerCoordsLabel.setText("");
            fovLabel.setText("");
        }

        // Orbit-mode location text is refreshed even when the HUD is hidden.
        if (SkyChart.inOrbitMode()) {
            updateOrbitModePositionInfo();
        }
    }

    public void updateHUDAfterDraw() {
        // Queued on the renderer instead of called directly, so the HUD matches the frame being
        // drawn.
        final Runnable updateHUDForDraw  = new Runnable() {  //called at time chart is drawn
            @Override
            public void run() {
                updateHUD();
            }
        };

        chartView.renderer.addRunnable(updateHUDForDraw);
    }

    public void updateOneSignalWithParseInfo()
    {
        // Runs at most once per activity instance because of the flag.
        if (SkySafariActivity.hasPush() && SCParse.doesParse() && !oneSignalUpdated) {
            //don't do this if already done once - it shouldn't change
            oneSignalUpdated = true;
            if (SCParseUser.currentUser().getObjectId() != null)
            {
                OneSignal.setExternalUserId(SCParseUser.currentUser().getObjectId());
                // The email is sent only when an object id was sent too.
                if (SCParseUser.currentUser().getEmail() != null)
                {
                    OneSignal.setEmail(SCParseUser.currentUser().getEmail());
                }
            }

        }
    }


    /**
     * Shows distance and offset from the home object; does nothing outside orbit mode.
     */
    public void updateOrbitModePositionInfo() {

        if (!SkyChart.inOrbitMode()) {
            return;
        }

        String objectName = SkyChart.getSkyObjectName(SkyChart.getHomeObject().cSkyObjectPtr, false);
        String latString = SkyChart.formatEclipticLatitude(SkyChart.getHomeOffsetLatitude());
        String longString = SkyChart.formatEclipticLongitude(SkyChart.getHomeOffsetLongitude());
        String distanceString = AstroLib.DistanceString(SkyChart.getHomeOffsetDistance());
        String locString;
        Display display = getWindowManager().getDefaultDisplay();
        Point sz = new Point();
        display.getSize(sz);

        // Only a tablet in landscape has room for the longitude and latitude text.
        if (isRunningOnTablet(this) && sz.x > sz.y) {
            locString = String.format(getString(R.string.skysafari_fromlatlon),
                    distanceString, objectName, longString, latString);
        } else {
            locString = String.format(getString(R.string.skysafari_fromsormay), distanceString, objectName);
        }

        locationLabel.setText(locString);
    }


    /**
     * One telescope poll: reads the position, services the Celestron AUX focuser and StarSense,
     * then updates the chart or counts the failure.
     */
    public void updateScope() {

        if (chartView == null)
            return;
        
        // Locked on the renderer so the telescope position, chart centre and focuser state change
        // only between frames, never while a frame is being drawn.
        synchronized (chartView.renderer) {
            // No polling while a connection is being set up.
            if (Telescope.isTelescopeOpen() && !connectingScope) {
                MutableDouble tRA = new MutableDouble();
                MutableDouble tDec = new MutableDouble();
                // The read result is acted on only after the Celestron AUX focuser and StarSense
                // handling below.
                int err = Telescope.readTelescope(tRA, tDec);

                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    if (Telescope.doesFocusMotor()) {
                        Telescope.celestronAuxFocuserUpdate();

                        if (Telescope.celestronAuxFocuserIsCalibrating()) {
                            sFocuserWasCalibrating = true;

                            // Seeded with the stored position and written back only on status 0,
                            // so a failed read keeps the last known value.
                            MutableInt focPos = new MutableInt(settings.getScopeFocusMotorPosition());
                            int status = Telescope.celestronAuxFocuserGetPosition(focPos);

                            if (status == 0) {
                                settings.setScopeFocusMotorPosition(focPos.value);
                            }

                            //cheat a little to keep the foc log working.

                            settings.setScopeFocusMotorPositionMin(0);
                            settings.setScopeFocusMotorPositionMax(60000);
                        } else {
                            // The static flag makes this branch run once, on the first poll after
                            // calibration ends, to load the real focuser limits in place of the
                            // fixed 0 to 60000 range.
                            if (sFocuserWasCalibrating) //only do this setup the first time after calibration
                            {
                                sFocuserWasCalibrating = false;

                                MutableInt min = new MutableInt(0);
                                // These starting values are what get stored if the call leaves
                                // them unchanged.
                                MutableInt max = new MutableInt(60000);
                                Telescope.celestronAuxFocuserGetMinMaxPositions(min, max);
                                settings.setScopeFocusMotorPositionMin(min.value);
                                settings.setScopeFocusMotorPositionMax(max.value);

                                //for setting up after calibration, so the log focuser works.
                                MutableInt focusPosition = new MutableInt(-1);
                                Telescope.celestronAuxFocuserGetPosition(focusPosition);
                                settings.setScopeFocusMotorPosition(focusPosition.value);


                            } else {
                                MutableInt focPos = new MutableInt(settings.getScopeFocusMotorPosition());
                                int status = Telescope.celestronAuxFocuserGetPosition(focPos);

                                if (status == 0) {
                                    settings.setScopeFocusMotorPosition(focPos.value);
                                }
                            }
                        }

                        // The fragment is static and is refreshed only while it exists.
                        if (focuserControlFragment != null) {
                            focuserControlFragment.refresh();
                        }
                    }

                    //check for status of starsense plate solves and adds.
                    int alignmentType = settings.getScopeCEAlignmentType();

                    // A completed alignment with the mount at rest saves the alignment and ends
                    // the session. Being an else-if, StarSense status is not read on that poll.
                    if (scopeController.getCEVOAlignState() == 9  /*aximAligned*/ &&
                            !Telescope.isTelescopeSlewing()) {
                        scopeController.saveCelestronAuxAlignmentFile();
                        scopeController.disableUIForStarSense(false);
                        disconnectScope();
                        Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);
                    } else if (alignmentType == 4 /*aligntypestarsensegps*/ ||
                            alignmentType == 3 /*aligntypestarsensemanual*/ ||
                            alignmentType == 5 /*aligntypestarsenselearn*/) {

                        Telescope.getStarSenseAlignStatus(ScopeController.curAlignStepObj,
                                ScopeController.curAisCameraStateObj,
                                ScopeController.curAlignGotoStateObj,
                                ScopeController.curStarSenseAlignStateObj,
                                ScopeController.lastPlateCountObj);

                        int roughAlignStep = ScopeController.curAlignStepObj.value;
                        int starSenseCameraState = ScopeController.curAisCameraStateObj.value;
                        int autoGotoState = ScopeController.curAlignGotoStateObj.value;
                        int curStarSenseAlignState = ScopeController.curStarSenseAlignStateObj.value;
                        int curPlateCount = ScopeController.lastPlateCountObj.value;

                        if (starSenseCameraState == 9 &&// startsensealignstatusfinished &&
                                curStarSenseAlignState != 3 &&//align_complete_failed_plate_solve_unknown_reason &&
                                curStarSenseAlignState != 6) /*align_complete_failed_too_few_stars)*/ {

                            //Alignment thinks it's done and it didn't work.
                            //camera busy or in error state

                            //wrap up the failure while we're working on the message.

                            if (progressDialog != null) {
                                // Hidden and cleared before the alert so it doesn't cover it, and
                                // so later branches in this poll skip it.
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            // The last error is read before the alignment is marked complete, and
                            // it picks the message below.
                            int lastError = Telescope.getStarSenseLastError();

                            Telescope.celestronAuxStarSenseAlignComplete();

                            String errMsg = "";

                            switch (lastError) {
                                case 1://starsense_camera_io_error:
                                    errMsg = getString(R.string.skysafari_starsenseerrorcommunicating);
                                    break;
                                case 2: //starsense_too_few_stars:
                                    errMsg = getString(R.string.skysafari_starsensetoofewstars);
                                    break;
                                case 3: //starsense_platesolve_failed:
                                    errMsg = getString(R.string.skysafari_starsensecouldnotplatesolve);
                                    break;
                                default:
                                    errMsg = getString(R.string.skysafari_starsenseunspecifiederror);
                                    break;
                            }

                            Utility.showAlert(this,
                                    getString(R.string.skysafari_operationfailed),
                                    errMsg,
                                    null);

                        }

                        if (curStarSenseAlignState == 11 || curStarSenseAlignState == 12) // align_complete_added_star || align_complete_star_too_far)
                        {
                            // an 'add pointing' star sense operation just completed.

                            if (progressDialog != null) {
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            String title;
                            String message;
                            Telescope.celestronAuxStarSenseAlignComplete();
                            // State 11 means the star was added, so the alignment file is saved
                            // and the new star count reported; state 12 only reports the failure.
                            if (curStarSenseAlignState == 11) {
                                scopeController.saveCelestronAuxAlignmentFile();
                                title = getString(R.string.skysafari_referenceadded);
                                message = String.format(getString(R.string.skysafari_addedstarsensealignment), Telescope.getEncoderAlignmentStarCount());
                            } else {
                                title = getString(R.string.skysafari_addalignfailed);
                                message = getString(R.string.skysafari_alignmentpointingtoolarge);
                            }

                            Utility.showAlert(this, title, message, null);


                        }

                        if (curStarSenseAlignState == 15) /*align_complete_done_calibrating_autoguider*/ {
                            if (progressDialog != null) {
                                progressDialog.hide();
                                progressDialog = null;
                            }

                            TelescopeConfig cfg = new TelescopeConfig();
                            Telescope.getTelescopeConfiguration(cfg);

                            // Newer StarSense units just confirm; older ones show the new centroid
                            // and offer to redo the alignment.
                            if (cfg.telCanDoStarSenseAutoGuiderB) {
                                //this is a new starsense
                                Telescope.celestronAuxStarSenseCalibrateDone();

                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                String title = getString(R.string.skysafari_calibrationcomplete);
                                String message = getString(R.string.skysafari_calibrationcompletemessage);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                break;
                                        }
                                    }
                                };

                                alert.setTitle(title);
                                alert.setMessage(message);
                                alert.setPositiveButton(getString(R.string.generic_app_ok), clickListener);

                                AlertDialog statusAlert = alert.create();
                                statusAlert.show();
                                Utility.colorizeDialog(statusAlert);
                            }
                            else {              //older starsense: offer to redo the alignment

                                MutableInt ncx = new MutableInt();
                                MutableInt ncy = new MutableInt();

                                Telescope.celestronAuxStarSenseCalibrateDone();
                                Telescope.getStarSenseCalibratedCentroid(ncx, ncy);

                                AlertDialog.Builder alert;
                                String title;
                                String message;
                                DialogInterface.OnClickListener clickListener;

                                title = getString(R.string.skysafari_calibrationcomplete);
                                String message1 = getString(R.string.skysafari_newcalibrationcenter);
                                String message2 = getString(R.string.skysafari_newstarsenserequired);
                                message1 += message2;

                                // The format placeholders come from both joined strings, filled
                                // with the centroid just read.
                                message = String.format(message1, ncx.value, ncy.value);

                                clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:

                                                break;

                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Clears the required-calibration flag, starts a new
                                                // alignment, refreshes the controller UI and unlocks
                                                // the chart so the user can slew for the new
                                                // alignment.
                                                Telescope.celestronAuxStarSenseCalibrateDone();
                                                settings.setScopeCEStarSenseCalRequired(false);
                                                Telescope.celestronAuxAlignInit(); //should erase previous alignment

                                                scopeController.connectionChangedB();

                                                scopeController.updateAlignStatus();
                                                scopeController.resetCancelButton();

                                                scopeController.setCENeedsAlignment(true);

                                                scopeController.showSlewButtons();
                                                SkyChart.setTelescopeLocked(false);

                                                break;
                                        }
                                    }
                                };

                                alert = new AlertDialog.Builder(this);
                                alert.setTitle(title);
                                alert.setMessage(message);
                                alert.setNegativeButton(getString(R.string.generic_app_cancel), clickListener);
                                alert.setPositiveButton(getString(R.string.generic_app_ok), clickListener);

                                AlertDialog statusAlert = alert.create();
                                statusAlert.show();
                                Utility.colorizeDialog(statusAlert);
                            }
                        }
                    }
                }

                if (err == 0) {
                    // Any successful read clears the failure count, so only uninterrupted failures
                    // lead to a disconnect.
                    failedUpdates = 0;

                    if (scopeController != null)
                        scopeController.updateScopeController();

                    Telescope.setJulianDate(AstroLib.AACurrentUTC());
                    double ra = Telescope.getTelescopeRA();
                    double dec = Telescope.getTelescopeDec();

                    // Redraws and recentres only when the scope actually moved, so idle polls cost
                    // no redraw.
                    if (ra != SkyChart.getTelescopeRA() || dec != SkyChart.getTelescopeDec()) {
                        SkyChart.setTelescopeRA(ra);
                        SkyChart.setTelescopeDec(dec);

                        // While locked, the chart follows the scope and the HUD coordinates change
                        // with it.
                        if (SkyChart.getTelescopeLocked()) {
                            SkyChart.centerTelescope();
                            centerCoordsChanged();
                        }

                        chartView.setNeedsDisplay();

                        //temma2 and servocat need a repeated move request while moving
                        int type = Telescope.getTelescopeType();

                        if (type == ScopeType.TAKAHASHI_TEMMA2 || type == ScopeType.STELLARCAT_SERVOCAT) {
                            if (scopeController != null) {
                                // Repeats the move command at most once per 1000 ms while moving.
                                // This only runs when the position changed this poll, and a zero
                                // tick lets the next move resend at once.
                                if (scopeController.isMoving() && System.currentTimeMillis() - lastMoveTick > 1000) {
                                    int direction = Telescope.getMotionDirection();

                                    Telescope.moveTelescope(direction, true);
                                    lastMoveTick = System.currentTimeMillis();
                                } else {
                                    lastMoveTick = 0L;
                                }
                            }
                        }
                    }

                } else {
                    failedUpdates++;

                    // Only the third consecutive failed read (1 and 2 are ignored) disconnects and
                    // asks to reconnect; the counter is then cleared so a new connection starts
                    // counting from zero.
                    if (failedUpdates > 2) {
                        disconnectScope();

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        connectScope();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(getString(R.string.skysafari_connectionfailure));
                        alert.setMessage(R.string.skysafari_telescopenotresponding);
                        alert.setNegativeButton(getString(R.string.generic_app_cancel), clickListener);
                        alert.setPositiveButton(getString(R.string.generic_app_connect), clickListener);

                        AlertDialog statusAlert = alert.create();
                        statusAlert.show();
                        Utility.colorizeDialog(statusAlert);

                        Utility.playSound(this, R.raw.scope_error, 1.0f, settings);

                        failedUpdates = 0;
                    }
                }
            }
        }
    }

    public void updateSelectedObject() {
        if (scopeController != null)
            scopeController.updateSelectedObject();

        SkyObject selectedObject = SkyChart.getSelectedObject();

        // The meteor-shower timer runs only while a meteor shower is selected.
        if (selectedObject != null && selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER)
            startMeteorShowerTimer();
        else
            stopMeteorShowerTimer();

        // A new selection cancels any pending slew to the chart centre.
        slewToChartCenter = false;
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        if (SKY_BOX) {
            //update control bar
            String objName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), selID, SkyObject.kObjectNameStyleCommonThenCatalog);

            skyBoxInfoBtn.setText(objName);

            Rect rect = new Rect();
            Paint paint = skyBoxInfoBtn.getPaint();
            float widthNeeded = paint.measureText(objName.toUpperCase());


            //set it width to accommodate text
            ViewGroup.LayoutParams layoutParams = skyBoxInfoBtn.getLayoutParams();
            // Width is the upper-case text width plus 40 dp plus 30 px; e.g. 100 px of text at
            // density 2 gives 100 + 80 + 30 = 210 px.
            layoutParams.width = (int)(widthNeeded +40 * getResources().getDisplayMetrics().density + 20 + 10);

            skyBoxInfoBtn.setLayoutParams(layoutParams);

            boolean tracking = (skyBox != null ? skyBox.isTrackingActive() : false);

            if (tracking) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Auto-zoom defaults to on when the preference was never set; this only turns it
                // on, never off.
                if (prefs.getBoolean("SkyBoxAutoZoomKey", true))
                    SkyChart.setSkyBoxAutoZoom(true);

                // Set 10 s ahead of now for the new target.
                skyBox.lastSelObjTime = (System.currentTimeMillis() + 10000); //reset selection time for the new target object
            }
        }

        // Every selection goes into history, in SkyBox mode too.
        ObjectListMgr.addSkyObjectIDToHistory(selID);
    }

    private void updateTimeFlowString() {
        String dateFormatString = SkyChart.getLocalDateFormat();
        String timeFormatString = SkyChart.getLocalTimeFormat();

        //make time format have seconds in it

        if (timeFormatString.equals("%I:%M %p"))
            timeFormatString = "%I:%M:%S %p";
        else if (timeFormatString.equals("%H:%M"))
            timeFormatString = "%H:%M:%S";

        String text = dateFormatString + " " + timeFormatString;

        text = SkyChart.formatLocalDateTime(text);
        timeFlowTimeLabel.setText(text);

    }

    public void updateUIAfterPurchase() {
        //if user has made the purchase of the cosmos package, hide the collection button and repackage the toolbar

        if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            cosmosCollectionBtn.setVisibility(View.GONE);
            layoutToolbar();
        }
    }

    /**
     * Sensor accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
