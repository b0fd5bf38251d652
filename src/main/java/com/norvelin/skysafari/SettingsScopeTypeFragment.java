/*
 * Shows one radio button per entry of ScopeData.getScopeTypes() and stores the chosen entry's type
 * in the shared Settings. Buttons are added in array order, so a button's child index in the group
 * is also its index into the types array. onResume fetches the Settings object and checks the
 * button for the stored type, and onClick uses that Settings object.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvelin.skysafari.scope.ScopeData;
import com.norvelin.skysafari.scope.ScopeType;

public class SettingsScopeTypeFragment extends CustomTitleFragment implements View.OnClickListener {

    private Settings settings;
    private RadioGroup radioGroup;

    @Override
    public void onClick(View v)
    {
        // Locates the clicked view among the group's children. A view that is not a child leaves
        // the settings unchanged.
        int count = radioGroup.getChildCount();
        for (int ii=0; ii<count; ++ii)
            if (radioGroup.getChildAt(ii) == v) {
                ScopeType[] scopeTypes = ScopeData.getScopeTypes();
                // The child index is used directly as the array index. For example, clicking the
                // second button stores scopeTypes[1].type.
                settings.setScopeType(scopeTypes[ii].type);
                // Called right after the type is stored, so SettingsMainFragment is told of the
                // new type.
                SettingsMainFragment.updateIfNeeded();
                break;
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.settings_scopetype, container, false);

        installCustomTitle(getString(R.string.set_scopetypetitle));

        radioGroup = (RadioGroup) mainView.findViewById(R.id.settingsScopeType_scopeTypeGroup);
        ScopeType[] scopeTypes = ScopeData.getScopeTypes();
        for (int ii=0; ii<scopeTypes.length; ++ii)
        {
            RadioButton radioBtn = new SSRadioButton(getActivity());
            radioGroup.addView(radioBtn);
            radioBtn.setText(scopeTypes[ii].name);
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
        settings = SkySafariActivity.currentInstance.settings;

        ScopeType[] scopeTypes = ScopeData.getScopeTypes();
        for (int ii=0; ii<scopeTypes.length; ++ii)
        {
            // Each entry whose type equals the stored type gets its button checked. If the stored
            // type is not in the list, no button is checked.
            if (settings.getScopeType() == scopeTypes[ii].type)
            {
                RadioButton btn = (RadioButton) radioGroup.getChildAt(ii);
                btn.setChecked(true);
            }
        }
    }
}
