/*
 * Builds the appearance and behaviour settings screen and writes each change as soon as it is
 * tapped. onCreateView finds the widgets and hides those that do not apply to the build flags, the
 * platform, the locale or the device's sensors. It also loads the notification and do-not-disturb
 * values from default SharedPreferences. onResume fetches the shared Settings object and loads its
 * values into the widgets; onClick needs that object, so it depends on onResume having run.
 * onClick sends chart, sound and display options to Settings and the remaining options to
 * SharedPreferences. Notification changes only raise a flag, and onPause then reschedules local
 * notifications once. The do-not-disturb buttons open a time picker whose result comes back
 * through onTimeSet.
 */
package com.norvelin.skysafari;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SettingsAppearanceFragment extends CustomTitleFragment
        implements View.OnClickListener, Constants, TimePickerDialog.OnTimeSetListener {
    private RadioButton colorChartRB;
    private RadioButton monochromeChartRB;
    private RadioButton inverseMonochromeRB;

    private RadioButton fontRegularRB;
    private RadioButton fontLargeRB;
    private RadioButton fontLargerRB;

    private CheckBox useEnglishCB;

    private Button ambientSoundBtn;

    private CheckBox soundEffectsCB;
    private CheckBox chartAnimationsCB;
    private CheckBox allowAutoRotationCB;
    private CheckBox showFPSCB;
    private CheckBox preventSleepCB;
    private CheckBox showHUDAlwaysCB;
    private CheckBox tiltForCompassCB;

    private CheckBox showRedKeyboardOverlayCB;

    /**
     * Holds the checkbox value as read on resume, so the restart alert appears only when the
     * language choice really differs from it.
     */
    private boolean initialUseEnglishState; //since cur state might change
    private Button customizeToolbarBtn;

    private CheckBox planetNotificationsCB;
    private CheckBox satelliteNotificationsCB;
    private CheckBox doNotDisturbCB;
    private Button doNotDisturbStartBtn;
    private Button doNotDisturbEndBtn;
    private int doNotDisturbStartHour;
    private int doNotDisturbStartMinute;
    private int doNotDisturbEndHour;
    private int doNotDisturbEndMinute;
    /**
     * Records which do-not-disturb button opened the time picker. onTimeSet compares against it to
     * decide whether the start or end time is updated.
     */
    private Button currentDoNotDisturbBtn;
    /**
     * Any notification or do-not-disturb change sets this. onPause clears it after rescheduling,
     * so several taps cost one reschedule.
     */
    private boolean setUpNotifications;

    private Settings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpFilename = "Appearance.html";

        mainView = inflater.inflate(R.layout.settings_appearance, container, false);

        installCustomTitle(getString(R.string.setappear_appearancebehaviourtitle));

        colorChartRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_colorChart);
        monochromeChartRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_monochromeChart);
        inverseMonochromeRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_inverseMonochromeChart);

        fontRegularRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_fontRegular);
        fontLargeRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_fontLarge);
        fontLargerRB = (RadioButton)mainView.findViewById(R.id.settingsAppearance_fontLarger);

        useEnglishCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_useEnglish);

        ambientSoundBtn = (Button)mainView.findViewById(R.id.settingsAppearance_ambientSound);

        soundEffectsCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_soundEffects);
        chartAnimationsCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_chartAnimations);
        allowAutoRotationCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_allowAutoRotation);
        showFPSCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_showFPS);
        preventSleepCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_preventSleep);
        showHUDAlwaysCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_showHUDAlways);
        tiltForCompassCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_tiltForCompass);

        showRedKeyboardOverlayCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_showRedKeyboardOverlay);

        customizeToolbarBtn = (Button)mainView.findViewById(R.id.settingsAppearance_customizeToolbarBtn);

        planetNotificationsCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_planetNotificationsCB);
        satelliteNotificationsCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_satelliteNotificationsCB);
        doNotDisturbCB = (CheckBox)mainView.findViewById(R.id.settingsAppearance_doNotDisturbCB);
        doNotDisturbStartBtn = (Button)mainView.findViewById(R.id.settingsAppearance_doNotDisturbStartBtn);
        doNotDisturbEndBtn = (Button)mainView.findViewById(R.id.settingsAppearance_doNotDisturbEndBtn);

        // Toolbar customization and the red keyboard overlay option stay visible only when at
        // least one of these four build flags is set.
        if (!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO && !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS) {
            customizeToolbarBtn.setVisibility(View.GONE);
            showRedKeyboardOverlayCB.setVisibility(View.GONE);
        }

        if (CommonActivity.FOR_CHROME) {
            tiltForCompassCB.setVisibility(View.GONE);
            preventSleepCB.setVisibility(View.GONE);
            allowAutoRotationCB.setVisibility(View.GONE);
        }

        // When the system locale is already English, the English override has no effect, so it is
        // hidden.
        if (LocaleHelper.isSystemLocaleEnglish())
            useEnglishCB.setVisibility(View.GONE);

        colorChartRB.setOnClickListener(this);
        monochromeChartRB.setOnClickListener(this);
        inverseMonochromeRB.setOnClickListener(this);

        fontRegularRB.setOnClickListener(this);
        fontLargeRB.setOnClickListener(this);
        fontLargerRB.setOnClickListener(this);

        useEnglishCB.setOnClickListener(this);

        ambientSoundBtn.setOnClickListener(this);

        soundEffectsCB.setOnClickListener(this);
        chartAnimationsCB.setOnClickListener(this);
        allowAutoRotationCB.setOnClickListener(this);
        showFPSCB.setOnClickListener(this);
        preventSleepCB.setOnClickListener(this);
        showHUDAlwaysCB.setOnClickListener(this);
        tiltForCompassCB.setOnClickListener(this);

        showRedKeyboardOverlayCB.setOnClickListener(this);

        customizeToolbarBtn.setOnClickListener(this);

        planetNotificationsCB.setOnClickListener(this);
        satelliteNotificationsCB.setOnClickListener(this);
        doNotDisturbCB.setOnClickListener(this);
        doNotDisturbStartBtn.setOnClickListener(this);
        doNotDisturbEndBtn.setOnClickListener(this);

        // Combined with the else branch below, the ambient sound button ends up visible only in
        // the Plus, Pro, StarSeek and StellaAccess builds.
        if (CommonActivity.SKY_SAFARI_LITE) {
            ambientSoundBtn.setVisibility(View.GONE);
        }

        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
            chartAnimationsCB.setVisibility(View.GONE);
            preventSleepCB.setVisibility(View.GONE);
            showFPSCB.setVisibility(View.GONE);
        }

        // The defaults are planet alerts off, satellite alerts on, and do-not-disturb on from
        // 22:00 to 08:00. In other builds the hour and minute fields stay 0, but the section that
        // would show them is hidden.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            planetNotificationsCB.setChecked(prefs.getBoolean("ShowPlanetNotifications", false));
            satelliteNotificationsCB.setChecked(prefs.getBoolean("ShowSatelliteNotifications", true));
            doNotDisturbCB.setChecked(prefs.getBoolean("DoNotDisturb", true));
            // The two time buttons are enabled only while do-not-disturb is checked. onClick keeps
            // them in step when the box is toggled.
            doNotDisturbStartBtn.setEnabled(doNotDisturbCB.isChecked());
            doNotDisturbEndBtn.setEnabled(doNotDisturbCB.isChecked());
            doNotDisturbStartHour = prefs.getInt("DoNotDisturbStartHour", 22);
            doNotDisturbStartMinute = prefs.getInt("DoNotDisturbStartMinute", 0);
            doNotDisturbEndHour = prefs.getInt("DoNotDisturbEndHour", 8);
            doNotDisturbEndMinute = prefs.getInt("DoNotDisturbEndMinute", 0);
            updateDoNotDisturbBtns();
        }
        else {
            ambientSoundBtn.setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsAppearance_notificationsSectionTitle).setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsAppearance_notificationsSection).setVisibility(View.GONE);
        }

        SensorManager sensorMgr = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without a magnetometer the checkbox is disabled but still shows the stored value, so the
        // user can see it but not change it.
        if (sensor == null)
            tiltForCompassCB.setEnabled(false);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onPause() {
        // Rescheduling happens on leaving the screen, not on every tap.
        if (setUpNotifications) {
            SkySafariActivity.NotificationMgr.setUpLocalNotifications();
            setUpNotifications = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings is fetched on each resume rather than in onCreateView. Until this has run,
        // onClick has no object to write to.
        settings = SkySafariActivity.currentInstance.settings;

        colorChartRB.setChecked(settings.getColorStyle() == kColorTrueColor);
        monochromeChartRB.setChecked(settings.getColorStyle() == kColorMonochrome);
        inverseMonochromeRB.setChecked(settings.getColorStyle() == kColorInverseMonochrome);

        fontRegularRB.setChecked(settings.getFontScale() == Settings.kFontScaleRegular);
        fontLargeRB.setChecked(settings.getFontScale() == Settings.kFontScaleLarge);
        fontLargerRB.setChecked(settings.getFontScale() == Settings.kFontScaleLarger);

        soundEffectsCB.setChecked(settings.isSoundEffects());
        chartAnimationsCB.setChecked(settings.isShowAnimation());
        allowAutoRotationCB.setChecked(settings.isAllowRotation());
        showFPSCB.setChecked(settings.isShowFPS());
        preventSleepCB.setChecked(settings.isPreventAutoLock());
        showHUDAlwaysCB.setChecked(settings.isShowHUDAlways());
        tiltForCompassCB.setChecked(settings.isTiltForCompass());

        // An empty stored value shows as None. The 13 characters cut off are the length of
        // "${Documents}/", so a custom sound is labelled by its file name only.
        String s = settings.getAmbientSound();
        s = Utility.removeExtention(s);
        if (s.length() == 0)
            s = getString(R.string.generic_none);
        else if (s.startsWith("${Documents}/"))
            s = s.substring(13);
        ambientSoundBtn.setText(getString(R.string.setappear_ambientSound, s));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The red overlay option defaults to shown and the English override to off when no
        // preference has been saved.
        showRedKeyboardOverlayCB.setChecked(prefs.getBoolean(CustomTitleActivity.SHOW_RED_KEYBOARD_OVERLAY, true));

        useEnglishCB.setChecked(prefs.getBoolean("UseEnglishLanguage", false));

        // Records the baseline that onClick compares against before showing the restart alert.
        initialUseEnglishState = useEnglishCB.isChecked();
    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor;

        // The branches up to tiltForCompassCB write straight to Settings; every other view goes
        // through the SharedPreferences editor in the final else.
        if (view == ambientSoundBtn)
            CommonFragment.addFragment(new SettingsAmbientSoundFragment(), containerResourceID);

        else if (view == soundEffectsCB) {
            CheckBox checkBox = (CheckBox)view;
            settings.setSoundEffects(checkBox.isChecked());
        }
        else if (view == chartAnimationsCB) {
            CheckBox checkBox = (CheckBox)view;
            settings.setShowAnimation(checkBox.isChecked());
        }
        else if (view == colorChartRB) {
            settings.setColorStyle(kColorTrueColor);
            // Each of the three color style branches also calls
            // SettingsMainFragment.updateIfNeeded after the change.
            SettingsMainFragment.updateIfNeeded();
        }
        else if (view == monochromeChartRB) {
            settings.setColorStyle(kColorMonochrome);
            SettingsMainFragment.updateIfNeeded();
        }
        else if (view == fontRegularRB)
            settings.setFontScale(Settings.kFontScaleRegular);
        else if (view == fontLargeRB)
            settings.setFontScale(Settings.kFontScaleLarge);
        else if (view == fontLargerRB)
            settings.setFontScale(Settings.kFontScaleLarger);
        else if (view == inverseMonochromeRB) {
            settings.setColorStyle(kColorInverseMonochrome);
            SettingsMainFragment.updateIfNeeded();
        }
        else if (view == allowAutoRotationCB) {
            CheckBox checkBox = (CheckBox)view;
            settings.setAllowRotation(checkBox.isChecked());
        }
        else if (view == showFPSCB) {
            CheckBox checkBox = (CheckBox)view;
            settings.setShowFPS(checkBox.isChecked());
        }
        else if (view == preventSleepCB) {
            CheckBox checkBox = (CheckBox)view;
            settings.setPreventAutoLock(checkBox.isChecked());
        }
        else if (view == showHUDAlwaysCB)
            settings.setShowHUDAlways(showHUDAlwaysCB.isChecked());
        else if (view == tiltForCompassCB)
            settings.setTiltForCompass(tiltForCompassCB.isChecked());
        else {
            // The editor is created for every remaining view, including the toolbar button and the
            // time buttons, so commit below runs even when nothing was put into it.
            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            if (view == showRedKeyboardOverlayCB)
                editor.putBoolean(CustomTitleActivity.SHOW_RED_KEYBOARD_OVERLAY, showRedKeyboardOverlayCB.isChecked());

            else if (view == useEnglishCB)
                editor.putBoolean("UseEnglishLanguage", useEnglishCB.isChecked());

            else if (view == customizeToolbarBtn)
                CommonFragment.addFragment(new SettingsConfigureToolbarFragment(), containerResourceID);

            else if (view == planetNotificationsCB) {
                setUpNotifications = true;
                editor.putBoolean("ShowPlanetNotifications", planetNotificationsCB.isChecked());
            }
            else if (view == satelliteNotificationsCB) {
                setUpNotifications = true;
                editor.putBoolean("ShowSatelliteNotifications", satelliteNotificationsCB.isChecked());
            }
            else if (view == doNotDisturbCB) {
                setUpNotifications = true;
                editor.putBoolean("DoNotDisturb", doNotDisturbCB.isChecked());
                doNotDisturbStartBtn.setEnabled(doNotDisturbCB.isChecked());
                doNotDisturbEndBtn.setEnabled(doNotDisturbCB.isChecked());
            }
            else if (view == doNotDisturbStartBtn || view == doNotDisturbEndBtn) {
                // Remembered so that onTimeSet, which arrives later through the listener, knows
                // which time to change.
                currentDoNotDisturbBtn = (Button)view;

                // The picker opens at the currently held time for the button that was tapped.
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.listener = this;
                if (view == doNotDisturbStartBtn) {
                    timePickerFragment.initialHour = doNotDisturbStartHour;
                    timePickerFragment.initialMinute = doNotDisturbStartMinute;
                }
                else {
                    timePickerFragment.initialHour = doNotDisturbEndHour;
                    timePickerFragment.initialMinute = doNotDisturbEndMinute;
                }
                timePickerFragment.show(getFragmentManager(), "timePicker");
            }

            // commit writes synchronously, before the language check below reads the checkbox
            // again.
            editor.commit();

            // The target language is English when the box is checked or the system locale is
            // unknown; otherwise it is the system locale. The message is then filled with the app
            // name and that language's display name.
            if (view == useEnglishCB && useEnglishCB.isChecked() != initialUseEnglishState) {
                Locale loc;
                Locale origLoc = MyApplication.getSystemLocale();
                if (useEnglishCB.isChecked() || origLoc == null)
                    loc = new Locale("en");
                else
                    loc = MyApplication.getSystemLocale();
                String s = getString(R.string.settingsAppear_msgRestartToSwitchLanguage);
                s = String.format(s, getString(R.string.app_name), loc.getDisplayLanguage());
                Utility.showAlert(getActivity(), s, null);
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Raising the flag makes onPause reschedule notifications with the new window.
        setUpNotifications = true;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // When currentDoNotDisturbBtn is the start button, the start fields change; any other
        // value, the end button included, changes the end time.
        if (currentDoNotDisturbBtn == doNotDisturbStartBtn) {
            doNotDisturbStartHour = hourOfDay;
            doNotDisturbStartMinute = minute;
            // The in-memory fields change first, so the button labels refresh before the
            // preferences are written.
            updateDoNotDisturbBtns();
            editor.putInt("DoNotDisturbStartHour", hourOfDay);
            editor.putInt("DoNotDisturbStartMinute", minute);
        }
        else {
            doNotDisturbEndHour = hourOfDay;
            doNotDisturbEndMinute = minute;
            updateDoNotDisturbBtns();
            editor.putInt("DoNotDisturbEndHour", hourOfDay);
            editor.putInt("DoNotDisturbEndMinute", minute);
        }

        editor.commit();
    }

    private void updateDoNotDisturbBtns() {
        // The default locale's short time style decides the label, for example 22:00 may show as
        // "10:00 PM" or "22:00".
        java.text.DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The fixed calendar date only carries the hour and minute for formatting; its day plays
        // no part in the label.
        GregorianCalendar cal = new GregorianCalendar(2016, 0, 1, doNotDisturbStartHour, doNotDisturbStartMinute);
        Date date = cal.getTime();
        String s = df.format(date);
        doNotDisturbStartBtn.setText(s);

        // The end button is formatted the same way, so both labels always use the same style.
        cal = new GregorianCalendar(2016, 0, 1, doNotDisturbEndHour, doNotDisturbEndMinute);
        date = cal.getTime();
        s = df.format(date);
        doNotDisturbEndBtn.setText(s);
    }
}
