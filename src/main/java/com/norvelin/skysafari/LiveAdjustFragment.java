/*
 * Lets the user change one sky-chart display property with a slider while the chart redraws live
 * above it. onResume borrows the activity's chart view and places it in a holder above the slider,
 * and onPause hands it back. onCreateView uses propertyName to pick a value range
 * (minSeek..maxSeek), set the labels and place the slider at the current value. onProgressChanged
 * maps user drags back into that range, writes the value to SkyChart or the settings, refreshes
 * the value label and asks the chart to redraw. The same property strings select the branches in
 * both methods, so adding a property means adding a matching branch to each.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Uniform controller for all kinds of parameter adjustments done during chart view.
 * The property to adjust is selected by propertyName; the chart view is shown live
 * above the slider while adjusting.
 */

public class LiveAdjustFragment extends CustomTitleFragment implements SeekBar.OnSeekBarChangeListener, Constants {
    /**
     * Key that selects the property to adjust, compared by exact string. It must be set before
     * onCreateView runs. When it is null a toast is shown and onProgressChanged ignores every
     * change.
     */
    String propertyName;
    /**
     * Shown as the custom title. Null is replaced by an empty string.
     */
    String title;
    private TextView propertyNameLabel;
    private TextView propertyValueLabel;
    /**
     * Borrowed from the activity in onResume and handed back in onPause. It is not assigned until
     * the first resume.
     */
    private ChartView chartView;
    private Settings settings;
    private SeekBar seekBar;
    private FrameLayout chartViewHolder;

    // Range of property values mapped linearly onto the seek bar's integer range 0..SEEK_BAR_MAX.
    private float minSeek, maxSeek;
    /**
     * Number of integer steps across the slider. For the 0..360 rotation range each step is 0.036
     * degrees.
     */
    private static int SEEK_BAR_MAX = 10000;
    
    /**
     * @return user-adjusted property value based on SeekBar state. Use in onProgressChanged.
     */
    private float getSeekBarValue() {
        // Linear map from the progress fraction into minSeek..maxSeek. For example, progress 5000
        // of 10000 with a range of 0..40 gives 20. This relies on minSeek and maxSeek having been
        // set by the matching branch in onCreateView.
        return  minSeek
                + (float)seekBar.getProgress()/((float)seekBar.getMax())
                * (maxSeek-minSeek);
    }
    
    /**
     * Builds the view and sets the slider range for the chosen property. It does not attach the
     * chart view, because that happens in onResume after this method has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.liveadjust, container, false);
        installCustomTitle (title == null ? "" : title);

        chartViewHolder = (FrameLayout) mainView.findViewById(R.id.chartViewHolder);
        propertyNameLabel = (TextView) mainView.findViewById(R.id.liveAdjust_propertyNameLabel);
        propertyValueLabel = (TextView) mainView.findViewById(R.id.liveAdjust_propertyValueLabel);
        seekBar = (SeekBar) mainView.findViewById(R.id.liveAdjust_seekBar);
        propertyNameLabel.setTextColor(SkySafariActivity.getTintColor());
        propertyValueLabel.setTextColor(SkySafariActivity.getTintColor());
        // The maximum must be set before any setSeekBarValue call, because that method scales by
        // getMax().
        seekBar.setMax(SEEK_BAR_MAX);
        // Setting the progress below also fires onProgressChanged, but with fromUser false, so the
        // initial placement does not write the value back.
        seekBar.setOnSeekBarChangeListener(this);
        
        // The settings object is used by the fieldWidth and scopeFieldRotation branches.
        settings = SkySafariActivity.currentInstance.settings;  
        
        // With no property, no range is set and the slider stays at its default position with no
        // effect.
        if (propertyName == null) {
            Toast.makeText(getActivity().getBaseContext(), R.string.liveadjust_nopropertypassed,
                    Toast.LENGTH_LONG).show();
        } else if (propertyName.equals("starMagnitudeLimit")) {
            float maxStarMagnitude = SkySafariActivity.getMaxStarMagnitude(),
                    starMagnitudeLimit = SkyChart.getStarMagnitudeLimit();
                            
            // Slider range depends on the current field of view.
            float magnitudeLimitForCurrentField
                = SkyChart.getMagnitudeLimit(8.5f,SkyChart.getFieldAngle(),1.0f);
            // Caps the slider's upper end at the limit for the current field of view. For example,
            // a field-based limit of 10.2 against an overall maximum of 12 gives 10.2.
            maxStarMagnitude = Math.min(magnitudeLimitForCurrentField,maxStarMagnitude);

            propertyNameLabel.setText(R.string.liveadjust_starmagnitudelimit);
            propertyValueLabel.setText(String.format("%.1f", SkyChart.getStarMagnitudeLimit()));
            minSeek = 0;
            // Taking the larger value keeps an already-set limit inside the range, even when it is
            // deeper than the field-based cap.
            maxSeek = Math.max(maxStarMagnitude, starMagnitudeLimit);
            setSeekBarValue(SkyChart.getStarMagnitudeLimit());

        } else if (propertyName.equals("starMagnitudeLimitMaximum")) {
            propertyNameLabel.setText(R.string.liveadjust_starmagnitudelimitMax);
            float magMax = SkyChart.getStarMagnitudeLimitMaximum();
            // A stored maximum at or above the overall star maximum is labelled as unlimited.
            // onProgressChanged stores such values as AstroLib.HUGE_VAL().
            if (magMax >= SkySafariActivity.getMaxStarMagnitude())
                propertyValueLabel.setText(getString(R.string.generic_unlimited));
            else
                propertyValueLabel.setText(String.format("%.1f", magMax));
            minSeek = 0;
            maxSeek = SkySafariActivity.getMaxStarMagnitude();
            setSeekBarValue(SkyChart.getStarMagnitudeLimitMaximum());

        } else if (propertyName.equals("starNameDensity")) {
            propertyNameLabel.setText(R.string.liveadjust_starnamedensity);
            // Density is kept as 0..1 and shown as a percentage. For example, 0.35 is displayed as
            // "35%".
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarLabelDensity()));
            minSeek = 0;
            maxSeek = 1;
            setSeekBarValue(SkyChart.getStarLabelDensity());

        } else if (propertyName.equals("planetMagnitudeLimit")) {
            propertyNameLabel.setText(R.string.liveadjust_planetmagnitudelimit);
            float planetMagnitudeLimit = SkyChart.getSolarSystemMagnitudeLimit();
            // A value of 25 is the "unlimited" threshold. It matches maxSeek below and the check
            // in onProgressChanged, which stores positive infinity at the top of the slider.
            if (planetMagnitudeLimit >= 25.0f)
                propertyValueLabel.setText(getString(R.string.setsolar_magnitudelimitunlimited));
            else
                propertyValueLabel.setText(String.format("%.1f", planetMagnitudeLimit));
            minSeek = 0;
            maxSeek = 25;
            setSeekBarValue(planetMagnitudeLimit);

        } else if (propertyName.equals("planetMagnification")) {
            propertyNameLabel.setText(R.string.liveadjust_planetmagnification);
            // The slider works on a logarithmic scale: position = 10*log10(magnification). So 100x
            // maps to 20, and the 0..40 range covers 1x to 10000x.
            float planetMagnification = (float) (10*Math.log10(SkyChart.getPlanetMagnification()));
            propertyValueLabel.setText(String.format("%.0fx", SkyChart.getPlanetMagnification()));
            minSeek = 0;
            maxSeek = 40;
            setSeekBarValue(planetMagnification);

        } else if (propertyName.equals("moonMagnification")) {
            propertyNameLabel.setText(R.string.liveadjust_moonmagnification);
            // Uses the same log scale as planet magnification. The 0..20 range covers 1x to 100x.
            float moonMagnification = (float) (10*Math.log10(SkyChart.getMoonMagnification()));
            propertyValueLabel.setText(String.format("%.0fx", SkyChart.getMoonMagnification()));
            minSeek = 0;
            maxSeek = 20;
            setSeekBarValue(moonMagnification);

        } else if (propertyName.equals("deepSkyMagnitudeLimit")) {
            // Mirrors the star magnitude branch, using a base of 12.0 instead of 8.5 for the
            // field-based limit.
            float maxDeepSkyMagnitude = SkySafariActivity.getMaxDeepSkyMagnitude(),
                  deepSkyMagnitudeLimit = SkyChart.getDeepSkyMagnitudeLimit();

            // Slider range depends on the current field of view.
            float magnitudeLimitForCurrentField = SkyChart.getMagnitudeLimit(12.0f,SkyChart.getFieldAngle(),1.0f);
            maxDeepSkyMagnitude = Math.min(magnitudeLimitForCurrentField,maxDeepSkyMagnitude);
            propertyNameLabel.setText(R.string.liveadjust_deepskymagnitude);
            propertyValueLabel.setText(String.format("%.1f", SkyChart.getDeepSkyMagnitudeLimit()));
            minSeek = 0;
            // As with stars, the larger value keeps an existing deeper limit inside the range.
            maxSeek = Math.max(maxDeepSkyMagnitude, deepSkyMagnitudeLimit);
            setSeekBarValue(SkyChart.getDeepSkyMagnitudeLimit());

        } else if (propertyName.equals("deepSkyMagnitudeLimitMaximum")) {
            propertyNameLabel.setText(R.string.liveadjust_deepskymagnitudelimitMax);
            float magMax = SkyChart.getDeepSkyMagnitudeLimitMaximum();
            // A stored maximum at or above the overall deep-sky maximum is labelled as unlimited.
            if (magMax >= SkySafariActivity.getMaxDeepSkyMagnitude())
                propertyValueLabel.setText(getString(R.string.generic_unlimited));
            else
                propertyValueLabel.setText(String.format("%.1f", magMax));
            minSeek = 0;
            maxSeek = SkySafariActivity.getMaxDeepSkyMagnitude();
            setSeekBarValue(SkyChart.getDeepSkyMagnitudeLimitMaximum());

        } else if (propertyName.equals("deepSkyIntensity")) {
            propertyNameLabel.setText(R.string.liveadjust_deepskyintensity);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getDeepSkyIntensity()));
            minSeek = 0;
            maxSeek = 1;
            setSeekBarValue(SkyChart.getDeepSkyIntensity());
            
        } else if (propertyName.equals("deepSkyNameDensity")) {
            propertyNameLabel.setText(R.string.liveadjust_deepskynamedensity);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getDeepSkyNameDensity()));
            minSeek = 0;
            maxSeek = 1;
            setSeekBarValue(SkyChart.getDeepSkyNameDensity());
            
        } else if (propertyName.equals("milkyWayIntensity")) {
            propertyNameLabel.setText(R.string.liveadjust_milkywayintensity);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getMilkyWayIntensity()));
            minSeek = 0;
            maxSeek = 1;
            setSeekBarValue(SkyChart.getMilkyWayIntensity());

        } else if (propertyName.equals("constellationIntensity")) {
            propertyNameLabel.setText(R.string.liveadjust_constellationintensity);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getConstellationIntensity()));
            minSeek = 0;
            maxSeek = 1;
            setSeekBarValue(SkyChart.getConstellationIntensity());
            
        } else if (propertyName.equals("fieldWidth")) {
            propertyNameLabel.setText(R.string.liveadjust_fieldwidth);
            // The label shows the display field of view from the settings, but the slider is
            // placed from SkyChart's field angle, converted from radians to degrees.
            propertyValueLabel.setText(String.format("%.1f\u00ba", settings.getDisplayFOV()));
            // The lower bound of 0.1 degrees keeps the field angle above zero.
            minSeek = (float) 0.1;
            maxSeek = (float) 180.0;
            // Example: 90 degrees in the 0.1..180 range gives progress (89.9/179.9)*10000, which
            // truncates to 4997.
            setSeekBarValue((float) AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle()));
            
        } else if (propertyName.equals("starScale")) {
            propertyNameLabel.setText(R.string.liveadjust_symbolsize);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarSymbolScale()));
            minSeek = 0;
            // The symbol scale runs from 0 to 2, so the label spans 0% to 200%.
            maxSeek = (float) 2.0;
            setSeekBarValue(SkyChart.getStarSymbolScale());

        } else if (propertyName.equals("starColorIntensity")) {
            propertyNameLabel.setText(R.string.liveadjust_colorintensity);
            propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarColorIntensity()));
            minSeek = 0;
            maxSeek = (float) 1.0;
            setSeekBarValue(SkyChart.getStarColorIntensity());

        } else if (propertyName.equals("scopeFieldRotation")) {
            propertyNameLabel.setText(R.string.liveadjust_fieldrotation);
            propertyValueLabel.setText(String.format("%.0f\u00ba", settings.getScopeFieldRotation()));
            minSeek = 0;
            maxSeek = (float) 360.0;
            // Rotation is read from and written to the settings rather than SkyChart, in degrees
            // from 0 to 360.
            setSeekBarValue(settings.getScopeFieldRotation());

        } else if (propertyName.equals("horizonAltitude")) {
            // SkyChart keeps the horizon altitude in radians. The slider and label use degrees
            // over 0..45.
            double horizonAltitude = AstroLib.RAD_TO_DEG(SkyChart.getHorizonAltitude());
            propertyNameLabel.setText(R.string.liveadjust_horizonaltitude);
            propertyValueLabel.setText(String.format("%.0f\u00ba", horizonAltitude));
            minSeek = 0;
            maxSeek = 45;
            setSeekBarValue((float) horizonAltitude);
            
        } else {
            // An unrecognised name is appended to the error text. No range is set, so drags only
            // trigger a redraw.
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.liveadjust_errornotrecognizingproperty)+propertyName,
                    Toast.LENGTH_LONG).show();
        }
        Utility.colorize(chartViewHolder.getRootView(), true, false);
        return mainView;
    }
    
    /**
     * Empty because only progress changes matter. The interface requires both touch callbacks.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
    
    /**
     * Reacts only to changes made by the user, so the programmatic placement in onCreateView is
     * not written back. The branches must match those in onCreateView so the range and units
     * agree.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && propertyName != null) 
        {
            // Writes the new limit first, then reads it back from SkyChart for the label, so the
            // label shows whatever value SkyChart actually stored.
            if (propertyName.equals("starMagnitudeLimit"))
            {
                SkyChart.setStarMagnitudeLimit(getSeekBarValue());
                propertyValueLabel.setText(String.format("%.1f", SkyChart.getStarMagnitudeLimit()));
                SettingsMainFragment.updateIfNeeded();
            } else if (propertyName.equals("starMagnitudeLimitMaximum")) 
            {
                float mag = getSeekBarValue();
                // The top of the slider means no maximum, so the huge value is stored.
                // onCreateView's >= check then shows "unlimited" again the next time the fragment
                // opens.
                if (mag >= SkySafariActivity.getMaxStarMagnitude()) {
                    mag = AstroLib.HUGE_VAL();
                    propertyValueLabel.setText(getString(R.string.generic_unlimited));
                } else {
                    propertyValueLabel.setText(String.format("%.1f", mag));
                }
                SkyChart.setStarMagnitudeLimitMaximum(mag);
            }else if (propertyName.equals("starNameDensity"))
                {
                    SkyChart.setStarLabelDensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarLabelDensity()));
                }else if (propertyName.equals("planetMagnitudeLimit")) {
                    float mag = getSeekBarValue();
                    // Reaching 25 stores positive infinity instead of 25, which onCreateView's >=
                    // 25 test labels as unlimited.
                    if (mag >= 25) {
                        SkyChart.setSolarSystemMagnitudeLimit(Float.POSITIVE_INFINITY);
                        propertyValueLabel.setText(getString(R.string.generic_unlimited));
                    } else {
                        SkyChart.setSolarSystemMagnitudeLimit(mag);
                        propertyValueLabel.setText(String.format("%.1f", mag));
                    }
                    // Solar-system changes also set the needs-computation flag, in addition to the
                    // redraw requested after the branches.
                    SkyChart.setNeedsComputation(true);
                }else if (propertyName.equals("planetMagnification")) 
                {
                    // Inverse of the log mapping in onCreateView. For example, a slider value of
                    // 20 gives 10^2 = 100x.
                    float planetMagnification = (float) Math.pow(10.0, getSeekBarValue() / 10.0);
                    SkyChart.setPlanetMagnification(planetMagnification);
                    SkyChart.setNeedsComputation(true);
                    propertyValueLabel.setText(String.format("%.0fx", planetMagnification));
                }
                else if (propertyName.equals("moonMagnification")) {
                    float moonMagnification = (float) Math.pow(10.0, getSeekBarValue() / 10.0);
                    SkyChart.setMoonMagnification(moonMagnification);
                    SkyChart.setNeedsComputation(true);
                    propertyValueLabel.setText(String.format("%.0fx", moonMagnification));
                } else if (propertyName.equals("deepSkyMagnitudeLimit")) 
                {
                    // Mirrors the star magnitude limit branch: store the value, read it back for
                    // the label, then call SettingsMainFragment.updateIfNeeded.
                    SkyChart.setDeepSkyMagnitudeLimit(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.1f", SkyChart.getDeepSkyMagnitudeLimit()));
                    SettingsMainFragment.updateIfNeeded();               
                } else if (propertyName.equals("deepSkyMagnitudeLimitMaximum"))
                {
                    float mag = getSeekBarValue();
                    if (mag >= SkySafariActivity.getMaxDeepSkyMagnitude()) {
                        mag = AstroLib.HUGE_VAL();
                        propertyValueLabel.setText(getString(R.string.generic_unlimited));
                    } else {
                        propertyValueLabel.setText(String.format("%.1f", mag));
                    }
                    // The value stored may be the huge sentinel from above, which stands for no
                    // deep-sky maximum.
                    SkyChart.setDeepSkyMagnitudeLimitMaximum(mag);
                } else if (propertyName.equals("deepSkyIntensity"))
                {
                    SkyChart.setDeepSkyIntensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getDeepSkyIntensity()));
                } else if (propertyName.equals("deepSkyNameDensity"))
                {
                    SkyChart.setDeepSkyNameDensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getDeepSkyNameDensity()));
                } else if (propertyName.equals("milkyWayIntensity"))
                {
                    SkyChart.setMilkyWayIntensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getMilkyWayIntensity()));
                } else if (propertyName.equals("constellationIntensity"))
                {
                    SkyChart.setConstellationIntensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getConstellationIntensity()));
                } else if (propertyName.equals("fieldWidth"))
                {
                    // The slider works in degrees and SkyChart in radians. The label reads the
                    // field of view back from the settings after the change.
                    SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(getSeekBarValue()));
                    propertyValueLabel.setText(String.format("%.1f\u00ba", settings.getDisplayFOV()));
                } else if (propertyName.equals("starScale"))
                {
                    SkyChart.setStarSymbolScale(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarSymbolScale()));
                }  else if (propertyName.equals("starColorIntensity"))
                {
                    SkyChart.setStarColorIntensity(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f%%", 100*SkyChart.getStarColorIntensity()));
                }  else if (propertyName.equals("scopeFieldRotation"))
                {
                    // The rotation is stored in the settings, and the label shows the value read
                    // back from them.
                    settings.setScopeFieldRotation(getSeekBarValue());
                    propertyValueLabel.setText(String.format("%.0f\u00ba", settings.getScopeFieldRotation()));
                } else if (propertyName.equals("horizonAltitude"))
                {
                    // Converts degrees to radians for storage. The label converts back, so it
                    // shows the value after the round trip.
                    SkyChart.setHorizonAltitude(AstroLib.DEG_TO_RAD(getSeekBarValue()));
                    propertyValueLabel.setText(String.format("%.0f\u00ba", AstroLib.RAD_TO_DEG(SkyChart.getHorizonAltitude())));
                }

            // redraw the chart with the new value
            chartView.setNeedsDisplay();
        }
    }

    /**
     * Hands the borrowed chart view back to the activity when this fragment stops being active.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only acts while the holder is still the view's parent, so the view is not detached or
        // reinstalled if it is already elsewhere.
        if (chartView.getParent() == chartViewHolder) {
            chartView.setDoingLiveAdjust(false);
            // Android views can have only one parent, so the view must leave the holder before the
            // activity can install it again.
            chartViewHolder.removeView(chartView);

            // hand the chart view back to the activity
            SkySafariActivity.currentInstance.installChartView(chartView);
        }
    }

    /**
     * Borrows the chart view again on every resume, pairing with the hand-back in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // borrow the activity's chart view to show it above the slider
        chartView = SkySafariActivity.currentInstance.uninstallChartView();
        // Fills the holder's width and takes only the height the chart view asks for, so the
        // slider stays visible below it.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chartViewHolder.addView(chartView, params);
        // Turns live-adjust mode on for the chart view. onPause turns it off before handing the
        // view back.
        chartView.setDoingLiveAdjust(true);
    }
    
    /**
     * Inverse of getSeekBarValue: maps a value in minSeek..maxSeek to progress 0..max, truncating
     * toward zero. For example, 0.5 in 0..1 gives 5000.
     */
    private void setSeekBarValue (float value)
    {
        seekBar.setProgress(
                (int) ((value-minSeek)/(maxSeek-minSeek)*seekBar.getMax())
                );
    }
}
