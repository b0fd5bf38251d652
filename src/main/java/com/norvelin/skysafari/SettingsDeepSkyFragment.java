/*
 * Shows and edits the deep-sky display options kept in SkyChart: whether objects, images and
 * labels are drawn, which object types appear, and several numeric limits. onResume copies
 * SkyChart's state into the check boxes and button labels, then calls enableButtons. onClick
 * writes each toggle straight back to SkyChart, opens a LiveAdjustFragment for numeric values, and
 * ends by calling SettingsMainFragment.updateIfNeeded. Controls that depend on drawing objects or
 * names are enabled only while their parent box is checked.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class SettingsDeepSkyFragment extends CustomTitleFragment implements View.OnClickListener
  {
  private CheckBox showObjectsCB;
  private CheckBox showImagesCB;
  private CheckBox showBestKnownOnlyCB;
  private CheckBox showInWideFieldsCB;
  private Button magLimitBtn;
  private Button magLimitMaxBtn;
  private Button intensityBtn;
  
  private CheckBox showNamesCB;
  private CheckBox properNamesCB;
  private Button nameDensityBtn;
  
  private CheckBox openClustersCB;
  private CheckBox globularClustersCB;
  private CheckBox brightNebulaeCB;
  private CheckBox darkNebulaeCB;
  private CheckBox planetaryNebulaeCB;
  private CheckBox galaxiesCB;
  
  private Settings settings;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    helpFilename = "Deep Sky.html";
    
    mainView = inflater.inflate(R.layout.settings_deepsky, container, false);
    installCustomTitle(getString(R.string.setdeep_deepskytitle));
    
    showObjectsCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showObjects);
    showImagesCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showImages);
    showBestKnownOnlyCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showBestKnownOnly);
    showInWideFieldsCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showInWideFields);
    magLimitBtn = (Button) mainView.findViewById(R.id.settingsDeepSky_setMagLimitBtn);
    magLimitMaxBtn = (Button) mainView.findViewById(R.id.settingsDeepSky_setMagLimitMaxBtn);
    intensityBtn = (Button) mainView.findViewById(R.id.settingsDeepSky_setIntensityBtn);
    
    showNamesCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showNames);
    properNamesCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showProperNames);
    nameDensityBtn = (Button) mainView.findViewById(R.id.settingsDeepSky_setNameDensityBtn);
    
    openClustersCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showOpenClusters);
    globularClustersCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showGlobularClusters);
    brightNebulaeCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showBrightNebulae);
    darkNebulaeCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showDarkNebulae);
    planetaryNebulaeCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showPlanetaryNebulae);
    galaxiesCB = (CheckBox) mainView.findViewById(R.id.settingsDeepSky_showGalaxies);
    
    showObjectsCB.setOnClickListener(this);
    showImagesCB.setOnClickListener(this);
    showBestKnownOnlyCB.setOnClickListener(this);
    showInWideFieldsCB.setOnClickListener(this);
    magLimitBtn.setOnClickListener(this);
    magLimitMaxBtn.setOnClickListener(this);
    intensityBtn.setOnClickListener(this);
    
    showNamesCB.setOnClickListener(this);
    properNamesCB.setOnClickListener(this);
    nameDensityBtn.setOnClickListener(this);
    
    openClustersCB.setOnClickListener(this);
    globularClustersCB.setOnClickListener(this);
    brightNebulaeCB.setOnClickListener(this);
    darkNebulaeCB.setOnClickListener(this);
    planetaryNebulaeCB.setOnClickListener(this);
    galaxiesCB.setOnClickListener(this);
    
    // Lite and Portal hide the per-type filters, the best-known and wide-field options and the
    // maximum-magnitude button. The hidden views keep the listeners set above but cannot be
    // clicked while GONE.
    if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
      {
      mainView.findViewById(R.id.settingsDeepSky_objectTypeSelectionHeader).setVisibility(View.GONE);
      openClustersCB.setVisibility(View.GONE);
      globularClustersCB.setVisibility(View.GONE);
      brightNebulaeCB.setVisibility(View.GONE);
      darkNebulaeCB.setVisibility(View.GONE);
      planetaryNebulaeCB.setVisibility(View.GONE);
      galaxiesCB.setVisibility(View.GONE);
      showBestKnownOnlyCB.setVisibility(View.GONE);
      showInWideFieldsCB.setVisibility(View.GONE);
      magLimitMaxBtn.setVisibility(View.GONE);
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
    
    SkySafariActivity context = SkySafariActivity.currentInstance;
    settings = context.settings;
    
    // Every control reads its state from SkyChart on each resume, so the screen reflects values
    // changed while it was not showing.
    showObjectsCB.setChecked(SkyChart.getDrawDeepSkyObjects());
    showImagesCB.setChecked(SkyChart.getDrawDeepSkyImages());
    showBestKnownOnlyCB.setChecked(SkyChart.getDrawMessierDeepSkyObjectsOnly());
    showInWideFieldsCB.setChecked(SkyChart.getDrawDeepSkyObjectsInWideFields());
    
    showNamesCB.setChecked(SkyChart.getDrawDeepSkyLabels());
    properNamesCB.setChecked(SkyChart.getDrawDeepSkyProperNames());
    
    openClustersCB.setChecked(SkyChart.getDrawOpenClusters());
    globularClustersCB.setChecked(SkyChart.getDrawGlobularClusters());
    brightNebulaeCB.setChecked(SkyChart.getDrawBrightNebulae());
    darkNebulaeCB.setChecked(SkyChart.getDrawDarkNebulae());
    planetaryNebulaeCB.setChecked(SkyChart.getDrawPlanetaryNebulae());
    // Only the spiral flag is read back, although onClick sets spiral, elliptical and irregular
    // galaxies together from this one box.
    galaxiesCB.setChecked(SkyChart.getDrawSpiralGalaxies());
    
    magLimitBtn.setText(String.format(getString(R.string.generic_magnitudelimitformat), SkyChart.getDeepSkyMagnitudeLimit()));
    
    float magLimitMax = SkyChart.getDeepSkyMagnitudeLimitMaximum();
    // A maximum at or above SkySafariActivity.getMaxDeepSkyMagnitude() means no cap, so the label
    // says unlimited instead of printing the number.
    if (magLimitMax >= SkySafariActivity.getMaxDeepSkyMagnitude())
      magLimitMaxBtn.setText(getString(R.string.generic_neverShowFainterThanUnlimited));
    else
      magLimitMaxBtn.setText(String.format(getString(R.string.generic_neverShowFainterThanFormat), magLimitMax));
    // Intensity and name density are multiplied by 100 for display, so a stored 0.75 is shown as
    // 75.
    intensityBtn.setText(String.format(getString(R.string.generic_intensityformat), 100 * SkyChart.getDeepSkyIntensity()));
    nameDensityBtn.setText(String.format(getString(R.string.generic_namedensityformat), 100 * SkyChart.getDeepSkyNameDensity()));
    
    // This must follow the setChecked calls, because enableButtons reads the boxes' checked state,
    // not SkyChart.
    enableButtons();
    }
  
  /**
   * Enables the controls under showObjectsCB or showNamesCB only while that box is checked.
   * showImagesCB and showNamesCB themselves are never disabled here. Disabling changes neither a
   * control's checked state nor the SkyChart value behind it.
   */
  private void enableButtons()
    {
    boolean showObjects = showObjectsCB.isChecked();
    showBestKnownOnlyCB.setEnabled(showObjects);
    showInWideFieldsCB.setEnabled(showObjects);
    magLimitBtn.setEnabled(showObjects);
    magLimitMaxBtn.setEnabled(showObjects);
    intensityBtn.setEnabled(showObjects);
    openClustersCB.setEnabled(showObjects);
    globularClustersCB.setEnabled(showObjects);
    brightNebulaeCB.setEnabled(showObjects);
    darkNebulaeCB.setEnabled(showObjects);
    planetaryNebulaeCB.setEnabled(showObjects);
    galaxiesCB.setEnabled(showObjects);
    
    boolean showNames = showNamesCB.isChecked();
    properNamesCB.setEnabled(showNames);
    nameDensityBtn.setEnabled(showNames);
    }
  
  @Override
  public void onClick(View view)
    {
    if (view == showObjectsCB)
      {
      // Calling enableButtons right after the toggle keeps the dependent controls in step without
      // waiting for the next resume.
      SkyChart.setDrawDeepSkyObjects(showObjectsCB.isChecked());
      enableButtons();
      }
    else if (view == showImagesCB)
      {
      SkyChart.setDrawDeepSkyImages(showImagesCB.isChecked());
      }
    else if (view == showBestKnownOnlyCB)
      {
      SkyChart.setDrawMessierDeepSkyObjectsOnly(showBestKnownOnlyCB.isChecked());
      }
    else if (view == showInWideFieldsCB)
      {
      SkyChart.setDrawDeepSkyObjectsInWideFields(showInWideFieldsCB.isChecked());
      }
    else if (view == magLimitBtn)
      {
      // Numeric values are edited in a LiveAdjustFragment, which is told which value to change by
      // the property name string. These buttons change nothing themselves; they only add it to
      // containerResourceID.
      LiveAdjustFragment fragment = new LiveAdjustFragment();
      fragment.propertyName = "deepSkyMagnitudeLimit";
      fragment.title = getString(R.string.setdeep_magnitudelimit);
      CommonFragment.addFragment(fragment, containerResourceID);
      }
    else if (view == magLimitMaxBtn)
      {
      LiveAdjustFragment fragment = new LiveAdjustFragment();
      fragment.propertyName = "deepSkyMagnitudeLimitMaximum";
      fragment.title = getString(R.string.generic_neverShowFainterThan);
      CommonFragment.addFragment(fragment, containerResourceID);
      }
    else if (view == intensityBtn)
      {
      LiveAdjustFragment fragment = new LiveAdjustFragment();
      fragment.propertyName = "deepSkyIntensity";
      fragment.title = getString(R.string.setdeep_skyintensity);
      CommonFragment.addFragment(fragment, containerResourceID);
      }
    else if (view == showNamesCB)
      {
      SkyChart.setDrawDeepSkyLabels(showNamesCB.isChecked());
      enableButtons();
      }
    else if (view == properNamesCB)
      {
      SkyChart.setDrawDeepSkyProperNames(properNamesCB.isChecked());
      }
    else if (view == nameDensityBtn)
      {
      LiveAdjustFragment fragment = new LiveAdjustFragment();
      fragment.propertyName = "deepSkyNameDensity";
      fragment.title = getString(R.string.setdeep_namedensity);
      CommonFragment.addFragment(fragment, containerResourceID);
      }
    else if (view == openClustersCB)
      {
      SkyChart.setDrawOpenClusters(openClustersCB.isChecked());
      }
    else if (view == globularClustersCB)
      {
      SkyChart.setDrawGlobularClusters(globularClustersCB.isChecked());
      }
    else if (view == brightNebulaeCB)
      {
      SkyChart.setDrawBrightNebulae(brightNebulaeCB.isChecked());
      }
    else if (view == darkNebulaeCB)
      {
      SkyChart.setDrawDarkNebulae(darkNebulaeCB.isChecked());
      }
    else if (view == planetaryNebulaeCB)
      {
      SkyChart.setDrawPlanetaryNebulae(planetaryNebulaeCB.isChecked());
      }
    else if (view == galaxiesCB)
      {
      // The single galaxies box drives three SkyChart flags, so from this screen the three galaxy
      // kinds are shown or hidden together.
      SkyChart.setDrawSpiralGalaxies(galaxiesCB.isChecked());
      SkyChart.setDrawEllipticalGalaxies(galaxiesCB.isChecked());
      SkyChart.setDrawIrregularGalaxies(galaxiesCB.isChecked());
      }
    
    // Runs after every click, including the buttons that only open an adjuster and clicks that
    // match no branch, so the main settings screen is told of each change.
    SettingsMainFragment.updateIfNeeded();
    }
  }
