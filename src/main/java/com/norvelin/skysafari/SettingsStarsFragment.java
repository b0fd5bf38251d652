/*
 * Provides the settings screen that controls how stars are drawn on the sky chart. onCreateView
 * finds the ten controls and routes all their clicks to onClick. Checkbox clicks write straight
 * into SkyChart setters, while button clicks open a LiveAdjustFragment for one named property.
 * onResume reloads every checkbox and button caption from SkyChart getters, so values changed in
 * an adjuster appear when this screen comes back. enableButtons keeps the dependent controls in
 * step with the show-stars and show-names boxes.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class SettingsStarsFragment extends CustomTitleFragment implements View.OnClickListener {

    private CheckBox showStarsCB;
    private Button magLimitBtn;
    private Button magLimitMaxBtn;
    private CheckBox showNamesCB;
    private CheckBox properNamesCB;
    private CheckBox greekSymbolsCB;
    private Button nameDensityBtn;
    private CheckBox doubleStarsCB;
    private Button symbolSizeBtn;
    private Button colorIntensityBtn;

    private Settings settings;

    /**
     * Greys out controls whose setting would have no effect. Every control below show stars
     * follows that box, and proper names, Greek symbols and name density also need show names
     * checked. Example: with stars on and names off, magnitude, symbol size, color, double stars
     * and the names box itself stay enabled, but the three name options are disabled.
     */
    private void enableButtons()
    {
        boolean starsChecked = showStarsCB.isChecked();
        boolean namesChecked = showNamesCB.isChecked();
        magLimitBtn.setEnabled(starsChecked);
        magLimitMaxBtn.setEnabled(starsChecked);
        showNamesCB.setEnabled(starsChecked);
        symbolSizeBtn.setEnabled(starsChecked);
        colorIntensityBtn.setEnabled(starsChecked);
        properNamesCB.setEnabled(starsChecked && namesChecked);
        greekSymbolsCB.setEnabled(starsChecked && namesChecked);
        nameDensityBtn.setEnabled(starsChecked && namesChecked);
        doubleStarsCB.setEnabled(starsChecked);
    }

    //implements OnClickListener
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields. Only the show-stars and
        // show-names clicks re-run enableButtons, because they are the only boxes other controls
        // depend on.
        if (v == showStarsCB) {
            SkyChart.setDrawStars(showStarsCB.isChecked());
            enableButtons();
            // Only the show-stars toggle calls SettingsMainFragment.updateIfNeeded.
            SettingsMainFragment.updateIfNeeded();
        }
        else if (v == showNamesCB) {
            SkyChart.setDrawStarLabels(showNamesCB.isChecked());
            enableButtons();
        }
        else if (v == properNamesCB) {
            SkyChart.setDrawStarProperNames(properNamesCB.isChecked());
        }
        else if (v == greekSymbolsCB) {
            SkyChart.setDrawStarGreekSymbols(greekSymbolsCB.isChecked());
        }
        else if (v == doubleStarsCB) {
            SkyChart.setDrawDoubleStarLabels(doubleStarsCB.isChecked());
        }
        else if (v == magLimitBtn)
        {
            // Each button builds an adjuster from a property key string and a localized title,
            // then shows it in this screen's own container. The new value reaches the button
            // caption only through onResume.
            LiveAdjustFragment af = new LiveAdjustFragment();
            af.propertyName = "starMagnitudeLimit";
            af.title = getString(R.string.setstars_magnitudelimit);
            CommonFragment.addFragment(af, containerResourceID);
        }
        else if (v == magLimitMaxBtn)
        {
            LiveAdjustFragment af = new LiveAdjustFragment();
            af.propertyName = "starMagnitudeLimitMaximum";
            af.title = getString(R.string.generic_neverShowFainterThan);
            CommonFragment.addFragment(af, containerResourceID);
        }
        else if (v == nameDensityBtn)
        {
            LiveAdjustFragment af = new LiveAdjustFragment();
            af.propertyName = "starNameDensity";
            af.title = getString(R.string.setstars_namedensity);
            CommonFragment.addFragment(af, containerResourceID);
        }
        else if (v == symbolSizeBtn)
        {
            LiveAdjustFragment af = new LiveAdjustFragment();
            af.propertyName = "starScale";
            af.title = getString(R.string.setstars_symbolsize);
            CommonFragment.addFragment(af, containerResourceID);
        }
        else if (v == colorIntensityBtn)
        {
            LiveAdjustFragment af = new LiveAdjustFragment();
            af.propertyName = "starColorIntensity";
            af.title = getString(R.string.setstars_colorintensity);
            CommonFragment.addFragment(af, containerResourceID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // helpFilename and mainView must be set before installCustomTitle runs.
        helpFilename = "Stars.html";
        mainView = inflater.inflate(R.layout.settings_stars, container, false);
        installCustomTitle(getString(R.string.setstars_starstitle));

        showStarsCB = (CheckBox) mainView.findViewById(R.id.settingsStars_showStarsCB);
        magLimitBtn = (Button) mainView.findViewById(R.id.settingsStars_setMagnitudeLimitBtn);
        magLimitMaxBtn = (Button) mainView.findViewById(R.id.settingsStars_setMagnitudeLimitMaxBtn);
        showNamesCB = (CheckBox) mainView.findViewById(R.id.settingsStars_showNamesCB);
        properNamesCB = (CheckBox) mainView.findViewById(R.id.settingsStars_showProperNamesCB);
        greekSymbolsCB = (CheckBox) mainView.findViewById(R.id.settingsStars_showGreekSymbolsCB);
        nameDensityBtn = (Button) mainView.findViewById(R.id.settingsStars_setNameDensityBtn);
        doubleStarsCB = (CheckBox) mainView.findViewById(R.id.settingsStars_showDoubleStarsCB);
        symbolSizeBtn = (Button) mainView.findViewById(R.id.settingsStars_setSymbolSizeBtn);
        colorIntensityBtn = (Button) mainView.findViewById(R.id.settingsStars_setColorIntensityBtn);


        // All ten controls share this fragment as their click listener, and onClick tells them
        // apart.
        showStarsCB.setOnClickListener(this);
        magLimitBtn.setOnClickListener(this);
        magLimitMaxBtn.setOnClickListener(this);
        showNamesCB.setOnClickListener(this);
        properNamesCB.setOnClickListener(this);
        greekSymbolsCB.setOnClickListener(this);
        nameDensityBtn.setOnClickListener(this);
        doubleStarsCB.setOnClickListener(this);
        symbolSizeBtn.setOnClickListener(this);
        colorIntensityBtn.setOnClickListener(this);
        // In Lite and Portal builds the double-star box and the faintest-limit button are hidden.
        // They are still wired, and enableButtons still toggles them.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
            doubleStarsCB.setVisibility(View.GONE);
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
            magLimitMaxBtn.setVisibility(View.GONE);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        settings = SkySafariActivity.currentInstance.settings;

        // The checkboxes are set from SkyChart before enableButtons runs, so enabled states follow
        // the current values rather than stale ones.
        showStarsCB.setChecked(SkyChart.getDrawStars());
        showNamesCB.setChecked(SkyChart.getDrawStarLabels());
        properNamesCB.setChecked(SkyChart.getDrawStarProperNames());
        greekSymbolsCB.setChecked(SkyChart.getDrawStarGreekSymbols());
        doubleStarsCB.setChecked(SkyChart.getDrawDoubleStarLabels());
        enableButtons();
        magLimitBtn.setText(String.format(getString(R.string.generic_magnitudelimitformat), SkyChart.getStarMagnitudeLimit()));
        // If the maximum limit is at or above the app's brightest-to-faintest cap, the button
        // shows the "unlimited" wording instead of a number.
        if (SkyChart.getStarMagnitudeLimitMaximum() >= SkySafariActivity.getMaxStarMagnitude())
            magLimitMaxBtn.setText(getString(R.string.generic_neverShowFainterThanUnlimited));
        else
            magLimitMaxBtn.setText(String.format(getString(R.string.generic_neverShowFainterThanFormat), SkyChart.getStarMagnitudeLimitMaximum()));
        // The fractional values are shown as percentages. For example, a label density of 0.75 is
        // formatted as 75.
        nameDensityBtn.setText(String.format(getString(R.string.generic_namedensityformat), 100.0f * SkyChart.getStarLabelDensity()));
        symbolSizeBtn.setText(String.format(getString(R.string.generic_symbolsizeformat), 100.0f * SkyChart.getStarSymbolScale()));
        colorIntensityBtn.setText(String.format(getString(R.string.setstars_colorintensityformat), 100.0f * SkyChart.getStarColorIntensity()));
    }

}
