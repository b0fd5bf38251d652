/*
 * Settings screen for how the sky chart draws solar-system objects. Each checkbox click writes one
 * drawing flag straight into SkyChart, and onResume reads every flag back so the boxes match the
 * chart; enableButtons then greys out planet-detail options while planets are hidden. Three
 * buttons push a LiveAdjustFragment named by a property string, and their labels are rebuilt from
 * SkyChart on each resume. The update button starts an ElementsDownloader, registers this fragment
 * as the downloader's static callback and relabels itself until elementsDownloadDone restores the
 * label and rereads the last-update time from shared preferences; onDestroy unregisters the
 * callback. Edition flags hide options in onCreateView.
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
import android.widget.TextView;

import com.norvelin.skysafari.scparse.UserData;

public class SettingsSolarSystemFragment extends CustomTitleFragment implements View.OnClickListener, ElementsDownloaderCallback
{
	private CheckBox				showPlanetsCB;
	private CheckBox				withGridsCB;
	private CheckBox				withAxesCB;
	private CheckBox				withPhasesCB;
	private CheckBox				withAtmospheresCB;
	private CheckBox				withSurfacesCB;
	private CheckBox				withSurfaceFeaturesCB;
	private CheckBox				withNamesCB;
	private CheckBox				withMinorMoonsCB;

	private CheckBox				showAsteroidsCB;
	private CheckBox				showCometsCB;
	private CheckBox				showSatellitesCB;
	private CheckBox				withMinorBodyNamesCB;
	private CheckBox				withPlanetOrbitsCB;
	private CheckBox				withMoonOrbitsCB;
	private CheckBox				withOrbitIfSelectedCB;
	private CheckBox				withPathIfSelectedCB;
	private CheckBox				showShadowCirclesCB;

	private Button					magLimitBtn;
	private Button					planetScaleBtn;
	private Button					moonScaleBtn;
	private Button					updateOrbitalElementsBtn;
	private Settings				settings;
	private TextView				lastUpdateTimeLabel;
	/**
	 * Held while a download this fragment started is running and set back to null when it
	 * finishes.
	 */
	private ElementsDownloader		elementsDownloader;
	/**
	 * Button label saved by prepareBtnForUpdate so elementsDownloadDone can put it back after the
	 * temporary updating text.
	 */
	private CharSequence			oldText;



	/**
	 * Every planet-detail box follows the show-planets box; the selected-object path box also
	 * needs SkyChart not to be in orbit mode, so with planets shown in orbit mode it stays
	 * disabled. Asteroid, comet, satellite, minor-body-name, selected-orbit and shadow-circle
	 * boxes are never touched here.
	 */
	private void enableButtons()
	{

	    boolean showPlanetsChecked = showPlanetsCB.isChecked();
        withGridsCB.setEnabled(showPlanetsChecked);
        withAxesCB.setEnabled(showPlanetsChecked);
	    withPhasesCB.setEnabled(showPlanetsChecked);
	    withAtmospheresCB.setEnabled(showPlanetsChecked);
	    withSurfacesCB.setEnabled(showPlanetsChecked);
		withSurfaceFeaturesCB.setEnabled(showPlanetsChecked);
		withPlanetOrbitsCB.setEnabled(showPlanetsChecked);
		withNamesCB.setEnabled(showPlanetsChecked);
		withMoonOrbitsCB.setEnabled(showPlanetsChecked);
        withMinorMoonsCB.setEnabled(showPlanetsChecked);
        withPathIfSelectedCB.setEnabled(showPlanetsChecked && !SkyChart.inOrbitMode());
	}

	@Override
	public void onClick(View v)
	{

	    // One branch per control, each copying its new checked state into SkyChart; only the
	    // planets, grids, phases and names branches also ask SettingsMainFragment to refresh.
	    if (v == showPlanetsCB)
		{
			SkyChart.setDrawPlanets(showPlanetsCB.isChecked());
			// Called after the flag is written so the dependent boxes enable or disable at once.
			enableButtons();
            SettingsMainFragment.updateIfNeeded();
        }
		else if (v == withGridsCB)
		{
			SkyChart.setDrawPlanetGrids(withGridsCB.isChecked());
            SettingsMainFragment.updateIfNeeded();
        }
		else if (v == withAxesCB)
		{
			SkyChart.setDrawPlanetAxes(withAxesCB.isChecked());
		}
		else if (v == withPhasesCB)
		{
			// The checkbox maps to shading 1.0 or 0.0, while onResume counts any value above zero
			// as checked; a stored 0.5 shows checked, and unchecking then checking writes 1.0.
			SkyChart.setPlanetShading(withPhasesCB.isChecked() ? 1.0f : 0.0f);
            SettingsMainFragment.updateIfNeeded();
        }
		else if (v == withAtmospheresCB)
		{
			SkyChart.setDrawPlanetAtmospheres(withAtmospheresCB.isChecked());
		}
		else if (v == withSurfacesCB)
		{
			SkyChart.setDrawPlanetTextures(withSurfacesCB.isChecked());

		}
		else if (v == withSurfaceFeaturesCB)
		{
			SkyChart.setDrawPlanetFeatures(withSurfaceFeaturesCB.isChecked());
		}
		else if (v == withNamesCB)
		{
			SkyChart.setDrawPlanetLabels(withNamesCB.isChecked());
            SettingsMainFragment.updateIfNeeded();
        }
		else if (v == withMinorMoonsCB)
		{
			SkyChart.setDrawMinorMoons(withMinorMoonsCB.isChecked());
		}
		else if (v == showAsteroidsCB)
		{
			SkyChart.setDrawAsteroids(showAsteroidsCB.isChecked());
		}
		else if (v == showCometsCB)
		{
			SkyChart.setDrawComets(showCometsCB.isChecked());
		}
		else if (v == showSatellitesCB)
		{
			SkyChart.setDrawSatellites(showSatellitesCB.isChecked());
		}
		else if (v == withMinorBodyNamesCB)
		{
			SkyChart.setDrawMinorBodyLabels(withMinorBodyNamesCB.isChecked());
		}
		else if (v == withPlanetOrbitsCB)
		{
			SkyChart.setDrawPlanetOrbits(withPlanetOrbitsCB.isChecked());
		}
		else if (v == withMoonOrbitsCB)
		{
			SkyChart.setDrawMoonOrbits(withMoonOrbitsCB.isChecked());
		}
		else if (v == withOrbitIfSelectedCB)
		{
			SkyChart.setDrawSelectedObjectOrbit(withOrbitIfSelectedCB.isChecked());
		}
		else if (v == withPathIfSelectedCB)
		{
			SkyChart.setDrawSelectedObjectPath(withPathIfSelectedCB.isChecked());
		}
		else if (v == showShadowCirclesCB)
		{
			SkyChart.setDrawEarthMoonShadowCircles(showShadowCirclesCB.isChecked());
		}

		else if (v == magLimitBtn)
		{
			// The property name string selects which value the pushed adjust screen edits; this
			// button's label is refreshed from SkyChart when this fragment resumes.
			LiveAdjustFragment fragment = new LiveAdjustFragment();
			fragment.propertyName = "planetMagnitudeLimit";
			fragment.title = getString(R.string.setsolar_planetmagnitudelimit);
			CommonFragment.addFragment(fragment, containerResourceID);
		}
		else if (v == planetScaleBtn)
		{
			LiveAdjustFragment fragment = new LiveAdjustFragment();
			fragment.propertyName = "planetMagnification";
			fragment.title = getString(R.string.setsolar_planetmagnification);
			CommonFragment.addFragment(fragment, containerResourceID);
		}
		else if (v == moonScaleBtn)
		{
			LiveAdjustFragment fragment = new LiveAdjustFragment();
			fragment.propertyName = "moonMagnification";
			fragment.title = getString(R.string.setsolar_moonmagnification);
			CommonFragment.addFragment(fragment, containerResourceID);
		}
		else if (v == updateOrbitalElementsBtn)
		{
			updateOrbitalElements();
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set before the view is built, alongside the title, for this screen's help page.
		helpFilename = "Solar System.html";
		mainView = inflater.inflate(R.layout.settings_solarsystem, container, false);

		installCustomTitle(getString(R.string.setsolar_solarsystemtitle));

		showPlanetsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_showPlanets);
		withGridsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withGrids);
		withAxesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withAxes);
		withPhasesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withPhases);
		withAtmospheresCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withAtmospheres);
		withSurfacesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withSurfaces);
		withSurfaceFeaturesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withSurfaceFeatures);
		withNamesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withNames);
		withMinorMoonsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withMinorMoons);
		showAsteroidsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_showAsteroids);
		showCometsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_showComets);
		showSatellitesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_showSatellites);
		withMinorBodyNamesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withMinorBodyNames);

		withPlanetOrbitsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withOrbits);
		withMoonOrbitsCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withMoonOrbits);
		withOrbitIfSelectedCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withOrbitIfSelected);
		withPathIfSelectedCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_withPathIfSelected);
		showShadowCirclesCB = (CheckBox) mainView.findViewById(R.id.settingsSolarSystem_showShadowCircles);

		magLimitBtn = (Button) mainView.findViewById(R.id.settingsSolarSystem_magnitudeLimit);
		planetScaleBtn = (Button) mainView.findViewById(R.id.settingsSolarSystem_planetMagnification);
		moonScaleBtn = (Button) mainView.findViewById(R.id.settingsSolarSystem_moonMagnification);
		updateOrbitalElementsBtn = (Button) mainView.findViewById(R.id.settingsSolarSystem_updateOrbitalElements);

		lastUpdateTimeLabel = (TextView) mainView.findViewById(R.id.settingsSolarSystem_lastUpdateTime);

		showPlanetsCB.setOnClickListener(this);
		withGridsCB.setOnClickListener(this);
		withAxesCB.setOnClickListener(this);
		withPhasesCB.setOnClickListener(this);
		withAtmospheresCB.setOnClickListener(this);
		withSurfacesCB.setOnClickListener(this);
		withSurfaceFeaturesCB.setOnClickListener(this);
		withNamesCB.setOnClickListener(this);
		withMinorMoonsCB.setOnClickListener(this);
		showAsteroidsCB.setOnClickListener(this);
		showCometsCB.setOnClickListener(this);
		showSatellitesCB.setOnClickListener(this);
		withMinorBodyNamesCB.setOnClickListener(this);
		showShadowCirclesCB.setOnClickListener(this);
		withPlanetOrbitsCB.setOnClickListener(this);
		withMoonOrbitsCB.setOnClickListener(this);
		withOrbitIfSelectedCB.setOnClickListener(this);
		withPathIfSelectedCB.setOnClickListener(this);

		magLimitBtn.setOnClickListener(this);
		planetScaleBtn.setOnClickListener(this);
		moonScaleBtn.setOnClickListener(this);
		updateOrbitalElementsBtn.setOnClickListener(this);

		// A download still running from an earlier instance of this screen is picked up here: the
		// new button gets the updating label and this fragment takes over the callback, so
		// completion updates the visible view.
		if (ElementsDownloader.updatingOrbitData) {
			prepareBtnForUpdate();
		}

		// Hide items that some editions of the app don't support
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
		{
			withAxesCB.setVisibility(View.GONE);
			withAtmospheresCB.setVisibility(View.GONE);
			withSurfaceFeaturesCB.setVisibility(View.GONE);
			withMinorMoonsCB.setVisibility(View.GONE);
			mainView.findViewById(R.id.settingsSolarSystem_orbitAndPathHeader).setVisibility(View.GONE);
			withPlanetOrbitsCB.setVisibility(View.GONE);
			withMoonOrbitsCB.setVisibility(View.GONE);
			withOrbitIfSelectedCB.setVisibility(View.GONE);
			withPathIfSelectedCB.setVisibility(View.GONE);
			showShadowCirclesCB.setVisibility(View.GONE);
			mainView.findViewById(R.id.settingsSolarSystem_brightnessAndSizeHeader).setVisibility(View.GONE);
			magLimitBtn.setVisibility(View.GONE);
			planetScaleBtn.setVisibility(View.GONE);
			moonScaleBtn.setVisibility(View.GONE);

			// Within this branch only the SKY_PORTAL edition keeps the update button and
			// last-update label; the lite edition hides them too.
			if (!CommonActivity.SKY_PORTAL)

			{
				updateOrbitalElementsBtn.setVisibility(View.GONE);
				lastUpdateTimeLabel.setVisibility(View.GONE);
			}
		}
		else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
		{
			withMinorMoonsCB.setVisibility(View.GONE);
		}

		// Filled once when the view is built and again after each finished download.
		updateLastUpdateLabel();

		Utility.colorize(showPlanetsCB.getRootView(), true, false);

		return mainView;
	}


	@Override
	public void onDestroy()
	{
		// The downloader callback is cleared if it still points at this fragment.
		if (ElementsDownloader.getCallback() == this)
		{
			// Clearing it stops the static reference from holding this destroyed fragment; the
			// equality test leaves alone a newer instance that already took over the callback.
			ElementsDownloader.setCallback(null);
		}
		super.onDestroy();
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

		// Reloaded on every resume so changes made on other screens, or by a LiveAdjustFragment,
		// are reflected here.
		showPlanetsCB.setChecked(SkyChart.getDrawPlanets());
		withGridsCB.setChecked(SkyChart.getDrawPlanetGrids());
		withAxesCB.setChecked(SkyChart.getDrawPlanetAxes());
		withPhasesCB.setChecked(SkyChart.getPlanetShading() > 0.0);
		withAtmospheresCB.setChecked(SkyChart.getDrawPlanetAtmospheres());
		withSurfacesCB.setChecked(SkyChart.getDrawPlanetTextures());
		withSurfaceFeaturesCB.setChecked(SkyChart.getDrawPlanetFeatures());
		withNamesCB.setChecked(SkyChart.getDrawPlanetLabels());
		withMinorMoonsCB.setChecked(SkyChart.getDrawMinorMoons());
		showAsteroidsCB.setChecked(SkyChart.getDrawAsteroids());
		showCometsCB.setChecked(SkyChart.getDrawComets());
		showSatellitesCB.setChecked(SkyChart.getDrawSatellites());
		withMinorBodyNamesCB.setChecked(SkyChart.getDrawMinorBodyLabels());
		withPlanetOrbitsCB.setChecked(SkyChart.getDrawPlanetOrbits());
		withMoonOrbitsCB.setChecked(SkyChart.getDrawMoonOrbits());
		withOrbitIfSelectedCB.setChecked(SkyChart.getDrawSelectedObjectOrbit());
		withPathIfSelectedCB.setChecked(SkyChart.getDrawSelectedObjectPath());
		showShadowCirclesCB.setChecked(SkyChart.getDrawEarthMoonShadowCircles());

		// Must follow the setChecked calls because it reads the show-planets box state.
		enableButtons();

		float limit = SkyChart.getSolarSystemMagnitudeLimit();
		// A limit of 25 or more gets the fixed label with no number; below that, for example 12.5,
		// the value is formatted into the label.
		if (limit >= 25.0f)
		{
			magLimitBtn.setText(R.string.setsolar_setmagnitudelimit);
		}
		else
		{
			magLimitBtn.setText(String.format(getString(R.string.setsolar_setmagnitudelimitformat), limit));
		}

		float planetSizeFactor = SkyChart.getPlanetMagnification();
		planetScaleBtn.setText(String.format(getString(R.string.setsolar_setplanetmagnificationformat), planetSizeFactor));

		float moonSizeFactor = SkyChart.getMoonMagnification();
		moonScaleBtn.setText(String.format(getString(R.string.setsolar_setmoonmagnificationformat), moonSizeFactor));
	}


	/**
	 * The current label is captured before being replaced, so it must run before the text changes;
	 * registering the callback here is what routes elementsDownloadDone to this fragment.
	 */
	private void prepareBtnForUpdate()
	{
		oldText = updateOrbitalElementsBtn.getText();
		updateOrbitalElementsBtn.setText(R.string.setsolar_updatedate);
		ElementsDownloader.setCallback(this);
	}


	/**
	 * The preference holds a number stored as a string, which is parsed to a double and formatted
	 * as a local date and time after the fixed prefix. The label is blanked first, so with no
	 * stored value it stays empty.
	 */
	private void updateLastUpdateLabel()
	{
		String lastUpdateTimeString;
		String t;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
		lastUpdateTimeString = prefs.getString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, null);

		lastUpdateTimeLabel.setText("");
		if (lastUpdateTimeString != null)
		{
			t = SkyChart.formatLocalDateTime(Double.parseDouble(lastUpdateTimeString));

			lastUpdateTimeLabel.setText(getString(R.string.setsolar_lastupdated) + t);
		}
	}


	private void updateOrbitalElements()
	{
		if (ElementsDownloader.updatingOrbitData)
		{
			return;		// Prevent a second update while orbital elements are already downloading
		}

		// The SKY_PORTAL edition may update at any time; other editions need the app's assets
		// already downloaded and otherwise only get an alert.
		if (CommonActivity.SKY_PORTAL || SkySafariData.getInstance().assetsDownloaded())
		{
			// The label is swapped and the callback registered before the download starts, so
			// completion can restore the text.
			prepareBtnForUpdate();
			elementsDownloader = new ElementsDownloader(true);
			elementsDownloader.execute();
		}
		else
		{
			String msg = getString(R.string.setsolar_downloadfirstmessage);
			Utility.showAlert(getActivity(), getString(R.string.setsolar_updateresults), msg, null);
		}
	}


	/**
	 * Runs when the downloader reports completion; for a download started by an earlier instance,
	 * elementsDownloader is already null and oldText comes from onCreateView.
	 */
	@Override
	public void elementsDownloadDone()
	{
		updateOrbitalElementsBtn.setText(oldText);
		elementsDownloader = null;
		// Rereads the stored timestamp so the label shows the new update time.
		updateLastUpdateLabel();
		// Cleared after new orbital elements arrive so the user data's object validations are
		// redone against them.
		UserData.currentUserData().clearSkyObjectValidations();
	}

}
