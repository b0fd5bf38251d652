/*
 * Lets the user pick a telescope mount type and, for some scope types, the encoder resolution of
 * each axis. onCreateView builds one radio button per entry of ScopeData.getMountTypes(), so child
 * index i of radioGroup stands for mountTypes[i]; onClick and onResume both rely on that order.
 * The two resolution fields are committed lazily: onTextChanged sets textChanged, and
 * onFocusChange or onPause calls parseText. All values are read from and written to the activity's
 * Settings, fetched again in each onResume.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeData;
import com.norvelin.skysafari.scope.ScopeType;

/// Settings Scope Mount Type screen.
public class SettingsScopeMountTypeFragment extends CustomTitleFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	/**
	 * Its children must be exactly the generated buttons, in mountTypes order, for index-based
	 * lookups to pick the right type.
	 */
	private RadioGroup radioGroup;
	private View encoderResolutionView;
	private EditText raAzmResolutionTF;
	private EditText decAltResolutionTF;
	/**
	 * One flag for both resolution fields, so an edit in either one makes parseText reread both.
	 */
	private boolean textChanged;
	private CheckBox getAutomaticallyCB;

	private Settings settings;

	public void onClick(View v) {
		if (v == getAutomaticallyCB) {
			// Stores the automatic flag and locks both fields while it is set; the early return
			// keeps this checkbox out of the radio group scan below.
			boolean automatic = getAutomaticallyCB.isChecked();
			settings.setScopeQueryEncoderTicks(automatic);
			raAzmResolutionTF.setEnabled(! automatic);
			decAltResolutionTF.setEnabled(! automatic);
			return;
		}
		
		// Finds the clicked button's position among the group's children, e.g. the third button (i
		// = 2) stores mountTypes[2].type.
		int count = radioGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View radioButton = radioGroup.getChildAt(i);
			if (radioButton == v) {
				MountType mountTypes[] = ScopeData.getMountTypes();
				settings.setScopeMountType(mountTypes[i].type);
				return;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.settings_scopemounttype, container, false);

		installCustomTitle(getString(R.string.setscope_mounttypetitle));
		radioGroup = (RadioGroup)mainView.findViewById(R.id.settingsScopeMountType_scopeMountTypeGroup);
		encoderResolutionView = mainView.findViewById(R.id.settingsScopeMountType_encoderResolutionView);
		raAzmResolutionTF = (EditText)mainView.findViewById(R.id.settingsScopeMountType_raAzmResolutionTF);
		decAltResolutionTF = (EditText)mainView.findViewById(R.id.settingsScopeMountType_decAltResolutionTF);
		getAutomaticallyCB = (CheckBox)mainView.findViewById(R.id.settingsScopeMountType_getAutomaticallyCB);

        raAzmResolutionTF.setOnFocusChangeListener(this);
        raAzmResolutionTF.addTextChangedListener(this);
        decAltResolutionTF.setOnFocusChangeListener(this);
        decAltResolutionTF.addTextChangedListener(this);
		getAutomaticallyCB.setOnClickListener(this);

		MountType mountTypes[] = ScopeData.getMountTypes();
		for (int i = 0; i < mountTypes.length; i++) {
			// Added in array order so child index and array index stay equal; each button reports
			// clicks to onClick.
			RadioButton radioButton = new SSRadioButton(getActivity());
			radioGroup.addView(radioButton);
			radioButton.setText(mountTypes[i].name);
			radioButton.setOnClickListener(this);
		}

		Utility.colorize(mainView, true, false);
		return mainView;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (textChanged)
			parseText();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (textChanged)
			parseText();
	}

	@Override
	public void onResume() {
		super.onResume();

		settings = SkySafariActivity.currentInstance.settings;

		MountType mountTypes[] = ScopeData.getMountTypes();
		for (int i = 0; i < mountTypes.length; i++) {
			// Checks the button whose type equals the stored mount type; if none matches, no
			// button is checked.
			if (settings.getScopeMountType() == mountTypes[i].type) {
				RadioButton rb = (RadioButton)radioGroup.getChildAt(i);
				rb.setChecked(true);
			}
		}
		
		boolean automatic = false;
		boolean showEncoderResolutionView = false;
		int scopeType = settings.getScopeType();
		// The encoder panel is shown for scope types in the inclusive numeric range from
		// TANGENT_BBOX to TAKAHASHI_SUPER_NAVIGATOR, or for SITECH_CONTROLLER; for any other type
		// the panel is INVISIBLE, still taking its space, and its fields are not refreshed.
		if ((scopeType >= ScopeType.TANGENT_BBOX && scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR) || scopeType == ScopeType.SITECH_CONTROLLER) {
			showEncoderResolutionView = true;
			automatic = settings.isScopeQueryEncoderTicks();
		}
		encoderResolutionView.setVisibility(showEncoderResolutionView ? View.VISIBLE: View.INVISIBLE);
		if (showEncoderResolutionView) {
			// setText fires onTextChanged and textChanged is not cleared here, so the next focus
			// change or pause parses the shown values again and stores the same numbers.
			setText();
			raAzmResolutionTF.setEnabled(! automatic);
			decAltResolutionTF.setEnabled(! automatic);
			getAutomaticallyCB.setChecked(automatic);
		}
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
		textChanged = true;
	}

	/**
	 * Parses each field on its own: trims it, strips one leading "+" that setText writes, e.g.
	 * "+4096" gives 4096, and stores it; empty or invalid text throws NumberFormatException, which
	 * is ignored, so that axis keeps its old value.
	 */
	private void parseText() {
		try {
			int raAzmResolution;
			String raAzmResolutionText = raAzmResolutionTF.getText().toString().trim();
			if (raAzmResolutionText.startsWith("+"))
				raAzmResolution = Integer.parseInt(raAzmResolutionText.substring(1));
			else
				raAzmResolution = Integer.parseInt(raAzmResolutionText);
			settings.setScopeRAEncoderTicksPerRev(raAzmResolution);
		} catch (NumberFormatException e) {}

		try {
			int decAltResolution;
			String decAltResolutionText = decAltResolutionTF.getText().toString().trim();
			if (decAltResolutionText.startsWith("+"))
				decAltResolution = Integer.parseInt(decAltResolutionText.substring(1));
			else
				decAltResolution = Integer.parseInt(decAltResolutionText);
			settings.setScopeDecEncoderTicksPerRev(decAltResolution);
		} catch (NumberFormatException e) {}

		// Rewrites both fields from Settings, so rejected text is replaced by the stored value;
		// the flag is cleared afterwards because setText sets it again.
		setText();
		textChanged = false;
	}

	private void setText() {
		// "%+d" always shows a sign, e.g. 4096 gives "+4096", -4096 gives "-4096" and 0 gives
		// "+0".
		raAzmResolutionTF.setText(String.format("%+d", settings.getScopeRAEncoderTicksPerRev()));
		decAltResolutionTF.setText(String.format("%+d", settings.getScopeDecEncoderTicksPerRev()));
	}

}
