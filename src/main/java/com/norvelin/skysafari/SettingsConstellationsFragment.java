/*
 * Shows and edits the sky chart's constellation and asterism display options. Each control writes
 * straight to the matching static SkyChart setter when clicked. onResume reloads every control
 * from the SkyChart getters, so the chart, not this fragment, holds the state. enableButtons
 * disables options whose parent option is off; it runs after loading and after each parent box is
 * toggled. The intensity button opens a LiveAdjustFragment for the constellationIntensity property
 * instead of changing a value here.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class SettingsConstellationsFragment extends CustomTitleFragment implements View.OnClickListener
{
	private Settings 		settings;
	private CheckBox 		showConstellationsCB;
	/**
	 * These four are declared as check boxes and toggled independently, so several outline styles
	 * can be on at once.
	 */
	private CheckBox 		asTraditionalOutlinesRB;
	private CheckBox 		asModernOutlinesRB;
	private CheckBox 		asMythicalFiguresRB;
	private CheckBox 		asOfficialBoundriesRB;
	private Button 			setIntensityBtn;
	private CheckBox 		showZodiacOnlyCB;
	private CheckBox 		tapToSelectCB;
	private CheckBox 		showNamesCB;
	private CheckBox 		useAbbreviationsCB;
	private CheckBox 		showAsterismsCB;
	private CheckBox 		showAsterismNamesCB;
	
	private void enableButtons()
	{
		// The outline styles and the intensity button depend on the master constellation box;
		// abbreviations depend on names, and asterism names depend on asterism lines.
		boolean		checked = showConstellationsCB.isChecked();
		
		asTraditionalOutlinesRB.setEnabled(checked);
		asModernOutlinesRB.setEnabled(checked);
		asMythicalFiguresRB.setEnabled(checked);
		asOfficialBoundriesRB.setEnabled(checked);
		setIntensityBtn.setEnabled(checked);
		
		checked = showNamesCB.isChecked();
		useAbbreviationsCB.setEnabled(checked);
		
		checked = showAsterismsCB.isChecked();
		showAsterismNamesCB.setEnabled(checked);
	}
	
	@Override
	public void onClick(View theView)
	{
		if (theView == showConstellationsCB)
		{
			// The master switch writes the box state, then refreshes the dependent controls and
			// asks SettingsMainFragment to update.
			SkyChart.setDrawConstellations(showConstellationsCB.isChecked());
			
			enableButtons();
			
			SettingsMainFragment.updateIfNeeded();
		}
		else if (theView == asTraditionalOutlinesRB)
		{
			// These four branches flip SkyChart's current value instead of reading the box, so
			// they stay in step with the box only because onResume sets each box from the same
			// getter.
			SkyChart.setDrawConstellationTraditionalLines(!SkyChart.getDrawConstellationTraditionalLines());
			
			SettingsMainFragment.updateIfNeeded();
		}
		else if (theView == asModernOutlinesRB)
		{
			SkyChart.setDrawConstellationModernLines(!SkyChart.getDrawConstellationModernLines());
			
			SettingsMainFragment.updateIfNeeded();
		}
		else if (theView == asMythicalFiguresRB)
		{
			SkyChart.setDrawConstellationImages(!SkyChart.getDrawConstellationImages());
			
			SettingsMainFragment.updateIfNeeded();
		}
		else if (theView == asOfficialBoundriesRB)
		{
			SkyChart.setDrawConstellationBoundaries(!SkyChart.getDrawConstellationBoundaries());
			
			SettingsMainFragment.updateIfNeeded();
		}
		else if (theView == setIntensityBtn)
		{
			LiveAdjustFragment	fragment = new LiveAdjustFragment();
			
			// The adjuster is given the property by name; the button text is rebuilt from the new
			// intensity on the next onResume.
			fragment.propertyName = "constellationIntensity";
			fragment.title = getString(R.string.setconst_instensitytitle);
			CommonFragment.addFragment(fragment, containerResourceID);
		}
		else if (theView == showZodiacOnlyCB) SkyChart.setShowZodiacConstellationsOnly(showZodiacOnlyCB.isChecked());
		else if (theView == tapToSelectCB) SkyChart.setSelectConstellations(tapToSelectCB.isChecked());
		else if (theView == showNamesCB) {SkyChart.setDrawConstellationLabels(showNamesCB.isChecked()); enableButtons();}
		else if (theView == useAbbreviationsCB) SkyChart.setDrawConstellationAbbreviations(useAbbreviationsCB.isChecked());
		else if (theView == showAsterismsCB) {SkyChart.setDrawAsterismLines(showAsterismsCB.isChecked()); enableButtons();}
		else if (theView == showAsterismNamesCB) SkyChart.setDrawAsterismLabels(showAsterismNamesCB.isChecked());
	}
	
	@Override
	public View onCreateView(LayoutInflater thisInflater, ViewGroup fID, Bundle savedInstanceState)
	{
		// Names the help page shown for this screen.
		helpFilename = "Constellations.html";
		
		mainView = thisInflater.inflate(R.layout.settings_constellations, fID, false);
		installCustomTitle(getString(R.string.setconst_title));
		
		showConstellationsCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_showConstellations);
		asTraditionalOutlinesRB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_asTraditionalOutlines);
		asModernOutlinesRB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_asModernOutlines);
		asMythicalFiguresRB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_asMythicalFigures);
		asOfficialBoundriesRB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_asOfficialBoundries);
		setIntensityBtn = (Button) mainView.findViewById(R.id.settingsConstellations_setIntensity);
		showZodiacOnlyCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_showZodiacOnly);
		tapToSelectCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_tapToSelect);
		showNamesCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_showNames);
		useAbbreviationsCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_useAbbreviations);
		showAsterismsCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_showAsterisms);
		showAsterismNamesCB = (CheckBox) mainView.findViewById(R.id.settingsConstellations_showAsterismNames);
		
		showConstellationsCB.setOnClickListener(this);
		asTraditionalOutlinesRB.setOnClickListener(this);
		asModernOutlinesRB.setOnClickListener(this);
		asMythicalFiguresRB.setOnClickListener(this);
		asOfficialBoundriesRB.setOnClickListener(this);
		setIntensityBtn.setOnClickListener(this);
		showZodiacOnlyCB.setOnClickListener(this);
		tapToSelectCB.setOnClickListener(this);
		showNamesCB.setOnClickListener(this);
		useAbbreviationsCB.setOnClickListener(this);
		showAsterismsCB.setOnClickListener(this);
		showAsterismNamesCB.setOnClickListener(this);
		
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
		
		// Every control is refreshed from SkyChart on each resume, including on return from the
		// intensity adjuster.
		showConstellationsCB.setChecked(SkyChart.getDrawConstellations());
		asTraditionalOutlinesRB.setChecked(SkyChart.getDrawConstellationTraditionalLines());
		asModernOutlinesRB.setChecked(SkyChart.getDrawConstellationModernLines());
		asMythicalFiguresRB.setChecked(SkyChart.getDrawConstellationImages());
		asOfficialBoundriesRB.setChecked(SkyChart.getDrawConstellationBoundaries());
		showZodiacOnlyCB.setChecked(SkyChart.getShowZodiacConstellationsOnly());
		tapToSelectCB.setChecked(SkyChart.getSelectConstellations());
		showNamesCB.setChecked(SkyChart.getDrawConstellationLabels());
		useAbbreviationsCB.setChecked(SkyChart.getDrawConstellationAbbreviations());
		showAsterismsCB.setChecked(SkyChart.getDrawAsterismLines());
		showAsterismNamesCB.setChecked(SkyChart.getDrawAsterismLabels());
		// Intensity is scaled by 100 for display, so 0.5 is passed to the format string as 50.0.
		setIntensityBtn.setText(String.format(getString(R.string.setconst_intensityvalue), SkyChart.getConstellationIntensity() * 100.0f));
		
		// Runs after all boxes are set so the enabled states match the loaded values; setChecked
		// does not fire the click listener that would otherwise call it.
		enableButtons();
	}
}
