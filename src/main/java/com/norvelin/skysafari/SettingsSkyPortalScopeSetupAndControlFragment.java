/*
 * Builds and drives a settings screen for a Celestron AUX telescope. onCreateView inflates the
 * layout, reads user settings and capability flags from Telescope when a Celestron AUX scope is
 * open, looks up the controls and registers this object as their listener, then hides sections the
 * mount cannot use. onResume copies the cached values into the controls and starts a five-second
 * battery status poll. Clicks and seek-bar drags write into either the app Settings object or the
 * cached UserSettings and set needsSave. onPause stops the poll, sends changes to the telescope
 * when connected, and calls settings.saveToDefaults.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelin.skysafari.scope.CEVOScopeStatus;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;

/**
 * Listener for all controls on this screen. Callbacks tell controls apart by comparing references
 * against the fields below, so a new control needs both a listener registration in onCreateView
 * and a branch in the matching callback.
 */
public class SettingsSkyPortalScopeSetupAndControlFragment extends CustomTitleFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private TextView batteryStatusTV;
    private SeekBar trayLightingSeekBar;
    private TextView trayLightingValueTV;
    private SeekBar mountLightingSeekBar;
    private TextView mountLightingValueTV;

    private Button moveToSwitchesBtn;
    private Button goToHomeBtn;
    private Button setHomeBtn;
    private RadioButton trackingRateSiderealRB;
    private RadioButton trackingRateSolarRB;
    private RadioButton trackingRateLunarRB;
    private RadioButton trackingRateOffRB;
    private CheckBox trackRAOnlyCB;
    private RadioButton alignWithSkyAlignRB;
    private RadioButton alignWithManualAlignRB;
    private RadioButton alignWithEquatorialAlignRB;
    private RadioButton alignWithWedgeAlignRB;
    private RadioButton alignWithStarSenseAutoRB;
    private RadioButton alignWithStarSenseManualRB;
    private RadioButton alignWithStarSenseSinglePointRB;
    private CheckBox alignWithStarSenseWedgeCB;
    private CheckBox alignStarSensePreciseCB;
    private TextView calibrationInfoTV;
    private CheckBox hibernateEnabledCB;
    private SeekBar backlashAltSeekBar;
    private SeekBar backlashAzmSeekBar;
    private TextView backlashAltValueTV;
    private TextView backlashAzmValueTV;

    private RadioButton raAzAxisApproachDefaultRB;
    private RadioButton raAzAxisApproachReversedRB;
    private RadioButton decAltAxisApproachDefaultRB;
    private RadioButton decAltAxisApproachReversedRB;

    private SeekBar slewLimitMinSeekBar;
    private SeekBar slewLimitMaxSeekBar;
    private TextView slewLimitMinValueTV;
    private TextView slewLimitMaxValueTV;

    private CheckBox raSlewLimitEnabledCB;
    private SeekBar raSlewLimitMinSeekBar;
    private TextView raSlewLimitMinValueTV;
    private SeekBar raSlewLimitMaxSeekBar;
    private TextView raSlewLimitMaxValueTV;

    private CheckBox tiltToSlewCB;
    private CheckBox cordWrapEnabledCB;

    /**
     * Seek-bar mapping range for the fast slew rate. The maximum is static and onCreateView
     * overwrites it from the connected scope's fastSlewRateMax, so every later conversion sees the
     * new value, including those in other instances of this fragment.
     */
    private static float FAST_SLEW_RATE_MIN = .25f;
    private static float FAST_SLEW_RATE_MAX = 6.f;
    /**
     * RA slew-limit range, spread across seek-bar steps 0 to 99. For example, step 33 maps to -20
     * + 60 * 33 / 99 = 0.
     */
    private static float RA_SLEW_LIMIT_MIN = -20;
    private static float RA_SLEW_LIMIT_MAX = 40;

    private CheckBox fastSlewRateEnabledCB;
    private SeekBar fastSlewRateSeekBar;
    private TextView fastSlewRateValueTV;

    private SeekBar externalPowerRatingSeekBar;
    private TextView externalPowerRatingValueTV;
    /**
     * External power rating range in amps, shown with two decimals and an A suffix. Step 0 is
     * 2.00A and step 99 is 5.00A.
     */
    private static float EXT_POWER_MIN = 2;
    private static float EXT_POWER_MAX = 5;
    private RadioButton usbChargeModeAutoRB;
    private RadioButton usbChargeModeOnRB;

    private SeekBar raGuideRateSeekBar;
    private TextView raGuideRateValueTV;
    private SeekBar decGuideRateSeekBar;
    private TextView decGuideRateValueTV;

    /**
     * True once something changed that must be written to the telescope. Clicks set it
     * unconditionally, and seek bars set it only when the user made the change. onPause clears it
     * after a save attempt made while connected.
     */
    private boolean needsSave;
    /**
     * Set when onCreateView already took the Settings reference from the activity, so onResume
     * does not fetch it again.
     */
    private boolean skipSettings;
    /**
     * Handler created on the thread that runs onCreateView; it reposts updateTimerTask every 5000
     * ms.
     */
    private Handler updateTimer;
    private Runnable updateTimerTask;
    /**
     * Guards the polling loop. The task reposts itself only while this is true, and the start and
     * stop methods check it to avoid double posting.
     */
    private boolean updateTimerRunning;
    /**
     * Values read from the scope in onCreateView, edited in place by the controls, and handed to
     * storeCelestronUserSettings in onPause.
     */
    private UserSettings userSettings;
    /**
     * Capability flags for the connected mount. buildSections uses them to decide which rows,
     * buttons and alignment options stay visible.
     */
    private TelescopeConfig telescopeConfig;

    /**
     * App-wide settings from SkySafariActivity.currentInstance. They hold the tracking rate,
     * alignment type, slew limits, home position and the other options that onPause passes to
     * celestronOnConnect.
     */
    private Settings settings;

    /**
     * Hides every control the mount cannot use. It must run after all view fields are assigned,
     * since it calls setVisibility on them. The utilities header stays only when at least one of
     * its members survives: the CEVO controls, the move-to-switches button or the GEM home
     * buttons.
     */
    private void buildSections() {
        boolean needsUtilitiesSection = false;

        if (!telescopeConfig.telIsCevoB) {
            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_cevoControls);
            v.setVisibility(View.GONE);
        } else {
            needsUtilitiesSection = true;
        }

        if (!telescopeConfig.telHasSwitchesB) {
            moveToSwitchesBtn.setVisibility(View.GONE);
        } else {
            needsUtilitiesSection = true;
        }

        if (!telescopeConfig.telIsGemB) {
            goToHomeBtn.setVisibility(View.GONE);
            setHomeBtn.setVisibility(View.GONE);
        } else {
            needsUtilitiesSection = true;
        }

        if (!needsUtilitiesSection) {
            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_utilitiesHeader);
            v.setVisibility(View.GONE);
        }

        if (!telescopeConfig.telIsGemB) {
            trackRAOnlyCB.setVisibility(View.GONE);
        }

        // Mounts with either StarSense flag get only the StarSense alignment choices; the sky,
        // manual, wedge and equatorial options are all hidden.
        if (telescopeConfig.telCanDoStarSenseB || telescopeConfig.telCanDoStarSenseAutoGuiderB) {
            alignWithSkyAlignRB.setVisibility(View.GONE);
            alignWithManualAlignRB.setVisibility(View.GONE);
            alignWithWedgeAlignRB.setVisibility(View.GONE);
            alignWithEquatorialAlignRB.setVisibility(View.GONE);

            if (!telescopeConfig.telCanDoWedgeB) {
                alignWithStarSenseWedgeCB.setVisibility(View.GONE);
            }

            // The calibration text shows only with telCanDoStarSenseB, so a mount with only the
            // autoguider flag hides it. onResume checks this visibility before asking the scope
            // for the calibrated centroid.
            calibrationInfoTV.setVisibility(telescopeConfig.telCanDoStarSenseB ? View.VISIBLE : View.GONE);

            if (!telescopeConfig.telCanDoStarSenseAutoGuiderB) {
                alignStarSensePreciseCB.setVisibility(View.GONE);
            }

        } else {
            // Mounts without StarSense lose all StarSense controls. GEM mounts then keep
            // equatorial alignment (plus wedge if allowed), while other mounts keep sky and manual
            // alignment instead of equatorial.
            calibrationInfoTV.setVisibility(View.GONE);
            alignWithStarSenseAutoRB.setVisibility(View.GONE);
            alignWithStarSenseManualRB.setVisibility(View.GONE);
            alignWithStarSenseSinglePointRB.setVisibility(View.GONE);
            alignWithStarSenseWedgeCB.setVisibility(View.GONE);
            alignStarSensePreciseCB.setVisibility(View.GONE);

            if (telescopeConfig.telIsGemB) {
                alignWithSkyAlignRB.setVisibility(View.GONE);
                alignWithManualAlignRB.setVisibility(View.GONE);
            } else {
                alignWithEquatorialAlignRB.setVisibility(View.GONE);
            }

            if (!telescopeConfig.telCanDoWedgeB) {
                alignWithWedgeAlignRB.setVisibility(View.GONE);
            }

            if (telescopeConfig.telCanDoStarSenseAutoGuiderB) {
                alignStarSensePreciseCB.setVisibility(View.VISIBLE);
            }
        }

        // Without RA limit support, the enable checkbox and both RA limit rows disappear.
        if (!telescopeConfig.telHasRaLimitsB) {
            raSlewLimitEnabledCB.setVisibility(View.GONE);

            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsMinCell);
            v.setVisibility(View.GONE);
            v = mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsMaxCell);
            v.setVisibility(View.GONE);
        }

        // The external power and USB charge rows belong to CEVO mounts only, like the CEVO
        // controls block near the top.
        if (!telescopeConfig.telIsCevoB) {
            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerCell);
            v.setVisibility(View.GONE);

            v = mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeCell);
            v.setVisibility(View.GONE);
        }

        // Cord wrap is offered only on non-GEM mounts, while the guide rate rows below are offered
        // only on GEM mounts.
        if (telescopeConfig.telIsGemB) {
            cordWrapEnabledCB.setVisibility(View.GONE);
        }

        if (!telescopeConfig.telIsGemB) {
            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateCell);
            v.setVisibility(View.GONE);
            v = mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateCell);
            v.setVisibility(View.GONE);
        }

        // The fast slew rate checkbox and its row require telHasCustomRate9B.
        if (!telescopeConfig.telHasCustomRate9B) {
            fastSlewRateEnabledCB.setVisibility(View.GONE);

            View v;
            v = mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateCell);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every button, radio button and checkbox. The three utility buttons act on the scope
     * immediately and return before needsSave is set. Every other branch only edits Settings or
     * userSettings and then falls through to mark needsSave, so the telescope receives the change
     * in onPause.
     */
    public void onClick(View v) {
        if (v == moveToSwitchesBtn) {
            // This command goes to the scope at once rather than waiting for onPause.
            Telescope.celestronAuxMoveToSwitches();
            CommonFragment.popToFragmentNamed(null);
            return;
        } else if (v == goToHomeBtn) {
            // Slews both axes to the home position stored earlier by the set-home button.
            Telescope.celestronAuxAxisPositionGoto(settings.getScopeCEHomePositionRA(),
                    settings.getScopeCEHomePositionDec());
            CommonFragment.popToFragmentNamed(null);
            return;
        } else if (v == setHomeBtn) {
            // Reads the current axis positions into the two holders and stores them as the home
            // position, narrowing the doubles to float. needsSave stays untouched because only
            // Settings changes, and onPause calls saveToDefaults in every case.
            MutableDouble value1 = new MutableDouble();
            MutableDouble value2 = new MutableDouble();
            Telescope.celestronAuxAxisPositionGet(value1, value2);
            settings.setScopeCEHomePositionRA((float) value1.value);
            settings.setScopeCEHomePositionDec((float) value2.value);
            return;
        } else if (v == trackingRateSiderealRB) {
            // The tracking choice is kept as a Settings constant. onPause turns it into an on/off
            // flag plus a rate mode for the scope.
            settings.setScopeCETrackingRate(Telescope.kSettingsTrackingRateSidereal);
        } else if (v == trackingRateSolarRB) {
            settings.setScopeCETrackingRate(Telescope.kSettingsTrackingRateSolar);
        } else if (v == trackingRateLunarRB) {
            settings.setScopeCETrackingRate(Telescope.kSettingsTrackingRateLunar);
        } else if (v == trackingRateOffRB) {
            settings.setScopeCETrackingRate(Telescope.kSettingsTrackingRateOff);
        } else if (v == raAzAxisApproachDefaultRB) {
            // Approach direction is a per-axis boolean in userSettings, sent to the scope with the
            // other cached values.
            userSettings.reverseApproachDirectionAzm = false;
        } else if (v == raAzAxisApproachReversedRB) {
            userSettings.reverseApproachDirectionAzm = true;
        } else if (v == decAltAxisApproachDefaultRB) {
            userSettings.reverseApproachDirectionAlt = false;
        } else if (v == decAltAxisApproachReversedRB) {
            userSettings.reverseApproachDirectionAlt = true;
        } else if (v == usbChargeModeAutoRB) {
            userSettings.cevoChargePortMode = Telescope.kCEChargePortModeAuto;
        } else if (v == usbChargeModeOnRB) {
            userSettings.cevoChargePortMode = Telescope.kCEChargePortModeOn;
        } else if (v == alignWithSkyAlignRB) {
            // Alignment codes: 0 sky, 1 manual, 2 equatorial, 3 StarSense auto, 4 StarSense
            // manual, 5 StarSense single point. Equatorial and wedge share code 2 and differ only
            // by the wedge flag. Every choice here sets that flag explicitly, so switching away
            // from wedge clears it.
            settings.setScopeCEAlignmentType(0);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithManualAlignRB) {
            settings.setScopeCEAlignmentType(1);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithEquatorialAlignRB) {
            settings.setScopeCEAlignmentType(2);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithWedgeAlignRB) {
            // Wedge alignment reuses code 2 with the wedge flag set. onResume reads the pair back
            // to pick between the equatorial and wedge buttons.
            settings.setScopeCEAlignmentType(2);
            settings.setScopeCEWedgeAlignment(true);
        } else if (v == alignWithStarSenseAutoRB) {
            settings.setScopeCEAlignmentType(3);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithStarSenseManualRB) {
            settings.setScopeCEAlignmentType(4);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithStarSenseSinglePointRB) {
            settings.setScopeCEAlignmentType(5);
            settings.setScopeCEWedgeAlignment(false);
        } else if (v == alignWithStarSenseWedgeCB) {
            // The StarSense wedge flag is separate from the classic wedge flag. onPause picks
            // which one to send based on the mount's StarSense capability.
            settings.setScopeCEStarSenseWedgeEnabled(alignWithStarSenseWedgeCB.isChecked());
        } else if (v == alignStarSensePreciseCB) {
            settings.setScopeCEStarSenseUsePreciseGoto(alignStarSensePreciseCB.isChecked());
            // When connected, precise goto is also pushed to the scope right away, in addition to
            // being sent again through celestronOnConnect in onPause.
            if (Telescope.isTelescopeOpen()) {
                Telescope.celestronAuxStarSensePreciseGotoEnable(settings.isScopeCEStarSenseUsePreciseGoto());
            }
        } else if (v == hibernateEnabledCB) {
            settings.setScopeCEHibernateEnabled(hibernateEnabledCB.isChecked());
        } else if (v == trackRAOnlyCB) {
            settings.setScopeCETrackRAOnly(trackRAOnlyCB.isChecked());
        } else if (v == fastSlewRateEnabledCB) {
            userSettings.fastSlewRateEnabled = fastSlewRateEnabledCB.isChecked();
            // The rate seek bar is enabled only while the checkbox is on; onResume applies the
            // same rule on load.
            fastSlewRateSeekBar.setEnabled(userSettings.fastSlewRateEnabled);
        } else if (v == raSlewLimitEnabledCB) {
            userSettings.raLimitsEnabled = raSlewLimitEnabledCB.isChecked();
            // Both RA limit seek bars follow the checkbox, matching the state set in onResume.
            raSlewLimitMinSeekBar.setEnabled(userSettings.raLimitsEnabled);
            raSlewLimitMaxSeekBar.setEnabled(userSettings.raLimitsEnabled);
        } else if (v == cordWrapEnabledCB) {
            settings.setScopeCECordWrapEnabled(cordWrapEnabledCB.isChecked());
        } else if (v == tiltToSlewCB) {
            settings.setScopeTiltToSlew(tiltToSlewCB.isChecked());
        }

        // Reached by every branch except the three that return above. A new clickable control
        // without its own branch would still land here and mark needsSave.
        needsSave = true;
    }

    /**
     * Creates the view and caches scope data. When no Celestron AUX scope is open, userSettings
     * and telescopeConfig keep their default-constructed values, settings stays unset until
     * onResume, and FAST_SLEW_RATE_MAX keeps its previous value.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpFilename = "Celestron Wi-Fi.html";
        mainView = inflater.inflate(R.layout.settings_scopecesetupandcontrol, container, false);

        installCustomTitle(getString(R.string.cescope_title_setupcontrol));

        // grab our current user settings (ensure we have valid values after this)
        userSettings = new UserSettings();
        telescopeConfig = new TelescopeConfig();
        // Both conditions must hold; otherwise nothing is queried and skipSettings stays false.
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX && Telescope.isTelescopeOpen()) {
            // have a valid object, query for and populate it
            Telescope.loadCelestronUserSettings(userSettings);
            Telescope.getTelescopeConfiguration(telescopeConfig);

            // Overwrites the static maximum before any seek-bar conversion, so the fast slew rate
            // bar spans 0.25 up to this scope's reported maximum.
            FAST_SLEW_RATE_MAX = userSettings.fastSlewRateMax;

            settings = SkySafariActivity.currentInstance.settings;
            // Called after both queries, so it receives the freshly loaded config and user
            // settings.
            settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
            skipSettings = true;
        }

        // controls
        batteryStatusTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_batteryStatusTV);
        trayLightingSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_trayLightingSeekBar);
        trayLightingValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_trayLightingValueTV);
        mountLightingSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_mountLightingSeekBar);
        mountLightingValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_mountLightingValueTV);
        moveToSwitchesBtn = (Button) mainView.findViewById(R.id.settingsCESetupAndControl_moveToSwitchesBtn);
        goToHomeBtn = (Button) mainView.findViewById(R.id.settingsCESetupAndControl_goToHomeBtn);
        setHomeBtn = (Button) mainView.findViewById(R.id.settingsCESetupAndControl_setHomeBtn);
        trayLightingSeekBar.setOnSeekBarChangeListener(this);
        mountLightingSeekBar.setOnSeekBarChangeListener(this);
        moveToSwitchesBtn.setOnClickListener(this);
        goToHomeBtn.setOnClickListener(this);
        setHomeBtn.setOnClickListener(this);

        // tracking
        trackingRateSiderealRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateSiderealRB);
        trackingRateSolarRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateSolarRB);
        trackingRateLunarRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateLunarRB);
        trackingRateOffRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateOffRB);
        trackRAOnlyCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_trackRAOnlyCB);
        trackingRateSiderealRB.setOnClickListener(this);
        trackingRateSolarRB.setOnClickListener(this);
        trackingRateLunarRB.setOnClickListener(this);
        trackingRateOffRB.setOnClickListener(this);
        trackRAOnlyCB.setOnClickListener(this);

        // align
        alignWithSkyAlignRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithSkyAlignRB);
        alignWithManualAlignRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithManualAlignRB);
        alignWithEquatorialAlignRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithEquatorialAlignRB);
        alignWithWedgeAlignRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithWedgeAlignRB);
        alignWithStarSenseAutoRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseAutoRB);
        alignWithStarSenseManualRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseManualRB);
        alignWithStarSenseSinglePointRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseSinglePointRB);
        alignWithStarSenseWedgeCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseWedgeCB);
        alignStarSensePreciseCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_alignStarSensePreciseCB);
        calibrationInfoTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_calibrationInfoTV);
        hibernateEnabledCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_hibernateEnabledCB);
        alignWithSkyAlignRB.setOnClickListener(this);
        alignWithManualAlignRB.setOnClickListener(this);
        alignWithEquatorialAlignRB.setOnClickListener(this);
        alignWithWedgeAlignRB.setOnClickListener(this);
        alignWithStarSenseAutoRB.setOnClickListener(this);
        alignWithStarSenseManualRB.setOnClickListener(this);
        alignWithStarSenseSinglePointRB.setOnClickListener(this);
        alignWithStarSenseWedgeCB.setOnClickListener(this);
        alignStarSensePreciseCB.setOnClickListener(this);
        hibernateEnabledCB.setOnClickListener(this);

        // limits
        slewLimitMinSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMinSeekBar);
        slewLimitMaxSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMaxSeekBar);
        slewLimitMinValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMinValueTV);
        slewLimitMaxValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMaxValueTV);

        raSlewLimitEnabledCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsEnabledCB);
        raSlewLimitMinSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMinSeekBar);
        raSlewLimitMinValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMinValueTV);
        raSlewLimitMaxSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMaxSeekBar);
        raSlewLimitMaxValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMaxValueTV);
        raSlewLimitEnabledCB.setOnClickListener(this);
        slewLimitMinSeekBar.setOnSeekBarChangeListener(this);
        slewLimitMaxSeekBar.setOnSeekBarChangeListener(this);
        raSlewLimitMinSeekBar.setOnSeekBarChangeListener(this);
        raSlewLimitMaxSeekBar.setOnSeekBarChangeListener(this);

        backlashAltSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_backlashAltSeekBar);
        backlashAzmSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_backlashAzmSeekBar);
        backlashAltValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_backlashAltValueTV);
        backlashAzmValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_backlashAzmValueTV);
        backlashAltSeekBar.setOnSeekBarChangeListener(this);
        backlashAzmSeekBar.setOnSeekBarChangeListener(this);

        raAzAxisApproachDefaultRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_raAzAxisApproachDirectionDefaultRB);
        raAzAxisApproachReversedRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_raAzAxisApproachDirectionReversedRB);
        raAzAxisApproachDefaultRB.setOnClickListener(this);
        raAzAxisApproachReversedRB.setOnClickListener(this);

        decAltAxisApproachDefaultRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_decAltApproachDirectionDefaultRB);
        decAltAxisApproachReversedRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_decAltApproachDirectionReversedRB);
        decAltAxisApproachDefaultRB.setOnClickListener(this);
        decAltAxisApproachReversedRB.setOnClickListener(this);

        // configuration
        externalPowerRatingSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerSeekBar);
        externalPowerRatingValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerValueTV);
        usbChargeModeAutoRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeModeAutoRB);
        usbChargeModeOnRB = (RadioButton) mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeModeOnRB);
        tiltToSlewCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_tiltToSlewCB);
        cordWrapEnabledCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_cordWrapEnabledCB);
        fastSlewRateEnabledCB = (CheckBox) mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateEnabledCB);
        fastSlewRateSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateSeekBar);
        fastSlewRateValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateValueTV);
        raGuideRateSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateSeekBar);
        raGuideRateValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateValueTV);
        decGuideRateSeekBar = (SeekBar) mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateSeekBar);
        decGuideRateValueTV = (TextView) mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateValueTV);
        externalPowerRatingSeekBar.setOnSeekBarChangeListener(this);
        usbChargeModeAutoRB.setOnClickListener(this);
        usbChargeModeOnRB.setOnClickListener(this);
        tiltToSlewCB.setOnClickListener(this);
        cordWrapEnabledCB.setOnClickListener(this);
        fastSlewRateEnabledCB.setOnClickListener(this);
        fastSlewRateSeekBar.setOnSeekBarChangeListener(this);
        raGuideRateSeekBar.setOnSeekBarChangeListener(this);
        decGuideRateSeekBar.setOnSeekBarChangeListener(this);

        // Must follow every findViewById above, since it changes visibility on those fields.
        buildSections();

        Utility.colorize(mainView, true, false);

        // The task reposts itself with the same 5000 ms delay only while updateTimerRunning is
        // true, so clearing the flag ends the loop even if a run is already queued.
        this.updateTimer = new Handler();
        updateTimerTask = new Runnable() {
            @Override
            public void run() {
                if (updateTimerRunning) {
                    updateScopeStatus();
                    updateTimer.postDelayed(this, 5000);
                }
            }
        };

        return mainView;
    }

    /**
     * Stops polling. If anything changed and a Celestron AUX scope is still open, it writes the
     * cached user settings and, only if that returns 0, sends the connection options through
     * celestronOnConnect. A nonzero result from either call shows the same error toast. needsSave
     * is cleared after that attempt whether or not it worked, but stays set when not connected.
     */
    public void onPause() {
        super.onPause();

        stopUpdateTimer();

        if (needsSave) {
            if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX &&
                    Telescope.isTelescopeOpen()) {
                // store cached values
                int cache_storeResult = Telescope.storeCelestronUserSettings(userSettings);

                if (cache_storeResult == 0) {
                    // store the rest of our settings now as well
                    int trackingRateMode = 0;

                    // Maps the Settings tracking rate to a mode number: solar 1, lunar 2, and 0
                    // for sidereal or off. Off is expressed separately by the tracking-on flag, so
                    // off sends false with mode 0, while lunar sends true with mode 2.
                    if (settings.getScopeCETrackingRate() == Telescope.kSettingsTrackingRateSolar) {
                        trackingRateMode = 1;         // solar
                    } else if (settings.getScopeCETrackingRate() == Telescope.kSettingsTrackingRateLunar) {
                        trackingRateMode = 2;         // lunar
                    }

                    // StarSense-capable scopes use the StarSense wedge setting
                    TelescopeConfig config = new TelescopeConfig();
                    Telescope.getTelescopeConfiguration(config);
                    boolean canDoStarSense = config.telCanDoStarSenseB || config.telCanDoStarSenseAutoGuiderB;
                    // For example, a StarSense mount with the classic wedge radio set but the
                    // StarSense wedge box clear sends false.
                    boolean wedgeAlign = canDoStarSense ? settings.isScopeCEStarSenseWedgeEnabled()
                            : settings.getScopeCEWedgeAlignment();

                    int connect_storeResult = Telescope.celestronOnConnect(
                            settings.getScopeCETrackingRate() != Telescope.kSettingsTrackingRateOff, // tracking on
                            trackingRateMode, // rate mode if we have tracking and sidereal isnt stored above
                            settings.getScopeCEAlignmentType(), // alignment type
                            settings.isScopeCECordWrapEnabled(), // cable wrap
                            settings.getScopeCESlewLimitMin(), // slew limits min
                            settings.getScopeCESlewLimitMax(), // slew limits max
                            settings.isScopeCETrackRAOnly(), // track ra only
                            wedgeAlign, // wedge align
                            settings.isScopeCEStarSenseUsePreciseGoto()); // sense precise align

                    if (connect_storeResult != 0) {
                        String message = getString(R.string.cescope_error_telescopesettings);
                        message += getString(R.string.cescope_error_checkpowerandconnection);
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        // The toast sits at the top-left, offset 150 pixels down.
                        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 150);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.cescope_error_telescopesettings);
                    message += getString(R.string.cescope_error_checkpowerandconnection);
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 150);
                    toast.show();
                }

                // Cleared only inside the connected branch, so an unsaved change survives a pause
                // while disconnected.
                needsSave = false;
            }
        }

        // Runs whether or not anything was sent to the scope, which also covers the home position
        // stored by setHomeBtn.
        settings.saveToDefaults();
    }

    /**
     * Updates the stored value and the label for one seek bar. Backlash, lighting, guide rates and
     * the general slew limits store the raw step. External power, fast slew rate and RA limits go
     * through floatForSeekBarInt first. Only user changes mark needsSave, so programmatic
     * setProgress calls and the refresh calls in onResume do not.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The passed progress is replaced by the bar's actual position, so a caller's second
        // argument has no effect and the label always matches the bar.
        progress = seekBar.getProgress();
        if (seekBar == backlashAltSeekBar) {
            userSettings.backlashAlt = progress;
            backlashAltValueTV.setText(String.valueOf(progress));
        } else if (seekBar == backlashAzmSeekBar) {
            userSettings.backlashAzm = progress;
            backlashAzmValueTV.setText(String.valueOf(progress));
        } else if (seekBar == slewLimitMinSeekBar) {
            // General slew limits are stored in Settings as whole degrees equal to the step, so
            // step 15 shows 15º. They reach the scope through celestronOnConnect rather than
            // userSettings.
            settings.setScopeCESlewLimitMin(progress);
            slewLimitMinValueTV.setText(String.valueOf(progress) + "º");
        } else if (seekBar == slewLimitMaxSeekBar) {
            settings.setScopeCESlewLimitMax(progress);
            slewLimitMaxValueTV.setText(String.valueOf(progress) + "º");
        } else if (seekBar == trayLightingSeekBar) {
            userSettings.cevoTrayLighting = progress;
            trayLightingValueTV.setText(String.valueOf(progress));
        } else if (seekBar == mountLightingSeekBar) {
            userSettings.cevoMountlighting = progress;
            mountLightingValueTV.setText(String.valueOf(progress));
        } else if (seekBar == externalPowerRatingSeekBar) {
            // Example: step 50 gives 2 + 3 * 50 / 99 = 3.515..., stored as amps and shown as
            // 3.52A, with the decimal separator following the default locale.
            float floatProgress = floatForSeekBarInt(progress, EXT_POWER_MIN, EXT_POWER_MAX);
            userSettings.cevoMaxCurrent = floatProgress;
            externalPowerRatingValueTV.setText(String.format("%.2fA", floatProgress));
        } else if (seekBar == fastSlewRateSeekBar) {
            // Uses the static range, so step 99 gives exactly FAST_SLEW_RATE_MAX and step 0 gives
            // 0.25. The label keeps one decimal.
            float floatProgress = floatForSeekBarInt(progress, FAST_SLEW_RATE_MIN, FAST_SLEW_RATE_MAX);
            userSettings.fastSlewRate = floatProgress;
            fastSlewRateValueTV.setText(String.format("%.1f", floatProgress));
        } else if (seekBar == raGuideRateSeekBar) {
            userSettings.guideRateRa = progress;
            raGuideRateValueTV.setText(String.format("%d", progress));
        } else if (seekBar == decGuideRateSeekBar) {
            userSettings.guideRateDec = progress;
            decGuideRateValueTV.setText(String.format("%d", progress));
        } else if (seekBar == raSlewLimitMinSeekBar) {
            // RA limits are rounded to whole units after mapping: step 0 is -20, step 33 is 0 and
            // step 99 is 40.
            int intProgress = Math.round(floatForSeekBarInt(progress, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX));
            userSettings.raLimitMin = intProgress;
            raSlewLimitMinValueTV.setText(String.format("%d", intProgress));
        } else if (seekBar == raSlewLimitMaxSeekBar) {
            int intProgress = Math.round(floatForSeekBarInt(progress, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX));
            userSettings.raLimitMax = intProgress;
            raSlewLimitMaxValueTV.setText(String.format("%d", intProgress));
        }

        if (fromUser) {
            needsSave = true;
        }
    }

    /**
     * Fills every control from settings and userSettings, refreshes the labels, shows StarSense
     * calibration if visible, and starts status polling. Each setProgress that moves a bar also
     * fires onProgressChanged with fromUser false. That writes the bar's quantized value back into
     * userSettings or Settings without setting needsSave.
     */
    public void onResume() {
        super.onResume();
        // ensure we have a valid cached value to populate from
        if (!skipSettings) {
            settings = SkySafariActivity.currentInstance.settings;
            skipSettings = false;
        }

        // convert cached user settings to seek bar positions
        int cevoMaxCurrentProgress = seekBarIntForFloat(userSettings.cevoMaxCurrent, EXT_POWER_MIN, EXT_POWER_MAX);
        int maxSlewRateProgress = seekBarIntForFloat(userSettings.fastSlewRate, FAST_SLEW_RATE_MIN, FAST_SLEW_RATE_MAX);

        trayLightingSeekBar.setProgress(userSettings.cevoTrayLighting);
        mountLightingSeekBar.setProgress(userSettings.cevoMountlighting);
        externalPowerRatingSeekBar.setProgress(cevoMaxCurrentProgress);
        usbChargeModeAutoRB.setChecked(userSettings.cevoChargePortMode == Telescope.kCEChargePortModeAuto);
        usbChargeModeOnRB.setChecked(userSettings.cevoChargePortMode == Telescope.kCEChargePortModeOn);
        // Radio state is derived from the same alignment codes that onClick writes. Code 2 checks
        // either equatorial or wedge, depending on the wedge flag.
        alignWithSkyAlignRB.setChecked(settings.getScopeCEAlignmentType() == 0);
        alignWithManualAlignRB.setChecked(settings.getScopeCEAlignmentType() == 1);
        alignWithEquatorialAlignRB.setChecked((settings.getScopeCEAlignmentType() == 2
                && settings.getScopeCEWedgeAlignment() == false));
        alignWithWedgeAlignRB.setChecked(settings.getScopeCEAlignmentType() == 2
                && settings.getScopeCEWedgeAlignment() == true);
        alignWithStarSenseAutoRB.setChecked(settings.getScopeCEAlignmentType() == 3);
        alignWithStarSenseManualRB.setChecked(settings.getScopeCEAlignmentType() == 4);
        alignWithStarSenseSinglePointRB.setChecked(settings.getScopeCEAlignmentType() == 5);
        alignWithStarSenseWedgeCB.setChecked(settings.isScopeCEStarSenseWedgeEnabled());
        alignStarSensePreciseCB.setChecked(settings.isScopeCEStarSenseUsePreciseGoto());
        hibernateEnabledCB.setChecked(settings.isScopeCEHibernateEnabled());
        fastSlewRateEnabledCB.setChecked(userSettings.fastSlewRateEnabled);
        fastSlewRateSeekBar.setEnabled(userSettings.fastSlewRateEnabled);
        fastSlewRateSeekBar.setProgress(maxSlewRateProgress);
        raAzAxisApproachDefaultRB.setChecked(!userSettings.reverseApproachDirectionAzm);
        raAzAxisApproachReversedRB.setChecked(userSettings.reverseApproachDirectionAzm);
        decAltAxisApproachDefaultRB.setChecked(!userSettings.reverseApproachDirectionAlt);
        decAltAxisApproachReversedRB.setChecked(userSettings.reverseApproachDirectionAlt);
        int trackingRate = settings.getScopeCETrackingRate();
        trackingRateSiderealRB.setChecked(trackingRate == Telescope.kSettingsTrackingRateSidereal);
        trackingRateSolarRB.setChecked(trackingRate == Telescope.kSettingsTrackingRateSolar);
        trackingRateLunarRB.setChecked(trackingRate == Telescope.kSettingsTrackingRateLunar);
        trackingRateOffRB.setChecked(trackingRate == Telescope.kSettingsTrackingRateOff);
        trackRAOnlyCB.setChecked(settings.isScopeCETrackRAOnly());
        // RA limits go through the same mapping. For example, a stored limit of 0 becomes (0 + 20)
        // * 99 / 60 = 33.
        int raGUISlewLimitMinProgress = seekBarIntForFloat(userSettings.raLimitMin, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);
        int raGUISlewLimitMaxProgress = seekBarIntForFloat(userSettings.raLimitMax, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);

        backlashAltSeekBar.setProgress(userSettings.backlashAlt);
        backlashAzmSeekBar.setProgress(userSettings.backlashAzm);
        slewLimitMinSeekBar.setProgress(settings.getScopeCESlewLimitMin());
        slewLimitMaxSeekBar.setProgress(settings.getScopeCESlewLimitMax());
        raSlewLimitEnabledCB.setChecked(userSettings.raLimitsEnabled);
        // setEnabled only blocks user input, so a disabled bar still holds and shows the value set
        // here.
        raSlewLimitMinSeekBar.setProgress(raGUISlewLimitMinProgress);
        raSlewLimitMinSeekBar.setEnabled(userSettings.raLimitsEnabled);
        raSlewLimitMaxSeekBar.setProgress(raGUISlewLimitMaxProgress);
        raSlewLimitMaxSeekBar.setEnabled(userSettings.raLimitsEnabled);
        tiltToSlewCB.setChecked(settings.isScopeTiltToSlew());
        cordWrapEnabledCB.setChecked(settings.isScopeCECordWrapEnabled());
        raGuideRateSeekBar.setProgress(userSettings.guideRateRa);
        decGuideRateSeekBar.setProgress(userSettings.guideRateDec);

        // refresh the value labels from the seek bar positions
        onProgressChanged(backlashAltSeekBar, backlashAltSeekBar.getProgress(), false);
        onProgressChanged(backlashAzmSeekBar, backlashAzmSeekBar.getProgress(), false);
        onProgressChanged(slewLimitMinSeekBar, slewLimitMinSeekBar.getProgress(), false);
        onProgressChanged(slewLimitMaxSeekBar, slewLimitMaxSeekBar.getProgress(), false);
        onProgressChanged(externalPowerRatingSeekBar, cevoMaxCurrentProgress, false);
        onProgressChanged(trayLightingSeekBar, trayLightingSeekBar.getProgress(), false);
        onProgressChanged(mountLightingSeekBar, mountLightingSeekBar.getProgress(), false);
        onProgressChanged(fastSlewRateSeekBar, fastSlewRateSeekBar.getProgress(), false);
        onProgressChanged(raSlewLimitMinSeekBar, raGUISlewLimitMinProgress, false);
        onProgressChanged(raSlewLimitMaxSeekBar, raGUISlewLimitMaxProgress, false);
        onProgressChanged(raGuideRateSeekBar, raGuideRateSeekBar.getProgress(), false);
        onProgressChanged(decGuideRateSeekBar, decGuideRateSeekBar.getProgress(), false);

        // True only when buildSections kept the calibration row, which happens on mounts with
        // telCanDoStarSenseB. The two centroid values are passed as the format arguments of the
        // calibration template.
        if (calibrationInfoTV.getVisibility() == View.VISIBLE) {
            MutableInt value1 = new MutableInt();
            MutableInt value2 = new MutableInt();

            Telescope.getStarSenseCalibratedCentroid(value1, value2);

            String starSenseTemplate = getString(R.string.cescope_calibrationinfo);
            String starSenseInfo = String.format(starSenseTemplate, value1.value, value2.value);
            calibrationInfoTV.setText(starSenseInfo);
        }

        // Status is shown immediately, then the timer refreshes it every 5 seconds until onPause
        // stops it.
        updateScopeStatus();
        startUpdateTimer();
    }

    /**
     * Inverse of floatForSeekBarInt: maps a value in [minVal, maxVal] to a step in 0..99 and
     * rounds it. Example: 3.5A over the range 2..5 gives (1.5 * 99) / 3 = 49.5, which rounds to
     * 50. Values outside the range give steps outside 0..99.
     */
    private int seekBarIntForFloat(float floatVal, float minVal, float maxVal) {
        float floatSteps = 99f;
        float floatProgress = ((floatVal - minVal) * floatSteps) / (maxVal - minVal);
        return Math.round(floatProgress);
    }

    /**
     * Required by OnSeekBarChangeListener; all the work happens in onProgressChanged.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Does nothing if polling is already running, or before onCreateView has built the Handler.
     * The first refresh comes 5000 ms after start.
     */
    public void startUpdateTimer() {
        if (!updateTimerRunning && updateTimer != null) {
            updateTimerRunning = true;
            updateTimer.postDelayed(updateTimerTask, 5000);
        }
    }

    public void stopUpdateTimer() {
        // Clearing the flag first stops a task that has already begun from reposting itself, and
        // removeCallbacks drops one that is still waiting.
        if (updateTimerRunning) {
            updateTimerRunning = false;
            updateTimer.removeCallbacks(updateTimerTask);
        }
    }

    /**
     * Shows battery state whenever a scope is open, regardless of scope type. Level codes 0..2 and
     * status codes 0..3 pick the strings, and any other code leaves that part empty. Example:
     * status 1, 12.3 V and level 2 give the charging text, then - 12.30V, then the high text in
     * parentheses.
     */
    private void updateScopeStatus() {
        if (Telescope.isTelescopeOpen()) {
            CEVOScopeStatus scopeStatus = new CEVOScopeStatus();
            Telescope.getCEVOTelescopeStatus(scopeStatus);

            float batteryVoltage = scopeStatus.batteryVoltage;
            String batteryLevel = "";
            String batteryStatus = "";

            if (scopeStatus.batteryLevel == 0) {
                batteryLevel = getString(R.string.cescope_battery_low);
            } else if (scopeStatus.batteryLevel == 1) {
                batteryLevel = getString(R.string.cescope_battery_medium);
            } else if (scopeStatus.batteryLevel == 2) {
                batteryLevel = getString(R.string.cescope_battery_high);
            }

            if (scopeStatus.batteryStatus == 0) {
                batteryStatus = getString(R.string.cescope_battery_discharging);
            } else if (scopeStatus.batteryStatus == 1) {
                batteryStatus = getString(R.string.cescope_battery_charging);
            } else if (scopeStatus.batteryStatus == 2) {
                batteryStatus = getString(R.string.cescope_battery_charged);
            } else if (scopeStatus.batteryStatus == 3) {
                batteryStatus = getString(R.string.cescope_battery_fault);
            }

            String text = String.format("%s - %.2fV (%s)", batteryStatus, batteryVoltage, batteryLevel);
            batteryStatusTV.setText(text);
        } else {
            // not connected
            batteryStatusTV.setText(R.string.generic_app_notconnected);
        }
    }

    /**
     * Maps a step in 0..99 linearly onto [minVal, maxVal], and steps outside that range
     * extrapolate past the ends. Example: step 33 over -20..40 gives -20 + 60 * (33 / 99) = 0.
     */
    private float floatForSeekBarInt(int intVal, float minVal, float maxVal) {
        float floatSteps = 99f;
        float floatProgress = ((float) intVal) / floatSteps;
        return minVal + (maxVal - minVal) * floatProgress;
    }
}
