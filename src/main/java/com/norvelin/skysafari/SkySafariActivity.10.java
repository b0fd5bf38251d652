package com.norvelin.skysafari;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

public class SkySafariActivity extends CommonActivity implements Constants,
        LoginManager.LoginListener, DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
        PopupWindow.OnDismissListener, ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {
    // Static
    public static SkySafariActivity currentInstance;

    // Members
    Settings settings;

    View timeFlowView;

    ImageButton skyBoxScopeBtn;
    ObjectAnimator skyBoxScopeAnim;

    int timeFlowSign;
    private double lastTimeFlowTime;

    boolean scopeUpdateTimerRunning;
    boolean doingLiveAdjust;
    boolean connectingScope;
    private boolean reconnectScope;
    Random rand;

    /**
     * Static, so it is shared across activity instances. The Astro-Physics dialog listener also
     * writes it after startConnectingScope has returned.
     */
    private static int telError = 0;
    private String telComLog;
    boolean slewToChartCenter;

    Handler updateTimer;
    private boolean firstChar = true;
    private boolean trailingPeriod = false;
    // The default decimal separator (based on locale).
    private char decimalSeparator;
    boolean paused;

    boolean updateTimerRunning;

    Runnable updateTimerTask;

    Handler scopeUpdateTimer;
    Runnable scopeUpdateTimerTask;

    Handler meteorShowerTimer;
    boolean meteorShowerTimerRunning;
    Runnable meteorShowerTimerTask;

    TextView dateTimeLabel;
    SelectableTimeLabel timeFlowTimeLabel;

    {
        // The separator is read once, from the default locale, when the activity is created.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        rand = new Random();
        slewToChartCenter = false;
    }

    ChartView chartView;

    public int slewScope() {
        // The Sun warning applies only to a selected object, not to a slew to the chart center.
        // When the dialog is shown, this returns 0 at once and the result of the later slew is not
        // passed back.
        if (!slewToChartCenter && SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID())) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        slewScopeWithoutWarning();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.generic_warning);
            builder.setMessage(R.string.skysafari_viewsundangerous);
            builder.setNegativeButton(getString(R.string.generic_app_cancel), dialogClickListener);
            builder.setPositiveButton(R.string.skysafari_gotosun, dialogClickListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Utility.colorizeDialog(alertDialog);
            return 0;
        } else {
            return (slewScopeWithoutWarning());
        }
    }

    public int slewScopeWithoutWarning() {
        int error;
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();

        MutableDouble y = new MutableDouble();
        MutableDouble x = new MutableDouble();
        MutableDouble z = new MutableDouble();
        if (slewToChartCenter) {
            XYZ xyz = new XYZ();
            SkyChart.getChartCenter(xyz);
            x.value = xyz.x;
            y.value = xyz.y;
            z.value = xyz.z;
        } else {
            SkyObject so = SkyChart.getSelectedObject();
            if (so == null) return (0);
            SkyChart.computeObjectEphemeris(so.cSkyObjectPtr);
            so.getDirection(so.cSkyObjectPtr, x, y, z);
        }
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
        MutableDouble azm = new MutableDouble();
        MutableDouble alt = new MutableDouble();
        Telescope.fundamental2Horizon(ra.value, dec.value, azm, alt);
        // The below-horizon check is done here from the computed altitude, so -19 is set locally
        // and Telescope.slewTelescope is never called for such a target.
        if (alt.value < 0) {
            error = -19;
        } else {
            error = Telescope.slewTelescope(ra.value, dec.value);
        }
        String description;
        if (error == 0) {
            description = null;
            // The go-to sound plays on success only when there is no real telescope.
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE) {
                Utility.playSound(this, R.raw.scope_go_to, 1.0f, settings);
            }
        } else if (error == -18) {
            description = getString(R.string.skysafari_scopecommandnotsupportederror);
        } else if (error == -19) {
            description = getString(R.string.skysafari_scopeslewbelowhorizonerror);
        } else if (error == -20) {
            description = getString(R.string.skysafari_scopeslewoutofreachcoord);
        } else if ((error == -21) || (error == -22)) {
            description = getString(R.string.skysafari_scopeslewcoordinvalid);
        } else description = null;
        if (description != null) {
            Utility.showAlert(this, getString(R.string.skysafari_tel_commandfailure), description, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }
        return (error);
    }

    public void startConnectingScope() {
        boolean isDaylightTime;
        int scopeType;
        double longitude;
        double latitude;
        double JD;
        double tz;
        double tzWithDST;
        int hError;
        long ipAddress, deviceAddress;
        String detectedHost;
        longitude = SkyChart.getLongitude();
        latitude = SkyChart.getLatitude();
        JD = SkyChart.getJulianDate();
        tz = SkyChart.getTimeZone();
        isDaylightTime = SkyChart.isDaylightTime();
        // The zone given to Telescope is shifted by 1/24 for daylight time, one hour when the zone
        // is held in days. setTimeAndLocation below instead gets the unshifted zone plus the
        // daylight flag.
        if (isDaylightTime) {
            tzWithDST = tz + 1.0 / 24.0;
        } else tzWithDST = tz;
        scopeType = settings.getScopeType();
        Telescope.setLonLatZone(longitude, latitude, tzWithDST);
        Telescope.setJulianDate(JD);
        Telescope.setTelescopeType(scopeType);
        Telescope.setTelescopeMountType(settings.getScopeMountType());
        if (settings.isScopeQueryEncoderTicks()) {
            Telescope.setAzmEncoderStepsPerRev(0);
            Telescope.setAltEncoderStepsPerRev(0);
        } else {
            Telescope.setAzmEncoderStepsPerRev(settings.getScopeRAEncoderTicksPerRev());
            Telescope.setAltEncoderStepsPerRev(settings.getScopeDecEncoderTicksPerRev());
        }
        if (settings.getScopeCommMethod() == 0) {
            Telescope.setTelescopeIPAddress(0);
        } else if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            Telescope.setTelescopeType(ScopeType.CELESTRON_AUX);
            Telescope.setTelescopeMountType(MountType.ALTAZ_GOTO_MOUNT);
            if (settings.isScopeSkyQUseAccessPoint()) {
                detectedHost = Telescope.autoDetectSkyQLink();
                if (detectedHost != null) {
                    ipAddress = GUILib.GHostNameToIPAddress(detectedHost);
                } else {
                    ipAddress = GUILib.GHostNameToIPAddress(settings.getScopeSkyQIPAddress());
                }
            } else ipAddress = GUILib.GHostNameToIPAddress("1.2.3.4");
            Telescope.setTelescopeIPAddress(ipAddress);
            Telescope.setTelescopePort(2000);
            Telescope.keepAlive(true);
        } else {
            ipAddress = GUILib.GHostNameToIPAddress(settings.getScopeCommIPAddress());
            // The saved address holds unless SkyFi auto-detection finds a host, which then
            // replaces it.
            if (settings.isScopeAutoDetectSkyFi()) {
                detectedHost = Telescope.autoDetectSkyFi(settings.getScopeSkyFiName());
                if (detectedHost != null) {
                    deviceAddress = GUILib.GHostNameToIPAddress(detectedHost);
                    ipAddress = deviceAddress;
                }

            }
            Telescope.setTelescopeIPAddress(ipAddress);
            Telescope.setTelescopePort(settings.getScopeCommPortNum());
            Telescope.keepAlive(false);
        }
        Telescope.setTelescopeReadRate(settings.getScopeReadoutRate());
        // This method blocks with sleeps and hands its result back through runOnUiThread, so it
        // runs on a worker thread. Looper.prepare gives that thread a looper, and Android throws
        // if it is called twice on the same thread.
        Looper.prepare();
        long endTime = System.currentTimeMillis() + 1000 * 15;//timeout after 15 seconds
        // A failed open is retried only for NO_TELESCOPE, after clearing address and port, or
        // while reconnecting, once per second. Otherwise the first failure ends the loop. Either
        // way the loop stops once 15 seconds have passed.
        while (true) {
            telError = Telescope.openTelescope(telComLog);
            if (telError == 0) // success
            {
                break;
            }
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE) {
                Telescope.setTelescopeIPAddress(0);
                Telescope.setTelescopePort(0);
            } else if (reconnectScope) {
                Utility.sleep(1000);
            } else {
                break;
            }
            if (System.currentTimeMillis() >= endTime) break;
        }

        if (telError == 0)// success
        {
            if (Telescope.getTelescopeType() == ScopeType.ASTROPHYSICS_GTO) {
                hError = Telescope.testAstroPhysicsGTOCP();
                if (hError == 0) {
                    hError = telError = Telescope.isAstroPhysicsGTOCP4Initialized();
                    // -14 from isAstroPhysicsGTOCP4Initialized means the CP4 still needs
                    // initializing. With no encoder it is initialized with argument 0 without
                    // asking; otherwise the user picks how.
                    if (hError == -14 && Telescope.isAstroPhysicsGTOCPEncoder() == 0)    //error from isAstroPhysicsGTOCP4Initialized; we need to initialize CP4
                    {
                        telError = Telescope.initAstrophysicsGTOCP4(0);
                    } else if (hError == -14) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (currentInstance == null) return;
                                final SkySafariActivity thisActivity = currentInstance;
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // currentInstance is read again at click time because the
                                        // activity that showed the dialog may have been replaced
                                        // by then.
                                        if (currentInstance == null) return;
                                        final SkySafariActivity thisActivity = currentInstance;
                                        // Items 0, 1 and 2 map to init arguments 0, 3 and 4,
                                        // matching the unpark0, unpark3 and unpark4 titles. Item 3
                                        // is Cancel, which disconnects.
                                        if (which == 0) {
                                            telError = Telescope.initAstrophysicsGTOCP4(0);
                                        } else if (which == 1) {
                                            telError = Telescope.initAstrophysicsGTOCP4(3);
                                        } else if (which == 2) {
                                            telError = Telescope.initAstrophysicsGTOCP4(4);
                                        } else {
                                            thisActivity.connectingScope = false;
                                            thisActivity.disconnectScope();
                                        }
                                        if (which <= 3) {
                                            thisActivity.finishConnectingScope();
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                                builder.setTitle(R.string.scope_init_astro_physics_title);
                                String title1 = thisActivity.getString(R.string.scope_unpark0_astro_physics);
                                String title2 = thisActivity.getString(R.string.scope_unpark3_astro_physics);
                                String title3 = thisActivity.getString(R.string.scope_unpark4_astro_physics);
                                final CharSequence[] items = {title1, title2, title3, thisActivity.getString(R.string.generic_app_cancel)};
                                builder.setItems(items, listener);
                                AlertDialog theDialog = builder.create();
                                theDialog.show();
                                Utility.colorizeDialog(theDialog);
                            }
                        });
                        // Returns without posting finishConnectingScope; the dialog's click
                        // listener calls it instead once the user has chosen.
                        return;
                    } else if (hError == 0) {
                        telError = Telescope.unparkAndTrackAstrophysicsGTOCP4();
                    }
                }
            }
        }
        if (telError == 0) {
            // These setup steps run only on a fresh connection, not on a reconnect. Each one
            // overwrites telError, so finishConnectingScope sees only the result of the last step
            // that ran.
            if (!reconnectScope) {
                if (settings.isScopeSendTimeAndLocation()) {
                    Telescope.setTimeAndLocation(JD, tz, isDaylightTime, longitude, latitude);
                }
                if ((scopeType >= ScopeType.MEADE_LX200_CLASSIC) && (scopeType <= ScopeType.MEADE_LX90)) {
                    telError = Telescope.setMeadeHighPrecisionMode(true);
                }
                // The encoder step counts were set to 0 above so the scope would report them. They
                // are saved only if both counts came back nonzero.
                if (settings.isScopeQueryEncoderTicks() && (Telescope.getAzmEncoderStepsPerRev() != 0) && (Telescope.getAltEncoderStepsPerRev() != 0)) {
                    settings.setScopeRAEncoderTicksPerRev(Telescope.getAzmEncoderStepsPerRev());
                    settings.setScopeDecEncoderTicksPerRev(Telescope.getAltEncoderStepsPerRev());
                }
                // Set scope's motion rate
                telError = Telescope.setMotionRate(settings.getScopeMotionRate());

                // Read the scope to get pointing position
                MutableDouble raPtr = new MutableDouble();
                MutableDouble decPtr = new MutableDouble();
                telError = Telescope.readTelescope(raPtr, decPtr);
            }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                finishConnectingScope();
            }
        });
    }

    public void startMeteorShowerTimer() {
        if (meteorShowerTimerRunning == false && meteorShowerTimer != null) {
            meteorShowerTimerRunning = true;
            meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100);
        }
    }

    public void startSkyBoxScopeButtonAnimation() {
        if (skyBoxScopeAnim == null) {
            // Fades alpha between 0.35 and 1 over one second each way, reversing forever. The
            // animator is built once and reused on later starts.
            skyBoxScopeAnim = ObjectAnimator.ofFloat(skyBoxScopeBtn, "alpha", 0.35f, 1.0f);
            skyBoxScopeAnim.setDuration(1000);
            skyBoxScopeAnim.setRepeatCount(ValueAnimator.INFINITE);
            skyBoxScopeAnim.setRepeatMode(ValueAnimator.REVERSE);
        }
        skyBoxScopeAnim.start();
    }

    public void stopSkyBoxScopeButtonAnimation() {
        if (skyBoxScopeAnim != null) skyBoxScopeAnim.end();
    }

    public void startScopeTimer() {
        // The running flag keeps the task from being posted twice. The stop methods only remove
        // callbacks while the flag is set.
        if (scopeUpdateTimerRunning == false && scopeUpdateTimer != null) {
            scopeUpdateTimerRunning = true;
            // The readout rate is in reads per second and must be positive. With integer division,
            // 4 gives a 250 ms delay and 3 gives 333 ms.
            scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
        }
    }

    public void startUpdateTimer() {
        // The update timer is not started while paused. Unlike the other timers, it posts its
        // first run immediately.
        if (updateTimerRunning == false && !paused && updateTimer != null) {
            updateTimerRunning = true;
            updateTimer.post(updateTimerTask);
        }
    }

    public void stopMeteorShowerTimer() {
        if (meteorShowerTimerRunning) {
            meteorShowerTimerRunning = false;
            meteorShowerTimer.removeCallbacks(meteorShowerTimerTask);
        }
    }

    public void stopScopeTimer() {
        if (scopeUpdateTimerRunning) {
            scopeUpdateTimerRunning = false;
            scopeUpdateTimer.removeCallbacks(scopeUpdateTimerTask);
        }
    }

    public void stopTimers(boolean stoppedByUser) {
        // During live adjustment nothing is stopped, so every timer keeps running.
        if (doingLiveAdjust) return;

        if (timeFlowSign != 0) timeFlowStop();
        // The update timer is stopped here only in real-time mode.
        if (settings.isRealTime()) stopUpdateTimer();
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) {
            if (isTelescopeOpen()) {
                stopScopeTimer();
            }
        }
        if (chartView.panTimerRunning) chartView.stopPanToSelectedObject(false);
        if (stoppedByUser) showHUDIndicator(true);
        if (meteorShowerTimerRunning) stopMeteorShowerTimer();
    }

    public void stopUpdateTimer() {
        if (updateTimerRunning) {
            updateTimerRunning = false;
            updateTimer.removeCallbacks(updateTimerTask);
        }
    }

    private void surpriseMe() {
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String highlightedListName = sharedPreferences.getString("HighlightedListName", "");
        if (SCParse.doesParse() && highlightedListName != null && highlightedListName.endsWith(".skylist")) {
            ObservingList observingList = ObservingListsMgr.getHighLightedList();
            ArrayList<SkyObjectObservation> observations = (UserData.currentUserData().getSkyObjectObservationArrayMgr()).getReferencingObjectsInLoadedObjects(observingList);
            if (observingList != null) {
                int listSize = observingList.getSortedObjects().size();
                // Makes up to four random picks per list entry, with repeats possible. If none
                // passes, the selection stays as it was.
                for (int i = 0; i < listSize * 4; i++) {
                    int randIndex = rand.nextInt(listSize);
                    String[] description = new String[1];
                    SkyObjectHashMap skyObjectHashMap = observingList.getSortedObjects().get(randIndex);
                    SkyObjectID soID = skyObjectHashMap.getSkyObjectID();
                    // A pick must differ from the current selection, have no recorded observation
                    // and have a description.
                    if (!SkyObjectID.skyObjectIDsEqual(selID, soID) && (observingList.findObservationForSkyObjectInObservations(skyObjectHashMap, observations) == null) && SkyChart.getSkyObjectDescription(soID, description)) {
                        //object passed the tests; do it!
                        SkyChart.setSelectedObject(soID);
                        centerSelectedObject();
                        showStatusObjectInfo(false);
                        break;
                    }
                }
            }
        } else {
            ObjectList objList = ObjectListMgr.getList(highlightedListName, settings);
            int numOfObjs = objList.count;
            for (int i = 0; i < (numOfObjs * 4); i++) {
                int randIndex = rand.nextInt(numOfObjs);
                String[] soDescription = new String[1];
                SkyObjectID soid = objList.skyObjectIDs[randIndex];
                if (SkyChart.getSkyObjectDescription(soid, soDescription) && !SkyObjectID.skyObjectIDsEqual(selID, soid)) {
                    //object passed the tests; do it!
                    SkyChart.setSelectedObject(soid);
                    centerSelectedObject();
                    showStatusObjectInfo(false);
                    break;
                }
            }
        }
    }

    public void timeDateChanged() {
        // Until settings have loaded, the date label is blanked and nothing else is updated.
        if (settings == null || !settings.isSettingsLoaded()) {
            if (dateTimeLabel != null) dateTimeLabel.setText("");
            return;
        }
        if (!SKY_BOX) {
            String dst;
            dst = SkyChart.formatLocalDateTime(SkyChart.getJulianDate());
            if (dateTimeLabel != null) {
                dateTimeLabel.setText(dst);
            }
            // The telescope's date follows the chart only while no scope is open.
            if (!Telescope.isTelescopeOpen())
                Telescope.setJulianDate(SkyChart.getJulianDate());

            if (timeFlowView.getVisibility() == View.VISIBLE) {
                updateTimeFlowString();
            }
            if (SkyChart.getSelectedObjectLocked()) updateHUDAfterDraw();
        }
        if (ObjectInfoFragment.currentInstance != null) ObjectInfoFragment.currentInstance.timeChanged();
        chartView.setNeedsDisplay();
    }

    /**
     * Returns a time step in days, scaled by the user's multiplier. An index outside the listed
     * cases yields 0. For example, index 9 with multiplier 2 gives 2 × 12 × 29.531 = 708.744 days.
     */
    public double timeFlowAmt(int index) {
        double amt = 0;
        switch (index) {
            case 0:
                amt = 365;
                break;
            case 1:
                amt = 30;
                break;
            case 2:
                amt = 1;
                break;
            case 3:
                amt = 1.0f / 24.0f;
                break;
            case 4:
                amt = 1.0f / 1440.0f;
                break;
            case 5:
                amt = 1.0f / 86400.0f;
                break;
            case 6:
                amt = 0.99726957;
                break; // sidereal day
            case 7:
                // Sidereal month in days.
                amt = 27.321661;
                break;
            case 8:
                // Synodic month in days.
                amt = 29.531;
                break;
            case 9:
                amt = 12 * 29.531;
                break;                // lunar year (12 synodic months)
            case 10:
                amt = 365.25;
                break;            // # of days in Julian year (365.25)
            case 11:
                amt = 365.256363004;
                break;        // # of days in sidereal year (365.256363004)
            case 12:    // saros
            {
                amt = 6585.322;
                break;
            }
            // Index 100 is real time: it returns the days elapsed since the previous call with
            // this index, and 0 on the first call. A call 0.5 s later gives 0.5 / 86400 ≈ 5.8e-6
            // days. Every call moves lastTimeFlowTime forward, so an extra call shortens the next
            // step.
            case 100: {
                double newTime = Utility.currentTimeInSeconds();
                if (lastTimeFlowTime > 0) {
                    amt = (newTime - lastTimeFlowTime) / 86400.0;        // number of seconds in a day
                }
                lastTimeFlowTime = newTime;
                break;
            }
        }
        return (amt * settings.getTimeFlowMultiplier());
    }

    public void timeFlowAmtChanged() {
        adjustTimeFlowBtns();
        SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
        chartView.setNeedsDisplay();
        timeFlowTimeLabel.setSelectedTimeUnit(settings.getTimeFlowIndex());
    }

    public void timeFlowCharacterPressed(char ch) {
        char ch1;
        ch1 = ch;
        String timeFlowStr = getTimeFlowMultiplierStr();
        // Check if it's a control character...
        if (ch1 == 0x08) {
            firstChar = false;
            // Handle backspace
            if (timeFlowStr.length() == 0) {
                // Hmmm, they just hit backspace, but there's nothing to delete. Just play a sound
                Utility.playSound(this, R.raw.select_object, 1.0f, settings);
            } else {
                timeFlowStr = timeFlowStr.substring(0, timeFlowStr.length() - 1);
            }
        } else {
            // Handle a printable character
            if (firstChar) {
                // If it's the first letter pressed, clear the label and set string to just that letter.
                timeFlowStr = String.format("%c", ch1);
                firstChar = false;
            } else {
                String separator = String.format("%c", decimalSeparator);
                if (ch1 == decimalSeparator && timeFlowStr.contains(separator)) {
                    // Don't allow two decimal points.
                    Utility.playSound(this, R.raw.select_object, 1.0f, settings);
                } else {
                    // Records whether the last typed character was the decimal separator.
                    trailingPeriod = ch1 == decimalSeparator;
                    timeFlowStr = timeFlowStr + ch1;
                }
            }
        }
        // The default-locale NumberFormat matches the locale decimal separator used above. If
        // parsing fails, for example on an empty string, the multiplier keeps its last value. "2."
        // parses as 2.
        NumberFormat nf = NumberFormat.getInstance();
        try {
            Number number = nf.parse(timeFlowStr);
            settings.setTimeFlowMultiplier(number.floatValue());
        } catch (ParseException e) {
        }
        updateTimeFlowUnitsBtn(timeFlowStr);
        timeFlowAmtChanged();
    }

    public void timeFlowUnitsChanged(int index) {
        // In SkySafariLite, Week and Portal the time flow multiplier is reset to 1 when the units change
        if ((SKY_SAFARI_LITE || SKY_WEEK || SKY_PORTAL) && settings.getTimeFlowMultiplier() != 1.0f) {
            settings.setTimeFlowMultiplier(1.0f);
        }
        // Index and animation time step change under the renderer lock, so any code that locks the
        // renderer sees both old values or both new ones.
        synchronized (chartView.renderer) {
            settings.setTimeFlowIndex(index);
            updateTimeFlowUnitsBtn();
            SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
            chartView.setNeedsDisplay();
        }
    }
}
