/*
 * Lets the user pick how the app reaches the telescope, by direct connection or through an access
 * point, and whether to save a log file, writing each choice straight into the shared Settings
 * object. onCreateView routes every control's click to onClick. onResume loads the settings from
 * the current activity and syncs both radio buttons and the configure button from them, so onClick
 * relies on onResume having run. The configure button is enabled only in direct-connect mode.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class SettingsSkyPortalCommunicationFragment extends CustomTitleFragment implements View.OnClickListener
{

	private CheckBox	saveLogFileCB;
	private RadioButton	useDirectConnectRB;
	private RadioButton	useAccessPointRB;
	private Settings	settings;
	private Button		configAccessPtBtn;


	@Override
	public void onClick(View v)
	{
		// Acts only when the click leaves direct connect selected; the configure button is
		// unlocked for this mode and an alert tells the user to switch the telescope side to
		// match.
		if ((v == useDirectConnectRB) && (useDirectConnectRB.isChecked()))
		{
			settings.setScopeSkyQUseAccessPoint(false);
			configAccessPtBtn.setEnabled(true);
			Utility.showAlert(getActivity(), getString(R.string.setcevo_directconnect), getString(R.string.setcevo_switchceletrontodirectconnect), null);
		}
		if (v == saveLogFileCB)
		{
			settings.setScopeSaveLogFile(saveLogFileCB.isChecked());
		}
		// The else below pairs with this test, so the configure-button check runs for any clicked
		// view other than the access-point radio button.
		if (v == useAccessPointRB)
		{
			if (useAccessPointRB.isChecked())
			{
				settings.setScopeSkyQUseAccessPoint(true);
				configAccessPtBtn.setEnabled(false);
				Utility.showAlert(getActivity(), getString(R.string.setcevo_accesspoint), getString(R.string.setcevo_switchtoaccesspoint), null);
			}
		}
		else
		{

			if (v == configAccessPtBtn)
			{

				// Any open telescope connection is closed before the link's access-point mode is
				// examined.
				if (Telescope.isTelescopeOpen())
				{
					SkySafariActivity.currentInstance.disconnectScope();
				}

				SkyQLinkAPConfig config = new SkyQLinkAPConfig();
				int retval = Telescope.examineSkyQLinkAPMode(config);

				// A zero result pushes the configure screen into this fragment's container; any
				// other value only shows the read-error alert.
				if (retval == 0)
				{
					SettingsConfigureAccessFragment fragment = new SettingsConfigureAccessFragment();
					CommonFragment.addFragment(fragment, containerResourceID);
				}
				else
				{
					Utility.showAlert(getActivity(), getString(R.string.setcevo_wifimoduleerror), getString(R.string.setcevo_unabletoreadconfig), null);
				}
			}

		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.settings_scope_cevo_communication, container, false);

		installCustomTitle(getString(R.string.setcevo_scopecommunication));

		useDirectConnectRB = (RadioButton) mainView.findViewById(R.id.settingsCEVOCommunication_useDirectConnectRB);
		useAccessPointRB = (RadioButton) mainView.findViewById(R.id.settingsCEVOCommunication_useAccessPointRB);
		configAccessPtBtn = (Button) mainView.findViewById(R.id.settingsCEVOCommunication_configureAccessPointBtn);
		saveLogFileCB = (CheckBox) mainView.findViewById(R.id.settingsScopeSetup_saveLogFile);

		useDirectConnectRB.setOnClickListener(this);
		useAccessPointRB.setOnClickListener(this);
		configAccessPtBtn.setOnClickListener(this);
		saveLogFileCB.setOnClickListener(this);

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

		// The settings field is first assigned here, which onClick depends on.
		settings = SkySafariActivity.currentInstance.settings;

		useDirectConnectRB.setChecked(!settings.isScopeSkyQUseAccessPoint());
		useAccessPointRB.setChecked(settings.isScopeSkyQUseAccessPoint());
		// Same rule as onClick: configuring the access point is allowed only while direct connect
		// is chosen.
		configAccessPtBtn.setEnabled(!useAccessPointRB.isChecked());
	}

}
