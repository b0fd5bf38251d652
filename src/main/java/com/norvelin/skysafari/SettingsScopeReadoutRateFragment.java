/*
 * Shows one radio button per entry of ScopeData.getReadoutRates() and stores the chosen entry's
 * rate in the shared Settings. Buttons are added in array order, so a button's child index in the
 * group is also its index into the rates array. onResume fetches the Settings object and checks
 * the button for the stored rate, and onClick uses that Settings object, so a click is only
 * handled correctly after a resume.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvelin.skysafari.scope.ReadoutRate;
import com.norvelin.skysafari.scope.ScopeData;

public class SettingsScopeReadoutRateFragment extends CustomTitleFragment implements View.OnClickListener {

    private Settings settings;
    private RadioGroup radioGroup;

    @Override
    public void onClick(View v)
    {
        // Finds the clicked view's position among the group's children. A view that is not a child
        // matches nothing and leaves the settings unchanged.
        int count = radioGroup.getChildCount();
        for (int ii=0; ii<count; ++ii)
        if (radioGroup.getChildAt(ii) == v)
        {
            ReadoutRate[] readoutRates = ScopeData.getReadoutRates();
            // The child index is used directly as the array index. For example, clicking the third
            // button stores readoutRates[2].rate.
            settings.setScopeReadoutRate(readoutRates[ii].rate);
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.settings_scopereadoutrate, container, false);

        installCustomTitle(getString(R.string.set_redoutrate));

        radioGroup = (RadioGroup) mainView.findViewById(R.id.settingsScopeReadoutRate_scopeReadoutRateGroup);
        ReadoutRate[] readoutRates = ScopeData.getReadoutRates();
        for (int ii=0; ii<readoutRates.length; ++ii)
        {
            RadioButton radioBtn = new SSRadioButton(getActivity());
            radioGroup.addView(radioBtn);
            radioBtn.setText(readoutRates[ii].name);
            radioBtn.setOnClickListener(this);
        }

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Settings is read here rather than in onCreateView, so it is refreshed on every return to
        // this screen.
        settings = SkySafariActivity.currentInstance.settings;

        ReadoutRate[] readoutRates = ScopeData.getReadoutRates();
        for (int ii=0; ii<readoutRates.length; ++ii)
        {
            // Each entry whose rate equals the stored rate gets its button checked. If no entry
            // matches, no button is checked.
            if (settings.getScopeReadoutRate() == readoutRates[ii].rate)
            {
                RadioButton btn = (RadioButton) radioGroup.getChildAt(ii);
                btn.setChecked(true);
            }
        }
    }

}
