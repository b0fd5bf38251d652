/*
 * Builds the SkyBox menu view, shows four SkyBox options read from the default shared preferences,
 * and sends every button and checkbox click through the one onClick. Buttons stack another
 * fragment in containerResourceID, except the camera button, which pops this menu and opens the
 * camera. Checkbox clicks write the new checked state back under the same keys that onCreateView
 * reads. The auto zoom change also reaches the sky chart at once when setSkyBox supplied a SkyBox
 * whose tracking is active. onResume relabels the telescope model button from the model that
 * SkyBoxUnlockFragment stores.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * The SkyBox menu: quick start, telescope model, camera alignment, settings and help, plus the
 * SkyBox options kept in the default preferences.
 */
public class SkyBoxMenuFragment extends CustomTitleFragment implements View.OnClickListener
{
    /**
     * Null unless setSkyBox was called, so onClick checks it before use.
     */
    private SkyBox skyBox;

    private Button quickStartBtn, telescopeModelBtn, cameraBtn, settingsBtn, helpBtn;
    /**
     * Each checkbox mirrors one boolean preference, and the key strings must match between
     * onCreateView and onClick, or a toggle would be saved under one key and read back from
     * another.
     */
    private CheckBox autoZoomCB, statusMessagesCB, advancedCameraCB, saveImagesCB;

    /** The running SkyBox, if any; an auto zoom change then takes effect while it tracks. */
    public void setSkyBox(SkyBox skyBox)
    {
        this.skyBox = skyBox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.skybox_menu, container, false);
        installCustomTitle(getString(R.string.skyBoxMenu_title));

        quickStartBtn = (Button) mainView.findViewById(R.id.skyBoxMenu_quickStartBtn);
        telescopeModelBtn = (Button) mainView.findViewById(R.id.skyBoxMenu_telescopeModelBtn);
        cameraBtn = (Button) mainView.findViewById(R.id.skyBoxMenu_cameraBtn);
        settingsBtn = (Button) mainView.findViewById(R.id.skyBoxMenu_settingsBtn);
        helpBtn = (Button) mainView.findViewById(R.id.skyBoxMenu_helpBtn);
        autoZoomCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_autoZoomCB);
        statusMessagesCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_statusMessagesCB);
        advancedCameraCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_advancedCameraCB);
        saveImagesCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_saveImagesCB);

        // The defaults are those the readers of these keys use.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        autoZoomCB.setChecked(prefs.getBoolean("SkyBoxAutoZoomKey", true));
        statusMessagesCB.setChecked(prefs.getBoolean("SkyBoxShowStatusMessagesKey", true));
        advancedCameraCB.setChecked(prefs.getBoolean("SkyBoxAdvancedCamera", false));
        saveImagesCB.setChecked(prefs.getBoolean("SkyBoxSaveImagesKey", false));

        // One listener serves all nine views, and onClick tells them apart by identity. A view
        // added here needs its own branch there, or it falls into the checkbox branch and commits
        // an empty edit.
        for (View v : new View[] {quickStartBtn, telescopeModelBtn, cameraBtn, settingsBtn, helpBtn,
                autoZoomCB, statusMessagesCB, advancedCameraCB, saveImagesCB})
            v.setOnClickListener(this);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    /** Also runs when the telescope model screen closes (popFragment), so the button shows the model just chosen. */
    @Override
    public void onResume()
    {
        super.onResume();
        // This is null while no model is chosen, and the button then keeps its layout text.
        String model = SkyBoxUnlockFragment.getSkyBoxTelescopeModel();
        if (model != null)
            telescopeModelBtn.setText(getString(R.string.skyBoxMenu_telescopeModel) + ": " + model);
    }

    @Override
    public void onClick(View v)
    {
        if (v == quickStartBtn)
            CommonFragment.addFragment(new SkyBoxQuickStartFragment(), containerResourceID);
        else if (v == telescopeModelBtn)
            CommonFragment.addFragment(new SkyBoxUnlockFragment(), containerResourceID);
        else if (v == cameraBtn)
        {
            // The menu is removed before the camera opens, whereas the other buttons stack a
            // fragment over it.
            popFragment();
            SkySafariActivity.currentInstance.showCamera(false);
        }
        else if (v == settingsBtn)
            CommonFragment.addFragment(new SettingsMainFragment(), containerResourceID);
        else if (v == helpBtn)
            CommonFragment.addFragment(new HelpMainFragment(), containerResourceID);
        else
        {
            // By the time a CheckBox's click listener runs, the box has already toggled, so
            // isChecked gives the new state.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if (v == autoZoomCB)
            {
                editor.putBoolean("SkyBoxAutoZoomKey", autoZoomCB.isChecked());
                // Only with a tracking SkyBox is the live chart changed; otherwise only the
                // preference changes.
                if (skyBox != null && skyBox.isTrackingActive())
                    SkyChart.setSkyBoxAutoZoom(autoZoomCB.isChecked());
            }
            else if (v == statusMessagesCB)
                editor.putBoolean("SkyBoxShowStatusMessagesKey", statusMessagesCB.isChecked());
            else if (v == advancedCameraCB)
                editor.putBoolean("SkyBoxAdvancedCamera", advancedCameraCB.isChecked());
            else if (v == saveImagesCB)
                editor.putBoolean("SkyBoxSaveImagesKey", saveImagesCB.isChecked());
            // commit writes synchronously, so the value is stored before onClick returns.
            editor.commit();
        }
    }
}
