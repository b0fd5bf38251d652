/*
 * Lets the user pick the sky chart's coordinate system, type the chart center, open a field-width
 * adjuster and flip the display. onResume copies the current SkyChart and Settings state into the
 * views and then calls updateCenterCoords, which writes the stored center into azimuthTF and
 * altitudeTF as text for the chosen system. Typing sets textHasChanged through afterTextChanged.
 * parseCenterCoords then reads both fields back into Settings when the IME Done action arrives, a
 * field loses focus, or the fragment pauses. settings is assigned only in onResume, so the parse
 * and update paths rely on it having run first.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The fragment is its own listener for clicks, focus, text edits and editor actions. onClick tells
 * the views apart by identity, while the focus, text and editor callbacks treat both center fields
 * alike.
 */
public class SettingsCoordinatesFragment extends CustomTitleFragment
  implements Constants
, View.OnClickListener
, View.OnFocusChangeListener
, TextWatcher
, TextView.OnEditorActionListener
  {
  
  private RadioButton horizonCoordsRB;
  private RadioButton equatorialCoordsRB;
  private RadioButton eclipticCoordsRB;
  private RadioButton galacticCoordsRB;
  private EditText azimuthTF;
  private EditText altitudeTF;
  private TextView azimuthLabel;
  private TextView altitudeLabel;
  private Button setFieldWidthBtn;
  private CheckBox flipHorizontallyCB;
  private CheckBox flipVerticallyCB;
  
  /**
   * Set by any edit to either center field and cleared by updateCenterCoords and
   * parseCenterCoords. It stops parseCenterCoords from overwriting the stored center with text the
   * user never touched.
   */
  private boolean textHasChanged;
  
  /**
   * Fetched from SkySafariActivity.currentInstance in each onResume and null before the first
   * resume.
   */
  private Settings settings;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    helpFilename = "Coordinates.html";
    
    mainView = inflater.inflate(R.layout.settings_coordinates, container, false);
    
    // The Lite and Portal variants title the screen with the field-of-view string; every other
    // build uses the location string.
    if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
      installCustomTitle(getString(R.string.setcoord_fieldviewsettings));
    else
      installCustomTitle(getString(R.string.generic_location));
    
    horizonCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsCoordinates_horizonCoords);
    equatorialCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsCoordinates_equatorialCoords);
    eclipticCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsCoordinates_eclipticCoords);
    galacticCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsCoordinates_galacticCoords);
    azimuthLabel = (TextView) mainView.findViewById(R.id.settingsCoordinates_azimuthLabel);
    azimuthTF = (EditText) mainView.findViewById(R.id.settingsCoordinates_azimuthTF);
    altitudeLabel = (TextView) mainView.findViewById(R.id.settingsCoordinates_altitudeLabel);
    altitudeTF = (EditText) mainView.findViewById(R.id.settingsCoordinates_altitudeTF);
    setFieldWidthBtn = (Button) mainView.findViewById(R.id.settingsCoordinates_setFieldWidth);
    flipHorizontallyCB = (CheckBox) mainView.findViewById(R.id.settingsCoordinates_flipHorizontally);
    flipVerticallyCB = (CheckBox) mainView.findViewById(R.id.settingsCoordinates_flipVertically);
    
    // In orbit mode the system cannot be changed. The radio buttons are disabled, so their click
    // listeners set below do not fire, but they still show the current system.
    if (SkyChart.inOrbitMode())
      {
      horizonCoordsRB.setEnabled(false);
      equatorialCoordsRB.setEnabled(false);
      eclipticCoordsRB.setEnabled(false);
      galacticCoordsRB.setEnabled(false);
      }
    
    horizonCoordsRB.setOnClickListener(this);
    equatorialCoordsRB.setOnClickListener(this);
    eclipticCoordsRB.setOnClickListener(this);
    galacticCoordsRB.setOnClickListener(this);
    setFieldWidthBtn.setOnClickListener(this);
    flipHorizontallyCB.setOnClickListener(this);
    flipVerticallyCB.setOnClickListener(this);
    
    azimuthTF.setOnFocusChangeListener(this);
    altitudeTF.setOnFocusChangeListener(this);
    
    azimuthTF.addTextChangedListener(this);    
    altitudeTF.addTextChangedListener(this);
    
    azimuthTF.setOnEditorActionListener(this);
    altitudeTF.setOnEditorActionListener(this);
    
    // Lite hides the coordinate-system choice, the center fields and both flip boxes, leaving the
    // field-width button. The listed variants drop only the galactic option.
    if (CommonActivity.SKY_SAFARI_LITE)
      {
      mainView.findViewById(R.id.settingsCoordinates_coordTypeHeader).setVisibility(View.GONE);
      mainView.findViewById(R.id.settingsCoordinates_coordTypeGroup).setVisibility(View.GONE);
      mainView.findViewById(R.id.settingsCoordinates_centerCoordsHeader).setVisibility(View.GONE);
      mainView.findViewById(R.id.settingsCoordinates_centerCoordsAzimuthView).setVisibility(View.GONE);
      mainView.findViewById(R.id.settingsCoordinates_centerCoordsAltitudeView).setVisibility(View.GONE);
      flipHorizontallyCB.setVisibility(View.GONE);
      flipVerticallyCB.setVisibility(View.GONE);
      }
    else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
      {
      galacticCoordsRB.setVisibility(View.GONE);
      }
    
    // Colorizing starts from the root of the view hierarchy rather than from mainView alone.
    Utility.colorize(mainView.getRootView(), true, false);
    
    return mainView;
    }
  
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
    if (actionId == 6) // IME "Done" action
      parseCenterCoords();
    
    // Returning false leaves the action unconsumed, so the IME's default handling still runs after
    // the parse.
    return false;
    }
  
  @Override
  public void onFocusChange(View v, boolean hasFocus)
    {
    // Leaving either field commits both, because parseCenterCoords reads azimuthTF and altitudeTF
    // together. If nothing was edited it returns at once.
    if (!hasFocus) parseCenterCoords();
    }
  
  @Override
  public void onPause()
    {
    super.onPause();
    
    // If the center coordinates have been edited, apply them.
    if (textHasChanged) parseCenterCoords();
    }
  
  @Override
  public void onResume()
    {
    super.onResume();
    
    SkySafariActivity context = SkySafariActivity.currentInstance;
    settings = context.settings;
    
    // Get current settings
    int coordinates = SkyChart.getCoordinates();
    
    // Coordinate systems: 1 = equatorial, 2 = horizon, 3 = ecliptic, 4 = galactic
    horizonCoordsRB.setChecked(coordinates == kHorizon);
    equatorialCoordsRB.setChecked(coordinates == kEquatorial);
    eclipticCoordsRB.setChecked(coordinates == kEcliptic);
    galacticCoordsRB.setChecked(coordinates == kGalactic);
    
    flipHorizontallyCB.setChecked(settings.isDisplayFlippedHorizontally());
    flipVerticallyCB.setChecked(settings.isDisplayFlippedVertically());
    
    double fieldOfView = settings.getDisplayFOV();
    // The button label is rebuilt from settings.getDisplayFOV() on every resume, not only when the
    // view is created.
    setFieldWidthBtn.setText(String.format(getString(R.string.setcoord_fieldwithangleformat), fieldOfView));
    
    updateCenterCoords();
    }
  
  @Override
  public void onClick(View view)
    {
    // Each coordinate-system button stores the new system in SkyChart, then redisplays the same
    // stored center with that system's labels and formats.
    if (view == horizonCoordsRB)
      {
      SkyChart.setCoordinates(kHorizon);
      updateCenterCoords();
      }
    else if (view == equatorialCoordsRB)
      {
      SkyChart.setCoordinates(kEquatorial);
      updateCenterCoords();
      }
    else if (view == eclipticCoordsRB)
      {
      SkyChart.setCoordinates(kEcliptic);
      updateCenterCoords();
      }
    else if (view == galacticCoordsRB)
      {
      SkyChart.setCoordinates(kGalactic);
      updateCenterCoords();
      }
    else if (view == setFieldWidthBtn)
      {
      // The field width is edited in a LiveAdjustFragment, which is given the property name
      // "fieldWidth" and added to this fragment's container.
      LiveAdjustFragment fragment = new LiveAdjustFragment();
      fragment.propertyName = "fieldWidth";
      fragment.title = getString(R.string.setcoord_fieldwidthtitle);
      CommonFragment.addFragment(fragment, containerResourceID);
      }
    else if (view == flipHorizontallyCB)
      {
      // By the time onClick runs, the CheckBox has already toggled, so isChecked() gives the new
      // state.
      SkyChart.setHorizontalFlip(flipHorizontallyCB.isChecked());
      }
    else if (view == flipVerticallyCB)
      {
      SkyChart.setVerticalFlip(flipVerticallyCB.isChecked());
      }
    }
  
  private void parseCenterCoords()
    {
    if (textHasChanged == false) return; // Text hasn't been changed yet.
    
    // In equatorial mode the first field holds right ascension in hours, so a parsed 2.5 becomes
    // 37.5 degrees below. The other systems are entered in degrees directly.
    double newAzimuth = SkyChart.parseAngle(Utility.replaceDegreeSign(azimuthTF.getText().toString()));
    // Right ascension is entered in hours; convert to degrees.
    if (SkyChart.getCoordinates() == kEquatorial) newAzimuth *= 15.0;
    
    double newAltitude = SkyChart.parseAngle(Utility.replaceDegreeSign(altitudeTF.getText().toString()));
    
    // Update settings in main app
    settings.setDisplayCenterLon((float) newAzimuth);
    // Both values are stored as float degrees, the unit that updateCenterCoords converts to
    // radians when it redisplays them.
    settings.setDisplayCenterLat((float) newAltitude);
    
    // Unlock object if selected.
    SkyChart.setSelectedObjectLocked(false);
    SkyChart.setTelescopeLocked(false);
    
    // Rewrites both fields from the stored values in the system's own format, so the user sees
    // what was actually stored.
    updateCenterCoords();
    
    textHasChanged = false;
    }
  
  /**
   * Converts the stored center from degrees to radians for SkyChart's format helpers, sets the
   * labels and text for the current system, then tells SettingsMainFragment to refresh. If the
   * system matches none of the four constants, the labels and fields keep their old contents.
   */
  private void updateCenterCoords()
    {
    // Update center coordinates.
    int coordinates = SkyChart.getCoordinates();
    
    double azimuth = AstroLib.DEG_TO_RAD(settings.getDisplayCenterLon());
    double altitude = AstroLib.DEG_TO_RAD(settings.getDisplayCenterLat());
    
    if (coordinates == kHorizon)
      {
      azimuthLabel.setText(R.string.generic_app_azimuth);
      altitudeLabel.setText(R.string.generic_app_altitude);
      
      String azimuthText = SkyChart.formatAzimuth(azimuth);
      String altitudeText = SkyChart.formatAltitude(altitude);
      
      azimuthTF.setText(azimuthText);
      altitudeTF.setText(altitudeText);
      }
    else if (coordinates == kEquatorial)
      {
      // Equatorial labels carry the precession epoch, converted by AstroLib.AAJDToJulianYear
      // before it fills the label formats.
      double epoch = AstroLib.AAJDToJulianYear(SkyChart.getPrecessionEpoch());
      azimuthLabel.setText(String.format(getString(R.string.setcoord_raformat), epoch));
      altitudeLabel.setText(String.format(getString(R.string.setcoord_decformat), epoch));
      
      String azimuthText = SkyChart.formatRightAscension(azimuth);
      String altitudeText = SkyChart.formatDeclination(altitude);
      
      azimuthTF.setText(azimuthText);
      altitudeTF.setText(altitudeText);
      }
    else if (coordinates == kEcliptic)
      {
      azimuthLabel.setText(R.string.setcoord_eclipticlong);
      altitudeLabel.setText(R.string.setcoord_eclipticlat);
      
      String azimuthText = SkyChart.formatEclipticLongitude(azimuth);
      String altitudeText = SkyChart.formatEclipticLatitude(altitude);
      
      azimuthTF.setText(azimuthText);
      altitudeTF.setText(altitudeText);
      }
    else if (coordinates == kGalactic)
      {
      azimuthLabel.setText(R.string.setcoord_galacticlon);
      altitudeLabel.setText(R.string.setcoord_galacticlat);
      
      String azimuthText = SkyChart.formatGalacticLongitude(azimuth);
      String altitudeText = SkyChart.formatGalacticLatitude(altitude);
      
      azimuthTF.setText(azimuthText);
      altitudeTF.setText(altitudeText);
      }
    
    // Update the location in the main settings window.
    SettingsMainFragment.updateIfNeeded();
    
    // The setText calls above fire afterTextChanged and set textHasChanged, so the flag is cleared
    // last. Without this, a later pause or focus loss would reparse the freshly formatted text.
    textHasChanged = false;
    }

  // TextWatcher methods:
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
  
  public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  
  public void afterTextChanged(Editable s)
    {
    // Both fields share this watcher, and programmatic setText fires it as well as typing, so any
    // change to either field marks both for reparsing.
    textHasChanged = true;
    }


  }
