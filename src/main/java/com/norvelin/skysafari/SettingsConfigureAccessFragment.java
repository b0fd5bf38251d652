/*
 * Lets the user read and rewrite the wireless access-point settings of a SkyQ Link module. On each
 * resume, Telescope.examineSkyQLinkAPMode fills the config object, and its fields are copied into
 * the form; if that call returns nonzero, only an error alert is shown. Pressing the send button
 * reads the form back and passes it to Telescope.configureSkyQLinkAPMode. On a zero result the
 * same values are also stored in the app Settings. The settings reference is only taken in
 * onResume, so sending relies on onResume having run first.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class SettingsConfigureAccessFragment extends CustomTitleFragment implements Constants, View.OnClickListener, TextWatcher
{
	private Settings 		settings;
	/**
	 * Created once and filled in place by examineSkyQLinkAPMode in onResume; it is only read into
	 * the form, since sending uses the form's current values instead.
	 */
	private SkyQLinkAPConfig 	config = new SkyQLinkAPConfig();
	/**
	 * Holds the static IP, netmask and gateway fields; it is hidden while the DHCP client box is
	 * checked.
	 */
	private View 			nonDHCPView;
	private EditText 		ssidTF;
	private EditText 		passphraseTF;
	private CheckBox 		dhcpClientCB;
	private EditText 		ipAddressTF;
	private EditText 		netmaskTF;
	private EditText 		gatewayTF;
	private Button 			sendConfigBtn;
	private TextView 		sendConfigMsg;
	private RadioButton 	securityNoneRB;
	private RadioButton 	securityWEPRB;
	private RadioButton 	securityWPARB;
	
	/**
	 * Called after a click on the DHCP box and after the form is loaded on resume, so the
	 * static-address fields follow the box in both cases.
	 */
	private void adjustViewVisibility()
	{
		nonDHCPView.setVisibility(dhcpClientCB.isChecked() ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onClick(View theView)
	{
		// Only the DHCP box and the send button act here; the security radio buttons need no
		// handling because their checked state is read at send time.
		if (theView == dhcpClientCB) adjustViewVisibility();
		else if (theView == securityNoneRB) {}
		else if (theView == sendConfigBtn) sendConfigInfoToSyQLink();
	}
	
	@Override
	public View onCreateView(LayoutInflater thisInflater, ViewGroup fID, Bundle savedInstanceState)
	{
		mainView = thisInflater.inflate(R.layout.settings_configure_access_point, fID, false);
		installCustomTitle(getString(R.string.setaccess_acesspointconfig));
		
		nonDHCPView = mainView.findViewById(R.id.settingsConfigureAccess_nonDHCPView);
		
		ssidTF = (EditText) mainView.findViewById(R.id.settingsConfigureAccess_ssid_TF);
		passphraseTF = (EditText) mainView.findViewById(R.id.settingsConfigureAccess_passphraseTF);
		dhcpClientCB = (CheckBox) mainView.findViewById(R.id.settingsConfigureAccess_dhcpClientCB);
		ipAddressTF = (EditText) mainView.findViewById(R.id.settingsConfigureAccess_ipAddressTF);
		netmaskTF = (EditText) mainView.findViewById(R.id.settingsConfigureAccess_netmaskTF);
		gatewayTF = (EditText) mainView.findViewById(R.id.settingsConfigureAccess_gatewayTF);
		sendConfigBtn = (Button) mainView.findViewById(R.id.settingsConfigureAccess_sendConfigBtn);
		sendConfigMsg = (TextView) mainView.findViewById(R.id.settingsConfigureAccess_sendConfigMsg);
		securityNoneRB = (RadioButton) mainView.findViewById(R.id.settingsConfigureAccess_securityNoneRB);
		securityWEPRB = (RadioButton) mainView.findViewById(R.id.settingsConfigureAccess_securityWEPRB);
		securityWPARB = (RadioButton) mainView.findViewById(R.id.settingsConfigureAccess_securityWPARB);
		
		ssidTF.addTextChangedListener(this);
		passphraseTF.addTextChangedListener(this);
		ipAddressTF.addTextChangedListener(this);
		netmaskTF.addTextChangedListener(this);
		gatewayTF.addTextChangedListener(this);
		
		dhcpClientCB.setOnClickListener(this);
		sendConfigBtn.setOnClickListener(this);
		
		securityNoneRB.setOnClickListener(this);
		securityWEPRB.setOnClickListener(this);
		securityWPARB.setOnClickListener(this);
		
		sendConfigMsg.setText(R.string.setaccess_enterconfigurationmessage);
		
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
		
		// Settings is fetched here rather than in onCreateView, and sendConfigInfoToSyQLink
		// depends on it being set.
		settings = SkySafariActivity.currentInstance.settings;
		
		// A return of 0 from the probe counts as success; any other value leaves the form as it
		// was.
		boolean		ok = Telescope.examineSkyQLinkAPMode(config) == 0;
		
		if (ok)
		{
			// A dhcp_mode of 1 checks the box; any other value leaves it unchecked.
			dhcpClientCB.setChecked(config.dhcp_mode == 1);
			
			ssidTF.setText(config.ssid);
			passphraseTF.setText(config.pass);
			ipAddressTF.setText(config.ip_addr);
			netmaskTF.setText(config.netmask);
			gatewayTF.setText(config.gateway);
			
			// Codes 0, 1 and 3 select None, WEP and WPA; any other code checks no button, leaving
			// the group's previous selection.
			if (config.security == 0) securityNoneRB.setChecked(true);
			else if (config.security == 1) securityWEPRB.setChecked(true);
			else if (config.security == 3) securityWPARB.setChecked(true);
			
			// Needed because setChecked above does not fire the click listener, so
			// adjustViewVisibility would not otherwise run.
			adjustViewVisibility();
		}
		else
		{
			Utility.showAlert(getActivity(), getString(R.string.setaccess_wifimodulerror), getString(R.string.setaccess_wifierrormessage), null);
		}
	}
	
	private void sendConfigInfoToSyQLink()
	{
		// Maps the radio group back to the same codes read in onResume (WEP 1, WPA 3, otherwise
		// 0), so a form with no button checked sends 0.
		int		security = 0;
		
		if (securityWEPRB.isChecked()) security = 1;
		else if (securityWPARB.isChecked()) security = 3;
		
		int			dhcp = dhcpClientCB.isChecked() ? 1 : 0;
		String 		ssid = ssidTF.getText().toString();
		String 		passphrase = passphraseTF.getText().toString();
		String 		ip = ipAddressTF.getText().toString();
		String 		netmask = netmaskTF.getText().toString();
		// The static-address fields are read and sent even when DHCP is checked and they are
		// hidden.
		String 		gateway = gatewayTF.getText().toString();
		
		// Zero counts as success, and only then are the values copied into Settings, so a failed
		// send leaves the stored settings untouched.
		boolean		success = Telescope.configureSkyQLinkAPMode(ssid, passphrase, ip, netmask, gateway, security, dhcp) == 0;
		
		if (success)
		{
			Utility.showAlert(getActivity(), getString(R.string.setaccess_successtitle), getString(R.string.setaccess_successswitchtocelestron), null);
			settings.setScopeSkyQDHCPClient(dhcp != 0);
			settings.setScopeSkyQSSID(ssid);
			settings.setScopeSkyQPassphrase(passphrase);
			settings.setScopeSkyQIPAddress(ip);
			settings.setScopeSkyQNetmask(netmask);
			settings.setScopeSkyQGateway(gateway);
			settings.setScopeSkyQSecurity(security);
		}
		else
		{
			Utility.showAlert(getActivity(), getString(R.string.setaccess_wifinotconfigured), getString(R.string.setaccess_wifinotconfiguredmessage), null);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
