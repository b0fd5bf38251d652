/*
 * Mirrors the sky chart's Milky Way display options in a show checkbox, a set of style radio
 * buttons, an intensity button and a fade checkbox. onCreateView inflates the layout, binds each
 * widget and routes every click to onClick. onClick writes the change straight into the static
 * SkyChart setters and then asks SettingsMainFragment to refresh. onResume reads the current
 * values back from SkyChart into the widgets, so the view must exist before resume runs.
 * enableButtons ties the enabled state of every other control to the show checkbox.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/// Settings Milky Way screen.
public class SettingsMilkyWayFragment extends CustomTitleFragment implements Constants, View.OnClickListener {

	private CheckBox showMilkyWayCB;
	private RadioButton asFramedOutlineRB;
	private RadioButton asFilledAreaRB;
	private RadioButton asRealisticImageRB;
	private RadioButton asHAlphaImageRB;
	private RadioButton as2MASSInfraredImageRB;
	private RadioButton asIRASInfraredImageRB;
	private RadioButton asWISEInfraredImageRB;
	private RadioButton asPlanckMicrowaveImageRB;
	private RadioButton as408MHzRadioImageRB;
	private RadioButton as21cmRadioImageRB;
	private RadioButton asROSATXRayImageRB;
	private RadioButton asFermiGammaRayImageRB;
	private RadioGroup milkyWayTypeRadioGroup;
	private Button setMilkyWayIntensityBtn;
	private CheckBox fadeInSmallFieldsCB;

	private Settings settings;

	/**
	 * Reads the show checkbox once and enables or disables all twelve style buttons, the intensity
	 * button and the fade checkbox together, so none of them can be used while the Milky Way is
	 * not drawn.
	 */
	private void enableButtons() {
		boolean enableButtons = showMilkyWayCB.isChecked();
		asFramedOutlineRB.setEnabled(enableButtons);
		asFilledAreaRB.setEnabled(enableButtons);
		asRealisticImageRB.setEnabled(enableButtons);
		asHAlphaImageRB.setEnabled(enableButtons);
		as2MASSInfraredImageRB.setEnabled(enableButtons);
		asIRASInfraredImageRB.setEnabled(enableButtons);
		asWISEInfraredImageRB.setEnabled(enableButtons);
		asPlanckMicrowaveImageRB.setEnabled(enableButtons);
		as408MHzRadioImageRB.setEnabled(enableButtons);
		as21cmRadioImageRB.setEnabled(enableButtons);
		asROSATXRayImageRB.setEnabled(enableButtons);
		asFermiGammaRayImageRB.setEnabled(enableButtons);
		setMilkyWayIntensityBtn.setEnabled(enableButtons);
		fadeInSmallFieldsCB.setEnabled(enableButtons);
	}

	/**
	 * Matches v by identity against each bound widget, so at most one branch runs; each style
	 * button maps to exactly one style constant from Constants.
	 */
	public void onClick(View v) {
		if (v == showMilkyWayCB) {
			SkyChart.setDrawMilkyWay(showMilkyWayCB.isChecked());
			// Re-evaluated here, after the SkyChart update, so the dependent controls follow the
			// new checked state at once.
			enableButtons();
		} else if (v == asFramedOutlineRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayFramed);
		} else if (v == asFilledAreaRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayFilled);
		} else if (v == asRealisticImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayRealistic);
		} else if (v == asHAlphaImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayHAlphaFinkbeiner);
		} else if (v == as2MASSInfraredImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayInfrared2MASS);
		} else if (v == asIRASInfraredImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayInfraredIRAS);
		} else if (v == asWISEInfraredImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayInfraredWISE);
		} else if (v == asPlanckMicrowaveImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayMicrowaveCMBPlanck);
		} else if (v == as408MHzRadioImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayRadioHaslam);
		} else if (v == as21cmRadioImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayRadioLAB);
		} else if (v == asROSATXRayImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayXRayROSAT);
		} else if (v == asFermiGammaRayImageRB) {
			SkyChart.setMilkyWayStyle(kMilkyWayGammaRayFermi);
		} else if (v == setMilkyWayIntensityBtn) {
			// Opens a separate adjuster that is told which property to change by the string
			// "milkyWayIntensity" and is pushed into containerResourceID; this screen rewrites the
			// intensity button's label only in onResume.
			LiveAdjustFragment intensityScreen = new LiveAdjustFragment();
			intensityScreen.propertyName = "milkyWayIntensity";
			intensityScreen.title = getString(R.string.setmilky_milkywayintensity);
			CommonFragment.addFragment(intensityScreen, containerResourceID);
		} else if (v == fadeInSmallFieldsCB) {
			SkyChart.setMilkyWayFadesInSmallFields(fadeInSmallFieldsCB.isChecked());
		}
		// Runs after every click, including the intensity button and a view that matched no
		// branch.
		SettingsMainFragment.updateIfNeeded();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpFilename = "Milky Way.html";
		mainView = inflater.inflate(R.layout.settings_milkyway, container, false);

		installCustomTitle(getString(R.string.setmilky_title));
		showMilkyWayCB = (CheckBox)mainView.findViewById(R.id.settingsMilkyWay_showMilkyWay);
		asFramedOutlineRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asFramedOutline);
		asFilledAreaRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asFilledArea);
		asRealisticImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asRealisticImage);
		asHAlphaImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asHAlphaImage);
		as2MASSInfraredImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_as2MASSInfraredImage);
		asIRASInfraredImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asIRASInfraredImage);
		asWISEInfraredImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asWISEInfraredImage);
		asPlanckMicrowaveImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asPlanckMicrowaveImage);
		as408MHzRadioImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_as408MHzRadioImage);
		as21cmRadioImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_as21cmRadioImage);
		asROSATXRayImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asROSATXRayImage);
		asFermiGammaRayImageRB = (RadioButton)mainView.findViewById(R.id.settingsMilkyWay_asFermiGammaRayImage);
		milkyWayTypeRadioGroup = (RadioGroup)mainView.findViewById(R.id.settingsMilkyWay_milkyWayTypeGroup);
		setMilkyWayIntensityBtn = (Button)mainView.findViewById(R.id.settingsMilkyWay_setIntensity);
		fadeInSmallFieldsCB = (CheckBox)mainView.findViewById(R.id.settingsMilkyWay_fadeInSmallFields);

		// Every control shares this fragment as its single click handler, which is why onClick
		// compares views by identity.
		showMilkyWayCB.setOnClickListener(this);
		asFramedOutlineRB.setOnClickListener(this);
		asFilledAreaRB.setOnClickListener(this);
		asRealisticImageRB.setOnClickListener(this);
		asHAlphaImageRB.setOnClickListener(this);
		as2MASSInfraredImageRB.setOnClickListener(this);
		asIRASInfraredImageRB.setOnClickListener(this);
		asWISEInfraredImageRB.setOnClickListener(this);
		asPlanckMicrowaveImageRB.setOnClickListener(this);
		as408MHzRadioImageRB.setOnClickListener(this);
		as21cmRadioImageRB.setOnClickListener(this);
		asROSATXRayImageRB.setOnClickListener(this);
		asFermiGammaRayImageRB.setOnClickListener(this);
		setMilkyWayIntensityBtn.setOnClickListener(this);
		fadeInSmallFieldsCB.setOnClickListener(this);

		// Outside the Pro build the nine image-based styles are removed with GONE so they take no
		// space; onResume still sets their checked state, so a stored style among them stays
		// checked while hidden.
		if (! CommonActivity.SKY_SAFARI_PRO) {
			asHAlphaImageRB.setVisibility(View.GONE);
			as2MASSInfraredImageRB.setVisibility(View.GONE);
			asIRASInfraredImageRB.setVisibility(View.GONE);
			asWISEInfraredImageRB.setVisibility(View.GONE);
			asPlanckMicrowaveImageRB.setVisibility(View.GONE);
			as408MHzRadioImageRB.setVisibility(View.GONE);
			as21cmRadioImageRB.setVisibility(View.GONE);
			asROSATXRayImageRB.setVisibility(View.GONE);
			asFermiGammaRayImageRB.setVisibility(View.GONE);
		}

		Utility.colorize(mainView, true, false);
		return mainView;
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();

		settings = SkySafariActivity.currentInstance.settings;
		showMilkyWayCB.setChecked(SkyChart.getDrawMilkyWay());
		// Each button is passed the result of comparing the stored style with its own constant, so
		// the button whose constant matches is checked; if the stored style matches none of them,
		// no button is checked.
		asFramedOutlineRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayFramed);
		asFilledAreaRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayFilled);
		asRealisticImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayRealistic);
		asHAlphaImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayHAlphaFinkbeiner);
		as2MASSInfraredImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayInfrared2MASS);
		asIRASInfraredImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayInfraredIRAS);
		asWISEInfraredImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayInfraredWISE);
		asPlanckMicrowaveImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayMicrowaveCMBPlanck);
		as408MHzRadioImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayRadioHaslam);
		as21cmRadioImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayRadioLAB);
		asROSATXRayImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayXRayROSAT);
		asFermiGammaRayImageRB.setChecked(SkyChart.getMilkyWayStyle() == kMilkyWayGammaRayFermi);
		fadeInSmallFieldsCB.setChecked(SkyChart.getMilkyWayFadesInSmallFields());
        // The intensity is multiplied by 100 before formatting, so a stored 0.75 is passed to the
        // format string as 75.0.
        setMilkyWayIntensityBtn.setText(String.format(getString(R.string.generic_intensityformat), SkyChart.getMilkyWayIntensity() * 100.0f));

		// Called last so the enabled state follows the show checkbox as just restored from
		// SkyChart.
		enableButtons();
	}

}
