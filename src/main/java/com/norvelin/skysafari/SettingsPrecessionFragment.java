/*
 * Edits the sky chart's precession epoch and its other position corrections. Checkbox clicks go
 * through onClick straight to SkyChart setters. The epoch field is committed lazily: onTextChanged
 * sets epochTextChanged, and onFocusChange or onPause then calls parseEpochText. parseEpochText
 * turns the typed year into a Julian date, stores it, and rewrites the field from the stored
 * value. onResume reloads every control from SkyChart and clears the pending-edit flag.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;

/// Settings Precession screen.
public class SettingsPrecessionFragment extends CustomTitleFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	private CheckBox useCurrentEpochCB;
	private TextView precessionEpochLabel;
	private EditText precessionEpochTF;
	private CheckBox includeNutationCB;
	private CheckBox aberrationCB;
	private CheckBox properMotionCB;
	private CheckBox lightTimeCB;
	private CheckBox dynamicTimeCB;
	private CheckBox refractionCB;
	/**
	 * True while the epoch field holds text that has not yet been parsed; set by any text change
	 * and cleared by parseEpochText and onResume.
	 */
	private boolean epochTextChanged;

	private Settings settings;

	/**
	 * The epoch label and field are editable only while the current-epoch checkbox is unchecked.
	 */
	private void enableControls() {
		precessionEpochLabel.setEnabled(! useCurrentEpochCB.isChecked());
		precessionEpochTF.setEnabled(! useCurrentEpochCB.isChecked());
	}

	public void onClick(View v) {
		if (v == useCurrentEpochCB) {
			// The checkbox state is passed as the do-precession flag, while the fixed epoch and
			// the nutation flag are kept as they are; onResume reads this same flag back into the
			// checkbox.
			SkyChart.setPrecession(SkyChart.getFixedPrecessionEpoch(), useCurrentEpochCB.isChecked(), SkyChart.getDoNutation());
			enableControls();
			SettingsMainFragment.updateIfNeeded();
		} else if (v == includeNutationCB) {
			// Only the nutation flag changes; the epoch and the precession flag are passed through
			// unchanged.
			SkyChart.setPrecession(SkyChart.getFixedPrecessionEpoch(), SkyChart.getDoPrecession(), includeNutationCB.isChecked());
		} else if (v == aberrationCB) {
			SkyChart.setAberration(aberrationCB.isChecked());
		} else if (v == properMotionCB) {
			SkyChart.setProperMotion(properMotionCB.isChecked());
		} else if (v == lightTimeCB) {
			SkyChart.setLightTime(lightTimeCB.isChecked());
		} else if (v == refractionCB) {
			SkyChart.setRefraction(refractionCB.isChecked());
		} else if (v == dynamicTimeCB) {
			// Passes 0.0 together with the checkbox state; onResume restores the checkbox from
			// isDynamicTimeCorrectionAutomatic.
			SkyChart.setDynamicTimeCorrection(0.0, dynamicTimeCB.isChecked());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpFilename = "Precession.html";
		mainView = inflater.inflate(R.layout.settings_precession, container, false);

		installCustomTitle(getString(R.string.setprecession_title));
		useCurrentEpochCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_useCurrentEpoch);
		precessionEpochLabel = (TextView)mainView.findViewById(R.id.settingsPrecession_epochLabel);
		precessionEpochTF = (EditText)mainView.findViewById(R.id.settingsPrecession_epochTF);
		includeNutationCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_includeNutation);
		aberrationCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_aberration);
		properMotionCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_properMotion);
		lightTimeCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_lightTime);
		dynamicTimeCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_dynamicTime);
		refractionCB = (CheckBox)mainView.findViewById(R.id.settingsPrecession_refraction);

		useCurrentEpochCB.setOnClickListener(this);
		includeNutationCB.setOnClickListener(this);
		aberrationCB.setOnClickListener(this);
		properMotionCB.setOnClickListener(this);
		lightTimeCB.setOnClickListener(this);
		dynamicTimeCB.setOnClickListener(this);
		refractionCB.setOnClickListener(this);

		precessionEpochTF.setOnFocusChangeListener(this);
		precessionEpochTF.addTextChangedListener(this);

		Utility.colorize(mainView.getRootView(), true, false);
		return mainView;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		// Fires both when the field gains focus and when it loses it; hasFocus is ignored, so a
		// pending edit is parsed either way.
		if (epochTextChanged)
			parseEpochText();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Commits an edit that was typed but never left the field, so it is not dropped when the
		// screen goes away.
		if (epochTextChanged)
			parseEpochText();
	}

	public void onResume() {
		super.onResume();

		settings = SkySafariActivity.currentInstance.settings;
		useCurrentEpochCB.setChecked(SkyChart.getDoPrecession());
		// setText also fires onTextChanged, so epochTextChanged is cleared afterwards; only user
		// edits are re-parsed on the next focus change or pause.
		setEpochText();
		epochTextChanged = false;

		includeNutationCB.setChecked(SkyChart.getDoNutation());
		aberrationCB.setChecked(SkyChart.getAberration());
		properMotionCB.setChecked(SkyChart.getProperMotion());
		lightTimeCB.setChecked(SkyChart.getLightTime());
		dynamicTimeCB.setChecked(SkyChart.isDynamicTimeCorrectionAutomatic());
		refractionCB.setChecked(SkyChart.getRefraction());

		enableControls();
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	public void afterTextChanged(Editable s) {
		// no-op
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// no-op
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any change marks the field dirty, including text set by setEpochText, which is why
		// callers clear the flag after setting text.
		epochTextChanged = true;
	}

	private void parseEpochText() {
		String s = precessionEpochTF.getText().toString();

		// NumberFormat uses the default locale, so the decimal separator follows the device
		// settings, and parse reads the longest leading number, e.g. "1950.5x" gives 1950.5.
		NumberFormat nf = NumberFormat.getInstance();
		try {
			Number n = nf.parse(s);
			// The typed value is a Julian year such as 2000.0, converted to a Julian date before
			// SkyChart stores it.
			double epoch = AstroLib.AAJulianYearToJD(n.doubleValue());
			SkyChart.setPrecession(epoch, SkyChart.getDoPrecession(), SkyChart.getDoNutation());

			// Rewrites the field from the stored epoch at one decimal, so "1950.55" comes back as
			// the rounded stored value.
			setEpochText();
			SettingsMainFragment.updateIfNeeded();
		} catch (ParseException e) {
			// On a parse failure SkyChart is left unchanged and the field keeps the unparsable
			// text.
			e.printStackTrace();
		}
		// Cleared last, after setEpochText's own text change has set it again; also cleared after
		// a failure, so the same text is not parsed again until it is edited.
		epochTextChanged = false;
	}

	private void setEpochText() {
		// "%.1f" formats with the default locale to one decimal, e.g. a stored epoch of year 2000
		// shows as "2000.0".
		precessionEpochTF.setText(String.format("%.1f", AstroLib.AAJDToJulianYear(SkyChart.getFixedPrecessionEpoch())));
	}

}
