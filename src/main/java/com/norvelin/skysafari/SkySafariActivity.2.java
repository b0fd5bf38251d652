package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener,
        ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback

{

    public static SkySafariActivity currentInstance;

    View timeFlowView, scopeControlView;
    ScopeController scopeController;
    RelativeLayout mainContentView;

    Settings settings;
    ImageButton currentListBtn;
    ProgressDialog progressDialog;
    ChartView chartView;
    boolean compassOn;

    // Where we store the Telescope communications log
    private String telComLog;
    // Keep track of whether we are in the process of connecting
    // a telescope (after trying to connect).
    boolean connectingScope;
    SkyBox skyBox;

    // Fade the HUD views (time flow, scope control, slew rate panel, current list button)
    // to the given opacity.
    private void adjustViewVisibilityForMenu(float opacity) {
        // Each view is checked on its own because any of them may not exist. All fades take 500
        // ms.
        if (timeFlowView != null)
            timeFlowView.animate().alpha(opacity).setDuration(500);
        if (scopeControlView != null)
            scopeControlView.animate().alpha(opacity).setDuration(500);
        if ((scopeController != null) && (scopeController.getSlewRatePanel() != null))
            scopeController.getSlewRatePanel().animate().alpha(opacity).setDuration(500);
        if (currentListBtn != null)
            currentListBtn.animate().alpha(opacity).setDuration(500);
    }

    public void alignScope() {

        SkyObject object = SkyChart.getSelectedObject();
        if (object == null)
            return;
        // The ephemeris is computed first so the direction read below is current.
        SkyChart.computeObjectEphemeris(object.cSkyObjectPtr);

        MutableDouble x = new MutableDouble();
        MutableDouble y = new MutableDouble();
        MutableDouble z = new MutableDouble();

        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        object.getDirection(object.cSkyObjectPtr, x, y, z);
        // Turns the direction vector into RA and Dec for the telescope call. The null means the
        // third output is not wanted.
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);

        int code = Telescope.alignTelescope(ra.value, dec.value);
        // Any nonzero code shows the failure alert. A code not listed below gets an empty message.
        if (code != 0) {
            String message = "";
            if (code == -0x012) {
                message = getString(R.string.skysafari_tel_scopenotsupported);
            }
            if (code == -0x013)
                message = getString(R.string.skysafari_tel_erroraligncoordinates);

            if (code == -0x014)
                message = getString(R.string.skysafari_tel_erroraligntarget);

            if (code == -0x015)
                message = getString(R.string.skysafari_tel_errorscoordinatesinvalid);

            // -0x016 shares the invalid-coordinates message with -0x015.
            if (code == -0x016)
                message = getString(R.string.skysafari_tel_errorscoordinatesinvalid);

            if (code == -0x018)
                message = getString(R.string.skysafari_tel_erroralignmenttooclose);

            if (code == -0x019)
                message = getString(R.string.skysafari_tel_erroralignmenttoofar);

            if (code == -0x01a)
                message = getString(R.string.skysafari_tel_erroralignmentrmserror);

            Utility.showAlert(this, getString(R.string.skysafari_tel_commandfailure), message, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);

        }

        // if Aux now, save this
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
            if (scopeController != null)
                scopeController.saveCelestronAuxAlignmentFile();
        }

    }

    //
    // Align when the user taps "align" on a telescope.  A confirmation dialog
    // is shown before aligning.
    //
    public void alignScopeWithConfirm() {


        int tt = settings.getScopeType();
        boolean scopeTypeHasEncoders = false;
        // Encoder scopes are every type from TANGENT_BBOX through TAKAHASHI_SUPER_NAVIGATOR
        // inclusive, plus SITECH_CONTROLLER, so this depends on the order of the ScopeType values.
        if (((tt >= ScopeType.TANGENT_BBOX) && (tt <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)) || (tt == ScopeType.SITECH_CONTROLLER))
            scopeTypeHasEncoders = true;

        int numAlignmentStars = Telescope.getEncoderAlignmentStarCount();
        String alignStarName = SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);
        String alignTitle = getString(R.string.skysafari_tel_align);
        String neutralTitle = getString(R.string.generic_app_cancel);

        if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            String neutralCalibrateTitle = null;
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int ceType = settings.getScopeCEAlignmentType();
                        // StarSense alignment types 3, 4 and 5 add the star through the Aux
                        // StarSense call behind a spinner. Any other type takes the plain
                        // alignScope path.
                        if ((ceType == 3) || (ceType == 4) || (ceType == 5)) {
                            progressDialog = new ProgressDialog(SkySafariActivity.this);
                            progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                            progressDialog.setMessage(getString(R.string.generic_app_aligningsuspensiondots));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            Utility.colorizeDialog(progressDialog);
                            Telescope.celestronAuxStarSenseAlignAdd();
                        } else {
                            alignScope();
                        }
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Calibrate

                        MutableDouble x = new MutableDouble();
                        MutableDouble y = new MutableDouble();
                        MutableDouble z = new MutableDouble();

                        MutableDouble ra = new MutableDouble();
                        MutableDouble dec = new MutableDouble();

                        SkyObject object = SkyChart.getSelectedObject();
                        // Nothing is selected, so calibration stops before the spinner is shown.
                        if (object == null)
                            return;

                        progressDialog = new ProgressDialog(SkySafariActivity.this);
                        progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                        progressDialog.setMessage(getString(R.string.generic_app_calibratingsuspensiondots));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        Utility.colorizeDialog(progressDialog);

                        SkyChart.computeObjectEphemeris(object.cSkyObjectPtr);
                        object.getDirection(object.cSkyObjectPtr, x, y, z);
                        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
                        // The StarSense calibrate call takes float RA and Dec, so the double
                        // results are narrowed here.
                        Telescope.celestronAuxStarSenseCalibrate((float) ra.value, (float) dec.value);

                    }
                }
            };

            String msg;
            // Up to 9 stars a further one can be added. At 10 or more the Align button is left off
            // (alignTitle is null), leaving Cancel only.
            if (numAlignmentStars < 10) {

                if (settings.getScopeCEAlignmentType() == 3) {
                    // The argument list must match the placeholders in the joined strings. Type 3
                    // takes the star number and the name, types 4 and 5 take the name twice, and
                    // the default starts with the name. numAlignmentStars + 1 is the star being
                    // added, so 3 existing gives 4.
                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper2) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper2) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);
                } else if (settings.getScopeCEAlignmentType() == 4) {
                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);
                } else if (settings.getScopeCEAlignmentType() == 5) {

                    msg = String.format(getString(R.string.skysafari_tel_tapalignhelper1) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            numAlignmentStars + 1, alignStarName, alignStarName);
                    neutralCalibrateTitle = getString(R.string.generic_app_calibrate);

                } else {

                    msg = String.format(getString(R.string.skysafari_tel_tapalignnewalignment) +
                                    getString(R.string.skysafari_tel_centeredeyepiecehelper),
                            alignStarName, numAlignmentStars + 1, alignStarName);
                }

            } else {
                msg = getString(R.string.skysafari_tel_maximumalignmentsreached);
                alignTitle = null;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            builder.setMessage(msg);
            // Cancel shares the listener, which ignores BUTTON_NEGATIVE, so the dialog just
            // closes.
            builder.setNegativeButton(neutralTitle, onClickListener);

            if (alignTitle != null)
                builder.setPositiveButton(alignTitle, onClickListener);
            if (neutralCalibrateTitle != null)
                builder.setNeutralButton(neutralCalibrateTitle, onClickListener);

            AlertDialog d = builder.create();
            d.show();
            Utility.colorizeDialog(d);
        } else {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        alignScope();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Restart alignment: clear encoder alignment first, then align
                        int scopeType = settings.getScopeType();
                        // Only encoder scopes have an encoder alignment to clear. Other types go
                        // straight to aligning.
                        if (((scopeType >= ScopeType.TANGENT_BBOX) && (scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)) || (scopeType == ScopeType.SITECH_CONTROLLER))
                            Telescope.resetEncoderAlignment();
                        alignScope();
                    }
                }
            };

            String msg = String.format(getString(R.string.skysafari_tel_alignareyousure), alignStarName);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            builder.setMessage(msg);
            builder.setNegativeButton(neutralTitle, onClickListener);
            builder.setPositiveButton(alignTitle, onClickListener);
            // Restart is offered only to encoder scopes that already hold at least one alignment
            // star.
            if (scopeTypeHasEncoders && (numAlignmentStars > 0))
                builder.setNeutralButton(R.string.skysafari_tel_restartalignment, onClickListener);

            AlertDialog d = builder.create();
            d.show();
            Utility.colorizeDialog(d);
        }

    }

    /**
     * Call whenever the center of the chart changes so we can update HUDs, where needed
     */
    public void centerCoordsChanged() {
        updateHUD();
    }

    //
    // Select the given object and center it on the chart (or show the
    // leader graphic when tracking or the compass is on).
    //
    public void centerObject(SkyObjectID soid, boolean animate) {

        // Read before the selection changes. With no skyBox, tracking counts as off.
        boolean trackingIsOn = (skyBox != null) ? skyBox.isTrackingActive() : false;
        SkyChart.setSelectedObject(soid);
        updateSelectedObject();


        if (trackingIsOn) {

            // The leader is shown only while the sky box is aligned with the camera.
            if (skyBox.alignedWithCamera()) {
                SkyChart.showSelectedObjectLeader(true);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Auto zoom defaults to on, and the fake plate solve flag to off.
            boolean autoZoomEnabled = sharedPreferences.getBoolean("SkyBoxAutoZoomKey", true);
            if (autoZoomEnabled) {
                SkyChart.setSkyBoxAutoZoom(true);
            }

            boolean usingFakePlatesolve = sharedPreferences.getBoolean("SkyBoxFakePlateSolveKey", false);
            SkyBoxCameraUtility.showStatusWithDemoMode(getString(R.string.SkyBoxStatusFollowDirectionArrows), usingFakePlatesolve);

        } else if (compassOn) {
            // With the compass on, show the "leader graphic" instead of panning
            SkyChart.showSelectedObjectLeader(true);
        } else if (settings.isShowAnimation() && animate) {
            // The pan animates only when both the animation setting and the caller ask for it.
            chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), true);
        } else {
            // No animation, but still pan
            chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), false);
        }

        // The HUD is refreshed after the next draw so it reflects the new chart position.
        updateHUDAfterDraw();
        chartView.setNeedsDisplay();

    }

    // Center the currently selected object, with animation.
    public void centerSelectedObject() {

        centerObject(SkyChart.getSelectedObjectID(), true);
    }

    private void checkForAnnouncement() {
        String url = null;
        if (SKY_SAFARI_LITE)            url = "https://app-vendor.example/updates/skysafari6/android/announcement.txt";
        else if (SKY_SAFARI_PLUS)       url = "https://app-vendor.example/updates/skysafari6plus/android/announcement.txt";
        else if (SKY_SAFARI_PRO)        url = "https://app-vendor.example/updates/skysafari6pro/android/announcement.txt";
        else if (STARRY_NIGHT_COL)      url = "https://app-vendor.example/updates/starrynightcol/android/announcement.txt";
        else if (STARRY_NIGHT_HS)       url = "https://app-vendor.example/updates/starrynighths/android/announcement.txt";
        else if (STARRY_NIGHT_MS)       url = "https://app-vendor.example/updates/starrynightms/android/announcement.txt";
        else if (SKY_PORTAL)            url = "https://app-vendor.example/updates/skyportal/android/announcement.txt";
        else if (STAR_SEEK)             url = "https://app-vendor.example/updates/starseek5/android/announcement.txt";
        else if (STELLA_ACCESS)         url = "https://news.app-vendor.example/announcements/stellaaccess/android/announcement.txt";
        else if (SKY_BOX)               url = "https://news.app-vendor.example/announcements/starsense/android/announcement.txt";

        // Builds not listed above leave url null and check for no announcement.
        if (url != null) {
            AnnouncementChecker checker = new AnnouncementChecker(this);
            checker.urlStr = url;
            checker.execute();
        }
    }

    private void checkForExpiration() {
        final int expYear = 2016;
        final int expMonth = 7;
        final int expDay = 15;

        // The GregorianCalendar month argument counts from 0, so expMonth is one less than the
        // calendar month number.
        GregorianCalendar cal = new GregorianCalendar(expYear, expMonth, expDay);

        Date expDate = cal.getTime();

        if (new Date().after(expDate)) {

            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SkySafariActivity.this.finish();
                }
            };

            String expMsg = String.format(getString(R.string.skysafari_tel_versionexpired), appName());
            // Dismissing this alert finishes the activity, so an expired build cannot be used past
            // the alert.
            Utility.showAlert(this, getString(R.string.generic_app_expired), expMsg, null).setOnDismissListener(listener);

        }
    }


    public void cleanUpTempFiles() {

        // remove all "temp" files in this directory (if any)
        File f = new File(Utility.getDocsDir());
        for (File ff : f.listFiles()) {
            String fnm = ff.getName();
            // Any name starting with "temp" is removed, but only at the top level of the documents
            // folder. A failed delete is not reported.
            if (fnm.startsWith("temp")) {
                ff.delete();
            }
        }

    }

    public void configureToolbar() {

        // These builds keep their toolbar as is, but still get layout and color below.
        if (!PLUTO_SAFARI && !SKY_BOX) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to the default order when no customization has been saved.
            String buttonOrder = sp.getString("ToolbarCustomization", currentInstance.getDefaultToolbarBtnOrder());
            // Entries are separated by ';', each a leading '1' (shown) or '0' (hidden) followed by the button tag
            String[] buttonOrderList = null;
            if (buttonOrder != null)
                buttonOrderList = buttonOrder.split(";");

            ViewGroup toolbar = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
            // Cleared first so that calling this again rebuilds the bar instead of adding
            // duplicate buttons.
            toolbar.removeAllViews();
            if (buttonOrderList != null) {
                for (int j = 0; j < buttonOrderList.length; j++) {
                    String curButtonTag = buttonOrderList[j];
                    if (curButtonTag.length() > 0) {
                        // The first character is the shown/hidden flag and the rest is the button
                        // tag. "1foo" looks up "foo" and adds it; "0foo" is skipped.
                        Button btt = toolbarButtonWithTag(curButtonTag.substring(1));
                        if (btt != null) {
                            // A button whose alpha is 0 is never added, even when its entry is
                            // marked "1".
                            if ((btt.getAlpha() != 0) && (curButtonTag.startsWith("1"))) {
                                toolbar.addView(btt);
                                btt.setVisibility(View.VISIBLE);
                                // A zero-width spacer with weight 1 follows each shown button, so
                                // the buttons spread evenly across the bar.
                                toolbar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                            }
                        }

                    }
                }
            }
        }

        layoutToolbar();
        adjustToolbarColor();
    }

    public void connectScope() {
        // Set before updateScopeController so the controller already sees the connect as in
        // progress.
        connectingScope = true;
        if (scopeController != null)
            scopeController.updateScopeController();

        if (settings.isScopeSaveLogFile()) {
            File docDir = Utility.getExternalStorageDirForSkySafari();
            GregorianCalendar cal = new GregorianCalendar();
            cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1. Every field is zero-padded, so a first
            // month at 9:05:07 gives "-01-" for the month and "09-05-07" for the time, and the
            // names sort by time.
            String logname = String.format("%d-%02d-%02d-%02d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            telComLog = String.format("%s/SkySafariScopeLog-%s.txt", docDir.getAbsolutePath(), logname);
        } else {
            // An empty path is what is handed on when logging is off. The connecting thread reads
            // telComLog after this method returns, so it must be set before the thread starts.
            telComLog = "";
        }

        Runnable R = new Runnable() {
            public void run() {
                startConnectingScope();
            }
        };

        // The connect runs on its own thread so the UI thread is not held while the scope answers.
        // connectScope returns at once.
        Thread connectThread = new Thread(R);
        connectThread.start();
    }


    // Create the documents directories; if any of them is missing and an older
    // copy of our directory exists in external storage, migrate files from it first.

    private void createDocumentsDir() {

        String ourDirName = appExternalStorageName();
        // Every '6' in the name becomes '5', so "Name6" gives "Name5". A name with no '6' is left
        // unchanged and then matches ourDirName.
        String nonCompatDirName = ourDirName.replace("6", "5");
        File dir = Utility.getExternalStorageDirForSkySafari();
        dir.mkdir();
        File settingsDir = Utility.savedSettingsDir();
        File panoramasDir = Utility.panoramasDir();
        File skyImagesDir = new File(Utility.localSkyImagesDirectory());
        File oldDir = new File(Environment.getExternalStorageDirectory(), ourDirName);

        // Migration runs only when at least one of the three folders is missing and the old folder
        // exists. It happens before the mkdir calls below, which would otherwise make the folders
        // look present.
        if (!settingsDir.exists() || !panoramasDir.exists() || !skyImagesDir.exists()) {
            if (oldDir.exists()) {
                migrateFilesFrom(oldDir);
            }
        }

        // Only settings and panoramas are created here. The sky images folder is not.
        settingsDir.mkdir();
        panoramasDir.mkdir();

        File legacyDir = new File(Environment.getExternalStorageDirectory(), nonCompatDirName);
        if (!ourDirName.equals(nonCompatDirName) && (legacyDir.exists())) {
            dir.exists();
        }

    }

    // Create an observation of the selected object and, once it is saved,
    // show it in an ObservationFragment.

    public void createNewObservation() {
        // Does nothing when Parse is not in use.
        if (!SCParse.doesParse())
            return;

        SkyObjectID objectToObserve = SkyChart.getSelectedObjectID();

        SkyObjectHashMap sohm = SkyObjectHashMap.createWithSkyObjectID(objectToObserve);
        ObservingList obsList = ObservingListsMgr.getHighLightedList();

        // Only attach the observation to the highlighted list if the object is in it
        if ((obsList == null) || (!obsList.contains(sohm)))
            obsList = null;

        final SkyObjectObservation finalSkyObjectObservation = createNewObservationFor(sohm, obsList);

        // A final copy for the save callback, since obsList is reassigned above.
        final ObservingList listForObservation = obsList;
        showActivity(true);
        UserData.currentUserData().addObject(finalSkyObjectObservation, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The activity indicator is hidden on both success and failure.
                showActivity(false);
                if (e == null) {
                    ObservationFragment f = new ObservationFragment();
                    f.currentObservation = finalSkyObjectObservation;
                    CommonFragment.addFragment(f, R.id.mainContentView);


                    // Refreshed only if the list is still highlighted when the save completes,
                    // since the highlight may change while the save runs.
                    if ((listForObservation != null) && (SkySafariActivity.isListHighlighted(listForObservation.getListName()))) {
                        currentInstance.refreshHighlightedList();
                    }

                } else {

                    String errTitle = getString(R.string.observingList_createObservationAlertTitle);
                    String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectToObserve, SkyObject.kObjectNameStyleCatalogThenCommon);

                    // The Parse error text follows a blank line after the object name.
                    String errMsg = String.format(getString(R.string.observingList_cantCreateObservation), objectName) + "\n\n" + e.getLocalizedMessage();
                    Utility.showAlert(SkySafariActivity.this, errTitle, errMsg, null);
                }
            }
        });

    }
}
