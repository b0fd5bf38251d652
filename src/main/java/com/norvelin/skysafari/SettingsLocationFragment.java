/*
 * Edits an observing location in one of two modes: with observingSite set, changes go into that
 * stored site and are persisted when the fragment pauses; with it null, they go straight into
 * SkyChart's global location and time zone and into the settings' location name. Text fields and
 * radio buttons are read and committed on focus loss, radio clicks or Enter, and every commit ends
 * in refreshFields, which rewrites all fields from the stored values. onResume must run before the
 * handlers, since it assigns settings. Pickers for the current position, a list or a map can
 * report back through locationPicked.
 */
package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.ObservingSiteArrayMgr;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;

public class SettingsLocationFragment extends CustomTitleFragment implements Constants, TextWatcher, View.OnFocusChangeListener, View.OnClickListener, LocationPickedListener {
	/**
	 * Latitude and longitude fields show only the absolute value; the sign is carried by the
	 * North/South and East/West radio buttons.
	 */
	private EditText nameEditText;
	private EditText latitudeEditText;
	private EditText longitudeEditText;
	private EditText elevationEditText;
	private EditText timeZoneEditText;
	private RadioGroup latitudeDirectionRadioGroup;
	private RadioGroup longitudeDirectionRadioGroup;
	private RadioButton latitudeNorthRadioBtn;
	private RadioButton latitudeSouthRadioBtn;
	private RadioButton longitudeEastRadioBtn;
	private RadioButton longitudeWestRadioBtn;
	private Button currentLocationBtn;
	private Button chooseLocationFromListBtn;
	private Button chooseLocationFromMapBtn;
	private Button saveUserDefinedLocationBtn;
	private Button deleteSiteBtn;
	
	/**
	 * Site being edited; null means the fragment edits SkyChart's current location instead, which
	 * changes which branch every handler takes.
	 */
	ObservingSite observingSite;
	
	/**
	 * When false, onCreateView hides the delete button.
	 */
	boolean canDelete; // default value is false

	private Settings settings;
	private boolean googleAvailable;
	/**
	 * Set only in the observingSite branches; onPause persists the site when it is true.
	 */
	private boolean observingSiteNeedsSave;
    /**
     * Set by afterTextChanged for any of the five fields, including the setText calls made by
     * updateFields, and cleared in onPause.
     */
    private boolean textHasChanged;

	/**
	 * Limits in degrees, applied by parseLatitude and parseLongitude before the direction sign.
	 */
	private static double MAX_LATITUDE = 90.0;
	private static double MAX_LONGITUDE = 180.0;
	
	@Override
	public void afterTextChanged(Editable editable) {
		textHasChanged = true;
	}
	
	/**
	 * Shows the busy indicator, removes the site through the current user's array manager, and on
	 * success pops this fragment. On failure the fragment stays open and an alert adds the
	 * exception's localized message.
	 */
	private void deleteSite() {
    	SkySafariActivity.currentInstance.showActivity(true);
    	ObservingSiteArrayMgr.getArrayMgrForCurrentUser().removeLoadedObject(observingSite, new DeleteCallback() {
			
			@Override
			public void done(ParseException e) {
		    	SkySafariActivity.currentInstance.showActivity(false);
		    	if(e == null) {
		    		CommonFragment.popFragment();
		    	}
		    	else {

		            // Show error
		    		String title = getString(R.string.setloc_deleteSite);
		            String msg = getString(R.string.setloc_deleteSiteFailedMsg) + "\n\n" + e.getLocalizedMessage();
		            Utility.showAlert(getActivity(), title, msg, null);
		    	}
			}
		});
	}

	/**
	 * Pings the Google maps host with a 2000 ms timeout on a background thread and stores the
	 * result in googleAvailable, which the map button checks. The returned Boolean is always true,
	 * and the empty pre/post hooks do nothing.
	 */
	private class NetworkChecker extends AsyncTask<Void, Void,  Boolean> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean pingSuccess = Utility.ping("https://maps.google.com", 2000);
			googleAvailable = pingSuccess;
			return true;
		}
		@Override
		protected void onPostExecute(Boolean success) {
		}
	}
	
	/**
	 * Reads the latitude field in degrees and keeps the current longitude. A site stores degrees
	 * in a ParseGeoPoint; SkyChart takes radians, so only that branch converts with DEG_TO_RAD
	 * while passing SkyChart's longitude and elevation through unchanged. refreshFields then shows
	 * the clamped, reformatted value.
	 */
	private void handleLatitudeChange() {
		double latitude = parseLatitude();
		if(observingSite != null) {
			observingSite.setLocation(new ParseGeoPoint(latitude, observingSite.getLocation().getLongitude()));
			observingSiteNeedsSave = true;
		}
		else {
    	    double longitude = SkyChart.getLongitude();
    	    double elevation = SkyChart.getElevation();
    	    SkyChart.setLocation(longitude, AstroLib.DEG_TO_RAD(latitude), elevation);
		}
    	refreshFields();
	}

	/**
	 * Same as handleLatitudeChange for longitude: a site keeps its latitude, while SkyChart gets
	 * the new longitude in radians with its current latitude and elevation.
	 */
	private void handleLongitudeChange() {
		double longitude = parseLongitude();
		if(observingSite != null) {
			observingSite.setLocation(new ParseGeoPoint(observingSite.getLocation().getLatitude(), longitude));
			observingSiteNeedsSave = true;
		}
		else {
    	    double latitude = SkyChart.getLatitude();
    	    double elevation = SkyChart.getElevation();
    	    SkyChart.setLocation(AstroLib.DEG_TO_RAD(longitude), latitude, elevation);
		}
		refreshFields();
	}
	
	/**
	 * Routes every button and radio click. When a site is being edited, this fragment is
	 * registered as the picker's listener so the chosen location arrives in locationPicked.
	 * refreshFields runs right after getCurrentLocation, so a location that arrives later is shown
	 * only through a later refresh. The map picker opens only if the ping has not cleared
	 * googleAvailable.
	 */
	@Override
	public void onClick(View view) {
		if(view == currentLocationBtn) {
			if(observingSite != null) {
				settings.locationPickedListener = this;
			}
	    	settings.getCurrentLocation(getActivity(), true);
	    	refreshFields();
		}
		else if(view == chooseLocationFromListBtn) {
			SettingsLocationGroupsFragment fragment = new SettingsLocationGroupsFragment();
			if(observingSite != null) {
				fragment.locationPickedListener = this;
			}
	    	CommonFragment.addFragment(fragment, containerResourceID);
		}
		else if(view == chooseLocationFromMapBtn) {
			if(googleAvailable) {
				SettingsLocationMapFragment fragment = new SettingsLocationMapFragment();
				if(observingSite != null) {
					fragment.locationPickedListener = this;
				}
		    	CommonFragment.addFragment(fragment, containerResourceID);
			}
			else {
				Utility.showAlert(getActivity(), getString(R.string.generic_app_nointernetconnection), getString(R.string.generic_app_connecttousemaps), null);
			}
		}
		else if(view == saveUserDefinedLocationBtn) {
	        // save location in list
	        saveUserLocation();
		}
		else if(view == latitudeNorthRadioBtn ||
				view == latitudeSouthRadioBtn) {
			handleLatitudeChange();
		}
		else if(view == longitudeEastRadioBtn ||
				view == longitudeWestRadioBtn) {
			handleLongitudeChange();
		}
		else if(view == deleteSiteBtn) {
			deleteSite();
		}
	}

	/**
	 * Inflates the layout, wires this fragment as click, focus and text listener for all controls,
	 * and hides buttons by mode. The save button is hidden while a site is being edited, and the
	 * delete button unless canDelete is set.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		if(observingSite == null) {
			helpFilename = "Location.html";
		}
        mainView = inflater.inflate(R.layout.settings_location, container, false);
	
        // custom title
        installCustomTitle(getString(R.string.generic_location));

		nameEditText               = (EditText) mainView.findViewById(R.id.settingsLocation_name);
		latitudeEditText           = (EditText) mainView.findViewById(R.id.settingsLocation_latitude  );
		longitudeEditText          = (EditText) mainView.findViewById(R.id.settingsLocation_longitude );
		elevationEditText          = (EditText) mainView.findViewById(R.id.settingsLocation_elevation);
		timeZoneEditText           = (EditText) mainView.findViewById(R.id.settingsLocation_standardTimeZone);
		latitudeDirectionRadioGroup  = (RadioGroup) mainView.findViewById(R.id.settingsLocation_latitudeDirectionGroup);
		longitudeDirectionRadioGroup = (RadioGroup) mainView.findViewById(R.id.settingsLocation_longitudeDirectionGroup);
		latitudeNorthRadioBtn      = (RadioButton) mainView.findViewById(R.id.settingsLocation_latitudeDirectionNorth );
		latitudeSouthRadioBtn      = (RadioButton) mainView.findViewById(R.id.settingsLocation_latitudeDirectionSouth );
		longitudeEastRadioBtn      = (RadioButton) mainView.findViewById(R.id.settingsLocation_longitudeDirectionEast );
		longitudeWestRadioBtn      = (RadioButton) mainView.findViewById(R.id.settingsLocation_longitudeDirectionWest );
		currentLocationBtn         = (Button) mainView.findViewById(R.id.settingsLocation_currentLocationBtn);
		chooseLocationFromListBtn  = (Button) mainView.findViewById(R.id.settingsLocation_chooseLocationFromListBtn);
		chooseLocationFromMapBtn   = (Button) mainView.findViewById(R.id.settingsLocation_chooseLocationFromMapBtn);
		saveUserDefinedLocationBtn = (Button) mainView.findViewById(R.id.settingsLocation_saveUserDefinedLocationBtn);
		deleteSiteBtn = (Button) mainView.findViewById(R.id.settingsLocation_deleteSiteBtn);
		
		Utility.colorize(nameEditText.getRootView(), true, false);
		
		currentLocationBtn.setOnClickListener(this);
		chooseLocationFromListBtn.setOnClickListener(this);
		chooseLocationFromMapBtn.setOnClickListener(this);
		saveUserDefinedLocationBtn.setOnClickListener(this);
		deleteSiteBtn.setOnClickListener(this);
		latitudeNorthRadioBtn.setOnClickListener(this);
		latitudeSouthRadioBtn.setOnClickListener(this);
		longitudeEastRadioBtn.setOnClickListener(this);
		longitudeWestRadioBtn.setOnClickListener(this);
		
		nameEditText.setOnFocusChangeListener(this);
		latitudeEditText.setOnFocusChangeListener(this);
		longitudeEditText.setOnFocusChangeListener(this);
		elevationEditText.setOnFocusChangeListener(this);
		timeZoneEditText.setOnFocusChangeListener(this);
		
		nameEditText.addTextChangedListener(this);
		latitudeEditText.addTextChangedListener(this);
		longitudeEditText.addTextChangedListener(this);
		elevationEditText.addTextChangedListener(this);
		timeZoneEditText.addTextChangedListener(this);
		
		if(observingSite != null)
			saveUserDefinedLocationBtn.setVisibility(View.GONE);
		
		if(!canDelete)
			deleteSiteBtn.setVisibility(View.GONE);
		
		// Enter applies the time zone at once, as focus loss does: to the site being edited, in
		// hours, or else to SkyChart, which takes days, so -5 hours becomes -5 / 24 = -0.2083.
		// Returning false lets the EditText handle the key as well. Unparseable text is ignored.
		timeZoneEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((keyCode == KeyEvent.KEYCODE_ENTER)) {
					try {
						NumberFormat format = NumberFormat.getInstance();
						double tzHrs = format.parse(((EditText) v).getText().toString()).doubleValue();
						if(observingSite != null) {
							observingSite.setTimezone(tzHrs);
							observingSiteNeedsSave = true;
						}
						else {
							SkyChart.setTimeZone(tzHrs / 24.0);
						}
						refreshFields();
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		 // The save button is also hidden unless at least one of these CommonActivity flags is
		 // set, and the map button is hidden when FOR_CHROME is set.
		 if(!CommonActivity.SKY_SAFARI_PLUS        &&
	        !CommonActivity.SKY_SAFARI_PRO         &&
	        !CommonActivity.STAR_SEEK              &&
	        !CommonActivity.STELLA_ACCESS          &&
	        !CommonActivity.STARRY_NIGHT_EDU )
			saveUserDefinedLocationBtn.setVisibility(View.GONE);
        
		if(CommonActivity.FOR_CHROME) {
			chooseLocationFromMapBtn.setVisibility(View.GONE);
		}
		
        return mainView;
    }

	/**
	 * Commits a field when it loses focus. The name goes to the site or to settings; latitude and
	 * longitude go through their handlers. Elevation and time zone are parsed with the default
	 * locale's NumberFormat; unparseable text is logged and ignored, leaving the stored value and
	 * the field text as they were. SkyChart's time zone is in days, so 5.5 hours becomes 5.5 / 24.
	 */
	@Override
	public void onFocusChange(View view, boolean focus) {
		if(view == nameEditText) {
			if(!focus) {
				String locationName = nameEditText.getText().toString();
				if(observingSite != null) {
					observingSite.setName(locationName);
					observingSiteNeedsSave = true;
				}
				else {
					settings.setLocationName(locationName);
			    	SettingsMainFragment.updateIfNeeded();
				}
			}
		}
		else if(view == latitudeEditText) {
			if(!focus) {
				handleLatitudeChange();
			}
		}
		else if(view == longitudeEditText) {
			if(!focus) {
				handleLongitudeChange();
			}
		}
		else if(view == elevationEditText) {
			if(!focus) {
		        try {
		            NumberFormat format = NumberFormat.getInstance();
		            double elevation = format.parse(((EditText) view).getText().toString()).doubleValue();
					if(observingSite != null) {
						observingSite.setElevation(elevation);
						observingSiteNeedsSave = true;
					}
					else {
						double longitude = SkyChart.getLongitude();
						double latitude = SkyChart.getLatitude();
						SkyChart.setLocation(longitude, latitude, elevation);
					}
					refreshFields();
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
			}
		}
		else if(view == timeZoneEditText) {
			if(!focus) {
		        try {
		            NumberFormat format = NumberFormat.getInstance();
		            double standardTimeZoneHours = format.parse(((EditText) view).getText().toString()).doubleValue();
					if(observingSite != null) {
						observingSite.setTimezone(standardTimeZoneHours);
						observingSiteNeedsSave = true;
					}
					else {
						SkyChart.setTimeZone(standardTimeZoneHours / 24.0);
					}
					refreshFields();
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Leaving the screen may not fire a focus change, so the focused field is committed here by
	 * calling onFocusChange with false. Only the first focused field in this order is handled. The
	 * site is then persisted without a callback, or the activity is told the global location
	 * changed. Clearing locationPickedListener keeps settings from calling back into this paused
	 * fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(textHasChanged) {
			if(nameEditText.hasFocus()) {
				onFocusChange(nameEditText, false);
			}
			else if(latitudeEditText.hasFocus()) {
				onFocusChange(latitudeEditText, false);
			}
			else if(longitudeEditText.hasFocus()) {
				onFocusChange(longitudeEditText, false);
			}
			else if(elevationEditText.hasFocus()) {
				onFocusChange(elevationEditText, false);
			}
			else if(timeZoneEditText.hasFocus()) {
				onFocusChange(timeZoneEditText, false);
			}
			
			textHasChanged = false;
		}
		
		if(observingSiteNeedsSave) {
			observingSite.persistForUserData(null);
		}
		if(observingSite == null) {
			SkySafariActivity.currentInstance.locationChanged();
		}
		
		settings.locationPickedListener = null;
	}

	/**
	 * googleAvailable starts true and is changed only by NetworkChecker, which runs only when a
	 * network connection is reported. refreshFields loads the fields from the site or from
	 * SkyChart.
	 */
	@Override
	public void onResume() {
		super.onResume();
        
		settings = SkySafariActivity.currentInstance.settings;
		googleAvailable = true;
		
		if(Utility.hasNetworkConnection(getActivity(), false)) {
			NetworkChecker networkChecker = new NetworkChecker();
			networkChecker.execute(new Void[] {});
		}
		
		refreshFields();
	}
	
	/**
	 * Parses an angle in degrees after the degree sign is normalized, clamps it to ±90 and negates
	 * it when South is checked. For example, 120 with South checked clamps to 90 and returns -90.
	 */
	private double parseLatitude() {
		String latitudeStr = Utility.replaceDegreeSign(latitudeEditText.getText().toString());
		double latitude = SkyChart.parseAngle(latitudeStr);
		if(latitude > MAX_LATITUDE) {
			latitude = MAX_LATITUDE;
		}
		else if(latitude < -MAX_LATITUDE) {
			latitude = -MAX_LATITUDE;
		}
		if(latitudeSouthRadioBtn.isChecked()) {
			latitude = -latitude;
		}
		return latitude;
	}

	/**
	 * Like parseLatitude, with a ±180 clamp and West giving a negative result; for example, 75
	 * with West checked returns -75.
	 */
	private double parseLongitude() {
		String longitudeStr = Utility.replaceDegreeSign(longitudeEditText.getText().toString());
		double longitude = SkyChart.parseAngle(longitudeStr);
		if(longitude > MAX_LONGITUDE) {
			longitude = MAX_LONGITUDE;
		}
		else if(longitude < -MAX_LONGITUDE) {
			longitude = -MAX_LONGITUDE;
		}
		if(longitudeWestRadioBtn.isChecked()) {
			longitude = -longitude;
		}
		return longitude;
	}

	/**
	 * Collects values in degrees and hours from either source: SkyChart's radians go through
	 * RAD_TO_DEG and its day-based time zone is multiplied by 24. For example, -0.25 days becomes
	 * -6 hours. SettingsMainFragment is then updated as well.
	 */
	private void refreshFields() {
		double latitude, longitude, elevation, tzHours;
		String locationName;
		if(observingSite != null) {
			latitude = observingSite.getLocation().getLatitude();
			longitude = observingSite.getLocation().getLongitude();
			elevation = observingSite.getElevation();
			tzHours = observingSite.getTimezone();
			locationName = observingSite.getName();
		}
		else {
			latitude      = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
			longitude     = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
			elevation     = SkyChart.getElevation();
	        tzHours       = SkyChart.getTimeZone() * 24.0;
	    	locationName  = settings.getLocationName();
		}
        updateFields(locationName, latitude, longitude, elevation, tzHours);
        SettingsMainFragment.updateIfNeeded();
	}

	/**
	 * Saves the typed location to the user's stored sites, only when SCParse.doesParse is true and
	 * the name differs from the GPS location name. Latitude and longitude come from the fields. If
	 * the elevation or time zone text fails to parse, the remaining values stay 0.0; a failed
	 * elevation also skips the time zone.
	 */
	private void saveUserLocation() {
    	if(!SCParse.doesParse()) {
    		return;
    	}

    	final String locationName = nameEditText.getText().toString();
    	
		if(locationName.equals(Settings.gpsLocationName())) {
    		String msg = getString(R.string.setloc_renamelocationbeforesaving);
    		String title = getString(R.string.setloc_renamecurrentlocation);
    		Utility.showAlert(getActivity(), title, msg, null);
    		return;
		}
		
        double latitude = parseLatitude();
        double longitude = parseLongitude();
        
        double elevation = 0.0;
        double tzHours = 0.0; 
        
        try {
            NumberFormat format = NumberFormat.getInstance();
            elevation = format.parse(elevationEditText.getText().toString()).doubleValue();
            tzHours = format.parse(timeZoneEditText.getText().toString()).doubleValue();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		// Exact, case-sensitive name match; with duplicates, the last matching site in the list
		// wins.
		ObservingSite matchingObservingSite = null;
		for(ObservingSite existingObservingSite : UserData.currentUserData().getObservingSites()) {
			if(existingObservingSite.getName().equals(locationName)) {
				matchingObservingSite = existingObservingSite;
			}
		}
		
		// No match creates and adds a new site; a match is updated in place, with its name left
		// unchanged. Either path reports the result in an alert that names the location.
		if(matchingObservingSite == null) {

	    	ObservingSite newObservingSite = ObservingSite.create();
			newObservingSite.init(latitude, longitude, locationName);
			newObservingSite.setElevation(elevation);
			newObservingSite.setTimezone(tzHours);
			UserData.currentUserData().addObject(newObservingSite, new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
			        
			    	if(e == null) {
			    		// Show success
			        	String msg = String.format(getString(R.string.setloc_saveLocationMessage), locationName);
			    		String title = getString(R.string.setloc_saveLocationTitle);
			    		Utility.showAlert(getActivity(), title, msg, null);
			    	}
			    	else {
			    		String msg = String.format(getString(R.string.setloc_saveLocationFailMessage), locationName) + "\n\n" + e.getLocalizedMessage();
			    		String title = getString(R.string.setloc_saveLocationTitle);
			    		Utility.showAlert(getActivity(), title, msg, null);
			    	}
				}
			});
		}
		else {

    		ParseGeoPoint location = new ParseGeoPoint(latitude, longitude);
			matchingObservingSite.setLocation(location);
			matchingObservingSite.setElevation(elevation);
			matchingObservingSite.setTimezone(tzHours);
			matchingObservingSite.persistForUserData(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
			    	if(e == null) {
			    		// Show success
			        	String msg = String.format(getString(R.string.setloc_updateLocationMessage), locationName);
			    		String title = getString(R.string.setloc_updateLocationTitle);
			    		Utility.showAlert(getActivity(), title, msg, null);
			    	}
			    	else {
			    		String msg = String.format(getString(R.string.setloc_updateLocationFailMessage), locationName) + "\n\n" + e.getLocalizedMessage();
			    		String title = getString(R.string.setloc_updateLocationTitle);
			    		Utility.showAlert(getActivity(), title, msg, null);
			    	}
				}
			});
		}
	}

	/**
	 * setText("") followed by append leaves the cursor at the end of the text. Negative latitude
	 * and longitude select South or West and are shown as absolute values, converted to radians
	 * for SkyChart's formatters. Elevation is shown clamped to 0..9999 and rounded, so 1234.6
	 * shows as 1235 and -20 as 0. The time zone is shown with one decimal, so -5 shows as -5.0.
	 */
	private void updateFields(String name, double latitude, double longitude, double elevation, double standardTimeZone) {
		
		// keep the lat/long formats with flag bits 0xc cleared
        int longitudeFormat = SkyChart.getLongitudeFormat() & ~0xc;
        int latitudeFormat = SkyChart.getLatitudeFormat() & ~0xc;

        nameEditText.setText("");
        nameEditText.append(name);
        latitudeDirectionRadioGroup.check(latitude >= 0.0 ? R.id.settingsLocation_latitudeDirectionNorth : R.id.settingsLocation_latitudeDirectionSouth);
        if(latitude < 0.0) {
            latitude = -latitude;
        }

        latitudeEditText.setText("");
        latitudeEditText.append(""+SkyChart.formatLatitude(AstroLib.DEG_TO_RAD(latitude), latitudeFormat));
        longitudeDirectionRadioGroup.check(longitude >= 0.0 ? R.id.settingsLocation_longitudeDirectionEast : R.id.settingsLocation_longitudeDirectionWest);
        if(longitude < 0.0) {
            longitude = -longitude;
        }
        longitudeEditText.setText("");
        longitudeEditText.append(""+SkyChart.formatLongitude(AstroLib.DEG_TO_RAD(longitude), longitudeFormat));
        if(elevation > 9999.0) {
            elevation = 9999.0;
        }
        else if(elevation < 0.0) {
            elevation = 0.0;
        }

        elevationEditText.setText(String.format("%d", Math.round(elevation)));
        timeZoneEditText.setText(String.format("%.1f", standardTimeZone));
	}

	/**
	 * Called by the pickers that onClick registered. Only a site being edited is changed: its
	 * location, elevation, time zone and name are all overwritten, and it is marked for saving on
	 * pause.
	 */
	@Override
	public void locationPicked(UserLocation location) {
		if(observingSite != null) {
			observingSite.setLocation(new ParseGeoPoint(location.latitude, location.longitude));
			observingSite.setElevation(location.altitude);
			observingSite.setTimezone(location.timeZone);
			observingSite.setName(location.locationName);
			observingSiteNeedsSave = true;
			refreshFields();
		}
	}

	/**
	 * Required by TextWatcher; only afterTextChanged is used, to set textHasChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	}
}
