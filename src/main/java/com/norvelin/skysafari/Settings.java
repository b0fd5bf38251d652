package com.norvelin.skysafari;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Implements UserDataListener so that handleDataEvent can rebuild the FOV overlays when FOV
 * indicator data is fetched; the constructor registers for that key only when Parse is in use, so
 * without Parse no such events arrive.
 */
public class Settings extends CSettings implements Constants, UserDataListener {

    private static String TAG = "Settings";

    /**
     * Both file names are resolved against Utility.getDocsDir(); the equipment file is read by
     * importLegacyEquipment, and the locations file is read by readUserLocations and imported by
     * importLegacyLocations.
     */
    public static final String EQUIPMENT_FILE_NAME = "Equipment.txt";
    public static final String LOCATIONS_FILE_NAME = "Locations.txt";

    private static final String EQUIPMENT_VERSION_KEY = "EquipmentVersion";

    private static final String LOCATIONS_VERSION_KEY = "LocationsVersion";

    private static final String EQUIP_JUST_CREATED_KEY = "EquipmentJustCreated";

    /**
     * Keys of the legacy equipment file format: each EQUIP_*_KEY without a suffix names a repeated
     * object group that is counted with countObjects and fetched by index, and the _NAME,
     * _APERTURE, _FL and similar keys name fields inside one such object.
     */
    private static final String EQUIP_SCOPE_KEY = "EquipmentScope";

    private static final String EQUIP_SCOPE_NAME_KEY = "EquipmentScopeName";

    private static final String EQUIP_SCOPE_APERTURE_KEY = "EquipmentScopeAperture";

    private static final String EQUIP_SCOPE_FL_KEY = "EquipmentScopeFocalLength";

    private static final String EQUIP_EYEPIECE_KEY = "EquipmentEyepiece";

    private static final String EQUIP_EYEPIECE_NAME_KEY = "EquipmentEyepieceName";

    private static final String EQUIP_EYEPIECE_FL_KEY = "EquipmentEyepieceFocalLength";

    private static final String EQUIP_EYEPIECE_AFOV_KEY = "EquipmentEyepieceAFOV";

    private static final String EQUIP_BINO_KEY = "EquipmentBinocular";

    private static final String EQUIP_BINO_NAME_KEY = "EquipmentBinocularName";

    private static final String EQUIP_BINO_APERTURE_KEY = "EquipmentBinocularAperture";

    private static final String EQUIP_BINO_MAG_KEY = "EquipmentBinocularMag";

    private static final String EQUIP_BINO_FOV_KEY = "EquipmentBinocularFOV";

    private static final String EQUIP_CAMERA_KEY = "EquipmentCamera";

    private static final String EQUIP_CAMERA_NAME_KEY = "EquipmentCameraName";

    private static final String EQUIP_CAMERA_WIDTH_KEY = "EquipmentCameraWidth";

    private static final String EQUIP_CAMERA_HEIGHT_KEY = "EquipmentCameraHeight";

    private static final String EQUIP_CAMERA_OFFSET_X_KEY = "EquipmentCameraOffsetX";

    private static final String EQUIP_CAMERA_OFFSET_Y_KEY = "EquipmentCameraOffsetY";

    private static final String EQUIP_BARLOW_REDUCER_KEY = "EquipmentBarlowReducer";

    private static final String EQUIP_BARLOW_REDUCER_NAME_KEY = "EquipmentBarlowReducerName";

    private static final String EQUIP_BARLOW_REDUCER_MAG_KEY = "EquipmentBarlowReducerMag";

    // Maximum allowed numbers
    public static final int MAX_USER_LOCATIONS = 128;
    /**
     * Number of telescope field slots: applyFOVs clears slots 0 to 4 and then fills them in order,
     * stopping once all five are used, and a guide chip takes a slot of its own.
     */
    public static final int TEL_MAX_FOVS = 5;
    /**
     * Number of legacy FOV entries the equipment import tries to read;
     * importLegacyFOVIndicatorForSettings also skips any index at or above TEL_MAX_FOVS, so both
     * limits must allow an entry.
     */
    public static final int LEGACY_MAX_FOVS = 5;

    /**
     * Display-format keys are read only under the SKY_SAFARI_LITE and SKY_PORTAL build flags; each
     * stores the longitude-like format, and readFromCSettings derives the matching latitude-like
     * format from it.
     */
    private static final String GAL_LAT_LON_FMT_KEY = "GalacticLatLonFmt";

    private static final String ECL_LAT_LON_FMT_KEY = "EclipticLatLonFmt";

    private static final String LAT_LON_FMT_KEY = "LatLonFmt";

    private static final String ALT_AZ_FMT_KEY = "AltAzFmt";

    private static final String RA_DEC_FMT_KEY = "RADecFmt";

    private static final String TIME_FMT_STR_KEY = "TimeFmtStr";

    private static final String LIGHT_TIME_KEY = "Light Time";

    private static final String HORIZON_TEXTURE_KEY = "HorizonTexture";

    private static final String CHART_PERSPECTIVE_KEY = "ChartPerspective";

    /**
     * The star and deep-sky limits fall back to the static DEFAULT_STAR_MAG_LIMIT and
     * DEFAULT_DEEP_MAG_LIMIT when a file lacks them.
     */
    private static final String STAR_MAG_LIMIT_KEY = "StarMagLimit";

    private static final String DEEP_SKY_MAG_LIMIT_KEY = "DeepSkyMagLimit";

    private static final String PLANET_MAG_LIMIT_KEY = "PlanetMagLimitKey";

    /**
     * Static, so shared by all instances, and overwritten by every constructor call from the build
     * flags and the tablet check; until a Settings object has been constructed, Java's default of
     * 0 is what readFromCSettings would fall back to.
     */
    public static float DEFAULT_STAR_MAG_LIMIT;

    public static float DEFAULT_DEEP_MAG_LIMIT;

    /**
     * These two keys are stored in every saved-settings file; readDescriptionFromFile and
     * saveDescriptionToFile read and patch only the description key without loading a Settings
     * object.
     */
    public static final String SAVED_SETTINGS_NAME_KEY = "SavedSettingsName";

    public static final String SAVED_SETTINGS_DESCRIPTION_KEY = "SavedSettingsDescription";

    private static final String LOCATION_NAME_KEY = "LocationName";

    private static final String REALTIME_KEY = "RealTime";

    /**
     * Written by updateSelectedObjectInDefaults straight into the defaults file, together with the
     * lock flag below, instead of through saveToCSettings.
     */
    private static final String SELECTED_OBJECT_KEY = "SelectedObject";

    private static final String SELECTED_OBJECT_LOCKED_KEY = "SelectedObjectLocked";

    private static final String SORT_LIST_BY_KEY = "SortListBy";

    private static final String SHOW_DEEP_SKY_NAMES_KEY = "ShowDeepSkyNames";

    private static final String SHOW_CONSTELLATIONS_TRADITIONAL_KEY = "ShowConstellationsTraditional";

    private static final String SELECT_CONSTELLATIONS_KEY = "SelectConstellations";

    private static final String CONSTELLATION_INTENSITY_KEY = "ConstellationIntensity";

    private static final String SHOW_CONSTELLATIONS_MODERN_KEY = "ShowConstellationsModern";

    private static final String SHOW_CONSTELLATIONS_MYTHICAL_KEY = "ShowConstellationsMythical";

    private static final String SHOW_CONSTELLATIONS_BOUNDARY_KEY = "ShowConstellationsBoundary";

    private static final String SHOW_CONSTELLATION_NAMES_KEY = "ShowConstellationNames";

    private static final String TILT_TO_USE_COMPASS_KEY = "TiltToUseCompass";

    private static final String AMBIENT_SOUND_KEY = "AmbientSound";

    private static final String SOUND_EFFECTS_KEY = "SoundEffects";

    private static final String SHOW_ANIMATION_KEY = "ShowAnimation";

    private static final String PREVENT_SLEEP_KEY = "PreventSleep";

    private static final String SHOW_FPS_KEY = "ShowFPS";

    private static final String COLOR_STYLE_KEY = "ColorStyle";

    private static final String FONT_SCALE_KEY = "FontScaleIndex";

    private static final String SCREEN_BRIGHTNESS_KEY = "ScreenBrightness";

    private static final String ALLOW_ROTATION_KEY = "AllowRotation";

    private static final String TOOLBAR_LANDSCAPE_KEY = "ToolbarInLandscape";

    private static final String SHOW_HUD_ALWAYS_KEY = "ShowHUDAlways";

    private static final String SCOPE_TYPE_KEY = "ScopeType";

    private static final String SCOPE_MOUNT_TYPE_KEY = "ScopeMountType";

    private static final String SCOPE_READOUT_RATE_KEY = "ScopeReadoutRate";

    private static final String SCOPE_MOTION_RATE_KEY = "ScopeMotionRate";

    private static final String SCOPE_FOCUSER_RATE_KEY = "ScopeFocuserRate";

    private static final String SCOPE_FOCUSER_POSITION_KEY = "ScopeFocuserPosition";

    private static final String SCOPE_FOCUSER_POSITION_MIN_KEY = "ScopeFocuserPositionMin";

    private static final String SCOPE_FOCUSER_POSITION_MAX_KEY = "ScopeFocuserPositionMax";

    private static final String SCOPE_RA_ENCODER_TICKS_KEY = "ScopeRAEncoderTickPerRev";

    private static final String SCOPE_DEC_ENCODER_TICKS_KEY = "ScopeDecEncoderTickPerRev";

    private static final String SCOPE_QUERY_ENCODER_TICKS_KEY = "ScopeQueryEncoderTicks";

    private static final String SCOPE_COMM_IP_ADDRESS_KEY = "ScopeCommIPAddress";

    private static final String SCOPE_COMM_PORT_NUM_KEY = "ScopeCommPortNum";

    private static final String SCOPE_SEND_TIME_LOCATION_KEY = "ScopeSendTimeAndLocation";

    private static final String SCOPE_TILT_TO_SLEW_KEY = "ScopeTiltToSlew";

    /**
     * The stored key string is what existing files contain, so it must stay exactly as written
     * even though it differs from the constant's name.
     */
    private static final String SCOPE_REVERSE_NS_KEY = "ScopeReversNS";

    private static final String SCOPE_REVERSE_EW_KEY = "ScopeReverseEW";

    private static final String SCOPE_SAVE_LOG_FILE_KEY = "ScopeSaveLogFile";

    private static final String SCOPE_PARKED_KEY = "ScopeParked";

    private static final String SCOPE_PARK_AZM_KEY = "ScopeParkAzimuth";

    private static final String SCOPE_PARK_ALT_KEY = "ScopeParkAltitude";

    private static final String SCOPE_AUTO_DETECT_SKYFI_KEY = "ScopeAutoDetectSkyFi";

    private static final String SCOPE_SKYFI_NAME_KEY = "ScopeSkyFiName";

    private static final String SCOPE_COMM_METHOD_KEY = "ScopeCommunicationMethod";

    private static final String SCOPE_SKYQ_DHCP_CLIENT_KEY = "ScopeSkyQDHCPClient";

    private static final String SCOPE_SKYQ_GATEWAY_KEY = "ScopeSkyQGateway";

    private static final String SCOPE_SKYQ_IP_ADDDRESS_KEY = "ScopeSkyQIPAddress";

    private static final String SCOPE_SKYQ_NET_MASK_KEY = "ScopeSkyQNetmask";

    private static final String SCOPE_SKYQ_PASSPHRASE_KEY = "ScopeSkyQPassphrase";

    private static final String SCOPE_SKYQ_SSID_KEY = "ScopeSkyQSSID";

    private static final String SCOPE_SKYQ_USE_ACCESS_POINT_KEY = "ScopeSkyQUseAccessPoint";

    private static final String SCOPE_SKYQ_SECURITY_KEY = "ScopeSkyQSecurity";

    /**
     * Stored as a localized label rather than a number; readFromCSettings and saveToCSettings
     * convert between that label and the Telescope tracking-rate constants.
     */
    private static final String SCOPE_CE_TRACKING_RATE_KEY = "ScopeCETrackingRate";

    private static final String SCOPE_CE_TRACK_RA_ONLY_KEY = "ScopeCETrackRAOnly";

    private static final String SCOPE_CE_SLEW_LIMIT_MIN_KEY = "ScopeCESlewLimitMin";

    private static final String SCOPE_CE_SLEW_LIMIT_MAX_KEY = "ScopeCESlewLimitMax";

    private static final String SCOPE_CE_TELESCOPE_MODEL_KEY = "ScopeCETelescopeModel";

    private static final String SCOPE_CE_ALIGNMENT_TYPE_KEY = "ScopeCEAlignmentType";

    private static final String SCOPE_CE_WEDGE_ALIGNMENT_KEY = "ScopeCEWedgeAlignment";

    private static final String SCOPE_CE_CORD_WRAP_ENABLED_KEY = "ScopeCECordWrapEnabled";

    private static final String SCOPE_CE_HIBERNATE_ENABLED_KEY = "ScopeCEHibernateEnabled";

    private static final String SCOPE_CE_HOME_POSITON_RA_KEY = "ScopeCEHomePositionRA";

    private static final String SCOPE_CE_HOME_POSITON_DEC_KEY = "ScopeCEHomePositionDec";

    private static final String SCOPE_CE_CALREQUIRED_KEY = "ScopeCECalRequired";

    private static final String SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY = "ScopeCEStarSenseWedgeEnabled";

    private static final String SCOPE_CE_STARSENSE_USE_PRECISE_GOTO_KEY = "ScopeCEStarSenseUsePreciseGoto";

    private static final String SCOPE_DRAW_CROSSHAIRS_KEY = "ScopeDrawCrosshairs";

    private static final String SCOPE_CARDINAL_DIRECTIONS_KEY = "ScopeDrawCardinalDirections";

    private static final String SCOPE_LABEL_FOVS_KEY = "ScopeLabelFOVs";

    private static final String SCOPE_DRAW_TELRAD_KEY = "ScopeDrawTelrad";

    private static final String SCOPE_DRAW_WHEN_DISCONNECTED_KEY = "ScopeDrawWhenDisconnected";

    private static final String SCOPE_FIELD_ROTATION_KEY = "ScopeFieldRotation";

    private static final String SCOPE_COORD_SYSTEM_KEY = "ScopeCoordSystem";

    /**
     * Repeated-object key of legacy FOV entries; each object holds the SCOPE_FOV_* keys below, and
     * its equipment is chosen by index into the current user's equipment arrays.
     */
    private static final String SCOPE_FOV_KEY = "ScopeFOV";

    private static final String SCOPE_FOV_ON_KEY = "ScopeFOVOn";

    private static final String SCOPE_FOV_BINO_INDEX_KEY = "ScopeFOVBinoIndex";

    private static final String SCOPE_FOV_CAMERA_INDEX_KEY = "ScopeFOVCameraIndex";

    private static final String SCOPE_FOV_EYEPIECE_INDEX_KEY = "ScopeFOVEyepieceIndex";

    private static final String SCOPE_FOV_SCOPE_INDEX_KEY = "ScopeFOVScopeIndex";

    private static final String SCOPE_FOV_BARLOWS_REDUCERS_INDEX_KEY = "ScopeFOVBarlowsReducersIndex";

    private static final String SCOPE_FOV_USE_CUSTOM_KEY = "ScopeFOVUseCustomKey";

    private static final String SCOPE_FOV_CUSTOM_VALUE_KEY = "ScopeFOVCustomValueKey";

    private static final String LAST_ANNOUNCEMENT_KEY = "LastAnnouncement";

    private static final String WARNING_TIME_KEY = "WarningTime";

    /**
     * Values of scopeCommMethod; getScopeCommMethod reports kScopeCommViaSkyQLink for the
     * SKY_PORTAL flag or a CELESTRON_AUX scope type, whatever value is stored.
     */
    final public static int kScopeCommViaBluetooth = 0;

    final public static int kScopeCommViaWiFi = 1;

    final public static int kScopeCommViaSkyQLink = 2;

    final public static int kToolbarSearch = 101;

    final public static int kToolbarInfo = 102;

    final public static int kToolbarSettings = 103;

    final public static int kToolbarTimeFlow = 104;

    final public static int kToolbarScope = 105;

    final public static int kToolbarHelp = 106;

    final public static int kToolbarSavedSettings = 107;

    final public static int kToolbarObservingLists = 108;

    /**
     * Of these display keys, DISPLAY_FOV_KEY is read under SKY_SAFARI_LITE, as degrees that
     * readFromCSettings converts to radians.
     */
    private static final String DISPLAY_FOV_KEY = "DisplayFOV";

    private static final String DISPLAY_FOV_SKY_KEY = "DisplayFOVSky";

    private static final String DISPLAY_FOV_ORBIT_KEY = "DisplayFOVOrbit";

    private static final String DISPLAY_FOV_GROUND_KEY = "DisplayFOVGround";

    private static final String DISPLAY_FOV_SAT_KEY = "DisplayFOVSatellite";

    private static final String DISPLAY_CENTER_LAT_SKY_KEY = "DisplayCenterLatSky";

    private static final String DISPLAY_CENTER_LAT_ORBIT_KEY = "DisplayCenterLatOrbit";

    private static final String DISPLAY_CENTER_LAT_GROUND_KEY = "DisplayCenterLatGround";

    private static final String DISPLAY_CENTER_LAT_SAT_KEY = "DisplayCenterLatSatellite";

    private static final String DISPLAY_CENTER_LON_SKY_KEY = "DisplayCenterLonSky";

    private static final String DISPLAY_CENTER_LON_ORBIT_KEY = "DisplayCenterLonOrbit";

    private static final String DISPLAY_CENTER_LON_GROUND_KEY = "DisplayCenterLonGround";

    private static final String DISPLAY_CENTER_LON_SAT_KEY = "DisplayCenterLonSatellite";

    private static final String HOME_PLANET_LATITUDE_SKY_KEY = "HomePlanetLatitudeSky";

    private static final String HOME_PLANET_LATITUDE_ORBIT_KEY = "HomePlanetLatitudeOrbit";

    private static final String HOME_PLANET_LATITUDE_GROUND_KEY = "HomePlanetLatitudeGround";

    private static final String HOME_PLANET_LATITUDE_SAT_KEY = "HomePlanetLatitudeSatellite";

    private static final String HOME_PLANET_LONGITUDE_SKY_KEY = "HomePlanetLongitudeSky";

    private static final String HOME_PLANET_LONGITUDE_ORBIT_KEY = "HomePlanetLongitudeOrbit";

    private static final String HOME_PLANET_LONGITUDE_GROUND_KEY = "HomePlanetLongitudeGround";

    private static final String HOME_PLANET_LONGITUDE_SAT_KEY = "HomePlanetLongitudeSatellite";

    private static final String HOME_PLANET_DISTANCE_SKY_KEY = "HomePlanetDistanceSky";

    private static final String HOME_PLANET_DISTANCE_ORBIT_KEY = "HomePlanetDistanceOrbit";

    private static final String HOME_PLANET_DISTANCE_GROUND_KEY = "HomePlanetDistanceGround";

    private static final String HOME_PLANET_DISTANCE_SAT_KEY = "HomePlanetDistanceSatellite";

    private static final String MILKY_WAY_INTENSITY_KEY = "MilkyWayIntensity";

    private static final String STAR_NAME_DENSITY_KEY = "StarNameDensity";

    private static final String DEEP_SKY_NAME_DENSITY_KEY = "DeepSkyNameDensity";

    private static final String SHOW_DAYLIGHT_KEY = "ShowDaylight";

    private static final String SHOW_PLANET_PHASES_GROUND_KEY = "ShowPlanetPhasesGround";

    private static final String SHOW_PLANET_PHASES_ORBIT_KEY = "ShowPlanetPhasesOrbit";

    private static final String SHOW_PLANET_PHASES_SAT_KEY = "ShowPlanetPhasesSat";

    private static final String SHOW_PLANET_SURFACE_FEATURES_GROUND_KEY = "ShowPlanetSurfaceFeaturesGround";

    private static final String SHOW_PLANET_SURFACE_FEATURES_ORBIT_KEY = "ShowPlanetSurfaceFeaturesOrbit";

    private static final String SHOW_PLANET_SURFACE_FEATURES_SAT_KEY = "ShowPlanetSurfaceFeaturesSat";

    private static final String SHOW_PLANET_ATMOSPHERES_GROUND_KEY = "ShowPlanetAtmospheresGround";

    private static final String SHOW_PLANET_ATMOSPHERES_ORBIT_KEY = "ShowPlanetAtmospheresOrbit";

    private static final String SHOW_PLANET_ATMOSPHERES_SAT_KEY = "ShowPlanetAtmospheresSat";

    private static final String SHOW_SELECTED_ONLY_SKY_KEY = "ShowSelectedOnlySky";

    private static final String SHOW_SELECTED_ONLY_ORBIT_KEY = "ShowSelectedOnlyOrbit";

    private static final String SHOW_SELECTED_ONLY_GROUND_KEY = "ShowSelectedOnlyGround";

    private static final String SHOW_SELECTED_ONLY_SAT_KEY = "ShowSelectedOnlySat";

    private static final String SHOW_SATELLITE_NAMES_GROUND_KEY = "ShowSatelliteNamesGround";

    private static final String SHOW_SATELLITE_NAMES_ORBIT_KEY = "ShowSatelliteNamesOrbit";

    private static final String SETTINGS_SECTION_KEY = "SettingsSection";

    private static final String SETTINGS_ROW_KEY = "SettingsRow";

    private static final String TIME_FLOW_INDEX_KEY = "TimeFlowIndex";

    private static final String TIME_FLOW_VISIBLE_KEY = "TimeFlowVisible";

    private static final String TIME_FLOW_MULTIPLIER_KEY = "TimeFlowMultiplier";

    private static final String TIME_FLOW_LOOP_AT_KEY = "TimeFlowLoopAt";

    private static final String TIME_FLOW_LOOP_TO_KEY = "TimeFlowLoopTo";

    private static final String TIME_FLOW_SIGN_STARTUP_KEY = "TimeFlowSignStartup";

    private static final String SHOW_GLONASS_SATS_KEY = "ShowGlonassSats";

    private static final String SHOW_GPS_SATS_KEY = "ShowGPSSats";

    private static final String SHOW_VISIBLE_PASSES_ONLY_KEY = "ShowVisiblePassesOnly";

    private static final String SHOW_USER_SATS_KEY = "ShowUserSats";

    private static final String SHOW_VISUAL_SATS_KEY = "ShowVisualSats";

    private static final String SHOW_SPACE_STATIONS_SATS_KEY = "ShowSpaceStationsSats";

    private static final String SHOW_AMATEUR_RADIO_SATS_KEY = "ShowAmateurRadioSats";

    private static final String SHOW_CUBE_SATS_KEY = "ShowCubeSats";

    private static final String SHOW_WEATHER_SATS_KEY = "ShowWeatherSats";

    private static final String SHOW_SEARCH_AND_RESCUE_SATS_KEY = "ShowSearchAndRescueSats";

    private static final String SHOW_DISASTER_MONITORING_SATS_KEY = "ShowDisasterMonitoringSats";

    private static final String SHOW_TDRS_SATS_KEY = "ShowTDRSSats";

    private static final String SHOW_EARTH_RESOURCES_SATS_KEY = "ShowEarthResourcesSats";

    private static final String SHOW_GOES_SATS_KEY = "ShowGOESSats";

    private static final String SHOW_GEOSTATIONARY_SATS_KEY = "ShowGeostationarySats";

    private static final String SHOW_NOAA_SATS_KEY = "ShowNOAASats";

    private static final String SHOW_ENGINEERING_SATS_KEY = "ShowEngineeringSats";

    private static final String SHOW_EDUCATION_SATS_KEY = "ShowEducationSats";

    private static final String SHOW_NNSS_SATS_KEY = "ShowNavyNavigationSatelliteSystemSats";

    private static final String SHOW_MUSSON_SATS_KEY = "ShowRussianLEONavigationSats";

    private static final String SHOW_ORBCOMM_SATS_KEY = "ShowOrbcommSats";

    private static final String SHOW_IRIDIUM_SATS_KEY = "ShowIridiumSats";

    private static final String SHOW_INTELSAT_SATS_KEY = "ShowIntelsatSats";

    private static final String SHOW_EXPERIMENTAL_COMM_SATS_KEY = "ShowExperimentalSats";

    private static final String SHOW_GLOBALSTAR_SATS_KEY = "ShowGlobalstarSats";

    private static final String SHOW_SCIENCE_SATS_KEY = "ShowSpaceAndEarthScienceSats";

    private static final String SHOW_GEODETIC_SATS_KEY = "ShowGeodeticSats";

    private static final String SHOW_ELYSIUM_SATS_KEY = "ShowElysiumSats";

    private static final String SHOW_GORIZONT_SATS_KEY = "ShowGorizontSats";

    private static final String SHOW_MILITARY_SATS_KEY = "ShowMiscellaneousMilitarySats";

    private static final String SHOW_OTHER_COMM_SATS_KEY = "ShowOtherCommSats";

    private static final String SHOW_RADAR_SATS_KEY = "ShowRadarCalibrationSats";

    private static final String SHOW_NEWLY_LAUNCHED_SATS_KEY = "ShowNewlyLaunchedSats";

    private static final String SHOW_GALILEO_SATS_KEY = "ShowGalileoSats";

    private static final String SHOW_SBAS_SATS_KEY = "ShowSatelliteBasedAugmentationSystemSats";

    private static final String SHOW_MOLNIYA_SATS_KEY = "ShowMolniyaSats";

    private static final String SHOW_RADUGA_SATS_KEY = "ShowRadugaSats";

    private static final String SCOPE_CONTROL_VISIBLE_KEY = "ScopeControlVisible";

    private static final String TONIGHTS_BEST_SORT_KEY = "TonightsBestSort";

    private static final String PLANETS_SORT_KEY = "PlanetsSort";

    private static final String MOONS_SORT_KEY = "MoonsSort";

    private static final String ASTEROIDS_SORT_KEY = "AsteroidsSort";

    private static final String COMETS_SORT_KEY = "CometsSort";

    private static final String SATELLITES_SORT_KEY = "SatellitesSort";

    private static final String NAMED_STARS_SORT_KEY = "NamedStarsSort";

    private static final String BRIGHTEST_STARS_SORT_KEY = "BrightestStarsSort";

    private static final String NEAREST_STARS_SORT_KEY = "NearestStarsSort";

    private static final String DOUBLE_STARS_SORT_KEY = "DoubleStarsSort";

    private static final String VARIABLE_STARS_SORT_KEY = "VariableStarsSort";

    private static final String DEEP_SKY_SORT_KEY = "DeepSkySort";

    private static final String MESSIER_SORT_KEY = "MessierSort";

    private static final String CALDWELL_SORT_KEY = "CaldwellSort";

    private static final String NGC_SORT_KEY = "NGCSort";

    private static final String IC_SORT_KEY = "ICSort";

    private static final String CONSTELLATIONS_SORT_KEY = "ConstellationsSort";

    private static final String ASTERISMS_SORT_KEY = "AsterismsSort";

    private static final String METEOR_SHOWERS_SORT_KEY = "MeteorShowersSort";

    /**
     * Written by saveToCSettings as the header key and value passed to createCSettings, so every
     * file saved here carries version 3.0.
     */
    public static final String SAVED_SETTINGS_VERSION_KEY = "SkySafariSettingsVersion";

    public static final String SAVED_SETTINGS_VERSION = "3.0";

    /**
     * Keys for the alternate chart state that swapSSSettings exchanges with the live chart; the
     * saved values are whichever of the two states is not on screen at save time.
     */
    private static final String SS_SAVE_PLANET_MAG_LIMIT_KEY = "SSSavePlanetMagLimitKey";

    private static final String SS_SAVE_DISPLAY_COORD_SYSTEM_KEY = "SSSaveDisplayCoordSystem";

    private static final String SS_SAVE_DISPLAY_FOV_KEY = "SSSaveDisplayFOV";

    private static final String SS_SAVE_DISPLAY_CENTER_LAT_KEY = "SSSaveDisplayCenterLat";

    private static final String SS_SAVE_DISPLAY_CENTER_LON_KEY = "SSSaveDisplayCenterLon";

    private static final String SS_SAVE_SHOW_PLANET_ORBITS_KEY = "SSSaveShowPlanetOrbits";

    private static final String SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY = "SSSaveShowSelectedObjectPath";

    private static final String SS_SAVE_SHOW_MOON_ORBITS_KEY = "SSSaveShowMoonOrbits";

    private static final String SS_SAVE_SHOW_CONSTELLATIONS_KEY = "SSSaveShowConstellations";

    private static final String SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY = "SSSaveShowConstellationNames";

    private static final String SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY = "SSSaveShowDeepSkyObjects";

    private static final String SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY = "SSSaveShowDeepSkyImages";

    private static final String SS_SAVE_SHOW_STAR_NAMES_KEY = "SSSaveShowStarNames";

    private static final String SS_SAVE_SHOW_ZENITH_KEY = "SSSaveShowZenith";

    private static final String SS_SAVE_SHOW_MERIDIAN_KEY = "SSSaveShowMeridian";

    /**
     * Fallbacks used by readFromCSettings when a file has no scope connection address, port or
     * device name; the device-name fallback also depends on the STELLA_ACCESS and STAR_SEEK flags.
     */
    private static final String kDefaultIP = "10.0.0.1";

    private static final int kDefaultPortNum = 4030;

    private static final String kDefaultSkyFiName = "SkyFi";

    private static final String kDefaultStellaName = "Stella";

    private static final String kDefaultStarSeekName = "StarSeek";

    /**
     * Font scale levels; setFontScale treats any other value, including 0, like kFontScaleRegular
     * because only Large and Larger change the sizes.
     */
    public static final int kFontScaleRegular = 1;

    public static final int kFontScaleLarge = 2;

    public static final int kFontScaleLarger = 3;

    /**
     * Values stored in colorStyle; with night vision off, setColorStyle maps 0, 1 and 2 to chart
     * themes of the same number and leaves the chart theme alone for any other value.
     */
    public static final int kClassicAppTheme = 1;

    public static final int kOnyxAppTheme = 2;

    public static final int kNightVisionAppTheme = 3;

    public static final String kSortListByName = "SortListByName";

    public static final String kSortListByAltitude = "SortListByAltitude";

    public static final String kSortListByMagnitude = "SortListByMagnitude";

    /**
     * Chosen once in the static block below from the build flags; readFromCSettings uses it when a
     * file has no horizon texture, except under SKY_BOX, which sets its own.
     */
    public static String DEFAULT_HORIZON_TEXTURE;

    public static final float kDefaultPlanetMagLimit = 20;

    static {
        // The first matching build flag wins, so a build with several flags set gets the texture
        // of the earliest matching branch.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_BOX) {
            DEFAULT_HORIZON_TEXTURE = "Translucent Earth.png";
        } else if (CommonActivity.SKY_PORTAL) {
                DEFAULT_HORIZON_TEXTURE = "Chesler Park.png";
        } else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                DEFAULT_HORIZON_TEXTURE = "Chesler Park.png";
        } else if (CommonActivity.SKY_SAFARI_PRO) {
                DEFAULT_HORIZON_TEXTURE = "Meteor Crater.png";
        } else if (CommonActivity.STARRY_NIGHT_EDU) {
            DEFAULT_HORIZON_TEXTURE = "Beaver Lake.png";
        } else {
            DEFAULT_HORIZON_TEXTURE = "Kluane Front.png";
        }
    }

    /**
     * Localized label that marks a location as coming from the device; comparing locationName with
     * it decides whether startup, resume and description text treat the location as the device's
     * current position.
     */
    public static String gpsLocationName() {
        return MyApplication.retrieveString(R.string.generic_app_currentlocation);
    }

    /**
     * Static switch between the [GuideSettings] and [CurrentSettings] defaults files;
     * readFromDefaults, saveToDefaults and updateSelectedObjectInDefaults all consult it, so it
     * must be set before they are called.
     */
    private static boolean guideSettings = false;

    /**
     * Set true at the end of readFromCSettings, even when every value came from defaults, and not
     * cleared anywhere in this class.
     */
    private boolean settingsLoaded;

    /**
     * True when the most recent readFromDefaults ran before the app's assets were downloaded.
     */
    private boolean settingsLoadedWithoutAssets;

    /**
     * Raised only while readFromDefaults is running.
     */
    private boolean readingFromDefaults;

    /**
     * Raised only while saveToDefaults is writing.
     */
    private boolean savingToDefaults;

    private String savedSettingsName;

    private String savedSettingsDescription;

    /**
     * Either a user-chosen site name or the gpsLocationName() label; the label means the chart
     * location follows the device.
     */
    private String locationName;

    /**
     * When true, setRealTime moves the chart to the current UTC time and keeps the activity's
     * update timer running.
     */
    private boolean realTime;

    private boolean showHUDAlways;

    private boolean useCompass;

    private String ambientSound;

    private boolean soundEffects;

    private int colorStyle;

    private int fontScale;

    private float screenBrightness;

    private boolean allowRotation;

    private boolean toolbarInLandscape;

    private boolean showAnimation;

    private boolean preventAutoLock;

    private boolean showFPS;

    /**
     * Backs the tilt-to-use-compass preference through setTiltForCompass and isTiltForCompass; it
     * is separate from useCompass.
     */
    private boolean useShake;

    private String lastAnnouncement;

    /**
     * Remembered section and row of the settings screen, persisted under SETTINGS_SECTION_KEY and
     * SETTINGS_ROW_KEY.
     */
    private int selectedSettingsSection;

    private int selectedSettingsRow;

    private boolean timeFlowVisible;

    private int timeFlowIndex;

    private float timeFlowMultiplier;

    /**
     * Julian dates bounding time-flow looping; when both are non-zero,
     * updateUIAfterReadingSettings moves the chart to the loop-to date.
     */
    private double timeFlowLoopAtJD;

    private double timeFlowLoopToJD;

    /**
     * Time-flow direction at startup: 0 leaves time stopped, and any other value starts time flow
     * and clears realTime.
     */
    private int timeFlowSignStartup;

    private boolean scopeControlVisible;

    private boolean compassLandscapeAlert;

    private int tonightsBestSort;

    private int planetsSort;

    private int moonsSort;

    private int asteroidsSort;

    private int cometsSort;

    private int satellitesSort;

    private int namedStarsSort;

    private int brightestStarsSort;

    private int nearestStarsSort;

    private int doubleStarsSort;

    private int variableStarsSort;

    private int deepSkySort;

    private int messierSort;

    private int caldwellSort;

    private int ngcSort;

    private int icSort;

    private int constellationsSort;

    private int asterismsSort;

    private int meteorShowersSort;

    /**
     * The ssSave* fields hold the alternate chart state while it is not displayed; swapSSSettings
     * exchanges each one with the matching live SkyChart value.
     */
    private boolean ssSaveShowConstellations;

    private boolean ssSaveShowConstellationNames;

    private int ssSaveDisplayCoordSystem;

    /**
     * Field of view in degrees, while SkyChart works in radians; swapSSSettings converts in both
     * directions.
     */
    private double ssSaveDisplayFOV;

    private double ssSaveDisplayCenterLat;

    private double ssSaveDisplayCenterLon;

    private boolean ssSaveShowPlanetOrbits;

    private boolean ssSaveShowSelectedObjectPath;

    private boolean ssSaveShowMoonOrbits;

    private float ssSavePlanetMagnitudeLimit;

    private boolean ssSaveShowDeepSkyObjects;

    private boolean ssSaveShowDeepSkyImages;

    private boolean ssSaveShowStarNames;

    private boolean ssSaveShowZenith;

    private boolean ssSaveShowMeridian;

    private boolean scopeDrawCardinalDirections;

    private boolean scopeLabelFOVs;

    private boolean scopeDrawTelrad;

    private boolean scopeDrawWhenDisconnected;

    private float scopeFieldRotation;

    private int scopeCoordSystem;

    /**
     * Telescope type; setScopeType pushes it to the Telescope engine only while no telescope
     * connection is open.
     */
    private int scopeType;

    private int scopeMountType;

    private int scopeMotionRate;

    private int scopeReadoutRate;

    private int scopeFocusMotorRate;

    private int scopeFocusMotorPosition;

    private int scopeFocusMotorPositionMin;

    private int scopeFocusMotorPositionMax;

    private int scopeRAEncoderTicksPerRev;

    private int scopeDecEncoderTicksPerRev;

    private boolean scopeQueryEncoderTicks;

    private String scopeCommIPAddress;

    private int scopeCommPortNum;

    private boolean scopeSendTimeAndLocation;

    private boolean scopeTiltToSlew;

    private boolean scopeReverseNS;

    private boolean scopeReverseEW;

    private boolean scopeSaveLogFile;

    private boolean scopeCommAutoDetect;

    private boolean scopeCommKeepAlive;

    private boolean scopeParked;

    private double scopeParkAzm;

    private double scopeParkAlt;

    private boolean scopeAutoDetectSkyFi;

    private String scopeSkyFiName;

    private int scopeCommMethod;

    private boolean scopeSkyQDHCPClient;

    private String scopeSkyQGateway;

    private String scopeSkyQIPAddress;

    private String scopeSkyQNetmask;

    private String scopeSkyQPassphrase;

    private String scopeSkyQSSID;

    private boolean scopeSkyQUseAccessPoint;

    /**
     * 0 means none, 1 WEP and 3 WPA; persisted as a localized label rather than this number.
     */
    private int scopeSkyQSecurity;

    /**
     * One of the Telescope tracking-rate constants; persisted as a localized label.
     */
    private int scopeCETrackingRate;

    private boolean scopeCETrackRAOnly;

    private int scopeCESlewLimitMin;

    private int scopeCESlewLimitMax;

    /**
     * Telescope model code, -1 when none was stored; the telescope-config adjuster resets all CE
     * defaults whenever the configured model differs from this value.
     */
    private int scopeCETelescopeModel;

    private int scopeCEAlignmentType;

    private boolean scopeCEWedgeAlignment;

    private boolean scopeCECordWrapEnabled;

    private boolean scopeCEHibernateEnabled;

    /**
     * Home position angles in radians; both default to pi/2 on read and on a model change.
     */
    private float scopeCEHomePositionRA;

    private float scopeCEHomePositionDec;

    private boolean scopeCEStarSenseCalRequired;

    private boolean scopeCEStarSenseWedgeEnabled;

    private boolean scopeCEStarSenseUsePreciseGoto;

    private boolean scopeDrawCrosshairs;

    /**
     * Constructor argument; when false, setters that would push values into the chart or telescope
     * engines (color theme, overlays, field rotation, FOV labels) only store the field.
     */
    private boolean connected;

    // Not persisted:

    private LocationManager locationManager;

    /**
     * Static cache shared by all instances: the last fix delivered to the location listener and
     * the wall-clock time it arrived, reused for up to 10 minutes outside initial startup.
     */
    private static Location lastLocation;

    private static long lastLocationTime;

    private Activity activity;

    /**
     * Non-null only when the activity passed in is a SkySafariActivity; most setters skip their UI
     * side effects when it is null.
     */
    private SkySafariActivity skySafari;

    /**
     * Set by resumeLocationService and cleared by pauseLocationService; while false, location
     * requests only reapply lastLocation.
     */
    private boolean locationServiceRunning;

    /**
     * Makes the location-failure alert appear at most once per instance; later failures only call
     * locationChanged on the activity.
     */
    private boolean alreadyShownLocationFailure;

    private static LocationListener locationListener;

    /**
     * Handler and task for the timeout of one location attempt; the task fires 4 s after a request
     * and either retries or gives up.
     */
    private Handler getLocationTimer;

    private Runnable getLocationTimerTask;

    /**
     * Timeouts counted since the last getCurrentLocation call; reset there and in
     * pauseLocationService.
     */
    private int getLocationAttemptCnt;

    /**
     * When set, useLocation hands each usable fix to this listener as a UserLocation instead of
     * moving the chart.
     */
    LocationPickedListener locationPickedListener;

    //==============================================================

    public static int readCurrentColorStyle() {
        // Reads the theme straight from the [CurrentSettings] file without building a Settings
        // object, regardless of guideSettings; returns 0 when the file is missing or cannot be
        // parsed.
        int colorStyle = 0;
        File iniDir = Utility.savedSettingsDir();
        File file = new File(iniDir, "[CurrentSettings].skyset");
        if (file.exists()) {
            long cSettings = readCSettingsFromPath(file.getAbsolutePath());
            if (cSettings != 0) {
                colorStyle = Settings.getValue(cSettings, COLOR_STYLE_KEY, 0, 0);
                destroyCSettings(cSettings);
            }
        }

        return colorStyle;
    }

    /**
     * Returns the description stored in a saved-settings file, or an empty string when the file is
     * missing, cannot be parsed or has no description.
     */
    public static String readDescriptionFromFile(File file) {
        String description = "";
        if (file.exists()) {
            long cSettings = readCSettingsFromPath(file.getAbsolutePath());
            if (cSettings != 0) {
                description = Settings.getValue(cSettings, SAVED_SETTINGS_DESCRIPTION_KEY, 0, "");
                destroyCSettings(cSettings);
            }
        }

        return description;
    }

    /**
     * Rewrites only an existing description entry in place; if the key is absent nothing is
     * written, but a file that parses still gets its modification time set to now.
     */
    public static void saveDescriptionToFile(File file, String description) {
        if (file.exists()) {
            long cSettings = readCSettingsFromPath(file.getAbsolutePath());
            if (cSettings != 0) {
                long cSettingList = Settings.getSetting(cSettings, SAVED_SETTINGS_DESCRIPTION_KEY);
                if (cSettingList != 0) {
                    Settings.setValue(cSettingList, description);
                    Settings.writeCSettingsToPath(cSettings, file.getAbsolutePath(), 0);
                }
                destroyCSettings(cSettings);
                Utility.setLastModifiedTime(file, System.currentTimeMillis());
            }
        }
    }

    /**
     * Patches the selected object and its lock flag into the active defaults file while leaving
     * every other stored value as it is; nothing happens if that file does not exist yet.
     */
    public static void updateSelectedObjectInDefaults() {
        File iniDir = Utility.savedSettingsDir();
        String fileName = guideSettings ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
        File file = new File(iniDir, fileName);
        if (file.exists()) {
            String path = file.getAbsolutePath();
            long cSettings = readCSettingsFromPath(path);
            if (cSettings != 0) {
                // Converts the chart's selected object to a native settings object; when that
                // returns 0, only the lock flag is updated.
                long cSkyObjectID = SkyDatabase.writeSkyObjectIDToCSettings(SkyChart.getSelectedObjectID());
                if (cSkyObjectID != 0) {
                    long cSettingList = Settings.getSetting(cSettings, SELECTED_OBJECT_KEY);
                    if (cSettingList != 0) {
                        Settings.setObject(cSettingList, cSkyObjectID);
                    }
                }
                // Written as text, since updateValue turns the int 1 or 0 into "1" or "0".
                Settings.updateValue(cSettings, SELECTED_OBJECT_LOCKED_KEY, SkyChart.getSelectedObjectLocked() ? 1 : 0);
                Settings.writeCSettingsToPath(cSettings, path, 0);
            }
            destroyCSettings(cSettings);
            Utility.setLastModifiedTime(file, System.currentTimeMillis());
        }
    }

    /**
     * Integer values are stored as decimal text, so 42 becomes "42".
     */
    private static void updateValue(long cSettings, String key, int value) {
        updateValue(cSettings, key, String.format("%d", value));
    }

    /**
     * Changes an entry only when the key already exists; it never adds a new one.
     */
    private static void updateValue(long cSettings, String key, String value) {
        long cSettingList = getSetting(cSettings, key);
        if (cSettingList != 0)
            setValue(cSettingList, value);
    }

    //===============================================================

    public Settings(Activity activity, boolean connected) {
        this.activity = activity;

        // For any other activity type skySafari stays null, which disables every UI side effect
        // guarded by a null check.
        if (activity instanceof SkySafariActivity) {
            this.skySafari = (SkySafariActivity) activity;
        }

        this.connected = connected;

        boolean runningOnTablet = SkySafariActivity.isRunningOnTablet(activity);

        // Sets the shared static defaults: where tablets differ, their limits are 0.6 magnitude
        // fainter, e.g. under SKY_SAFARI_PRO a phone gets 5.4 and 7.8 and a tablet 6.0 and 8.4;
        // SKY_SAFARI_LITE and SKY_PORTAL ignore the device type.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
            DEFAULT_STAR_MAG_LIMIT = 4.8f;
            DEFAULT_DEEP_MAG_LIMIT = 7.2f;
        } else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
            DEFAULT_STAR_MAG_LIMIT = runningOnTablet ? 5.4f : 4.8f;
            DEFAULT_DEEP_MAG_LIMIT = runningOnTablet ? 7.8f : 7.2f;
        } else if (CommonActivity.SKY_SAFARI_PRO) {
            DEFAULT_STAR_MAG_LIMIT = runningOnTablet ? 6.0f : 5.4f;
            DEFAULT_DEEP_MAG_LIMIT = runningOnTablet ? 8.4f : 7.8f;
        } else {
            DEFAULT_STAR_MAG_LIMIT = runningOnTablet ? 5.4f : 4.8f;
            DEFAULT_DEEP_MAG_LIMIT = runningOnTablet ? 7.8f : 7.2f;
        }

        // Subscribes to FOV indicator fetches so handleDataEvent can reapply the overlays; skipped
        // entirely when Parse is not in use.
        if (SCParse.doesParse()) {
            UserData.currentUserData().addFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
        }
    }


    //==================================================================

    public void adjustSettingsForCelestronAuxConfig(TelescopeConfig scopeConfig,
                                                    UserSettings userSettings) {
        // Adjust only if changing the class of telescope
        if (scopeCETelescopeModel != userSettings.telescopeModel) {
            // Resets every CE value for the new model: when telIsGemB is set the alignment type
            // becomes 2 and the slew maximum 90, otherwise 0 and 70; cord wrap is enabled unless
            // telIsCevoB.
            scopeCETelescopeModel = userSettings.telescopeModel;
            scopeCETrackingRate = 1;
            scopeCETrackRAOnly = false;
            scopeCEAlignmentType = (scopeConfig.telIsGemB ? 2 : 0);
            scopeCEWedgeAlignment = false;
            scopeCEHibernateEnabled = false;
            scopeCESlewLimitMin = 10;
            scopeCESlewLimitMax = (scopeConfig.telIsGemB ? 90 : 70);
            scopeCECordWrapEnabled = !scopeConfig.telIsCevoB;
            // HALF_PI radians for both home angles, the same pi/2 that readFromCSettings uses as
            // default.
            scopeCEHomePositionRA = (float) AstroLib.HALF_PI;
            scopeCEHomePositionDec = (float) AstroLib.HALF_PI;
            scopeCEStarSenseCalRequired = true;
            scopeCEStarSenseWedgeEnabled = false;
            scopeCEStarSenseUsePreciseGoto = false;
        }

        // disable StarSense if not supported,
        // set alignment type if StarSense supported
        // (alignment types 3 to 5 need StarSense support)
        if (scopeConfig.telCanDoStarSenseB || scopeConfig.telCanDoStarSenseAutoGuiderB) {
            // Any alignment type outside 3 to 5 becomes 3, e.g. a stored 0 becomes 3, while a
            // stored 4 or 5 is kept.
            if (scopeCEAlignmentType != 3
                    && scopeCEAlignmentType != 4
                    && scopeCEAlignmentType != 5) {
                scopeCEAlignmentType = 3;
            }
            // Only the auto-guider capability forces Precise GoTo on; the plain capability leaves
            // the flag as it was.
            if (scopeConfig.telCanDoStarSenseAutoGuiderB) {
                // reset Precise GoTo
                scopeCEStarSenseUsePreciseGoto = true;
            }
        } else {
            // Without support, a type from 3 to 5 drops to 0, or to 2 when telIsGemB; a supported
            // type is also forced to 2 on telIsGemB mounts, e.g. 0 becomes 2.
            if (scopeCEAlignmentType == 3
                    || scopeCEAlignmentType == 4
                    || scopeCEAlignmentType == 5) {
                scopeCEAlignmentType = (!scopeConfig.telIsGemB ? 0 : 2);
            } else if (scopeConfig.telIsGemB) {
                scopeCEAlignmentType = 2;
            }
        }
    }

//==================================================================

    private void animateToSun() {
        // Makes Earth the home object and selects the Sun, then switches the activity to orbit
        // mode; skySafari must be non-null here.
        SkyObjectID earthObjectID = new SkyObjectID();
        SkyObjectID sunObjectID = new SkyObjectID();
        SkyObjectID.setEarthSkyObjectID(earthObjectID);
        SkyObjectID.setSunSkyObjectID(sunObjectID);
        SkyChart.setHomeObjectID(earthObjectID);
        SkyChart.setSelectedObject(sunObjectID);

        skySafari.orbitModeTapped();
    }

    /**
     * Clears every telescope field slot, then refills slots in order from the user's FOV
     * indicators that have data, a valid equipment combination and are switched on; slots not
     * refilled stay cleared.
     */
    public void applyFOVs() {
        // Returns before clearing anything, so under SKY_PORTAL the existing slots are left
        // untouched.
        if (CommonActivity.SKY_PORTAL) {
            return;
        }

        for (int i = 0; i < TEL_MAX_FOVS; i += 1) {
            Telescope.setTelescopeField(i, 0, 0, 0, 0, "");
        }

        // Without Parse there are no indicators, so all slots stay cleared.
        if (!SCParse.doesParse()) {
            return;
        }
        int fovIndicatorCount = 0;

        ArrayList<FOVIndicator> fovIndicators = UserData.currentUserData().getFOVIndicators();
        if (null != fovIndicators) {
            for (FOVIndicator fovIndicator : fovIndicators) {
                // Stops once all TEL_MAX_FOVS slots are filled, even if more indicators remain.
                if (fovIndicatorCount >= TEL_MAX_FOVS) {
                    break;
                }
                if (fovIndicator.isDataAvailable() && fovIndicator.hasValidEquipmentCombination()) {
                    // One-element arrays act as out-parameters that getFOVWidth and
                    // getGuideChipFOVWidth fill.
                    double[] width1 = {0};
                    double[] width2 = {0};
                    double[] height1 = {0};
                    double[] height2 = {0};
                    if (fovIndicator.getFOVOn()) {
                        fovIndicator.getFOVWidth(width1, width2, height1, height2);
                        // Degrees to radians before passing them on, e.g. a 0.5° width becomes
                        // about 0.00873 rad.
                        width1[0] *= Math.PI / 180;
                        width2[0] *= Math.PI / 180;
                        height1[0] *= Math.PI / 180;
                        height2[0] *= Math.PI / 180;
                        String fovLabel = scopeLabelFOVs ? fovIndicator.getFOVLabel().replaceAll("\u00ba", "*") : null;
                        Telescope.setTelescopeField(fovIndicatorCount++, (float) width1[0], (float) width2[0], (float) height1[0], (float) height2[0], fovLabel);

                        // A guide chip takes the slot right after its main field, but only if one
                        // is still free; e.g. when the main field lands in slot 4, the count
                        // reaches 5 and the guide chip is dropped.
                        if (null != fovIndicator.getGuideChip() && fovIndicatorCount < TEL_MAX_FOVS) {
                            fovIndicator.getGuideChipFOVWidth(width1, width2, height1, height2);
                            width1[0] *= Math.PI / 180;
                            width2[0] *= Math.PI / 180;
                            height1[0] *= Math.PI / 180;
                            height2[0] *= Math.PI / 180;
                            fovLabel = scopeLabelFOVs ? fovIndicator.getGuideChip().getName() : null;
                            Telescope.setTelescopeField(fovIndicatorCount++, (float) width1[0], (float) width2[0], (float) height1[0], (float) height2[0], fovLabel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when fine location is already granted; otherwise it may start the
     * permission flow and returns false, and the caller's request is abandoned rather than
     * resumed.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // only run once
            if (!SkySafariActivity.currentInstance.haveCheckedLocationPermission) {
                // The flag lives on the current activity instance, so the rationale or prompt is
                // shown at most once per activity instance, even across several Settings objects.
                SkySafariActivity.currentInstance.haveCheckedLocationPermission = true;

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // Show an explanation first; the permission is requested when the user dismisses it.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Request code 200 is used on both the rationale path and the direct
                            // path.
                            ActivityCompat.requestPermissions(SkySafariActivity.currentInstance,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    200);
                        }
                    };

                    Utility.showAlert(activity, activity.getString(R.string.settings_title_location_permission), activity.getString(R.string.settings_message_location_permission), listener);

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(SkySafariActivity.currentInstance,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            200);

                }
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Builds the description from localized fragments: the place, the time, then either the locked
     * object or the viewing direction followed by the field size.
     */
    public String generateDefaultDescription() {
        String description = activity.getString(R.string.settings_fileshowssktfrom);
        // The device-location label is replaced by a "your current location" phrase rather than
        // copied into the text.
        if (locationName.equals(gpsLocationName())) {
            description += activity.getString(R.string.settings_yourcurrentlocation);
        } else {
            description += locationName;
        }

        if (realTime) {
            description += activity.getString(R.string.settings_atthecurrentdateandtime);
        } else {
            String dateString = SkyChart.formatLocalDateTime(SkyChart.getLocalDateFormat());
            String timeString = SkyChart.formatLocalDateTime(SkyChart.getLocalTimeFormat());
            description += String.format(activity.getString(R.string.settings_onatformat), dateString, timeString);
        }

        SkyObjectID objectID = SkyChart.getSelectedObjectID();
        if (SkyChart.getSelectedObjectLocked()) {
            // Falls back to the catalog number when the locked object has no name or an empty one.
            if (null != objectID.name && objectID.name.length() > 0) {
                String objectNameDescription = activity.getString(R.string.settings_centeredon) + objectID.name + ".";
                description += objectNameDescription;
            } else {
                String objectNameDescription = activity.getString(R.string.settings_centeredon) + SkyData.catalogNumberToString(objectID.catnum, true) + ".";
                description += objectNameDescription;
            }
        } else {
            description += activity.getString(R.string.settings_looking);
            // coordinate system 2 is alt-az
            if (SkyChart.getCoordinates() == kHorizon) {
                // Chart centre angles are radians; in horizon coordinates longitude is azimuth and
                // latitude is altitude.
                double azm = SkyChart.getCenterLongitude();
                double alt = SkyChart.getCenterLatitude();
                description += String.format(activity.getString(R.string.settings_towardazimuth), Utility.azimuthToCardinalDirection(azm, false), AstroLib.RAD_TO_DEG(azm));
                // Negative altitude is negated so the below-horizon phrase gets a positive value,
                // e.g. -0.1745 rad gives 10°.
                if (alt >= 0.0) {
                    description += String.format(activity.getString(R.string.settings_altabovehorizon), AstroLib.RAD_TO_DEG(alt));
                } else {
                    description += String.format(activity.getString(R.string.settings_altitudebelowhorizon), AstroLib.RAD_TO_DEG(-alt));
                }
            } else {
                String ra = SkyChart.formatRightAscension(SkyChart.getCenterLongitude());
                String dec = SkyChart.formatDeclination(SkyChart.getCenterLatitude());
                XYZ coords = new XYZ();
                SkyChart.getChartCenter(coords);
                String constellationName = SkyDatabase.getConstellationNameAt(coords);
                // Without a constellation at the chart centre, a variant phrase with only the RA
                // is used.
                if (null != constellationName) {
                    description += String.format(activity.getString(R.string.settings_towardra), constellationName, ra);
                } else {
                    description += String.format(activity.getString(R.string.settings_towardraformay), ra);
                }
                description += String.format(activity.getString(R.string.settings_decformat), dec);
            }

            float fovWidth = (float) AstroLib.RAD_TO_DEG(SkyChart.getWidthAngle());
            float fovHeight = (float) AstroLib.RAD_TO_DEG(SkyChart.getHeightAngle());
            // If either dimension is 1° or more the field is given in degrees; otherwise in
            // arcminutes, e.g. 0.5° by 0.25° is written as 30 by 15.
            if (fovWidth >= 1 || fovHeight >= 1) {
                description += String.format(activity.getString(R.string.settings_fieldofviewformat1), fovWidth, fovHeight);
            } else {
                description += String.format(activity.getString(R.string.settings_fieldofviewformat2), fovWidth * 60.0, fovHeight * 60.0);
            }
        }

        Log.i(TAG, "Generated: " + description);
        return description;
    }

    /**
     * Finds a name not used by SavedSettingsMgr by appending a counter: the base first, then base
     * plus " 1", " 2" and so on until one is free.
     */
    String generateDefaultName() {
        String baseName;

        if (isRealTime()) {
            baseName = activity.getString(R.string.settings_currentsettings);
        } else {
            String dateString = SkyChart.formatLocalDateTime(SkyChart.getLocalDateFormat());
            baseName = dateString + activity.getString(R.string.settings_settings);
        }

        int num = 1;
        // The unsuffixed base is kept so every attempt appends its number to it, not to the
        // previous attempt.
        String settingsNameToBase = new String(baseName);
        while (SavedSettingsMgr.settingsNameStrInUse(baseName)) {
            baseName = settingsNameToBase + " " + num;
            num++;
        }

        return baseName;
    }

//--------------------------------------------------------------------------------------------------

    public String getAmbientSound() {
        // A null sound name is reported as an empty string.
        return null == ambientSound ? "" : ambientSound;
    }

    public int getAsterismsSort() {
        return asterismsSort;
    }

    public int getAsteroidsSort() {
        return asteroidsSort;
    }

    public int getBrightestStarsSort() {
        return brightestStarsSort;
    }

    public int getCaldwellSort() {
        return caldwellSort;
    }

    public int getNGCSort() {
        return ngcSort;
    }

    public int getICSort() {
        return icSort;
    }

    public int getColorStyle() {
        return colorStyle;
    }

    public int getCometsSort() {
        return cometsSort;
    }

    public int getConstellationsSort() {
        return constellationsSort;
    }

    public void getCurrentLocation(final Activity activity) {
        getCurrentLocation(activity, false);
    }

    public void getCurrentLocation(final Activity activity, final boolean initialStartup) {
        // Resets the retry count before the permission check, so every new request gets the full
        // set of retries.
        getLocationAttemptCnt = 0;

        // Without permission the request stops here; nothing in this class repeats it after the
        // grant.
        if (!checkLocationPermission()) {
            return;
        }

        getCurrentLocationAfterPermission(activity, initialStartup);
    }

    public void getCurrentLocationAfterPermission(final Activity activity, final boolean initialStartup) {
        // With the service paused no request is made, but a cached fix is still applied if one
        // exists.
        if (!locationServiceRunning) {
            if (lastLocation != null)
                useLocation(lastLocation);
            return;
        }

        // Outside initial startup, a fix less than 10 minutes (600000 ms) old is reused without a
        // new request.
        if (!initialStartup && lastLocation != null && System.currentTimeMillis() - lastLocationTime <= 600000) {
            useLocation(lastLocation);
            return;
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A new Handler is made on every call; its no-argument constructor binds to the calling
        // thread's Looper, so this must run on a thread that has one.
        getLocationTimer = new Handler();

        // Runs 4 s after a request if no usable fix cancelled it: it stops the pending request and
        // then retries, shows a one-time failure alert, or only notifies the activity.
        getLocationTimerTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (getLocationTimer != null) {
                        getLocationTimer.removeCallbacks(getLocationTimerTask);
                    }
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                        locationManager = null;
                    }
                    // With the counter starting at 0, ten retries follow the first attempt, so the
                    // failure path runs at the eleventh 4 s timeout, about 44 s after the first
                    // request.
                    if (getLocationAttemptCnt < 10) {
                        getLocationAttemptCnt++;
                        getCurrentLocationAfterPermission(activity, initialStartup);
                        return;
                    } else if (!alreadyShownLocationFailure) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (SkySafariActivity.currentInstance != null) {
                                    SkySafariActivity.currentInstance.locationChanged();
                                }
                            }
                        };

                        // Shadows the method's activity parameter; the alert is shown on the
                        // current main activity instance, if any.
                        Activity activity = SkySafariActivity.currentInstance;
                        if (activity != null) {
                            Utility.showAlert(activity, String.format(activity.getString(R.string.settings_unabletogetcurentloc) +
                                            activity.getString(R.string.settings_checkgpson) +
                                            activity.getString(R.string.settings_usingchartslocation),
                                    SkySafariActivity.appName()), listener);
                        }
                        // An empty Location has latitude and longitude 0, which useLocation
                        // ignores, so the chart keeps its stored location.
                        Location location = new Location((String) null);
                        useLocation(location);
                        alreadyShownLocationFailure = true;
                        return;
                    } else {
                        skySafari.locationChanged();
                    }
                } catch (SecurityException e) {
                }
            }
        };

        // The timeout is armed before the listener and the request exist; a first fix or a usable
        // cached fix cancels it.
        getLocationTimer.postDelayed(getLocationTimerTask, 4000);

        // Takes a single fix per request: on the first update it caches the location and its time,
        // applies it, then cancels the timeout and unregisters itself.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Use on the first location updated.
                lastLocation = location;
                lastLocationTime = System.currentTimeMillis();
                useLocation(location);
                if (getLocationTimer != null) {
                    getLocationTimer.removeCallbacks(getLocationTimerTask);
                }
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        try {
            Log.i(TAG, "Requesting location...");

            // Request general GPS Location services
            Criteria criteria = new Criteria();
            // Best enabled provider for empty criteria; with none enabled no updates are requested
            // and only the cached fixes below can help.
            String provider = locationManager.getBestProvider(criteria, true);
            if (null != provider) {
                Log.i(TAG, "Using provider: " + provider);
                // At least 2 minutes and 10 km between updates, though the listener unregisters
                // after the first one.
                locationManager.requestLocationUpdates(provider, 120000, 10000, locationListener);
            }
            // Applies the platform's last known GPS fix, else the last network fix, at once;
            // useLocation also cancels the timeout, so with a usable cached fix no retries or
            // failure alert follow.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                useLocation(location);
            } else {
                Location networkBasedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkBasedLocation != null) {
                    useLocation(networkBasedLocation);
                }
            }
        } catch (SecurityException e) {
        }
    }

    public int getDeepSkySort() {
        return deepSkySort;
    }

    /**
     * Chart centre converted from radians to degrees.
     */
    public double getDisplayCenterLat() {
        return AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude());
    }


    public double getDisplayCenterLon() {
        return AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude());
    }

    /**
     * Chart field angle converted from radians to degrees.
     */
    public double getDisplayFOV() {
        return AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle());
    }

    public int getDoubleStarsSort() {
        return doubleStarsSort;
    }

    public int getFontScale() {
        return fontScale;
    }

    public double getHomeOffsetDistance() {
        return SkyChart.getHomeOffsetDistance();
    }

    public SkyObjectID getHomeObjectID() {
        return SkyChart.getHomeObjectID();
    }

    public double getHomeOffsetLatitude() {
        return SkyChart.getHomeOffsetLatitude();
    }

    public double getHomeOffsetLongitude() {
        return SkyChart.getHomeOffsetLongitude();
    }

    public String getLastAnnouncement() {
        return lastAnnouncement;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getMessierSort() {
        return messierSort;
    }

    public int getMeteorShowersSort() {
        return meteorShowersSort;
    }

    public int getMoonsSort() {
        return moonsSort;
    }

    public int getNamedStarsSort() {
        return namedStarsSort;
    }

    public int getNearestStarsSort() {
        return nearestStarsSort;
    }

    public int getPlanetsSort() {
        return planetsSort;
    }

    public int getSatellitesSort() {
        return satellitesSort;
    }

    public String getSavedSettingsDescription() {
        return savedSettingsDescription;
    }

    public String getSavedSettingsName() {
        return savedSettingsName;
    }

    public float getScopeCEHomePositionDec() {
        return scopeCEHomePositionDec;
    }

    public float getScopeCEHomePositionRA() {
        return scopeCEHomePositionRA;
    }

    public int getScopeCESlewLimitMax() {
        return scopeCESlewLimitMax;
    }

    public int getScopeCESlewLimitMin() {
        return scopeCESlewLimitMin;
    }

    public int getScopeCETelescopeModel() {
        return scopeCETelescopeModel;
    }

    public int getScopeCETrackingRate() {
        return scopeCETrackingRate;
    }

    public int getScopeCEAlignmentType() {
        return scopeCEAlignmentType;
    }

    public boolean getScopeCEWedgeAlignment() {
        return scopeCEWedgeAlignment;
    }

    public String getScopeCommIPAddress() {
        return scopeCommIPAddress;
    }

    public int getScopeCommMethod() {
        if (CommonActivity.SKY_PORTAL || (scopeType == ScopeType.CELESTRON_AUX)) {
            return kScopeCommViaSkyQLink;
        } else {
            return scopeCommMethod;
        }
    }

    public int getScopeCommPortNum() {
        return scopeCommPortNum;
    }

    public int getScopeCoordSystem() {
        return scopeCoordSystem;
    }

    public int getScopeDecEncoderTicksPerRev() {
        return scopeDecEncoderTicksPerRev;
    }

    public float getScopeFieldRotation() {
        return scopeFieldRotation;
    }

    public int getScopeMotionRate() {
        return scopeMotionRate;
    }

    public int getScopeFocusMotorRate() {
        return scopeFocusMotorRate;
    }

    public int getScopeFocusMotorPosition() {
        return scopeFocusMotorPosition;
    }

    public int getScopeFocusMotorPositionMin() {
        return scopeFocusMotorPositionMin;
    }

    public int getScopeFocusMotorPositionMax() {
        return scopeFocusMotorPositionMax;
    }

    public int getScopeMountType() {
        return scopeMountType;
    }

    public double getScopeParkAlt() {
        return scopeParkAlt;
    }

    public double getScopeParkAzm() {
        return scopeParkAzm;
    }

    public int getScopeRAEncoderTicksPerRev() {
        return scopeRAEncoderTicksPerRev;
    }

    public int getScopeReadoutRate() {
        return scopeReadoutRate;
    }

    public String getScopeSkyFiName() {
        return scopeSkyFiName;
    }

    public String getScopeSkyQGateway() {
        return scopeSkyQGateway;
    }

    public String getScopeSkyQIPAddress() {
        return scopeSkyQIPAddress;
    }

    public String getScopeSkyQNetmask() {
        return scopeSkyQNetmask;
    }

    public String getScopeSkyQPassphrase() {
        return scopeSkyQPassphrase;
    }

    public int getScopeSkyQSecurity() {
        return scopeSkyQSecurity;
    }

    public String getScopeSkyQSSID() {
        return scopeSkyQSSID;
    }

    public int getScopeType() {
        return scopeType;
    }

    public float getScreenBrightness() {
        return screenBrightness;
    }

    public int getSelectedSettingsRow() {
        return selectedSettingsRow;
    }

    public int getSelectedSettingsSection() {
        return selectedSettingsSection;
    }

    public double getSsSaveDisplayCenterLat() {
        return ssSaveDisplayCenterLat;
    }

    public double getSsSaveDisplayCenterLon() {
        return ssSaveDisplayCenterLon;
    }

    public int getSsSaveDisplayCoordSystem() {
        return ssSaveDisplayCoordSystem;
    }

    public double getSsSaveDisplayFOV() {
        return ssSaveDisplayFOV;
    }

    public float getSsSavePlanetMagnitudeLimit() {
        return ssSavePlanetMagnitudeLimit;
    }

    public int getTimeFlowIndex() {
        return timeFlowIndex;
    }

    public double getTimeFlowLoopAtJD() {
        return timeFlowLoopAtJD;
    }

    public double getTimeFlowLoopToJD() {
        return timeFlowLoopToJD;
    }

    public float getTimeFlowMultiplier() {
        return timeFlowMultiplier;
    }

    public int getTimeFlowSignStartup() {
        return timeFlowSignStartup;
    }

    public int getTonightsBestSort() {
        return tonightsBestSort;
    }

    public int getVariableStarsSort() {
        return variableStarsSort;
    }

    @Override
    public void handleDataEvent(String key) {
        // Only the FOV indicator key triggers a rebuild; other keys are ignored.
        if (key.equals(FOVIndicator.getDataUpdateKey())) {
            applyFOVs();
        }
    }


    public void importLegacyEquipment() {
        String docsDir = Utility.getDocsDir();
        String path = docsDir + File.separator + EQUIPMENT_FILE_NAME;
        File file = new File(path);
        if (file.exists()) {
            // An unparseable file is replaced by an empty settings object, so the import still
            // runs and simply finds no objects.
            long cSettings = readCSettingsFromPath(path);
            if (cSettings == 0)
                cSettings = createCSettings("", "");
            if (cSettings != 0) {
                importLegacyEquipmentFromCSettings(cSettings);
                destroyCSettings(cSettings);
            }

            /* get rid of legacy loaded file */
            file.delete();
        }
    }

    private void importLegacyEquipmentFromCSettings(long cSettings) {
        // Without Parse nothing is imported and no FOVs are applied.
        if (!SCParse.doesParse()) {
            return;
        }

        /* TELESCOPES */
        int cnt = countObjects(cSettings, EQUIP_SCOPE_KEY);
        for (int i = 0; i < cnt; i += 1) {
            long cScope = getObject(cSettings, EQUIP_SCOPE_KEY, i);
            if (cScope != 0) {
                // Each legacy object becomes a new equipment record with an empty make; missing
                // fields read as 0 or empty, saves run asynchronously and failures are only
                // logged.
                EquipmentBase scope = Equipment.createForType(EquipmentBase.TYPE_TELESCOPE);
                scope.setMake("");
                scope.setName(getValue(cScope, EQUIP_SCOPE_NAME_KEY, 0, ""));
                scope.setAperture(getValue(cScope, EQUIP_SCOPE_APERTURE_KEY, 0, 0.0f));
                scope.setFocalLength(getValue(cScope, EQUIP_SCOPE_FL_KEY, 0, 0.0f));
                UserData.currentUserData().addObject(scope, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }

        /* EYEPIECES */
        cnt = countObjects(cSettings, EQUIP_EYEPIECE_KEY);
        for (int i = 0; i < cnt; i += 1) {
            long cScope = getObject(cSettings, EQUIP_EYEPIECE_KEY, i);
            if (cScope != 0) {
                Equipment scope = Equipment.createForType(EquipmentBase.TYPE_EYEPIECE);
                scope.setMake("");
                scope.setName(getValue(cScope, EQUIP_EYEPIECE_NAME_KEY, 0, ""));
                scope.setFocalLength(getValue(cScope, EQUIP_EYEPIECE_FL_KEY, 0, 0.0f));
                scope.setApparentFOV(getValue(cScope, EQUIP_EYEPIECE_AFOV_KEY, 0, 0.0f));
                UserData.currentUserData().addObject(scope, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }

        /* BINOCULARS */
        cnt = countObjects(cSettings, EQUIP_BINO_KEY);
        for (int i = 0; i < cnt; i += 1) {
            long cScope = getObject(cSettings, EQUIP_BINO_KEY, i);
            if (cScope != 0) {
                Equipment scope = Equipment.createForType(EquipmentBase.TYPE_BINOCULARS);
                scope.setMake("");
                scope.setName(getValue(cScope, EQUIP_BINO_NAME_KEY, 0, ""));
                scope.setAperture(getValue(cScope, EQUIP_BINO_APERTURE_KEY, 0, 0.0f));
                scope.setMagnification(getValue(cScope, EQUIP_BINO_MAG_KEY, 0, 0.0f));
                scope.setFieldOfView(getValue(cScope, EQUIP_BINO_FOV_KEY, 0, 0.0f));
                UserData.currentUserData().addObject(scope, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }

        /* CAMERAS */
        cnt = countObjects(cSettings, EQUIP_CAMERA_KEY);
        for (int i = 0; i < cnt; i += 1) {
            long cScope = getObject(cSettings, EQUIP_CAMERA_KEY, i);
            if (cScope != 0) {
                Equipment scope = Equipment.createForType(EquipmentBase.TYPE_CAMERA);
                scope.setMake("");
                scope.setName(getValue(cScope, EQUIP_CAMERA_NAME_KEY, 0, ""));
                // Legacy cameras get a fixed pixel size of 5 and a pixel count of 200 times the
                // stored value, e.g. a stored width of 2.0 becomes 400 pixels.
                scope.setSensorPixelWidth(5);
                scope.setSensorPixelHeight(5);
                scope.setSensorWidthInPixels(200 * getValue(cScope, EQUIP_CAMERA_WIDTH_KEY, 0, 0.0f));
                scope.setSensorHeightInPixels(200 * getValue(cScope, EQUIP_CAMERA_HEIGHT_KEY, 0, 0.0f));
                scope.setSensorOffsetX(getValue(cScope, EQUIP_CAMERA_OFFSET_X_KEY, 0, 0.0f));
                scope.setSensorOffsetY(getValue(cScope, EQUIP_CAMERA_OFFSET_Y_KEY, 0, 0.0f));
                UserData.currentUserData().addObject(scope, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }

        // cnt still holds the camera count here, so the camera-import notice appears only when at
        // least one camera entry was counted, 2 s later, and only on the listed build flags.
        if ((CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STELLA_ACCESS || CommonActivity.STAR_SEEK) && cnt > 0) {
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    String title = SkySafariActivity.currentInstance.getString(R.string.settings_cameraImportTitle);
                    String msg = SkySafariActivity.currentInstance.getString(R.string.settings_cameraImportMsg);
                    Utility.showAlert(SkySafariActivity.currentInstance, title, msg, null);
                }
            }, 2000);
        }

        /* BARLOW REDUCERS */
        cnt = countObjects(cSettings, EQUIP_BARLOW_REDUCER_KEY);
        for (int i = 0; i < cnt; i += 1) {
            long cScope = getObject(cSettings, EQUIP_BARLOW_REDUCER_KEY, i);
            if (cScope != 0) {
                Equipment scope = Equipment.createForType(EquipmentBase.TYPE_BARLOW_REDUCER);
                scope.setMake("");
                scope.setName(getValue(cScope, EQUIP_BARLOW_REDUCER_NAME_KEY, 0, ""));
                scope.setMagnification(getValue(cScope, EQUIP_BARLOW_REDUCER_MAG_KEY, 0, 0.0f));
                UserData.currentUserData().addObject(scope, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }

        /* FOV INDICATORS */
        for (int i = 0; i < LEGACY_MAX_FOVS; i += 1) {
            importLegacyFOVIndicatorForSettings(cSettings, i);
        }

        // Rebuilds the overlays from whatever indicators now exist.
        applyFOVs();
    }


    private void importLegacyFOVIndicatorForSettings(long cSettings, int i) {
        if (!SCParse.doesParse()) {
            return;
        }

        // Indices at or above TEL_MAX_FOVS are skipped, and a missing FOV object (handle 0) adds
        // nothing.
        if (i < TEL_MAX_FOVS) {
            long cScope = getObject(cSettings, SCOPE_FOV_KEY, i);
            if (cScope != 0) {
                FOVIndicator fovi = FOVIndicator.create();
                // Missing keys default to on, no equipment (index -1), custom FOV in use and a
                // custom value of 1.0.
                fovi.setFOVOn(getValue(cScope, SCOPE_FOV_ON_KEY, 0, true));

                int binoIndex = getValue(cScope, SCOPE_FOV_BINO_INDEX_KEY, 0, -1);
                int cameraIndex = getValue(cScope, SCOPE_FOV_CAMERA_INDEX_KEY, 0, -1);
                int eyepieceIndex = getValue(cScope, SCOPE_FOV_EYEPIECE_INDEX_KEY, 0, -1);
                int scopeIndex = getValue(cScope, SCOPE_FOV_SCOPE_INDEX_KEY, 0, -1);
                int barlowIndex = getValue(cScope, SCOPE_FOV_BARLOWS_REDUCERS_INDEX_KEY, 0, -1);

                ArrayList<Equipment> binoculars = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBinoculars();
                // Out-of-range indices, including -1, leave that equipment unset, e.g. index 3
                // when the user has only two binoculars.
                if (binoIndex >= 0 && binoIndex < binoculars.size()) {
                    fovi.setBinoculars(binoculars.get(binoIndex));
                }

                ArrayList<Equipment> cameras = EquipmentArrayMgr.getArrayMgrForCurrentUser().getCameras();
                if (cameraIndex >= 0 && cameraIndex < cameras.size()) {
                    fovi.setCamera(cameras.get(cameraIndex));
                }

                ArrayList<Equipment> eyepieces = EquipmentArrayMgr.getArrayMgrForCurrentUser().getEyepieces();
                if (eyepieceIndex >= 0 && eyepieceIndex < eyepieces.size()) {
                    fovi.setEyepiece(eyepieces.get(eyepieceIndex));
                }

                ArrayList<Equipment> scopes = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes();
                if (scopeIndex >= 0 && scopeIndex < scopes.size()) {
                    fovi.setTelescope(scopes.get(scopeIndex));
                }

                ArrayList<Equipment> barlowReducers = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBarlowReducers();
                if (barlowIndex >= 0 && barlowIndex < barlowReducers.size()) {
                    fovi.setBarlowReducer(barlowReducers.get(barlowIndex));
                }

                fovi.setUseCustomFOV(getValue(cScope, SCOPE_FOV_USE_CUSTOM_KEY, 0, true));
                fovi.setCustomFOV(getValue(cScope, SCOPE_FOV_CUSTOM_VALUE_KEY, 0, 1.0f));
                UserData.currentUserData().addObject(fovi, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }


    public void importLegacyLocations() {
        if (!SCParse.doesParse()) {
            return;
        }

        String docsDir = Utility.getDocsDir();
        String path = docsDir + File.separator + LOCATIONS_FILE_NAME;
        File file = new File(path);
        // Only a readable file is imported, and it is deleted only after it parsed, so a file that
        // fails to parse stays on disk.
        if (file.exists() && file.canRead()) {
            // import
            long cSettings = readCSettingsFromPath(path);
            if (cSettings != 0) {

                int cnt = Settings.countObjects(cSettings, USER_LOCATION_KEY);
                for (int i = 0; i < cnt; i += 1) {
                    long cScope = Settings.getObject(cSettings, USER_LOCATION_KEY, i);
                    if (cScope != 0) {
                        // Missing fields default to an empty name and 0 for coordinates, time zone
                        // and elevation; init takes latitude before longitude.
                        String locname = Settings.getValue(cScope, "UserLocationName", 0, "");
                        double lon = Settings.getValue(cScope, "UserLocationLongitude", 0, 0.0);
                        double lat = Settings.getValue(cScope, "UserLocationLatitude", 0, 0.0);

                        ObservingSite site = ObservingSite.create();
                        site.init(lat, lon, locname);
                        // The time zone is passed on as stored, with no unit conversion here.
                        site.setTimezone(Settings.getValue(cScope, "UserLocationTimezone", 0, 0.0f));
                        site.setElevation(Settings.getValue(cScope, "UserLocationAltitude", 0, 0.0f));
                        SaveCallback callback = new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                        };
                        UserData.currentUserData().addObject(site, callback);
                    }
                }

                destroyCSettings(cSettings);
                file.delete();
            }
        }
    }


    public boolean isAllowRotation() {
        return allowRotation;
    }

    public boolean isCompassLandscapeAlert() {
        return compassLandscapeAlert;
    }

    public boolean isDisplayFlippedHorizontally() {
        return SkyChart.getHorizontalFlip();
    }

    public boolean isDisplayFlippedVertically() {
        return SkyChart.getVerticalFlip();
    }

    public static boolean isGuideSettings() {
        return guideSettings;
    }

    public boolean isHomeObjectLocked() {
        return SkyChart.getHomeObjectLocked();
    }

    public boolean isPreventAutoLock() {
        return preventAutoLock;
    }

    public boolean isRealTime() {
        return realTime;
    }

    public boolean isSavedInOrbitMode() {
        SkyObjectID homeObjectID = SkyChart.getHomeObjectID();

        // An all-zero file, region and index or the null object ID means no home object, so not in
        // orbit mode; && binds tighter than ||, so the three zero checks form one term.
        if (0 == homeObjectID.file && 0 == homeObjectID.region && 0 == homeObjectID.index || SkyObjectID.isNullSkyObjectID(homeObjectID)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isScopeAutoDetectSkyFi() {
        return scopeAutoDetectSkyFi;
    }

    public boolean isScopeCECordWrapEnabled() {
        return scopeCECordWrapEnabled;
    }

    public boolean isScopeCEHibernateEnabled() {
        return scopeCEHibernateEnabled;
    }

    public boolean isScopeCEStarSenseCalRequired() {
        return scopeCEStarSenseCalRequired;
    }

    public boolean isScopeCEStarSenseWedgeEnabled() {
        return scopeCEStarSenseWedgeEnabled;
    }

    public boolean isScopeCEStarSenseUsePreciseGoto() {
        return scopeCEStarSenseUsePreciseGoto;
    }

    public boolean isScopeCETrackRAOnly() {
        return scopeCETrackRAOnly;
    }

    public boolean isScopeCommAutoDetect() {
        return scopeCommAutoDetect;
    }

    public boolean isScopeCommKeepAlive() {
        return scopeCommKeepAlive;
    }

    public boolean isScopeControlVisible() {
        return scopeControlVisible;
    }

    public boolean isScopeDrawCardinalDirections() {
        return scopeDrawCardinalDirections;
    }

    public boolean isScopeDrawCrosshairs() {
        return scopeDrawCrosshairs;
    }

    public boolean isScopeDrawTelrad() {
        return scopeDrawTelrad;
    }

    public boolean isScopeDrawWhenDisconnected() {
        return scopeDrawWhenDisconnected;
    }

    public boolean isScopeLabelFOVs() {
        return scopeLabelFOVs;
    }

    public boolean isScopeParked() {
        return scopeParked;
    }

    public boolean isScopeQueryEncoderTicks() {
        return scopeQueryEncoderTicks;
    }

    public boolean isScopeReverseEW() {
        return scopeReverseEW;
    }

    public boolean isScopeReverseNS() {
        return scopeReverseNS;
    }

    public boolean isScopeSaveLogFile() {
        return scopeSaveLogFile;
    }

    public boolean isScopeSendTimeAndLocation() {
        return scopeSendTimeAndLocation;
    }

    public boolean isScopeSkyQDHCPClient() {
        return scopeSkyQDHCPClient;
    }

    public boolean isScopeSkyQUseAccessPoint() {
        return scopeSkyQUseAccessPoint;
    }

    public boolean isScopeTiltToSlew() {
        return scopeTiltToSlew;
    }

    public boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    public boolean isSettingsLoadedWithoutAssets() {
        return settingsLoadedWithoutAssets;
    }

    public boolean isShowAnimation() {
        return showAnimation;
    }

    public boolean isShowFPS() {
        return showFPS;
    }

    public boolean isShowHUDAlways() {
        return showHUDAlways;
    }

    public boolean isSoundEffects() {
        return soundEffects;
    }

    public boolean isSsSaveShowConstellationNames() {
        return ssSaveShowConstellationNames;
    }

    public boolean isSsSaveShowConstellations() {
        return ssSaveShowConstellations;
    }

    public boolean isSsSaveShowDeepSkyImages() {
        return ssSaveShowDeepSkyImages;
    }

    public boolean isSsSaveShowDeepSkyObjects() {
        return ssSaveShowDeepSkyObjects;
    }

    public boolean isSsSaveShowMeridian() {
        return ssSaveShowMeridian;
    }

    public boolean isSsSaveShowMoonOrbits() {
        return ssSaveShowMoonOrbits;
    }

    public boolean isSsSaveShowPlanetOrbits() {
        return ssSaveShowPlanetOrbits;
    }

    public boolean isSsSaveShowSelectedObjectPath() {
        return ssSaveShowSelectedObjectPath;
    }

    public boolean isSsSaveShowStarNames() {
        return ssSaveShowStarNames;
    }

    public boolean isSsSaveShowZenith() {
        return ssSaveShowZenith;
    }

    public boolean isTiltForCompass() {
        // Reports useShake, the tilt-to-use-compass preference, not useCompass.
        return useShake;
    }

    public boolean isTimeFlowVisible() {
        return timeFlowVisible;
    }

    public boolean isToolbarInLandscape() {
        return toolbarInLandscape;
    }

    public boolean isUseCompass() {
        return useCompass;
    }

//===============================================================================================

    public void pauseLocationService() {
        Log.i(TAG, "pauseLocationService");
        // After this, getCurrentLocationAfterPermission only reapplies lastLocation until
        // resumeLocationService sets the flag again.
        locationServiceRunning = false;
        if (getLocationTimer != null) {
            // Cancels the pending timeout so no retry or failure alert fires while paused.
            getLocationTimer.removeCallbacks(getLocationTimerTask);
            getLocationTimer = null;
        }
        getLocationTimerTask = null;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        locationListener = null;

        getLocationAttemptCnt = 0;
    }

//----------------------------------------------------------------------------------------------------

    public void readFromCSettings(long cSettings) {
        Log.i(TAG, "readFromCSettings");

        // Serializes chart changes with other code that synchronizes on the chart renderer;
        // without an activity a throwaway Object is locked, which excludes nothing.
        Object renderer = skySafari != null ? skySafari.chartView.renderer : new Object();
        synchronized (renderer) {
            // READ SETTINGS
            if (CommonActivity.STARRY_NIGHT_EDU || CommonActivity.PLUTO_SAFARI) {
                // The third argument is forced true for STARRY_NIGHT_EDU and PLUTO_SAFARI and
                // otherwise follows the activity's viewSettingsMode.
                SkyChart.readFromSettings(cSettings, false, true);
            } else {
                SkyChart.readFromSettings(cSettings, false, skySafari != null && skySafari.viewSettingsMode);
            }

            System.out.println("JulianDate is: " + SkyChart.getJulianDate());

            if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
                // Each latitude-like format is the longitude-like one with a flag bit OR-ed in: a
                // stored RA format of 2 gives a Dec format of 6, and geographic latitude uses 8,
                // giving 10.
                SkyChart.setLocalTimeFormat(getValue(cSettings, TIME_FMT_STR_KEY, 0, "%I:%M %p"));
                SkyChart.setRAFormat(getValue(cSettings, RA_DEC_FMT_KEY, 0, 2));
                SkyChart.setDecFormat(SkyChart.getRAFormat() | 4);
                SkyChart.setAzimuthFormat(getValue(cSettings, ALT_AZ_FMT_KEY, 0, 2));
                SkyChart.setAltitudeFormat(SkyChart.getAzimuthFormat() | 4);
                SkyChart.setLongitudeFormat(getValue(cSettings, LAT_LON_FMT_KEY, 0, 2));
                SkyChart.setLatitudeFormat(SkyChart.getLongitudeFormat() | 8);
                SkyChart.setEclipticLongitudeFormat(getValue(cSettings, Settings.ECL_LAT_LON_FMT_KEY, 0, 2));
                SkyChart.setEclipticLatitudeFormat(SkyChart.getEclipticLongitudeFormat() | 4);
                SkyChart.setGalacticLongitudeFormat(getValue(cSettings, Settings.GAL_LAT_LON_FMT_KEY, 0, 2));
                SkyChart.setGalacticLatitudeFormat(SkyChart.getGalacticLongitudeFormat() | 4);
            }

            // Light time is turned off for these builds and in skyWeekMode; otherwise this method
            // leaves the value from readFromSettings unchanged.
            if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_WEEK || CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_PORTAL) {
                SkyChart.setLightTime(false);
            } else {
                if (skySafari != null && skySafari.skyWeekMode) {
                    SkyChart.setLightTime(false);
                }
            }

            // SKY_BOX ignores any stored texture.
            if (CommonActivity.SKY_BOX) {
                SkyChart.setHorizonTexture("Translucent Earth.png");
            } else {
                SkyChart.setHorizonTexture(getValue(cSettings, HORIZON_TEXTURE_KEY, 0, DEFAULT_HORIZON_TEXTURE));
            }

            SkyChart.setStarMagnitudeLimit(getValue(cSettings, STAR_MAG_LIMIT_KEY, 0, DEFAULT_STAR_MAG_LIMIT));

            if (CommonActivity.SKY_PORTAL) {
                SkyChart.setStarLabelDensity(getValue(cSettings, STAR_NAME_DENSITY_KEY, 0, 0.2f));
            }

            // Clamp the star magnitude limit to the limit for the current field of view.
            float starLabelLim = SkyChart.getStarMagnitudeLimit();

            // Keeps the smaller of the stored limit and the limit for the current field angle,
            // e.g. a stored 6.0 with a field limit of 5.4 gives 5.4; under SKY_SAFARI_LITE the
            // field angle is set later, so the angle from readFromSettings is used.
            SkyChart.setStarMagnitudeLimit(Math.min(SkyChart.getMagnitudeLimit(8.5f, SkyChart.getFieldAngle(), 1.0f), starLabelLim));

            SkyChart.setDeepSkyMagnitudeLimit(getValue(cSettings, DEEP_SKY_MAG_LIMIT_KEY, 0, DEFAULT_DEEP_MAG_LIMIT));

            if (CommonActivity.SKY_PORTAL || CommonActivity.SKY_BOX) {
                SkyChart.setDrawDeepSkyLabels(getValue(cSettings, SHOW_DEEP_SKY_NAMES_KEY, 0, true));
            }

            if (CommonActivity.SKY_PORTAL) {
                SkyChart.setDrawConstellationTraditionalLines(getValue(cSettings, SHOW_CONSTELLATIONS_TRADITIONAL_KEY, 0, true));

                SkyChart.setDrawConstellationModernLines(getValue(cSettings, SHOW_CONSTELLATIONS_MODERN_KEY, 0, false));

                SkyChart.setDrawConstellationImages(getValue(cSettings, SHOW_CONSTELLATIONS_MYTHICAL_KEY, 0, false));

                SkyChart.setDrawConstellationBoundaries(getValue(cSettings, SHOW_CONSTELLATIONS_BOUNDARY_KEY, 0, false));
            } else if (CommonActivity.SKY_SAFARI_LITE) {
                SkyChart.setDrawConstellationTraditionalLines(getValue(cSettings, SHOW_CONSTELLATIONS_TRADITIONAL_KEY, 0, true));

                SkyChart.setDrawConstellationModernLines(getValue(cSettings, SHOW_CONSTELLATIONS_MODERN_KEY, 0, false));

                SkyChart.setDrawConstellationImages(getValue(cSettings, SHOW_CONSTELLATIONS_MYTHICAL_KEY, 0, true));

                SkyChart.setDrawConstellationBoundaries(getValue(cSettings, Settings.SHOW_CONSTELLATIONS_BOUNDARY_KEY, 0, false));

                SkyChart.setDrawConstellationLabels(getValue(cSettings, Settings.SHOW_CONSTELLATION_NAMES_KEY, 0, true));
            }

            if (CommonActivity.SKY_PORTAL) {
                SkyChart.setSelectConstellations(getValue(cSettings, Settings.SELECT_CONSTELLATIONS_KEY, 0, false));
            }

            if (CommonActivity.SKY_PORTAL) {
                SkyChart.setConstellationIntensity(getValue(cSettings, Settings.CONSTELLATION_INTENSITY_KEY, 0, 0.6f));
            }

            // From here each value goes through its setter, so side effects such as timers,
            // ambient sound, theme, rotation and scope type run while loading.
            setSavedSettingsName(getValue(cSettings, SAVED_SETTINGS_NAME_KEY, 0, ""));

            setSavedSettingsDescription(getValue(cSettings, SAVED_SETTINGS_DESCRIPTION_KEY, 0, ""));

            // A missing name means the location follows the device.
            setLocationName(getValue(cSettings, LOCATION_NAME_KEY, 0, gpsLocationName()));

            if (CommonActivity.SKY_BOX) {
                // SKY_BOX always runs in real time, whatever the file says.
                setRealTime(true);
            } else {
                setRealTime(getValue(cSettings, REALTIME_KEY, 0, true));
            }

            setShowHUDAlways(getValue(cSettings, SHOW_HUD_ALWAYS_KEY, 0, true));

            if (CommonActivity.SKY_PORTAL) {
                setTiltForCompass(getValue(cSettings, TILT_TO_USE_COMPASS_KEY, 0, false));
            } else {
                setTiltForCompass(getValue(cSettings, TILT_TO_USE_COMPASS_KEY, 0, true));
            }

            // The setter also starts the ambient sound, except under PLUTO_SAFARI.
            setAmbientSound(getValue(cSettings, AMBIENT_SOUND_KEY, 0, CommonActivity.SKY_SAFARI_LITE ? "Pluto.mp3" : ""));

            setSoundEffects(getValue(cSettings, SOUND_EFFECTS_KEY, 0, true));

            setShowAnimation(getValue(cSettings, SHOW_ANIMATION_KEY, 0, true));

            setPreventAutoLock(getValue(cSettings, PREVENT_SLEEP_KEY, 0, false));

            setShowFPS(getValue(cSettings, SHOW_FPS_KEY, 0, false));

            setColorStyle(getValue(cSettings, COLOR_STYLE_KEY, 0, 0));

            setFontScale(getValue(cSettings, FONT_SCALE_KEY, 0, kFontScaleRegular));

            setScreenBrightness(getValue(cSettings, SCREEN_BRIGHTNESS_KEY, 0, 1.0f));

            setAllowRotation(getValue(cSettings, ALLOW_ROTATION_KEY, 0, true));

            // Toolbar in landscape defaults to true only on tablets.
            setToolbarInLandscape(getValue(cSettings, TOOLBAR_LANDSCAPE_KEY, 0, SkySafariActivity.isRunningOnTablet(activity)));

            if (CommonActivity.SKY_SAFARI_LITE) {
                SkyChart.setGridColor(0.54f, 0.26f, 0.62f);
            }

            if (CommonActivity.SKY_PORTAL) {
                // SKY_PORTAL and SKY_BOX force their scope type regardless of the file.
                setScopeType(ScopeType.CELESTRON_AUX);
            } else if (CommonActivity.SKY_BOX) {
                setScopeType(ScopeType.CELESTRON_SKY_BOX);
            } else {
                setScopeType(getValue(cSettings, SCOPE_TYPE_KEY, 0, ScopeType.NO_TELESCOPE));
            }

            setScopeMountType(getValue(cSettings, SCOPE_MOUNT_TYPE_KEY, 0, MountType.ALTAZ_GOTO_MOUNT));

            setScopeReadoutRate(getValue(cSettings, SCOPE_READOUT_RATE_KEY, 0, 4));

            setScopeMotionRate(getValue(cSettings, SCOPE_MOTION_RATE_KEY, 0, 4));

            setScopeFocusMotorRate(getValue(cSettings, SCOPE_FOCUSER_RATE_KEY, 0, 3));

            // Focuser position defaults to -1 when the key is missing.
            setScopeFocusMotorPosition(getValue(cSettings, SCOPE_FOCUSER_POSITION_KEY, 0, -1));

            setScopeFocusMotorPositionMin(getValue(cSettings, SCOPE_FOCUSER_POSITION_MIN_KEY, 0, 0));

            setScopeFocusMotorPositionMax(getValue(cSettings, SCOPE_FOCUSER_POSITION_MAX_KEY, 0, 60000));

            setScopeRAEncoderTicksPerRev(getValue(cSettings, SCOPE_RA_ENCODER_TICKS_KEY, 0, 8192));

            setScopeDecEncoderTicksPerRev(getValue(cSettings, SCOPE_DEC_ENCODER_TICKS_KEY, 0, 8192));

            setScopeQueryEncoderTicks(getValue(cSettings, SCOPE_QUERY_ENCODER_TICKS_KEY, 0, true));

            setScopeCommIPAddress(getValue(cSettings, SCOPE_COMM_IP_ADDRESS_KEY, 0, kDefaultIP));

            setScopeCommPortNum(getValue(cSettings, SCOPE_COMM_PORT_NUM_KEY, 0, kDefaultPortNum));

            setScopeSendTimeAndLocation(getValue(cSettings, SCOPE_SEND_TIME_LOCATION_KEY, 0, false));

            setScopeTiltToSlew(getValue(cSettings, SCOPE_TILT_TO_SLEW_KEY, 0, false));

            setScopeReverseNS(getValue(cSettings, SCOPE_REVERSE_NS_KEY, 0, false));

            setScopeReverseEW(getValue(cSettings, SCOPE_REVERSE_EW_KEY, 0, false));

            setScopeSaveLogFile(getValue(cSettings, SCOPE_SAVE_LOG_FILE_KEY, 0, false));

            setScopeParked(getValue(cSettings, SCOPE_PARKED_KEY, 0, false));

            setScopeParkAzm(getValue(cSettings, SCOPE_PARK_AZM_KEY, 0, 0.0));

            setScopeParkAlt(getValue(cSettings, SCOPE_PARK_ALT_KEY, 0, 0.0));

            setScopeAutoDetectSkyFi(getValue(cSettings, SCOPE_AUTO_DETECT_SKYFI_KEY, 0, false));

            // The device-name default is chosen by build flag: STELLA_ACCESS first, then
            // STAR_SEEK, else the generic name.
            setScopeSkyFiName(getValue(cSettings, SCOPE_SKYFI_NAME_KEY, 0, CommonActivity.STELLA_ACCESS ? kDefaultStellaName : CommonActivity.STAR_SEEK ? kDefaultStarSeekName : kDefaultSkyFiName));

            setScopeCommMethod(getValue(cSettings, SCOPE_COMM_METHOD_KEY, 0, CommonActivity.SKY_PORTAL ? kScopeCommViaSkyQLink : kScopeCommViaBluetooth));

            setScopeSkyQDHCPClient(getValue(cSettings, SCOPE_SKYQ_DHCP_CLIENT_KEY, 0, true));

            setScopeSkyQGateway(getValue(cSettings, SCOPE_SKYQ_GATEWAY_KEY, 0, "10.0.1.1"));

            setScopeSkyQIPAddress(getValue(cSettings, SCOPE_SKYQ_IP_ADDDRESS_KEY, 0, "1.2.3.4"));

            setScopeSkyQNetmask(getValue(cSettings, SCOPE_SKYQ_NET_MASK_KEY, 0, "255.255.255.0"));

            setScopeSkyQPassphrase(getValue(cSettings, SCOPE_SKYQ_PASSPHRASE_KEY, 0, ""));

            setScopeSkyQSSID(getValue(cSettings, SCOPE_SKYQ_SSID_KEY, 0, ""));

            setScopeSkyQUseAccessPoint(getValue(cSettings, SCOPE_SKYQ_USE_ACCESS_POINT_KEY, 0, false));

            // Security is stored as a localized label and compared with the current resources; any
            // other label, including the none label saveToCSettings writes for 0, reads back as 0.
            String securityString = getValue(cSettings, SCOPE_SKYQ_SECURITY_KEY, 0, activity.getString(R.string.setaccess_wpa));

            // security: 1 = WEP, 3 = WPA, 0 = none
            if (securityString.equals(activity.getString(R.string.setaccess_wep))) {
                setScopeSkyQSecurity(1);
            } else if (securityString.equals(activity.getString(R.string.setaccess_wpa))) {
                setScopeSkyQSecurity(3);
            } else {
                setScopeSkyQSecurity(0);
            }

            // legacy hack for CE/Evo settings
            String trackMode = getValue(cSettings, SCOPE_CE_TRACKING_RATE_KEY, 0, activity.getString(R.string.sidereal));

            // tracking rate: 1 = sidereal, 2 = solar, 3 = lunar, 0 = off
            if (trackMode.equals(activity.getString(R.string.sidereal))) {
                setScopeCETrackingRate(Telescope.kSettingsTrackingRateSidereal);
            } else if (trackMode.equals(activity.getString(R.string.solar))) {
                setScopeCETrackingRate(Telescope.kSettingsTrackingRateSolar);
            } else if (trackMode.equals(activity.getString(R.string.lunar))) {
                setScopeCETrackingRate(Telescope.kSettingsTrackingRateLunar);
            } else {
                // Unmatched labels, including the off label saveToCSettings writes, fall through
                // to Off.
                setScopeCETrackingRate(Telescope.kSettingsTrackingRateOff);
            }

            setScopeCETrackRAOnly(getValue(cSettings, SCOPE_CE_TRACK_RA_ONLY_KEY, 0, true));

            setScopeCESlewLimitMin(getValue(cSettings, SCOPE_CE_SLEW_LIMIT_MIN_KEY, 0, 10));

            setScopeCESlewLimitMax(getValue(cSettings, SCOPE_CE_SLEW_LIMIT_MAX_KEY, 0, 90));

            // -1 when no model was stored.
            setScopeCETelescopeModel(getValue(cSettings, SCOPE_CE_TELESCOPE_MODEL_KEY, 0, -1));

            setScopeCEAlignmentType(getValue(cSettings, SCOPE_CE_ALIGNMENT_TYPE_KEY, 0, 0));

            setScopeCEWedgeAlignment(getValue(cSettings, SCOPE_CE_WEDGE_ALIGNMENT_KEY, 0, false));

            setScopeCECordWrapEnabled(getValue(cSettings, SCOPE_CE_CORD_WRAP_ENABLED_KEY, 0, true));

            setScopeCEHibernateEnabled(getValue(cSettings, SCOPE_CE_HIBERNATE_ENABLED_KEY, 0, false));

            // The cast binds before the division, so this is (float) PI / 2.0f, about 1.5708 rad.
            setScopeCEHomePositionRA(getValue(cSettings, SCOPE_CE_HOME_POSITON_RA_KEY, 0, (float) Math.PI / 2.0f));

            setScopeCEHomePositionDec(getValue(cSettings, SCOPE_CE_HOME_POSITON_DEC_KEY, 0, (float) Math.PI / 2.0f));

            setScopeCEStarSenseCalRequired(getValue(cSettings, SCOPE_CE_CALREQUIRED_KEY, 0, true));

            setScopeCEStarSenseWedgeEnabled(getValue(cSettings, SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY, 0, false));

            setScopeCEStarSenseUsePreciseGoto(getValue(cSettings, SCOPE_CE_STARSENSE_USE_PRECISE_GOTO_KEY, 0, true));

            if (CommonActivity.SKY_BOX) {
                // SKY_BOX never draws crosshairs.
                setScopeDrawCrosshairs(false);
            } else {
                setScopeDrawCrosshairs(getValue(cSettings, SCOPE_DRAW_CROSSHAIRS_KEY, 0, true));
            }

            setScopeDrawCardinalDirections(getValue(cSettings, SCOPE_CARDINAL_DIRECTIONS_KEY, 0, false));

            setScopeLabelFOVs(getValue(cSettings, SCOPE_LABEL_FOVS_KEY, 0, false));

            setScopeDrawTelrad(getValue(cSettings, SCOPE_DRAW_TELRAD_KEY, 0, false));

            setScopeDrawWhenDisconnected(getValue(cSettings, SCOPE_DRAW_WHEN_DISCONNECTED_KEY, 0, false));

            setScopeFieldRotation(getValue(cSettings, SCOPE_FIELD_ROTATION_KEY, 0, 0.0f));

            setScopeCoordSystem(getValue(cSettings, SCOPE_COORD_SYSTEM_KEY, 0, 1));

            setLastAnnouncement(getValue(cSettings, LAST_ANNOUNCEMENT_KEY, 0, ""));

            setSelectedSettingsSection(getValue(cSettings, SETTINGS_SECTION_KEY, 0, 0));

            setSelectedSettingsRow(getValue(cSettings, SETTINGS_ROW_KEY, 0, 0));

            setTimeFlowVisible(getValue(cSettings, TIME_FLOW_VISIBLE_KEY, 0, false));

            setTimeFlowIndex(getValue(cSettings, TIME_FLOW_INDEX_KEY, 0, 4));

            setTimeFlowMultiplier(getValue(cSettings, TIME_FLOW_MULTIPLIER_KEY, 0, 1.0f));

            setTimeFlowLoopAtJD(getValue(cSettings, TIME_FLOW_LOOP_AT_KEY, 0, 0.0));

            setTimeFlowLoopToJD(getValue(cSettings, TIME_FLOW_LOOP_TO_KEY, 0, 0.0));

            setTimeFlowSignStartup(getValue(cSettings, TIME_FLOW_SIGN_STARTUP_KEY, 0, 0));

            setScopeControlVisible(getValue(cSettings, SCOPE_CONTROL_VISIBLE_KEY, 0, false));

            /* Observing Lists Settings: Load individual lists' sort method IDs */
            ObjectListMgr.loadIndividualListTitles();
            // Each sort is stored as a string: the default is the list's default sort type turned
            // into its string, and the string read back is turned into a type, so a missing key
            // gives the list's default sort.
            setTonightsBestSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.TONIGHTS_BEST_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kTonightsBestList)))));
            setPlanetsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.PLANETS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kPlanetList)))));
            setMoonsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.MOONS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMoonList)))));
            setAsteroidsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.ASTEROIDS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kAsteroidList)))));
            setCometsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.COMETS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kCometList)))));
            setSatellitesSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.SATELLITES_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kSatelliteList)))));
            setNamedStarsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.NAMED_STARS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNamedStarList)))));
            setBrightestStarsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.BRIGHTEST_STARS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kBrightStarList)))));
            setNearestStarsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.NEAREST_STARS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNearbyStarList)))));
            setDoubleStarsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.DOUBLE_STARS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kDoubleStarList)))));
            setVariableStarsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.VARIABLE_STARS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kVariableStarList)))));
            setDeepSkySort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.DEEP_SKY_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNamedDeepSkyList)))));
            setMessierSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.MESSIER_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMessierList)))));
            setCaldwellSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.CALDWELL_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kCaldwellList)))));
            setNGCSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.NGC_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNGCList)))));
            setICSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.IC_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kICList)))));
            setConstellationsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.CONSTELLATIONS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kConstellationList)))));
            setAsterismsSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.ASTERISMS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kAsterismList)))));
            setMeteorShowersSort(ListSettingsFragment.sortTypeForString(Settings.getValue(cSettings, Settings.METEOR_SHOWERS_SORT_KEY, 0, ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMeteorShowerList)))));

            // Defaults for the alternate chart state: coordinate system 3, a 90° field, centre 45°
            // and 0°, and a planet limit of 20.
            setSsSaveDisplayCoordSystem(Settings.getValue(cSettings, Settings.SS_SAVE_DISPLAY_COORD_SYSTEM_KEY, 0, 3));
            setSsSaveDisplayFOV(Settings.getValue(cSettings, Settings.SS_SAVE_DISPLAY_FOV_KEY, 0, 90.0f));
            setSsSaveDisplayCenterLat(Settings.getValue(cSettings, Settings.SS_SAVE_DISPLAY_CENTER_LAT_KEY, 0, 45.0f));
            setSsSaveDisplayCenterLon(Settings.getValue(cSettings, Settings.SS_SAVE_DISPLAY_CENTER_LON_KEY, 0, 0.0f));
            setSsSaveShowPlanetOrbits(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_PLANET_ORBITS_KEY, 0, true));
            setSsSaveShowSelectedObjectPath(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY, 0, false));
            setSsSaveShowMoonOrbits(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_MOON_ORBITS_KEY, 0, true));
            setSsSavePlanetMagnitudeLimit(Settings.getValue(cSettings, Settings.SS_SAVE_PLANET_MAG_LIMIT_KEY, 0, 20.0f));
            setSsSaveShowConstellations(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_CONSTELLATIONS_KEY, 0, false));
            setSsSaveShowConstellationNames(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY, 0, false));
            setSsSaveShowDeepSkyObjects(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY, 0, false));
            setSsSaveShowDeepSkyImages(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY, 0, false));
            setSsSaveShowStarNames(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_STAR_NAMES_KEY, 0, false));
            setSsSaveShowZenith(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_ZENITH_KEY, 0, false));
            setSsSaveShowMeridian(Settings.getValue(cSettings, Settings.SS_SAVE_SHOW_MERIDIAN_KEY, 0, false));

            // SkySafari Lite specific
            if (CommonActivity.SKY_SAFARI_LITE) {
                // Lite overrides: the stored field in degrees (default 60°) becomes about 1.047
                // rad, and font scale and HUD are read again with other defaults, replacing the
                // values set above.
                SkyChart.setFieldAngle(getValue(cSettings, Settings.DISPLAY_FOV_KEY, 0, 60.0) * (Math.PI / 180));
                SkyChart.setStarLabelDensity(getValue(cSettings, Settings.STAR_NAME_DENSITY_KEY, 0, 0.05f));
                SkyChart.setConstellationIntensity(getValue(cSettings, Settings.CONSTELLATION_INTENSITY_KEY, 0, 0.3f));
                SkyChart.setMilkyWayIntensity(getValue(cSettings, Settings.MILKY_WAY_INTENSITY_KEY, 0, 0.5f));
                SkyChart.setDrawDeepSkyLabels(getValue(cSettings, Settings.SHOW_DEEP_SKY_NAMES_KEY, 0, true));
                SkyChart.setDeepSkyNameDensity(getValue(cSettings, Settings.DEEP_SKY_NAME_DENSITY_KEY, 0, 0.07f));
                setFontScale(getValue(cSettings, Settings.FONT_SCALE_KEY, 0, kFontScaleLarger));
                setShowHUDAlways(getValue(cSettings, Settings.SHOW_HUD_ALWAYS_KEY, 0, false));
            }
        }

        // Set after the lock is released; true even when the file was missing and every default
        // was used.
        settingsLoaded = true;
    }

    public void readFromDefaults() {
        // Records whether these settings were read before the assets were downloaded.
        settingsLoadedWithoutAssets = !SkySafariData.getInstance().assetsDownloaded();
        readingFromDefaults = true;
        File iniDir = Utility.savedSettingsDir();
        // guideSettings selects which defaults file is read.
        String fileName = guideSettings ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
        File file = new File(iniDir, fileName);
        readFromFile(file);
        readingFromDefaults = false;
    }

    public boolean readFromFile(File file) {
        long cSettings = readCSettingsFromPath(file.getAbsolutePath());
        // A missing or unreadable file yields an empty settings object, so every key falls back to
        // its default and the UI is still refreshed.
        if (cSettings == 0) {
            cSettings = createCSettings("", "");
        }
        if (cSettings != 0) {
            readFromCSettings(cSettings);
            destroyCSettings(cSettings);
            updateUIAfterReadingSettings(true);
        }
        // Reports whether the file existed, not whether it parsed.
        return file.exists();
    }

    public static void readUserLocations() {
        // Locations file
        String docsDir = Utility.getDocsDir();
        String path = docsDir + File.separator + LOCATIONS_FILE_NAME;
        // If the file is missing or does not parse, nothing is loaded and the chart's user
        // locations are left as they are.
        long cSettings = readCSettingsFromPath(path);

        if (cSettings != 0) {
            SkyChart.readUserLocationsFromSettings(cSettings);
            destroyCSettings(cSettings);
        }
    }

    public void resumeLocationService() {
        Log.i(TAG, "resumeLocationService");
        locationServiceRunning = true;
        // Only a location that follows the device (null name or the device label) triggers a fresh
        // request, with initialStartup true so a cached fix younger than 10 minutes is not reused.
        if (locationName == null || locationName.equals(gpsLocationName())) {
            getCurrentLocation(this.skySafari, true);
        }
    }

    private long saveToCSettings() {
        Log.i(TAG, "saveToCSettings");
        // The caller owns the returned handle and must release it with destroyCSettings; 0 is
        // returned when creation fails.
        long cSettings = createCSettings(SAVED_SETTINGS_VERSION_KEY, Settings.SAVED_SETTINGS_VERSION);

        if (0 == cSettings) {
            return 0;
        }

        // SAVE SETTINGS
        SkyChart.writeToSettings(cSettings, false, false);

        addValue(cSettings, Settings.SAVED_SETTINGS_NAME_KEY, savedSettingsName);

        addValue(cSettings, SAVED_SETTINGS_DESCRIPTION_KEY, savedSettingsDescription);

        addValue(cSettings, LOCATION_NAME_KEY, locationName);

        addValue(cSettings, REALTIME_KEY, realTime);

        addValue(cSettings, AMBIENT_SOUND_KEY, ambientSound);

        addValue(cSettings, SOUND_EFFECTS_KEY, soundEffects);

        addValue(cSettings, TILT_TO_USE_COMPASS_KEY, useShake);

        addValue(cSettings, SHOW_ANIMATION_KEY, showAnimation);

        addValue(cSettings, PREVENT_SLEEP_KEY, preventAutoLock);

        addValue(cSettings, SHOW_FPS_KEY, showFPS);

        addValue(cSettings, COLOR_STYLE_KEY, colorStyle);

        addValue(cSettings, FONT_SCALE_KEY, fontScale);

        addValue(cSettings, SCREEN_BRIGHTNESS_KEY, screenBrightness);

        addValue(cSettings, ALLOW_ROTATION_KEY, allowRotation);

        addValue(cSettings, TOOLBAR_LANDSCAPE_KEY, toolbarInLandscape);

        addValue(cSettings, SHOW_HUD_ALWAYS_KEY, showHUDAlways);

        addValue(cSettings, TILT_TO_USE_COMPASS_KEY, useShake);

        addValue(cSettings, SCOPE_TYPE_KEY, scopeType);

        addValue(cSettings, SCOPE_MOUNT_TYPE_KEY, scopeMountType);

        addValue(cSettings, SCOPE_READOUT_RATE_KEY, scopeReadoutRate);

        addValue(cSettings, SCOPE_MOTION_RATE_KEY, scopeMotionRate);

        addValue(cSettings, SCOPE_FOCUSER_RATE_KEY, scopeFocusMotorRate);

        addValue(cSettings, SCOPE_FOCUSER_POSITION_KEY, scopeFocusMotorPosition);

        addValue(cSettings, SCOPE_FOCUSER_POSITION_MIN_KEY, scopeFocusMotorPositionMin);

        addValue(cSettings, SCOPE_FOCUSER_POSITION_MAX_KEY, scopeFocusMotorPositionMax);

        addValue(cSettings, SCOPE_RA_ENCODER_TICKS_KEY, scopeRAEncoderTicksPerRev);

        addValue(cSettings, SCOPE_DEC_ENCODER_TICKS_KEY, scopeDecEncoderTicksPerRev);

        addValue(cSettings, SCOPE_QUERY_ENCODER_TICKS_KEY, scopeQueryEncoderTicks);

        addValue(cSettings, SCOPE_COMM_IP_ADDRESS_KEY, scopeCommIPAddress);

        addValue(cSettings, SCOPE_COMM_PORT_NUM_KEY, scopeCommPortNum);

        addValue(cSettings, SCOPE_SEND_TIME_LOCATION_KEY, scopeSendTimeAndLocation);

        addValue(cSettings, SCOPE_TILT_TO_SLEW_KEY, scopeTiltToSlew);

        addValue(cSettings, SCOPE_REVERSE_NS_KEY, scopeReverseNS);

        addValue(cSettings, SCOPE_REVERSE_EW_KEY, scopeReverseEW);

        addValue(cSettings, SCOPE_SAVE_LOG_FILE_KEY, scopeSaveLogFile);

        addValue(cSettings, SCOPE_PARKED_KEY, scopeParked);

        addValue(cSettings, SCOPE_PARK_AZM_KEY, scopeParkAzm);

        addValue(cSettings, SCOPE_PARK_ALT_KEY, scopeParkAlt);

        addValue(cSettings, SCOPE_AUTO_DETECT_SKYFI_KEY, scopeAutoDetectSkyFi);

        addValue(cSettings, SCOPE_SKYFI_NAME_KEY, scopeSkyFiName);

        addValue(cSettings, SCOPE_COMM_METHOD_KEY, scopeCommMethod);

        addValue(cSettings, SCOPE_SKYQ_DHCP_CLIENT_KEY, scopeSkyQDHCPClient);

        addValue(cSettings, SCOPE_SKYQ_GATEWAY_KEY, scopeSkyQGateway);

        addValue(cSettings, SCOPE_SKYQ_IP_ADDDRESS_KEY, scopeSkyQIPAddress);

        addValue(cSettings, SCOPE_SKYQ_NET_MASK_KEY, scopeSkyQNetmask);

        addValue(cSettings, SCOPE_SKYQ_PASSPHRASE_KEY, scopeSkyQPassphrase);

        addValue(cSettings, SCOPE_SKYQ_SSID_KEY, scopeSkyQSSID);

        addValue(cSettings, SCOPE_SKYQ_USE_ACCESS_POINT_KEY, scopeSkyQUseAccessPoint);

        String securityMode;

        // Inverse of the read mapping: 1 gives the WEP label, 3 the WPA label, and any other value
        // the none label, which reads back as 0.
        if (1 == scopeSkyQSecurity) {
            securityMode = activity.getString(R.string.setaccess_wep);
        } else if (3 == scopeSkyQSecurity) {
            securityMode = activity.getString(R.string.setaccess_wpa);
        } else {
            securityMode = activity.getString(R.string.settings_none);
        }

        addValue(cSettings, SCOPE_SKYQ_SECURITY_KEY, securityMode);

        // legacy hack for CE/Evo settings
        if (getScopeCETrackingRate() == Telescope.kSettingsTrackingRateSidereal) {
            // Uses the same label set that readFromCSettings compares against, so each rate
            // survives a save and reload.
            addValue(cSettings, SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.sidereal));
        } else if (getScopeCETrackingRate() == Telescope.kSettingsTrackingRateSolar) {
            addValue(cSettings, SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.solar));
        } else if (getScopeCETrackingRate() == Telescope.kSettingsTrackingRateLunar) {
            addValue(cSettings, SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.lunar));
        } else {
            addValue(cSettings, SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.off));
        }

        addValue(cSettings, SCOPE_CE_TRACK_RA_ONLY_KEY, scopeCETrackRAOnly);

        addValue(cSettings, SCOPE_CE_SLEW_LIMIT_MIN_KEY, scopeCESlewLimitMin);

        addValue(cSettings, SCOPE_CE_SLEW_LIMIT_MAX_KEY, scopeCESlewLimitMax);

        addValue(cSettings, SCOPE_CE_TELESCOPE_MODEL_KEY, scopeCETelescopeModel);

        addValue(cSettings, SCOPE_CE_ALIGNMENT_TYPE_KEY, scopeCEAlignmentType);

        addValue(cSettings, SCOPE_CE_WEDGE_ALIGNMENT_KEY, scopeCEWedgeAlignment);

        addValue(cSettings, SCOPE_CE_CORD_WRAP_ENABLED_KEY, scopeCECordWrapEnabled);

        addValue(cSettings, SCOPE_CE_HIBERNATE_ENABLED_KEY, scopeCEHibernateEnabled);

        addValue(cSettings, SCOPE_CE_HOME_POSITON_RA_KEY, scopeCEHomePositionRA);

        addValue(cSettings, SCOPE_CE_HOME_POSITON_DEC_KEY, scopeCEHomePositionDec);

        addValue(cSettings, SCOPE_CE_CALREQUIRED_KEY, scopeCEStarSenseCalRequired);

        addValue(cSettings, SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY, scopeCEStarSenseWedgeEnabled);

        addValue(cSettings, SCOPE_CE_STARSENSE_USE_PRECISE_GOTO_KEY, scopeCEStarSenseUsePreciseGoto);

        addValue(cSettings, SCOPE_DRAW_TELRAD_KEY, scopeDrawTelrad);

        addValue(cSettings, SCOPE_CARDINAL_DIRECTIONS_KEY, scopeDrawCardinalDirections);

        addValue(cSettings, SCOPE_LABEL_FOVS_KEY, scopeLabelFOVs);

        addValue(cSettings, SCOPE_DRAW_CROSSHAIRS_KEY, scopeDrawCrosshairs);

        addValue(cSettings, SCOPE_DRAW_WHEN_DISCONNECTED_KEY, scopeDrawWhenDisconnected);

        addValue(cSettings, SCOPE_FIELD_ROTATION_KEY, scopeFieldRotation);

        addValue(cSettings, SCOPE_COORD_SYSTEM_KEY, scopeCoordSystem);

        addValue(cSettings, LAST_ANNOUNCEMENT_KEY, lastAnnouncement);

        addValue(cSettings, SETTINGS_SECTION_KEY, selectedSettingsSection);

        addValue(cSettings, SETTINGS_ROW_KEY, selectedSettingsRow);

        addValue(cSettings, TIME_FLOW_VISIBLE_KEY, timeFlowVisible);

        addValue(cSettings, TIME_FLOW_INDEX_KEY, timeFlowIndex);

        addValue(cSettings, TIME_FLOW_MULTIPLIER_KEY, timeFlowMultiplier);

        addValue(cSettings, TIME_FLOW_LOOP_AT_KEY, timeFlowLoopAtJD);

        addValue(cSettings, TIME_FLOW_LOOP_TO_KEY, timeFlowLoopToJD);

        addValue(cSettings, TIME_FLOW_SIGN_STARTUP_KEY, timeFlowSignStartup);

        addValue(cSettings, SCOPE_CONTROL_VISIBLE_KEY, scopeControlVisible);

        addValue(cSettings, SS_SAVE_DISPLAY_COORD_SYSTEM_KEY, ssSaveDisplayCoordSystem);
        addValue(cSettings, SS_SAVE_DISPLAY_FOV_KEY, ssSaveDisplayFOV);
        addValue(cSettings, SS_SAVE_DISPLAY_CENTER_LAT_KEY, ssSaveDisplayCenterLat);
        addValue(cSettings, SS_SAVE_DISPLAY_CENTER_LON_KEY, ssSaveDisplayCenterLon);
        addValue(cSettings, SS_SAVE_SHOW_PLANET_ORBITS_KEY, ssSaveShowPlanetOrbits);
        addValue(cSettings, SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY, ssSaveShowSelectedObjectPath);
        addValue(cSettings, SS_SAVE_SHOW_MOON_ORBITS_KEY, ssSaveShowMoonOrbits);
        addValue(cSettings, SS_SAVE_PLANET_MAG_LIMIT_KEY, ssSavePlanetMagnitudeLimit);
        addValue(cSettings, SS_SAVE_SHOW_CONSTELLATIONS_KEY, ssSaveShowConstellations);
        addValue(cSettings, SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY, ssSaveShowConstellationNames);
        addValue(cSettings, SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY, ssSaveShowDeepSkyObjects);
        addValue(cSettings, SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY, ssSaveShowDeepSkyImages);
        addValue(cSettings, SS_SAVE_SHOW_STAR_NAMES_KEY, ssSaveShowStarNames);
        addValue(cSettings, SS_SAVE_SHOW_ZENITH_KEY, ssSaveShowZenith);
        addValue(cSettings, SS_SAVE_SHOW_MERIDIAN_KEY, ssSaveShowMeridian);

        // Sort types are stored as their string names, the form readFromCSettings parses back.
        addValue(cSettings, Settings.TONIGHTS_BEST_SORT_KEY, ListSettingsFragment.stringForSortType(tonightsBestSort));
        addValue(cSettings, Settings.PLANETS_SORT_KEY, ListSettingsFragment.stringForSortType(planetsSort));
        addValue(cSettings, Settings.MOONS_SORT_KEY, ListSettingsFragment.stringForSortType(moonsSort));
        addValue(cSettings, Settings.ASTEROIDS_SORT_KEY, ListSettingsFragment.stringForSortType(asteroidsSort));
        addValue(cSettings, Settings.COMETS_SORT_KEY, ListSettingsFragment.stringForSortType(cometsSort));
        addValue(cSettings, Settings.SATELLITES_SORT_KEY, ListSettingsFragment.stringForSortType(satellitesSort));
        addValue(cSettings, Settings.NAMED_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(namedStarsSort));
        addValue(cSettings, Settings.BRIGHTEST_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(brightestStarsSort));
        addValue(cSettings, Settings.NEAREST_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(nearestStarsSort));
        addValue(cSettings, Settings.DOUBLE_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(doubleStarsSort));
        addValue(cSettings, Settings.VARIABLE_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(variableStarsSort));
        addValue(cSettings, Settings.DEEP_SKY_SORT_KEY, ListSettingsFragment.stringForSortType(deepSkySort));
        addValue(cSettings, Settings.MESSIER_SORT_KEY, ListSettingsFragment.stringForSortType(messierSort));
        addValue(cSettings, Settings.CALDWELL_SORT_KEY, ListSettingsFragment.stringForSortType(caldwellSort));
        addValue(cSettings, Settings.NGC_SORT_KEY, ListSettingsFragment.stringForSortType(ngcSort));
        addValue(cSettings, Settings.IC_SORT_KEY, ListSettingsFragment.stringForSortType(icSort));
        addValue(cSettings, Settings.CONSTELLATIONS_SORT_KEY, ListSettingsFragment.stringForSortType(constellationsSort));
        addValue(cSettings, Settings.ASTERISMS_SORT_KEY, ListSettingsFragment.stringForSortType(asterismsSort));
        addValue(cSettings, Settings.METEOR_SHOWERS_SORT_KEY, ListSettingsFragment.stringForSortType(meteorShowersSort));

        return cSettings;
    }

    public void saveToDefaults() {
        // Nothing is saved until the assets are downloaded.
        if (!SkySafariData.getInstance().assetsDownloaded()) {
            return;
        }

        // savingToDefaults is raised only for the duration of the write.
        savingToDefaults = true;

        File iniDir = Utility.savedSettingsDir();
        String fileName = guideSettings ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
        File file = new File(iniDir, fileName);
        saveToFile(file);

        savingToDefaults = false;
    }

    public void saveToFile(File file) {
        long cSettings = saveToCSettings();
        writeCSettingsToPath(cSettings, file.getAbsolutePath(), 0);
        destroyCSettings(cSettings);
        // The modification time is set explicitly to now after writing.
        Utility.setLastModifiedTime(file, System.currentTimeMillis());
    }

    public void setAllowRotation(boolean value) {
        allowRotation = value;
        if (skySafari != null) {
            skySafari.setupAllowRotation();
        }
    }

    public void setAmbientSound(String value) {
        ambientSound = value;
        // The sound starts or changes at once; under PLUTO_SAFARI only the name is stored.
        if (!CommonActivity.PLUTO_SAFARI) {
            AmbientSoundMgr.playAmbientSound(skySafari, value);
        }
    }

    public void setAsterismsSort(int sort) {
        asterismsSort = sort;
    }

    public void setAsteroidsSort(int sort) {
        asteroidsSort = sort;
    }

    public void setBrightestStarsSort(int sort) {
        brightestStarsSort = sort;
    }

    public void setCaldwellSort(int sort) {
        caldwellSort = sort;
    }

    public void setNGCSort(int sort) {
        ngcSort = sort;
    }

    public void setICSort(int sort) {
        icSort = sort;
    }

    public void setColorStyle(int appTheme) {
        colorStyle = appTheme;
        // When not connected only the field changes, and neither chart nor window colors are
        // touched.
        if (connected) {
            // Night vision overrides the app theme: kOnyxAppTheme (2) maps to chart theme 4 and
            // every other value to 3.
            if (SkySafariActivity.isNightVision()) {
                if (kOnyxAppTheme == appTheme) {
                    SkyChart.setColorTheme(4);
                } else {
                    SkyChart.setColorTheme(3);
                }
            } else {
                // Otherwise 0, 1 and 2 map to the chart theme of the same number; other values
                // leave the chart theme unchanged.
                if (appTheme == 0) {
                    SkyChart.setColorTheme(0);
                } else if (appTheme == 1) {
                    SkyChart.setColorTheme(1);
                } else if (appTheme == 2) {
                    SkyChart.setColorTheme(2);
                }
            }

            SkySafariActivity.setWindowTintColor(appTheme);

            if (skySafari != null) {
                skySafari.adjustUIForAppTheme();
            }
        }
    }

    public void setCometsSort(int sort) {
        cometsSort = sort;
    }

    public void setCompassLandscapeAlert(boolean value) {
        compassLandscapeAlert = value;
    }

    public void setConstellationsSort(int sort) {
        constellationsSort = sort;
    }

    public void setDeepSkySort(int sort) {
        deepSkySort = sort;
    }

    public void setDisplayCenterLat(float lat) {
        // Takes degrees and keeps the current centre longitude, which is already in radians.
        SkyChart.setChartCenter(SkyChart.getCenterLongitude(), AstroLib.DEG_TO_RAD(lat));
    }

    public void setDisplayCenterLon(float lon) {
        // Takes degrees and keeps the current centre latitude, which is already in radians.
        SkyChart.setChartCenter(AstroLib.DEG_TO_RAD(lon), SkyChart.getCenterLatitude());
    }

    public void setDoubleStarsSort(int sort) {
        doubleStarsSort = sort;
    }

    public void setFontScale(int scale) {

        fontScale = scale;

        // Sizes depend on device and scale: a phone at kFontScaleLarger gets small 18, medium 15
        // and labels 21, while a tablet at regular scale gets 16, 16 and 15.
        int smallSize;
        if (SkySafariActivity.isRunningOnTablet()) {
            smallSize = 16;
        } else {
            smallSize = 14;
        }

        int mediumSize;
        if (SkySafariActivity.isRunningOnTablet()) {
            mediumSize = 16;
        } else {
            mediumSize = 13;
        }

        int labelSize = 15;

        if (fontScale == kFontScaleLarge) {
            smallSize += 2;
            mediumSize += 1;
            labelSize = 18;
        } else if (fontScale == kFontScaleLarger) {
            smallSize += 4;
            mediumSize += 2;
            labelSize = 21;
        }

        // Chart label sizes are applied even without an activity.
        SkyChart.setPlanetNameSize(labelSize);
        SkyChart.setStarNameSize(labelSize);
        SkyChart.setDeepSkyNameSize(labelSize);
        SkyChart.setGridLabelSize(labelSize);
        SkyChart.setReferenceLabelSize(labelSize);

        if (skySafari != null) {
            skySafari.chartView.setNeedsDisplay();

            if (!CommonActivity.STARRY_NIGHT_EDU && !CommonActivity.PLUTO_SAFARI && !CommonActivity.SKY_BOX) {
                skySafari.centerCoordsLabel.setTextSize(smallSize);
                skySafari.fovLabel.setTextSize(smallSize);
                skySafari.fpsLabel.setTextSize(smallSize);
                skySafari.locationLabel.setTextSize(mediumSize);
                skySafari.dateTimeLabel.setTextSize(mediumSize);
                skySafari.statusInfoLabel.setTextSize(mediumSize);
            }
        }
    }


    public static void setGuideSettings(boolean value) {
        guideSettings = value;
    }

    public void setHomeOffsetDistance(double distance) {
        SkyChart.setHomeOffsetDistance(distance);
    }

    public void setHomeObjectID(SkyObjectID homeObjectID) {
        SkyChart.setHomeObjectID(homeObjectID);
    }

    public void setHomeOffsetLatitude(double offsetLatitude) {
        SkyChart.setHomeOffsetLatitude(offsetLatitude);
    }

    public void setHomeObjectLocked(boolean value) {
        SkyChart.setHomeObjectLocked(value);
    }

    public void setHomeOffsetLongitude(double offsetLongitude) {
        SkyChart.setHomeOffsetLongitude(offsetLongitude);
    }

    public void setLastAnnouncement(String announcement) {
        lastAnnouncement = announcement;
    }

    public void setLocationName(String name) {
        locationName = name;
    }

    public void setMessierSort(int sort) {
        messierSort = sort;
    }

    public void setMeteorShowersSort(int sort) {
        meteorShowersSort = sort;
    }

    public void setMoonsSort(int sort) {
        moonsSort = sort;
    }

    public void setNamedStarsSort(int sort) {
        namedStarsSort = sort;
    }

    public void setNearestStarsSort(int sort) {
        nearestStarsSort = sort;
    }

    public void setPlanetsSort(int sort) {
        planetsSort = sort;
    }

    public void setPreventAutoLock(boolean value) {
        preventAutoLock = value;
        // Also sets the activity's static keepScreenOn flag.
        SkySafariActivity.keepScreenOn = value;
    }

    public void setRealTime(boolean value) {
        realTime = value;
        if (skySafari != null) {
            // Turning real time on jumps the chart to the current UTC Julian date and starts the
            // update timer; turning it off stops the timer and keeps the chart's time.
            if (value) {
                double jd = AstroLib.AACurrentUTC();
                skySafari.setJulianDate(jd);
                skySafari.startUpdateTimer();
            } else {
                skySafari.stopUpdateTimer();
            }
        }
    }

    public void setSatellitesSort(int sort) {
        satellitesSort = sort;
    }

    public void setSavedSettingsDescription(String description) {
        savedSettingsDescription = description;
    }

    public void setSavedSettingsName(String name) {
        savedSettingsName = name;
    }

    public void setScopeAutoDetectSkyFi(boolean value) {
        scopeAutoDetectSkyFi = value;
    }

    public void setScopeCEAlignmentType(int type) {
        scopeCEAlignmentType = type;
    }

    public void setScopeCECordWrapEnabled(boolean scopeCECordWrapEnabled) {
        this.scopeCECordWrapEnabled = scopeCECordWrapEnabled;
    }

    public void setScopeCEHibernateEnabled(boolean scopeCEHibernateEnabled) {
        this.scopeCEHibernateEnabled = scopeCEHibernateEnabled;
    }

    public void setScopeCEHomePositionRA(float ra) {
        this.scopeCEHomePositionRA = ra;
    }

    public void setScopeCEHomePositionDec(float dec) {
        this.scopeCEHomePositionDec = dec;
    }

    public void setScopeCESlewLimitMax(int limit) {
        scopeCESlewLimitMax = limit;
    }

    public void setScopeCESlewLimitMin(int limit) {
        scopeCESlewLimitMin = limit;
    }

    public void setScopeCEStarSenseCalRequired(boolean scopeCECalRequired) {
        this.scopeCEStarSenseCalRequired = scopeCECalRequired;
    }

    public void setScopeCEStarSenseWedgeEnabled(boolean enabled) {
        this.scopeCEStarSenseWedgeEnabled = enabled;
    }

    public void setScopeCEStarSenseUsePreciseGoto(boolean enabled) {
        this.scopeCEStarSenseUsePreciseGoto = enabled;
    }

    public void setScopeCETelescopeModel(int scopeCETelescopeModel) {
        this.scopeCETelescopeModel = scopeCETelescopeModel;
    }

    public void setScopeCETrackingRate(int rate) {
        scopeCETrackingRate = rate;
    }

    public void setScopeCEWedgeAlignment(boolean scopeCEWedgeAlignment) {
        this.scopeCEWedgeAlignment = scopeCEWedgeAlignment;
    }

    public void setScopeCETrackRAOnly(boolean value) {
        scopeCETrackRAOnly = value;
    }

    public void setScopeCommAutoDetect(boolean scopeCommAutoDetect) {
        this.scopeCommAutoDetect = scopeCommAutoDetect;
    }

    public void setScopeCommIPAddress(String address) {
        scopeCommIPAddress = address;
    }

    public void setScopeCommKeepAlive(boolean scopeCommKeepAlive) {
        this.scopeCommKeepAlive = scopeCommKeepAlive;
    }

    public void setScopeCommMethod(int method) {
        scopeCommMethod = method;
    }

    public void setScopeCommPortNum(int num) {
        scopeCommPortNum = num;
    }

    public void setScopeControlVisible(boolean value) {
        scopeControlVisible = value;
    }

    public void setScopeCoordSystem(int system) {
        scopeCoordSystem = system;
        if (skySafari != null) {
            // Only these build flags notify the scope controller, and only when one exists.
            if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS || CommonActivity.SKY_PORTAL) {
                if (skySafari.scopeController != null) {
                    skySafari.scopeController.scopeCoordSystemChanged();
                }
            }
        }
    }

    public void setScopeDecEncoderTicksPerRev(int ticks) {
        scopeDecEncoderTicksPerRev = ticks;
    }

    public void setScopeDrawCardinalDirections(boolean value) {
        scopeDrawCardinalDirections = value;
        // Like the other overlay setters here, this always stores the field but pushes the value
        // to the engine only when connected.
        if (connected) {
            Telescope.setDrawCardinalDirections(value);
        }
    }

    public void setScopeDrawCrosshairs(boolean value) {
        scopeDrawCrosshairs = value;
        if (connected) {
            Telescope.setDrawCrosshairs(value);
        }
    }

    public void setScopeDrawTelrad(boolean value) {
        scopeDrawTelrad = value;
        if (connected) {
            SkyChart.setDrawTelrad(value);
        }
    }

    public void setScopeDrawWhenDisconnected(boolean value) {
        scopeDrawWhenDisconnected = value;
        if (connected) {
            SkyChart.setDrawTelescopeWhenDisconnected(value);
        }
    }

    public void setScopeFieldRotation(float rotation) {
        scopeFieldRotation = rotation;
        if (connected) {
            Telescope.setFieldRotation(rotation);
        }
    }

    public void setScopeLabelFOVs(boolean value) {
        scopeLabelFOVs = value;
        // Rebuilds every FOV overlay so its label is shown or hidden.
        if (connected) {
            applyFOVs();
        }
    }

    public void setScopeMotionRate(int rate) {
        scopeMotionRate = rate;
    }

    public void setScopeFocusMotorRate(int rate) {
        scopeFocusMotorRate = rate;
    }

    public void setScopeFocusMotorPosition(int position) {
        scopeFocusMotorPosition = position;
    }

    public void setScopeFocusMotorPositionMin(int position) {
        scopeFocusMotorPositionMin = position;
    }

    public void setScopeFocusMotorPositionMax(int position) {
        scopeFocusMotorPositionMax = position;
    }

    public void setScopeMountType(int type) {
        scopeMountType = type;
        // The engine is updated only while no telescope connection is open; otherwise only the
        // field changes.
        if (!Telescope.isTelescopeOpen()) {
            Telescope.setTelescopeMountType(scopeMountType);
        }
    }

    public void setScopeParkAlt(double alt) {
        scopeParkAlt = alt;
    }

    public void setScopeParkAzm(double azm) {
        scopeParkAzm = azm;
    }

    public void setScopeParked(boolean value) {
        scopeParked = value;
    }

    public void setScopeQueryEncoderTicks(boolean value) {
        scopeQueryEncoderTicks = value;
    }

    public void setScopeRAEncoderTicksPerRev(int ticks) {
        scopeRAEncoderTicksPerRev = ticks;
    }

    public void setScopeReadoutRate(int rate) {
        scopeReadoutRate = rate;
    }

    public void setScopeReverseEW(boolean value) {
        scopeReverseEW = value;
    }

    public void setScopeReverseNS(boolean value) {
        scopeReverseNS = value;
    }

    public void setScopeSaveLogFile(boolean value) {
        scopeSaveLogFile = value;
    }

    public void setScopeSendTimeAndLocation(boolean value) {
        scopeSendTimeAndLocation = value;
    }

    public void setScopeSkyFiName(String name) {
        scopeSkyFiName = name;
    }

    public void setScopeSkyQDHCPClient(boolean scopeSkyQDHCPClient) {
        this.scopeSkyQDHCPClient = scopeSkyQDHCPClient;
    }

    public void setScopeSkyQGateway(String scopeSkyQGateway) {
        this.scopeSkyQGateway = scopeSkyQGateway;
    }

    public void setScopeSkyQIPAddress(String scopeSkyQIPAddress) {
        this.scopeSkyQIPAddress = scopeSkyQIPAddress;
    }

    public void setScopeSkyQNetmask(String scopeSkyQNetmask) {
        this.scopeSkyQNetmask = scopeSkyQNetmask;
    }

    public void setScopeSkyQPassphrase(String scopeSkyQPassphrase) {
        this.scopeSkyQPassphrase = scopeSkyQPassphrase;
    }

    public void setScopeSkyQSecurity(int scopeSkyQSecurity) {
        this.scopeSkyQSecurity = scopeSkyQSecurity;
    }

    public void setScopeSkyQSSID(String scopeSkyQSSID) {
        this.scopeSkyQSSID = scopeSkyQSSID;
    }

    public void setScopeSkyQUseAccessPoint(boolean scopeSkyQUseAccessPoint) {
        this.scopeSkyQUseAccessPoint = scopeSkyQUseAccessPoint;
    }

    public void setScopeTiltToSlew(boolean value) {
        // Notifies the scope controller only when the value actually changes.
        if (value != scopeTiltToSlew) {
            scopeTiltToSlew = value;
            if (skySafari.scopeController != null) {
                skySafari.scopeController.tiltToSlewChanged();
            }
        }
    }

    public void setScopeType(int type) {
        scopeType = type;
        // The connect view is adjusted whether or not a telescope is open; the engine type changes
        // only while it is closed.
        if (skySafari != null) {
            skySafari.adjustScopeConnectView();
        }
        if (!Telescope.isTelescopeOpen()) {
            Telescope.setTelescopeType(scopeType);
        }
    }

    public void setScreenBrightness(float value) {
        screenBrightness = value;
    }

    public void setSelectedSettingsRow(int selectedSettingsRow) {
        this.selectedSettingsRow = selectedSettingsRow;
    }

    public void setSelectedSettingsSection(int selectedSettingsSection) {
        this.selectedSettingsSection = selectedSettingsSection;
    }

    public void setShowAnimation(boolean value) {
        showAnimation = value;
    }

    public void setShowFPS(boolean value) {
        showFPS = value;
    }

    public void setShowHUDAlways(boolean value) {
        showHUDAlways = value;
        if (skySafari != null) {
            // Shows or hides the HUD indicator immediately.
            skySafari.showHUDIndicator(value);
        }
    }

    public void setSoundEffects(boolean value) {
        soundEffects = value;
    }

    public void setSsSaveDisplayCenterLat(double ssSaveDisplayCenterLat) {
        this.ssSaveDisplayCenterLat = ssSaveDisplayCenterLat;
    }

    public void setSsSaveDisplayCenterLon(double ssSaveDisplayCenterLon) {
        this.ssSaveDisplayCenterLon = ssSaveDisplayCenterLon;
    }

    public void setSsSaveDisplayCoordSystem(int ssSaveDisplayCoordSystem) {
        this.ssSaveDisplayCoordSystem = ssSaveDisplayCoordSystem;
    }

    public void setSsSaveDisplayFOV(double ssSaveDisplayFOV) {
        this.ssSaveDisplayFOV = ssSaveDisplayFOV;
    }

    public void setSsSavePlanetMagnitudeLimit(float ssSavePlanetMagnitudeLimit) {
        this.ssSavePlanetMagnitudeLimit = ssSavePlanetMagnitudeLimit;
    }

    public void setSsSaveShowConstellationNames(boolean ssSaveShowConstellationNames) {
        this.ssSaveShowConstellationNames = ssSaveShowConstellationNames;
    }

    public void setSsSaveShowConstellations(boolean ssSaveShowConstellations) {
        this.ssSaveShowConstellations = ssSaveShowConstellations;
    }

    public void setSsSaveShowDeepSkyImages(boolean ssSaveShowDeepSkyImages) {
        this.ssSaveShowDeepSkyImages = ssSaveShowDeepSkyImages;
    }

    public void setSsSaveShowDeepSkyObjects(boolean ssSaveShowDeepSkyObjects) {
        this.ssSaveShowDeepSkyObjects = ssSaveShowDeepSkyObjects;
    }

    public void setSsSaveShowMeridian(boolean ssSaveShowMeridian) {
        this.ssSaveShowMeridian = ssSaveShowMeridian;
    }

    public void setSsSaveShowMoonOrbits(boolean ssSaveShowMoonOrbits) {
        this.ssSaveShowMoonOrbits = ssSaveShowMoonOrbits;
    }

    public void setSsSaveShowPlanetOrbits(boolean ssSaveShowPlanetOrbits) {
        this.ssSaveShowPlanetOrbits = ssSaveShowPlanetOrbits;
    }

    public void setSsSaveShowSelectedObjectPath(boolean ssSaveShowSelectedObjectPath) {
        this.ssSaveShowSelectedObjectPath = ssSaveShowSelectedObjectPath;
    }

    public void setSsSaveShowStarNames(boolean ssSaveShowStarNames) {
        this.ssSaveShowStarNames = ssSaveShowStarNames;
    }

    public void setSsSaveShowZenith(boolean ssSaveShowZenith) {
        this.ssSaveShowZenith = ssSaveShowZenith;
    }

    public void setTiltForCompass(boolean tilt) {
        useShake = tilt;
    }

    public void setTimeFlowIndex(int index) {
        timeFlowIndex = index;
    }

    public void setTimeFlowLoopAtJD(double timeFlowLoopAt) {
        timeFlowLoopAtJD = timeFlowLoopAt;
    }

    public void setTimeFlowLoopToJD(double timeFlowLoopTo) {
        timeFlowLoopToJD = timeFlowLoopTo;
    }

    public void setTimeFlowMultiplier(float timeFlowMultiplier) {
        this.timeFlowMultiplier = timeFlowMultiplier;
    }

    public void setTimeFlowSignStartup(int timeFlowSign) {
        timeFlowSignStartup = timeFlowSign;
    }

    public void setTimeFlowVisible(boolean value) {
        timeFlowVisible = value;
    }

    public void setTonightsBestSort(int sort) {
        tonightsBestSort = sort;
    }

    public void setToolbarInLandscape(boolean value) {
        toolbarInLandscape = value;
    }

    public void setUseCompass(boolean compass) {
        useCompass = compass;
    }

    public void setVariableStarsSort(int sort) {
        variableStarsSort = sort;
    }

    public void swapSSSettings() {
        // Swap the current chart settings with the saved solar system settings.
        int cs = SkyChart.getCoordinates();
        // Each pair reads the chart value, puts the saved value on the chart and stores the old
        // chart value, so a second call restores the original state.
        SkyChart.setCoordinates(getSsSaveDisplayCoordSystem());
        setSsSaveDisplayCoordSystem(cs);

        // The saved field is in degrees and the chart's in radians, e.g. a chart angle of about
        // 1.571 rad is stored as 90.
        float fov = (float) AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle());
        SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(getSsSaveDisplayFOV()));
        setSsSaveDisplayFOV(fov);

        boolean showOrbits = SkyChart.getDrawPlanetOrbits();
        SkyChart.setDrawPlanetOrbits(isSsSaveShowPlanetOrbits());
        setSsSaveShowPlanetOrbits(showOrbits);

        boolean drawSelObjectPath = SkyChart.getDrawSelectedObjectPath();
        SkyChart.setDrawSelectedObjectPath(isSsSaveShowSelectedObjectPath());
        setSsSaveShowSelectedObjectPath(drawSelObjectPath);

        boolean showMoonOrbits = SkyChart.getDrawMoonOrbits();
        SkyChart.setDrawMoonOrbits(isSsSaveShowMoonOrbits());
        setSsSaveShowMoonOrbits(showMoonOrbits);

        double limMag = SkyChart.getSolarSystemMagnitudeLimit();
        SkyChart.setSolarSystemMagnitudeLimit(getSsSavePlanetMagnitudeLimit());
        // The magnitude limit narrows from double to float when stored.
        setSsSavePlanetMagnitudeLimit((float) limMag);

        boolean starNames = SkyChart.getDrawStarLabels();
        SkyChart.setDrawStarLabels(isSsSaveShowStarNames());
        setSsSaveShowStarNames(starNames);

        boolean showConstellations = SkyChart.getDrawConstellations();
        SkyChart.setDrawConstellations(isSsSaveShowConstellations());
        setSsSaveShowConstellations(showConstellations);

        boolean showConstellationNames = SkyChart.getDrawConstellationLabels();
        SkyChart.setDrawConstellationLabels(isSsSaveShowConstellationNames());
        setSsSaveShowConstellationNames(showConstellationNames);

        boolean showDeepSkyObjects = SkyChart.getDrawDeepSkyObjects();
        SkyChart.setDrawDeepSkyObjects(isSsSaveShowDeepSkyObjects());
        setSsSaveShowDeepSkyObjects(showDeepSkyObjects);

        boolean showDeepSkyImages = SkyChart.getDrawDeepSkyImages();
        SkyChart.setDrawDeepSkyImages(isSsSaveShowDeepSkyImages());
        setSsSaveShowDeepSkyImages(showDeepSkyImages);

        boolean showZenithNadir = SkyChart.getDrawZenithNadir();
        SkyChart.setDrawZenithNadir(isSsSaveShowZenith());
        setSsSaveShowZenith(showZenithNadir);

        boolean showMeridian = SkyChart.getDrawMeridianLine();
        SkyChart.setDrawMeridianLine(isSsSaveShowMeridian());
        setSsSaveShowMeridian(showMeridian);

    }

    private void updateLocation(boolean initialStartup) {
        // if user has Current Location, then update to current position
        if (initialStartup && (locationName == null || locationName.equals(Settings.gpsLocationName()))) {
            // Called without initialStartup, so a fix younger than 10 minutes is reused instead of
            // starting a new request.
            getCurrentLocation(skySafari);
            return;
        }

        // Otherwise the chart's loaded location is announced to the activity as it is.
        skySafari.locationChanged();
    }

    public void updateUIAfterReadingSettings(boolean initialStartup) {
        // Without an activity there is no UI, so the loaded values stay only in the fields and the
        // chart.
        if (skySafari == null) {
            return;
        }

        // Time flow is stopped before location and time are refreshed; it is restarted below only
        // if timeFlowSignStartup is non-zero.
        skySafari.timeFlowStop();

        updateLocation(initialStartup);

        skySafari.timeDateChanged();

        if (!CommonActivity.SKY_BOX) {
            skySafari.fpsLabel.setVisibility(isShowFPS() ? View.VISIBLE : View.GONE);
            skySafari.showHUDIndicator(isShowHUDAlways() || skySafari.compassOn);
            skySafari.updateHUD();
        }

        // A loop needs both ends; when both are non-zero the chart starts at the loop-to date.
        if (timeFlowLoopAtJD != 0 && timeFlowLoopToJD != 0) {
            skySafari.setJulianDate(timeFlowLoopToJD);
        }

        if (!CommonActivity.SKY_BOX) {
            skySafari.timeFlowSign = timeFlowSignStartup;
            skySafari.adjustTimeFlowUnits();
            skySafari.adjustTimeFlowBtns();
        }

        if (timeFlowSignStartup == 0) {
            skySafari.timeFlowStop();
        } else {
            // Real time is cleared through the field, not setRealTime, so the update timer is not
            // touched here.
            realTime = false;
            skySafari.timeFlowStart();
        }

        if (!CommonActivity.SKY_BOX) {
            // Restores panel visibility: time flow takes precedence over scope control, and when
            // neither should show, whichever one is open is closed, time flow first.
            if (isTimeFlowVisible()) {
                if (skySafari.timeFlowView.getVisibility() == View.INVISIBLE) {
                    skySafari.toggleTimeFlow(false);
                }
            } else if (isScopeControlVisible()) {
                if (skySafari.scopeControlView.getVisibility() == View.INVISIBLE) {
                    skySafari.toggleScopeControl(false);
                }
            } else {
                if (skySafari.timeFlowView.getVisibility() != View.INVISIBLE) {
                    skySafari.toggleTimeFlow(false);
                } else if (skySafari.scopeControlView.getVisibility() != View.INVISIBLE) {
                    skySafari.toggleScopeControl(false);
                }
            }
            // The animation step comes from the stored time-flow index.
            SkyChart.setAnimationTimeStep(skySafari.timeFlowAmt(getTimeFlowIndex()));

            skySafari.showHUDIndicator(isShowHUDAlways());
            skySafari.adjustButtonVisibility();

            SkyChart.measureFromSelectedObject(false);
        }

        // Forces the chart to recompute after all these changes.
        SkyChart.setNeedsComputation(true);
    }

//========================================================================

    private void useLocation(Location newLocation) {
        // Null and any fix with exactly 0 longitude or 0 latitude are ignored, which also drops
        // the empty Location used on failure.
        if (newLocation == null || newLocation.getLongitude() == 0.0 || newLocation.getLatitude() == 0.0) {
            Log.i(TAG, "Ignoring null location");
            return;
        }

        Log.i(TAG, "Using location" + newLocation.toString());

        // A usable fix cancels the pending timeout, ending retries for this request.
        if (getLocationTimer != null) {
            getLocationTimer.removeCallbacks(getLocationTimerTask);
        }

        // The raw offset excludes daylight saving; e.g. -5 h is -18000000 ms, giving -0.2083 days
        // for the chart and -5.0 hours for a picked UserLocation.
        double offset = TimeZone.getDefault().getRawOffset();
        double timeZone = offset / 86400000.0;

        // When a picker listener is set it receives the fix and the chart is left untouched.
        if (locationPickedListener != null) {
            UserLocation location = new UserLocation();
            location.locationName = Settings.gpsLocationName();
            location.latitude = newLocation.getLatitude();
            location.longitude = newLocation.getLongitude();
            location.altitude = newLocation.getAltitude();
            location.timeZone = timeZone * 24.0;

            locationPickedListener.locationPicked(location);
        } else {
            if (CommonActivity.SKY_WEEK ||
                    (skySafari != null && skySafari.skyWeekMode)) {
                // in alt-az coordinates (2), keep the local time when the time zone changes
                if (SkyChart.getCoordinates() == kHorizon && timeZone != SkyChart.getTimeZone()) {
                    // Shifts the Julian date by the old zone minus the new one, in days: moving
                    // from +1 h (0.0417) to -5 h (-0.2083) adds 0.25 days.
                    SkyChart.setJulianDate(SkyChart.getJulianDate() + SkyChart.getTimeZone() - timeZone);
                }
            }

            // Latitude and longitude are converted from degrees to radians; altitude is passed
            // unchanged.
            SkyChart.setLocation(AstroLib.DEG_TO_RAD(newLocation.getLongitude()), AstroLib.DEG_TO_RAD(newLocation.getLatitude()), newLocation.getAltitude());

            // Magnetic declination for this place and the current time, converted to radians, is
            // handed to the activity's sensor fusion.
            GeomagneticField geomagneticField = new GeomagneticField((float) newLocation.getLatitude(), (float) newLocation.getLongitude(), (float) newLocation.getAltitude(), System.currentTimeMillis());
            float declination = geomagneticField.getDeclination();
            skySafari.sensorFusion.setMagneticDeclination(AstroLib.DEG_TO_RAD(declination));
            // Marks the location as coming from the device.
            setLocationName(Settings.gpsLocationName());
            // The time zone is set only after the date shift above, which needed the old zone.
            SkyChart.setTimeZone(timeZone);

            SkyChart.setNeedsComputation(true);

            if (skySafari != null) {
                skySafari.locationChanged();
            }
        }
    }}
