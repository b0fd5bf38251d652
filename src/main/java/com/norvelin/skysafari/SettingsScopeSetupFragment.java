/*
 * Runs the telescope setup screen: onResume copies Settings into the buttons, checkboxes and text
 * fields, and clicks write straight back to Settings or push sub-fragments into the same
 * container. The communication method (Bluetooth or Wi-Fi) and the auto-detect flag together
 * decide which panels show, which controls are enabled, and whether the address field holds a
 * device name or an IP address. Edits to the address and port fields only set a pending flag, and
 * parseText commits them on focus change, on pause, or before the auto-detect flag flips. Choosing
 * Bluetooth a second time opens the system device picker, after a BLUETOOTH_CONNECT permission
 * request on API 31 and above.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvelin.skysafari.scope.BluetoothConnectActivityReceiver;
import com.norvelin.skysafari.scope.BluetoothConnection;
import com.norvelin.skysafari.scope.ScopeData;
import com.norvelin.skysafari.scope.ScopeType;

import java.util.ArrayList;
import java.util.List;

public class SettingsScopeSetupFragment extends CustomTitleFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "SettingsScopeSetup";
    private Settings settings;
    private Button setScopeTypeBtn, setMountTypeBtn;
    private RadioButton useBluetoothRB, useWiFiRB;
    private CheckBox autoDetectSkyFiCB, setTimeAndLocationCB, tiltToSlewCB, saveLogFileCB;
    private TextView ipAddressLabel;
    private EditText ipAddressTF, portNumberTF;
    private Button setReadoutRateBtn, skyFiWebPageBtn, celestronAuxSetupAndControlBtn, celestronAuxCommunicationBtn;
    /**
     * These are the three panels that adjustViewVisibility shows or hides.
     */
    private View skyFiSettings, standardSettings, celestronAuxSettings;

    /**
     * origBluetoothStr is the Bluetooth radio label as inflated, and it is later used as a format
     * template. autoDetectStr is the variant-specific base label for the auto-detect checkbox.
     */
    private String origBluetoothStr, autoDetectStr;

    /**
     * Set by onTextChanged and cleared at the end of parseText. It keeps parseText from running
     * when nothing was typed.
     */
    private boolean textChanged;

    private void adjustViewVisibility()
    {
        int scopeType = settings.getScopeType();
        // The CELESTRON_AUX type swaps in its own panel and hides the standard one, including the
        // Wi-Fi panel nested under it.
        if (scopeType == ScopeType.CELESTRON_AUX)
        {
            standardSettings.setVisibility(View.GONE);
            celestronAuxSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            standardSettings.setVisibility(View.VISIBLE);
            celestronAuxSettings.setVisibility(View.GONE);

            // comm method 1 is Wi-Fi
            int commMethod = settings.getScopeCommMethod();
            if (commMethod == Settings.kScopeCommViaWiFi)
                skyFiSettings.setVisibility(View.VISIBLE);
            else
                skyFiSettings.setVisibility(View.GONE);
        }
    }

    private void commMethodChanged()
    {
        // The Wi-Fi-only controls stay in the layout but are enabled only when Wi-Fi is the
        // method.
        boolean enabled = (settings.getScopeCommMethod() == Settings.kScopeCommViaWiFi);
        autoDetectSkyFiCB.setEnabled(enabled); ipAddressTF.setEnabled(enabled); portNumberTF.setEnabled(enabled); skyFiWebPageBtn.setEnabled(enabled);
        // With auto-detect on, the address field holds a device name, so its label changes.
        // Detection only runs while Wi-Fi is selected; otherwise the checkbox shows the bare label
        // with no result.
        if (settings.isScopeAutoDetectSkyFi())
        {
            String ipAddressLabelStr = (CommonActivity.STELLA_ACCESS ? "Stella Name" :
                    (CommonActivity.STAR_SEEK ? getString(R.string.setscope_starseekname) : getString(R.string.setscope_skyfiname)));
            ipAddressLabel.setText(ipAddressLabelStr);

            if (enabled)
                doAutoDetect();
            else
            autoDetectSkyFiCB.setText(autoDetectStr);
        }
        else {
            ipAddressLabel.setText(R.string.generic_app_ipaddress);
            autoDetectSkyFiCB.setText(autoDetectStr);
        }

        // Called after the label change because the auto-detect flag decides whether the field
        // shows the name or the IP address.
        setTextFields();
        adjustViewVisibility();
    }

    private void doAutoDetect()
    {
        // Both result labels are built before the delayed run. A found address is appended to
        // detectedAtString, followed by a closing parenthesis.
        final String notDetectedString = autoDetectStr + getString(R.string.setscope_notdetected);
        final String detectedAtString = autoDetectStr + getString(R.string.setscope_detectedat);
        // Detection is posted with a 100 ms delay through Utility.runAfterDelay, and its result
        // replaces the checkbox text.
        Utility.runAfterDelay(new Runnable() {
            @Override
            public void run() {
                String ipAddr = Telescope.autoDetectSkyFi(settings.getScopeSkyFiName());
                if (ipAddr == null)
                    autoDetectSkyFiCB.setText(notDetectedString);
                else
                    autoDetectSkyFiCB.setText(detectedAtString + ipAddr + ")");
            }
        }, 100L);
    }

    @Override
    public void onClick(View v)
    {
        if (v == setScopeTypeBtn)
            CommonFragment.addFragment(new SettingsScopeTypeFragment(), containerResourceID);
        else if (v == setMountTypeBtn)
            CommonFragment.addFragment(new SettingsScopeMountTypeFragment(), containerResourceID);
        else if (v == setTimeAndLocationCB)
            settings.setScopeSendTimeAndLocation(setTimeAndLocationCB.isChecked());
        else if (v == tiltToSlewCB)
            settings.setScopeTiltToSlew(tiltToSlewCB.isChecked());
        else if (v == saveLogFileCB)
            settings.setScopeSaveLogFile(saveLogFileCB.isChecked());
        else if (v == setReadoutRateBtn)
            CommonFragment.addFragment(new SettingsScopeReadoutRateFragment(), containerResourceID);
        else if (v == skyFiWebPageBtn)
            CommonFragment.addFragment(new SettingsSkyFiWebViewFragment(), containerResourceID);
        else if (v == useBluetoothRB)
        {
            // comm method 0 is Bluetooth
            int currentMethod = settings.getScopeCommMethod();
            // The first click only switches the method to Bluetooth. A click while Bluetooth is
            // already selected opens the device picker, after the permission check.
            if (currentMethod == Settings.kScopeCommViaBluetooth)
                pickBTDeviceCheckPermissions();
            else
                settings.setScopeCommMethod(Settings.kScopeCommViaBluetooth);
            setBluetoothRBLabel();
            commMethodChanged();
        }
        else if (v == useWiFiRB)
        {
            settings.setScopeCommMethod(Settings.kScopeCommViaWiFi);
            // Switching to Wi-Fi removes the remembered Bluetooth adapter name and address.
            // commit() writes synchronously, so setBluetoothRBLabel reads the cleared values and
            // drops the device suffix.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove(BluetoothConnection.BT_ADAPTER_NAME_KEY);
            editor.remove(BluetoothConnection.BT_ADAPTER_ADDR_KEY);
            editor.commit();
            setBluetoothRBLabel();
            commMethodChanged();
        }
        else if (v == autoDetectSkyFiCB)
        {
            // A pending edit is saved first so that the typed text is stored as name or IP
            // according to the flag's old value, before the flag flips.
            if (textChanged)
                parseText();
            settings.setScopeAutoDetectSkyFi(autoDetectSkyFiCB.isChecked());
            commMethodChanged();
        }
        else if (v == celestronAuxSetupAndControlBtn)
        {
            // The setup screen opens only while an open telescope connection is of type
            // CELESTRON_AUX; otherwise an alert is shown instead.
            if ((Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) && Telescope.isTelescopeOpen())
                CommonFragment.addFragment(new SettingsSkyPortalScopeSetupAndControlFragment(), containerResourceID);
            else
                Utility.showAlert(getActivity(), getString(R.string.setscope_mustbeconnected), null);
        }
        else if (v == celestronAuxCommunicationBtn)
            CommonFragment.addFragment(new SettingsSkyPortalCommunicationFragment(), containerResourceID);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Scope Setup.html";
        mainView = inflater.inflate(R.layout.settings_scopesetup, container, false);

        installCustomTitle(getString(R.string.setscope_scopesetuptitle));

        setScopeTypeBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_setScopeType);
        setMountTypeBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_setMountType);
        useBluetoothRB = (RadioButton) mainView.findViewById(R.id.settingsScopeSetup_useBluetoothRB);
        useWiFiRB = (RadioButton) mainView.findViewById(R.id.settingsScopeSetup_useWiFiRB);
        autoDetectSkyFiCB = (CheckBox) mainView.findViewById(R.id.settingsScopeSetup_autoDetectSkyFiCB);
        ipAddressLabel = (TextView) mainView.findViewById(R.id.settingsScopeSetup_ipAddressLabel);
        ipAddressTF = (EditText) mainView.findViewById(R.id.settingsScopeSetup_ipAddressTF);
        portNumberTF = (EditText) mainView.findViewById(R.id.settingsScopeSetup_portNumberTF);

        setTimeAndLocationCB = (CheckBox) mainView.findViewById(R.id.settingsScopeSetup_setTimeAndLocation);
        tiltToSlewCB = (CheckBox) mainView.findViewById(R.id.settingsScopeSetup_tiltToSlew);
        saveLogFileCB = (CheckBox) mainView.findViewById(R.id.settingsScopeSetup_saveLogFile);

        setReadoutRateBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_setReadoutRate);
        skyFiWebPageBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_skyFiWebPage);

        celestronAuxSetupAndControlBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_celestronAuxSetupBtn);
        celestronAuxCommunicationBtn = (Button) mainView.findViewById(R.id.settingsScopeSetup_celestronAuxCommunicationBtn);

        standardSettings = mainView.findViewById(R.id.settingsScopeSetup_standardSettings);
        celestronAuxSettings = mainView.findViewById(R.id.settingsScopeSetup_celestronAuxSettings);
        skyFiSettings = mainView.findViewById(R.id.settingsScopeSetup_skyFiSettings);

        // STELLA_ACCESS is checked before STAR_SEEK, and the default is the SkyFi label. The web
        // page button below uses the same order.
        if (CommonActivity.STELLA_ACCESS)
        {
            autoDetectStr = "Auto-Detect Stella";
        }
        else if (CommonActivity.STAR_SEEK)
            autoDetectStr = getString(R.string.setscope_starseekautodetect);
        else
            autoDetectStr = getString(R.string.setscope_skyfiautodetect);
        // Captured before setBluetoothRBLabel rewrites the text, so each format call starts from
        // the inflated template and not from an earlier result.
        origBluetoothStr = useBluetoothRB.getText().toString();
        String webPageBtnStr = (CommonActivity.STELLA_ACCESS ? "Stella" : (CommonActivity.STAR_SEEK ? "StarSeek" : "SkyFi")) +
                getString(R.string.setscope_webpage);
        skyFiWebPageBtn.setText(webPageBtnStr);

        setScopeTypeBtn.setOnClickListener(this); setMountTypeBtn.setOnClickListener(this); autoDetectSkyFiCB.setOnClickListener(this);
        useBluetoothRB.setOnClickListener(this); useWiFiRB.setOnClickListener(this); setTimeAndLocationCB.setOnClickListener(this);
        tiltToSlewCB.setOnClickListener(this); saveLogFileCB.setOnClickListener(this);
        setReadoutRateBtn.setOnClickListener(this); skyFiWebPageBtn.setOnClickListener(this);

        celestronAuxSetupAndControlBtn.setOnClickListener(this); celestronAuxCommunicationBtn.setOnClickListener(this);

        // Both fields report focus changes and edits, so typed text is committed when focus leaves
        // either field.
        ipAddressTF.setOnFocusChangeListener(this); ipAddressTF.addTextChangedListener(this);
        portNumberTF.setOnFocusChangeListener(this); portNumberTF.addTextChangedListener(this);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (textChanged)
            parseText();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the callback registered in pickBTDeviceCheckPermissions, so later permission
        // results do not come back to this fragment.
        if (SkySafariActivity.currentInstance != null)
            SkySafariActivity.currentInstance.setOnRequestPermissionsResultCallback(null);

        // 201 is the request code passed to requestPermissions in pickBTDeviceCheckPermissions. If
        // any permission is denied, the code checks the Wi-Fi radio and runs the same click path,
        // which also clears the stored adapter.
        if (requestCode == 201)
        {
            boolean allGranted = true;
            for (int result : grantResults)
            {
                if (result == PackageManager.PERMISSION_DENIED)
                    allGranted = false;
            }
            if (allGranted)
                pickBTDevice();
            else
            {
                useWiFiRB.setChecked(true);
                onClick(useWiFiRB);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Commits unsaved field edits before the fragment leaves the foreground.
        if (textChanged)
            parseText();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every method that reads settings depends on this assignment, so none of them can run
        // before the first resume.
        settings = SkySafariActivity.currentInstance.settings;

        setTextFields();

        // For TAKAHASHI_TEMMA2 and SITECH_CONTROLLER, the time-and-location box is forced on and
        // locked. For other types it is editable only when Telescope.doesTime() is true, and then
        // it shows the stored preference.
        if ((settings.getScopeType() == ScopeType.TAKAHASHI_TEMMA2) || (settings.getScopeType() == ScopeType.SITECH_CONTROLLER))
        {
            setTimeAndLocationCB.setEnabled(false);
            setTimeAndLocationCB.setChecked(true);
        }
        else
        {
            if (Telescope.doesTime()) {
                setTimeAndLocationCB.setEnabled(true);
                setTimeAndLocationCB.setChecked(settings.isScopeSendTimeAndLocation());
            }
            else {
                setTimeAndLocationCB.setEnabled(false);
                setTimeAndLocationCB.setChecked(false);
            }
        }

        tiltToSlewCB.setChecked(settings.isScopeTiltToSlew());
        saveLogFileCB.setChecked(settings.isScopeSaveLogFile());

        int commMethod = settings.getScopeCommMethod();
        // Exactly one radio is checked when the stored method is one of the two constants.
        useBluetoothRB.setChecked(commMethod == Settings.kScopeCommViaBluetooth); useWiFiRB.setChecked(commMethod == Settings.kScopeCommViaWiFi);

        autoDetectSkyFiCB.setChecked(settings.isScopeAutoDetectSkyFi());

        // Each button label is a fixed prefix string plus the current name looked up in ScopeData.
        setScopeTypeBtn.setText(getString(R.string.setscope_scopetype) + ScopeData.getScopeName(settings.getScopeType()));
        setMountTypeBtn.setText(getString(R.string.setscope_mounttype) + ScopeData.getMountName(settings.getScopeMountType()));
        setReadoutRateBtn.setText(getString(R.string.setscope_readoutrate) + ScopeData.getReadoutRateName(settings.getScopeReadoutRate()));

        celestronAuxSetupAndControlBtn.setText(getString(R.string.setscope_setupandcontrol) + setupAndControlStr());
        celestronAuxCommunicationBtn.setText(getString(R.string.setscope_communication) + skyQLinkCommStr());

        setBluetoothRBLabel();

        // Runs last because it refreshes the fields and panels from the values set above, and it
        // may start auto-detection.
        commMethodChanged();
    }

    @Override
    public void afterTextChanged(Editable s)   {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)   {}

    /**
     * Any keystroke in either field marks edits as pending. Nothing is parsed until parseText
     * runs.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { textChanged = true; }

    private void parseText()
    {
        // In auto-detect mode the field holds a device name. Only a changed name is saved, and
        // only then is detection run again.
        if (settings.isScopeAutoDetectSkyFi())
        {
            String scopeName = ipAddressTF.getText().toString().trim();
            if (!scopeName.equals(settings.getScopeSkyFiName())) {
                settings.setScopeSkyFiName(scopeName);
                doAutoDetect();
            }
        }
        else
        {
            // Otherwise the trimmed text is stored as the IP address without validation.
            String ip = ipAddressTF.getText().toString().trim();
            settings.setScopeCommIPAddress(ip);
        }

        // A port such as " 4030 " is trimmed and stored as 4030. Empty or non-numeric text throws,
        // the stored port is kept, and setTextFields then puts it back into the field.
        try    {
            int portNum = Integer.parseInt(portNumberTF.getText().toString().trim());
            settings.setScopeCommPortNum(portNum);
        } catch (NumberFormatException e)  { }

        setTextFields();

        // Cleared after setTextFields because its setText calls fire onTextChanged, which would
        // otherwise leave the flag set.
        textChanged = false;
    }

    private void pickBTDeviceCheckPermissions()
    {
        // Without a current activity there is nothing to check permissions against, so the click
        // does nothing.
        if (SkySafariActivity.currentInstance == null)
            return;

        boolean done = false;
        // On API 31 and above, only the denied permissions are requested, and the picker then
        // opens from onRequestPermissionsResult. Below 31, or when nothing is missing, the picker
        // opens immediately.
        if (Build.VERSION.SDK_INT >= 31)
        {
            String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT };
            List<String> neededPermissions = new ArrayList<>();
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(SkySafariActivity.currentInstance, permission) == PackageManager.PERMISSION_DENIED)
                {
                    Log.d(TAG, "Need bluetooth permissions." + permission);
                    neededPermissions.add(permission);
                }
            }

            if (neededPermissions.size() > 0)
            {
                SkySafariActivity.currentInstance.setOnRequestPermissionsResultCallback(this);
                Log.d(TAG, "Requesting bluetooth permissions." + neededPermissions);
                ActivityCompat.requestPermissions(SkySafariActivity.currentInstance, neededPermissions.toArray(new String[0]), 201);
            }
            else
                done = true;
        }
        else
            done = true;

        if (done)
            pickBTDevice();
    }

    private void pickBTDevice()
    {
        BluetoothConnectActivityReceiver receiver = new BluetoothConnectActivityReceiver();
        // The receiver is registered on the activity before the picker starts, so it is in place
        // when a device-selected broadcast arrives.
        getActivity().registerReceiver(receiver, new IntentFilter("android.bluetooth.devicepicker.action.DEVICE_SELECTED"));
        Intent devicePicker = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
        devicePicker.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false);
        devicePicker.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0);
        devicePicker.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(devicePicker);
    }

    private void setBluetoothRBLabel()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The stored adapter name becomes a bracketed suffix. For example, the name Scope1 formats
        // the template's argument as "(Scope1)". With no stored name the argument is empty.
        String bluetoothName = sharedPrefs.getString(BluetoothConnection.BT_ADAPTER_NAME_KEY, null);
        String bluetoothLabelAdd = "";
        if (bluetoothName != null)
            bluetoothLabelAdd = "(" + bluetoothName + ")";
        useBluetoothRB.setText(String.format(origBluetoothStr, bluetoothLabelAdd));
    }

    private void setTextFields()
    {
        // Mirrors parseText: the auto-detect flag decides whether the field shows the device name
        // or the IP address.
        if (settings.isScopeAutoDetectSkyFi())
            ipAddressTF.setText(settings.getScopeSkyFiName());
        else
            ipAddressTF.setText(settings.getScopeCommIPAddress());
        portNumberTF.setText(String.valueOf(settings.getScopeCommPortNum()));
    }

    private String setupAndControlStr()
    {
        int trackingRate = settings.getScopeCETrackingRate();
        String str = "";
        // Each of the four tracking-rate constants maps to a label. Any other value yields an
        // empty string, so the button shows only its prefix.
        if (trackingRate == Telescope.kSettingsTrackingRateSidereal)
            str = getString(R.string.sidereal);
        else if (trackingRate == Telescope.kSettingsTrackingRateSolar)
            str = getString(R.string.solar);
        else if (trackingRate == Telescope.kSettingsTrackingRateLunar)
            str = getString(R.string.lunar);
        else if (trackingRate == Telescope.kSettingsTrackingRateOff)
            str = getString(R.string.setscope_trackingoff);
        return str;
    }

    private String skyQLinkCommStr()
    {
        // The label shows access point or direct connect, depending on the stored SkyQ flag.
        int id = (settings.isScopeSkyQUseAccessPoint() ? R.string.generic_acesspoint : R.string.generic_directconnect);
        return getString(id);
    }
}
