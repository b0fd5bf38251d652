package com.norvelin.skysafari;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;

public class SkySafariActivity extends CommonActivity
        implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        PopupWindow.OnDismissListener,
        ObservingListPickedListener,UserDataListener, ElementsDownloaderCallback {


    protected void timeFlowStart() {
        // While time flows, the real-time update timer is stopped so two timers do not both set
        // the date. The first tick runs after 50 ms, and fast drawing stays on until the flow
        // stops.
        if (timeFlowTimerRunning == false) {
            if (settings.isRealTime()) {
                stopUpdateTimer();
            }
            timeFlowTimerRunning = true;
            timeFlowTimer.postDelayed(timeFlowTimerTask, 50);
            SkyChart.setDrawFast(true);
        }
    }

    protected void timeFlowStop() {
        if (timeFlowTimerRunning == true) {
            timeFlowTimerRunning = false;
            timeFlowTimer.removeCallbacks(timeFlowTimerTask);
            // The update timer restarts only if real time is still set when the flow stops.
            if (settings.isRealTime()) {
                startUpdateTimer();
            }
            SkyChart.setDrawFast(false);
        }
    }

    private static int SKY_GUIDE_WIDTH = 286;
    Button centerBtn;
    ChartView chartView;
    RelativeLayout chartViewHolder;
    Button compassBtn;
    boolean compassOn;
    boolean compassOnFromButton;
    ImageButton currentListBtn;
    ImageButton flyInBtn;
    ImageButton flyOutBtn;
    TextView fpsLabel;
    ImageButton homeBtn;
    boolean lastFacingDown;
    double lastSkyBoxHighlightedListSeconds;
    private Sensor magnetometer;
    HorizontalScrollView mainToolbar;
    DisplayMetrics metrics;
    SkyObjectID oldSelectedObjID;
    boolean oldSelectedObjLocked;
    boolean paused;
    View scopeControlView;
    ScopeController scopeController;
    SplitSlewPad scopeLeftSlewPad;
    SplitSlewPad scopeRightSlewPad;
    SplitSlewPad scopeTiltToSlewBtn;
    SensorFusion sensorFusion;
    Settings settings;
    SkyBox skyBox;
    Button skyGuideBtn;
    SkyGuideController skyGuideController;
    LinearLayout skyGuideHolder;
    boolean skyWeekMode;
    long startFacingUpMillis;
    UnderlinedButton timeFlowMultiplierBtn;
    SelectableTimeLabel timeFlowTimeLabel;

    // time flow
    Handler timeFlowTimer;
    boolean timeFlowTimerRunning = false;
    Runnable timeFlowTimerTask;
    private TimeFlowUnitsController timeFlowUnitsController;
    View timeFlowView;
    ImageButton toggleToolbarBtn;
    ArrayList<Button> toolbarBtns;
    boolean viewSettingsMode;
    ImageButton zoomInBtn;
    ImageButton zoomOutBtn;

    public Button toolbarButtonWithTag(String tag){
        // The skyweek tag maps to the calendar button. Returns null when no toolbar button has the
        // tag, and a null tag throws.
        if (tag.equals(getString(R.string.skyweekBtnId))) {
            tag = getString(R.string.calendarBtnId);
        }
        Button displayedBtn = null;
        for (Button btn : toolbarBtns){
            if (tag.equals(btn.getTag())) {
                displayedBtn = btn;
                break;
            }
        }
        return displayedBtn;
    }

    public void toggleCompass(boolean fromButton) {

        // Turning the compass on is refused in orbit mode, but turning it off always works.
        if (compassOn == false && SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.skysafari_compassinorbitmodeerror) + getString(R.string.skysafari_compassorbitreturnearth), null);
            return;
        }

        compassOn = !compassOn;
        staticCompassOn = compassOn;
        centerBtn.setText(getString(compassOn ? R.string.generic_locate : R.string.generic_center));
        registerSensorListeners();
        int res = compassOn ? R.drawable.btn_stop : R.drawable.btn_compass;
        compassBtn.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
        Utility.colorize(compassBtn, true, true);

        // Compass mode unlocks the selected object and the telescope and switches to coordinate
        // system 2, so the sensors drive the view.
        if (compassOn) {
            showHUDIndicator(true);
            SkyChart.setSelectedObjectLocked(false);
            chartView.setNeedsDisplay();

            if (SkyChart.getTelescopeLocked()) {
                SkyChart.setTelescopeLocked(false);
            }

            if (SkyChart.getCoordinates() != 2) {
                SkyChart.setCoordinates(2);
            }
        } else {
            SkyChart.showSelectedObjectLeader(false);
            showHUDIndicator(settings.isShowHUDAlways());
            // compassOnFromButton is cleared only when the compass turns off.
            compassOnFromButton = false;
        }
    }

    private void toggleMeasureFrom() {

        // Measuring from the selected object exists only in these editions.
        if (STARRY_NIGHT_EDU || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
            if (SkyChart.measureFromSelectedObject()) {
                SkyChart.measureFromSelectedObject(false);
            } else {
                SkyChart.measureFromSelectedObject(true);
                SkyChart.setMeasurementTarget(AstroLib.HUGE_VAL(), AstroLib.HUGE_VAL());
            }
            chartView.setNeedsDisplay();
        }
    }

    public void toggleNightVision() {

        // Nothing changes while hideFragments reports that it closed something.
        if (this.hideFragments()) {
            return;
        }

        int appTheme = this.getAppTheme();
        // The theme flips between 3 and 2. Any other current value becomes 3.
        appTheme = (appTheme == 3) ? 2 : 3;
        setAppTheme(appTheme);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("AppTheme", appTheme);
        // commit() writes the preference synchronously before the window tint changes.
        ed.commit();
        this.setWindowTintColor();

        // The rest of the UI is adjusted after a 100 ms delay.
        Utility.runAfterDelay(new Runnable() {

            @Override
            public void run() {
                adjustUIForAppTheme();
            }
        }, 100);
    }

    public void toggleScopeControl(boolean autoShow) {
        // Opening is refused in orbit mode, but closing is always allowed.
        if (scopeControlView.getVisibility() != View.VISIBLE && SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.skysafari_telescopenotinorbitmode) + getString(R.string.skysafari_telescopenotinorbitmessage), null);
            return;
        }

        // The scope panel and the time flow panel are never shown together. Each toggle closes the
        // other first.
        if (timeFlowView.getVisibility() == View.VISIBLE) {
            toggleTimeFlow(false);
        }

        if (this.scopeControlView.getVisibility() != View.VISIBLE) {
            // One ScopeController is created on first show and shared by all three slew pads.
            // onResume runs only at that creation.
            if (scopeController == null) {
                scopeController = new ScopeController(this);
                scopeLeftSlewPad.scopeController = scopeController;
                scopeRightSlewPad.scopeController = scopeController;
                scopeTiltToSlewBtn.scopeController = scopeController;
                scopeController.onResume();
            }

            scopeController.adjustScopeControlColor();
            adjustScopeConnectView();
            scopeControlView.setVisibility(View.VISIBLE);
            settings.setScopeControlVisible(true);

        } else {
            scopeControlView.setVisibility(View.INVISIBLE);
            settings.setScopeControlVisible(false);
        }

        positionChartButtons();
    }

    public void toggleSkyGuide() {

        final View usedSkyGuideView = skyGuideController.skyGuideView;
        if (!skyGuideController.lessonsVisible()) {

            skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

            usedSkyGuideView.setPadding(0, 0, 1, 0);

            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            // The guide panel is 286 units wide, scaled by the display's scaledDensity. At a
            // density of 2.0 it is 572 px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (SKY_GUIDE_WIDTH * outMetrics.scaledDensity), RelativeLayout.LayoutParams.MATCH_PARENT);
            skyGuideHolder.addView(usedSkyGuideView, 0, lp);
            skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide_on, 0, 0);
            Utility.colorize(skyGuideBtn, false, true);

            // This is null when the guide has no settings file. Otherwise it is handed to the
            // media view and loads the guide settings when the media is done.
            Runnable disableRunnable = (!skyGuideController.hasGuideSettings) ? null : new Runnable() {
                @Override
                public void run() {
                    Settings.setGuideSettings(true);
                    File dir = Utility.savedSettingsDir();
                    File file = new File(dir, "[GuideSettings].skyset");
                    settings.readFromFile(file);
                }
            };

            boolean didPlayMedia = false;
            if (skyGuideController.associatedURL != null) {
                if (skyGuideController.associatedURL.endsWith(".png") || skyGuideController.associatedURL.endsWith(".jpg")) {
                    showImageInChart(SkySafariData.SKYSAFARIDATA_PREFIX + skyGuideController.associatedURL, disableRunnable);
                    didPlayMedia = true;
                } else if (skyGuideController.associatedURL.endsWith(".mp4")) {
                    String skyGuideFilePath = Utility.copyOBBFileToTempFile(skyGuideController.associatedURL);
                    playMovieInChart(skyGuideFilePath, disableRunnable);
                    didPlayMedia = true;
                }
            }
            // With no image or movie to show, the guide settings load right away with a fade.
            if (!didPlayMedia && skyGuideController.hasGuideSettings) {
                Settings.setGuideSettings(true);
                File dir = Utility.savedSettingsDir();
                loadSettingsWithFade(new File(dir, "[GuideSettings].skyset").getAbsolutePath(), null);
            }

            if (didPlayMedia) {
                hideButtonsAndTimeFlow();
            }
        } else {
            // If the guide settings are active, restore the current settings before removing the view.
            if (skyGuideController.hasGuideSettings && Settings.isGuideSettings()) {
                Runnable removeView = new Runnable() {
                    @Override
                    public void run() {
                        skyGuideHolder.removeView(usedSkyGuideView);
                    }
                };
                // The guide view stays until the fade to the current settings has finished.
                settings.saveToDefaults();
                Settings.setGuideSettings(false);
                File dir = Utility.savedSettingsDir();
                loadSettingsWithFade(new File(dir, "[CurrentSettings].skyset").getAbsolutePath(), removeView);
            } else {
                chartView.setVisibility(View.VISIBLE);
                removeImageInChart(false);
                removeMovieInChart(false);
                skyGuideHolder.removeView(usedSkyGuideView);
            }
            skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide, 0, 0);
            Utility.colorize(skyGuideBtn, false, true);
        }
        Utility.colorize(skyGuideBtn, true, true);

        skyGuideHolder.requestLayout();
    }

    public void toggleTimeFlow(boolean autoShow) {
        if (scopeControlView.getVisibility() == View.VISIBLE) {
            toggleScopeControl(false);
        }

        // Opening happens only from INVISIBLE, so timeFlowView must never be GONE. If it were,
        // this call would hide it again instead of showing it.
        if (this.timeFlowView.getVisibility() == View.INVISIBLE) {
            updateTimeFlowUnitsBtn();
            updateTimeFlowString();
            timeFlowView.setVisibility(View.VISIBLE);
            settings.setTimeFlowVisible(true);
        } else {
            if (timeFlowUnitsController != null) {
                timeFlowUnitsController.hideTimeFlowUnitsView();
            }
            timeFlowView.setVisibility(View.INVISIBLE);
            settings.setTimeFlowVisible(false);
        }

        positionChartButtons();
    }

    public void toggleTimeFlowUnitsView() {

        if (isTimeFlowUnitsViewVisible()) {
            // Only one of the multiplier button and the time label is underlined at a time.
            timeFlowMultiplierBtn.setDrawUnderline(false);
            timeFlowTimeLabel.setDrawUnderline(true);
            timeFlowUnitsController.hideTimeFlowUnitsView();
            // A new controller is made on each show and dropped on each hide.
            timeFlowUnitsController = null;
        } else {
            timeFlowMultiplierBtn.setDrawUnderline(true);
            timeFlowTimeLabel.setDrawUnderline(false);
            timeFlowUnitsController = new TimeFlowUnitsController(this);
            ViewGroup viewGroup = ((ViewGroup) timeFlowView.getParent());
            timeFlowUnitsController.showTimeFlowUnitsView(viewGroup);
        }

    }

    private void toggleToolbar() {
        Drawable drawable;
        if (mainToolbar.getVisibility() == View.VISIBLE) {
            mainToolbar.setVisibility(View.GONE);
            drawable = this.getResources().getDrawable(R.drawable.toolbar_show);
        } else {
            mainToolbar.setVisibility(View.VISIBLE);
            drawable = this.getResources().getDrawable(R.drawable.toolbar_hide);
        }
        toggleToolbarBtn.setImageDrawable(drawable);

    }

    public void transitionOrbitMode(boolean enterOrbitMode) {
        // The selection and the center (in degrees) are saved before the swap, because leaving
        // orbit mode restores them after swapping back.
        if (enterOrbitMode) {
            oldSelectedObjID = SkyChart.getSelectedObjectID();
            oldSelectedObjLocked = SkyChart.getSelectedObjectLocked();
            settings.setSsSaveDisplayCenterLon(AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude()));
            settings.setSsSaveDisplayCenterLat(AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()));
            settings.swapSSSettings();
            SkyChart.setProjection(3);
            SkyChart.setCoordinates(3);
            // The scope panel and the compass are closed because neither is allowed in orbit mode.
            if (scopeControlView.getVisibility() == View.VISIBLE) {
                toggleScopeControl(false);
            }
            if (compassOn) {
                toggleCompass(false);
            }

            flyInBtn.setVisibility(View.VISIBLE);
            flyOutBtn.setVisibility(View.VISIBLE);
            homeBtn.setVisibility(viewSettingsMode || skyWeekMode ? View.GONE : View.VISIBLE);
            zoomInBtn.setVisibility(View.GONE);
            zoomOutBtn.setVisibility(View.GONE);
            if (!PLUTO_SAFARI) {
                currentListBtn.setVisibility(View.GONE);
            }
        } else {
            settings.swapSSSettings();
            SkyChart.setCenterLatitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLat()));
            SkyChart.setCenterLongitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLon()));

            // The home object is reset to a new SkyObjectID in both the chart and the settings.
            SkyObjectID newSkyObject = new SkyObjectID();
            SkyChart.setHomeObjectID(newSkyObject);
            settings.setHomeObjectID(newSkyObject);

            SkyChart.setProjection(3);

            // With no saved selection, the Sun is selected, unlocked.
            if (SkyObjectID.isNullSkyObjectID(oldSelectedObjID)) {
                SkyObjectID sunSkyObject = new SkyObjectID();
                SkyObjectID.setSunSkyObjectID(sunSkyObject);
                SkyChart.setSelectedObject(sunSkyObject);
                SkyChart.setSelectedObjectLocked(false);
            } else {
                SkyChart.setSelectedObject(oldSelectedObjID);
                SkyChart.setSelectedObjectLocked(oldSelectedObjLocked);
            }
            updateSelectedObject();
            SkyChart.setNeedsComputation(true);
            settings.updateUIAfterReadingSettings(false);
            this.chartView.setNeedsDisplay();

            centerCoordsChanged();
        }
    }

    public void turnCompassOff() {
        if (compassOn) toggleCompass(false);
    }

    public ChartView uninstallChartView() {
        // The caller takes over the returned view, which is no longer in chartViewHolder.
        this.chartViewHolder.removeView(chartView);
        chartView.renderer.shadersID = 0;      // make the renderer reinitialize its shaders
        return chartView;
    }

    private void unregisterSensorListeners() {
        sensorFusion.unregisterListeners();
    }

    public void updateChart() {
        // No chart updates run while paused.
        if (paused) return;

        // The renderer is used as the lock here and in updateForCompass, so the clock step and the
        // sensor step never change the chart state at the same time.
        synchronized (chartView.renderer) {
            if (settings.isRealTime()) {
                boolean horAdjust = (SkyChart.getCoordinates() == 2);
                // This holds only in coordinate system 2 (the one the compass forces) and when one
                // pixel spans under 15 arcseconds. At that zoom the center is saved before the
                // date step and put back after it, so advancing time does not move the view.
                boolean maxZoom = horAdjust && (SkyChart.pixelsToRadians(1.0f) < AstroLib.ARCSEC_TO_RAD(15.0));
                // With an absolute center latitude of pi/2 or more, the save and restore is
                // skipped.
                boolean nearZenith = horAdjust && (Math.abs(SkyChart.getCenterLatitude()) >= Math.PI / 2.0);
                double currentJulianDay = AstroLib.AACurrentUTC();
                XYZ saveCenter = new XYZ();
                if (maxZoom && !nearZenith) SkyChart.getChartCenter(saveCenter);
                setJulianDate(currentJulianDay);
                SkyChart.setNeedsComputation(true);
                if (maxZoom && !nearZenith) {
                    SkyChart.setChartCenter(saveCenter);
                    updateHUD();
                }
            }

            // highlight skyBox object lists if necessary
            if (SKY_BOX) {
                final double currentTimeInSeconds = Utility.currentTimeInSeconds();
                final double secondsDifference = currentTimeInSeconds - lastSkyBoxHighlightedListSeconds;
                // Lists are re-highlighted at most once every 60 seconds. A gap over 3600 seconds
                // forces every list: a gap of 90 s gives a normal pass, 4000 s gives a forced one.
                // The field starts at 0, so the first pass is forced whenever the clock reads
                // above 3600.
                if (secondsDifference > 60.0) {
                    boolean forceAll = secondsDifference > 3600.0;
                    this.highlightSkyBoxObjectList(forceAll);
                    lastSkyBoxHighlightedListSeconds = currentTimeInSeconds;
                }
            }
        }
    }

    public void gravityChanged() {
        // SkyBox builds skip all gravity handling.
        if (SKY_BOX) {
            return;
        }

        if (Telescope.isTelescopeOpen() && scopeController.isTiltToSlewOn()) {
            scopeTiltToSlewBtn.gravityChanged(sensorFusion);
        }

        // The tilt-to-compass check needs both a magnetometer and initialized accelerometers.
        if (magnetometer == null || sensorFusion.accelerometersInitialized == false) return;

        boolean isConnected = Telescope.isTelescopeOpen();
        boolean facingDown = sensorFusion.isDeviceFacingDown();
        if (facingDown == false) {
            // Zero means the device is not facing up. The start time is taken only on the first
            // call after the device turns up.
            if (startFacingUpMillis == 0) {
                startFacingUpMillis = System.currentTimeMillis();
            }
        } else {
            startFacingUpMillis = 0;
        }

        // The compass turns on only when the device turns from facing down to facing up, and it
        // must stay up for more than 500 ms. It also needs tilt-for-compass set, no telescope
        // connected and no orbit mode.
        if (!compassOn && settings.isTiltForCompass() && !facingDown && lastFacingDown && !isConnected) {
            if (!SkyChart.inOrbitMode() && startFacingUpMillis > 0 &&
                    System.currentTimeMillis() - startFacingUpMillis > 500) {
                toggleCompass(true);
                // lastFacingDown is not updated while the 500 ms wait runs, so the down-to-up
                // change is remembered until the wait ends.
                lastFacingDown = facingDown;
            }
        } else {
            lastFacingDown = facingDown;
        }
    }

    public void updateForCompass() {
        if (!compassOn) return;

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();

        synchronized (chartView.renderer) {
            final int m = 3;

            double[] u = {1.0, 0.0, 0.0};
            double[] v = {0.0, 1.0, 0.0};
            double[] t = {0.0, 0.0, 1.0};

            // xyz is a flat 3x3 matrix whose columns are u, v and t. Row i is (u[i], v[i], t[i]).
            final double[] xyz = {1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};

            if (sensorFusion.hasRotationSensor && sensorFusion.isRotationSensorMatrixValid()) {
                // The source matrix is flat with rows of m = 3 values. Row 0 is negated into v,
                // row 1 goes into u and row 2 into t.
                for (int i = 0; i < m; i++) {
                    v[i] = -sensorFusion.rotationSensorMatrix[i];
                    u[i] = sensorFusion.rotationSensorMatrix[i + m];
                    t[i] = sensorFusion.rotationSensorMatrix[i + 2 * m];
                }
            } else {
                for (int i = 0; i < m; i++) {
                    v[i] = -sensorFusion.smoothedAccMagSensorMatrix[i];
                    u[i] = sensorFusion.smoothedAccMagSensorMatrix[i + m];
                    t[i] = sensorFusion.smoothedAccMagSensorMatrix[i + 2 * m];
                }
            }
            xyz[0] = u[0];
            xyz[1] = v[0];
            xyz[2] = t[0];
            xyz[3] = u[1];
            xyz[4] = v[1];
            xyz[5] = t[1];
            xyz[6] = u[2];
            xyz[7] = v[2];
            xyz[8] = t[2];

            int rotation = d.getOrientation();
            // Every case passes the negated third row of xyz first. The other two rows are swapped
            // and signed to follow the screen rotation. Any other value leaves the chart center
            // unchanged.
            switch (rotation) {
                case Surface.ROTATION_0:       //   0
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], -xyz[0], -xyz[1], -xyz[2], xyz[3], xyz[4], xyz[5]);
                    break;
                case Surface.ROTATION_90:      //  90
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], xyz[3], xyz[4], xyz[5], xyz[0], xyz[1], xyz[2]);
                    break;
                case Surface.ROTATION_180:     // 180
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], xyz[0], xyz[1], xyz[2], -xyz[3], -xyz[4], -xyz[5]);
                    break;
                case Surface.ROTATION_270:     // 270
                    SkyChart.setChartCenterFromMatrix(-xyz[6], -xyz[7], -xyz[8], -xyz[3], -xyz[4], -xyz[5], -xyz[0], -xyz[1], -xyz[2]);
                    break;
            }
        }
        centerCoordsChanged();
        chartView.setNeedsDisplay();
    }

    public void updateForGyros() {
        if (SKY_BOX && skyBox != null) {
            skyBox.processMotion(this);
        }
    }

    public void updateFPS(float fps) {
        // One decimal place: 59.94 shows as "FPS: 59.9".
        fpsLabel.setText(String.format("FPS: %.1f", fps));
    }
}
