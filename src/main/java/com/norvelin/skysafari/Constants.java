/*
 * Shared compile-time constants for the sky-chart app, covering unit conversions, epochs and time
 * lengths, and the integer codes and string keys that other classes compare against or look up.
 * Interface fields are implicitly public, static and final, so any class can read them by name,
 * and a class that implements the interface can use them unqualified. Several groups use one
 * numbering split across separate blocks, and some names share a value, so a code should be read
 * together with the group it is compared against.
 */
package com.norvelin.skysafari;

public interface Constants {

    //Constants: Astro Values
    double RAD_PER_DEG = 0.017453292519943295;
    double HALF_PI = 1.5707963267948966;
    double THREE_HALVES_PI = 4.71238898038469;
    double TWO_PI = 6.283185307179586;
    double DEG_PER_RAD = 57.29577951308232;
    double ARCMIN_PER_RAD = 3437.7467707849396;
    double HOUR_PER_RAD = 3.819718634205488;
    double RAD_PER_HOUR = 0.2617993877991494;
    double RAD_PER_ARCSEC = 4.84813681109536e-06;
    double RAD_PER_ARCMIN = 0.0002908882086657216;
    /**
     * A parsec is the distance at which 1 AU spans one arcsecond, so parsecs per AU equals radians
     * per arcsecond, and AU_PER_PC is its reciprocal.
     */
    double PC_PER_AU = RAD_PER_ARCSEC;
    double PC_PER_LY = 0.30660139522020313;
    double ARCSEC_PER_RAD = 206264.80624709636;
    double AU_PER_PC = 206264.80624709636;
    /**
     * Equals KM_PER_LIGHT_DAY / KM_PER_AU, which is 2.5902068e10 / 149597870, about 173.14;
     * LIGHT_DAY_PER_AU is the reciprocal.
     */
    double AU_PER_LIGHT_DAY = 173.14463348442058;
    double KM_PER_AU = 149597870.0;
    /**
     * Equals KM_PER_AU / KM_PER_EARTH_RADII, which is 149597870 / 6378.14, about 23454.78.
     */
    double EARTH_RADII_PER_AU = 23454.779920164812;
    double KM_PER_EARTH_RADII = 6378.14;
    double AU_PER_SOLAR_RADII = 0.004652;
    double KM_PER_SOLAR_RADII = 695500;
    double LY_PER_PC = 3.261563761905889;
    double KM_PER_LIGHT_SEC = 299792.458;
    /**
     * Equals KM_PER_LIGHT_SEC times SEC_PER_DAY, which is 299792.458 * 86400 = 25,902,068,371.2.
     */
    double KM_PER_LIGHT_DAY = 2.5902068371199997E10;
    /**
     * Equals AU_PER_PC times KM_PER_AU, about 3.0857e13; LY_PER_PC and PC_PER_LY are reciprocals
     * of each other.
     */
    double KM_PER_PC = 3.085677567052831E13;
    double KM_PER_LY = 9.460730472580799E12;
    double LIGHT_DAY_PER_AU = 0.005775518304412128;

    /**
     * Reference epochs expressed as Julian day numbers, so they can be subtracted directly from
     * other Julian dates.
     */
    double J2000 = 2451545.0;
    double B1950 = 2433282.423;
    double B1900 = 2415020.31352;

    double SEC_PER_DAY = 86400.0;
    double MIN_PER_DAY = 1440.0;
    double DAY_PER_JYEAR = 365.25;
    double DAY_PER_BYEAR = 365.242198781;
    /**
     * Evaluates to 365.25 * 86400 = 31,557,600 seconds; SEC_PER_BYEAR is likewise DAY_PER_BYEAR *
     * 86400.
     */
    double SEC_PER_JYEAR = DAY_PER_JYEAR * SEC_PER_DAY;
    double SEC_PER_BYEAR = 3.1556925974678E07;
    double DAY_PER_LUNAR_YEAR = 354.37199999999996;
    double DAY_PER_SIDEREAL_YEAR = 365.256363004;
    double DAY_PER_SIDEREAL_MONTH = 27.321661;
    double DAY_PER_SYNODIC_MONTH = 29.531;
    double DAY_PER_SAROS = 6585.322;
    double DAY_PER_SIDEREAL_DAY = 0.99726957;
    /**
     * The reciprocal of DAY_PER_SIDEREAL_DAY: 1 / 0.99726957 is about 1.0027379.
     */
    double SIDEREAL_PER_SOLAR = 1.00273790934;

    int kMaxPlanetMagnitude = 25;
    int kDefaultFontSize = 15;

    //Time
    short kTransit = 0;
    /**
     * The three event codes are -1, 0 and 1, which puts rise before transit before set when the
     * codes are ordered numerically.
     */
    short kRise = -1;
    short kSet = 1;

    //Configuration App Theme Constants
    int kClassicAppTheme = 1;
    /**
     * App theme codes start at 1, so 0 is not one of them.
     */
    int kOnyxAppTheme = 2;
    int kNightVisionAppTheme = 3;

    String APP_THEME_KEY = "AppTheme";

    //Telescope: Rates
    int TEL_GUIDE_RATE = 1;
    int TEL_CENTER_RATE = 2;
    int TEL_FIND_RATE = 3;
    int TEL_SLEW_RATE = 4;

    int kFundamental = 0;

    //Dates
    String kDaySlashMonthSlashYearStr = "%a %d/%m/%Y BC";
    String kMonthSlashDaySlashYearStr = "%a %m/%d/%Y BC";
    String kMonthDayCommaYearStr = "%a %b %d, %Y BC";
    String kYearSlashDaySlashMonthStr = "%a %Y/%d/%m BC";
    String kYearSlashMonthSlashDayStr = "%a %Y/%m/%d BC";
    String kYearCommaMonthDayStr = "%a %Y, %b %d BC";

    //Drag Scrolling
    int kFastScrollItemCount = 100;

    //Color Modes
    int kColorTrueColor = 0; //Default or "normal" mode
    /**
     * The color mode codes and the foreground/background pairs declared further down form one
     * numbering from 0 to 4, so the scattered groups never reuse a value.
     */
    int kColorMonochrome = 1;
    int kColorInverseMonochrome = 2;

    int kTrueColor = 0;

    //Red on Black Color Mode
    int kWhiteOnBlack = 1;
    int kRedOnBlack = 3;

    //Time Utilities
    int kWithHemi = 8;
    /**
     * These are single-bit flags meant to be ORed together; for example kWithMins | kWithSecs is
     * 3, and adding kWithSign gives 7.
     */
    int kWithSign = 4;
    int kWithMins = 2;
    int kWithSecs = 1;


    //Inverse Monochrome Color Mode
    int kBlackOnWhite = 2;
    int kBlackOnRed = 4;

    //SkyChartUtility Chart Perspectives
    int kChartPerspectiveSky = 1;
    int kChartPerspectiveOrbit = 2;
    int kChartPerspectiveSatellite = 3;
    int kChartPerspectiveGroundTrack = 4;

    //SkyChartUtility Sky Perspectives
    int kEquatorial = 1;
    int kHorizon = 2;
    int kEcliptic = 3;
    int kGalactic = 4;

    //SkyChartUtility Horizon Types
    int kHorizonNone = 0;
    int kHorizonTransparent = 1;
    int kHorizonTranslucent = 2;
    int kHorizonOpaque = 3;
    int kHorizonTextured = 4;

    //Chart Types
    int kOrthographic = 2;
    /**
     * The chart-type codes are not declared in numeric order, and kElliptical (6) is listed last.
     */
    int kGnomonic = 1;
    int kStereographic = 3;
    int kEquidistant = 4;
    int kMercator = 5;
    int kPlanetographic = 5;
    int kSinusoidal = 7;
    int kStereomonic = 8;
    int kElliptical = 6;

    //Constellation Display Modes
    int kConstellationNone = 0;
    int kConstellationTraditionalLines = 1;
    int kConstellationModernLines = 2;
    int kConstellationMythicalFigures = 3;
    int kConstellationIAUBounds = 4;

    //Milky Way Display Modes
    int kMilkyWayNone = 0;
    int kMilkyWayFramed = 1;
    int kMilkyWayFilled = 2;
    int kMilkyWayRealistic = 3;
    int kMilkyWayHAlphaFinkbeiner = 4;
    int kMilkyWayInfrared2MASS = 5;
    int kMilkyWayInfraredWISE = 6;
    int kMilkyWayInfraredIRAS = 7;
    int kMilkyWayMicrowaveCMBPlanck = 8;
    int kMilkyWayRadioHaslam = 9;
    int kMilkyWayRadioLAB = 10;
    int kMilkyWayXRayROSAT = 11;
    int kMilkyWayGammaRayFermi = 12;

    //Star Luminosity Classes
    int LUMINOSITY_CLASS_IA0 = 1;
    int LUMINOSITY_CLASS_IA = 2;
    int LUMINOSITY_CLASS_IAB = 3;
    int LUMINOSITY_CLASS_IB = 4;
    int LUMINOSITY_CLASS_II = 5;
    int LUMINOSITY_CLASS_III = 6;
    int LUMINOSITY_CLASS_IV = 7;
    int LUMINOSITY_CLASS_V = 8;
    int LUMINOSITY_CLASS_VI = 9;
    int LUMINOSITY_CLASS_VII = 10;

    //Time Flow - TimeFlowSpeed
    int kTimeFlowYears = 0;
    /**
     * The time-flow step codes run from 0 to 12, and the real-time multiple uses 100 so it stays
     * clear of that range.
     */
    int kTimeFlowMonths = 1;
    int kTimeFlowDays = 2;
    int kTimeFlowHours = 3;
    int kTimeFlowMinutes = 4;
    int kTimeFlowSeconds = 5;
    int kTimeFlowSiderealDays = 6;
    int kTimeFlowSiderealMonths = 7;
    int kTimeFlowSynodicMonths = 8;
    int kTimeFlowLunarYears = 9;
    int kTimeFlowJulianYears = 10;
    int kTimeFlowSiderealYears = 11;
    int kTimeFlowSaros = 12;
    int kTimeFlowXRealTime = 100;


    //Accurate Altitudes for home locations near a planets surface
    double kMaxElevationToBeConsideredNearHomePlanetSurface = 9999.0;

    //In-app product IDs
    String kOrbitModeLiteProductID = "com.norvelin.skysafari5.orbit_mode";
    /**
     * Store SKU strings. CosmosCollectionFragment repeats the bundle string literally instead of
     * referencing kCosmosCollectionLiteProductID, so a change here does not reach it.
     */
    String kGalaxyViewLiteProductID = "com.norvelin.skysafari5.galaxyview";
    String kCosmosCollectionLiteProductID = "com.norvelin.skysafari5.cosmosbundle";

    String kGalaxyViewPlusProductID = "com.norvelin.skysafari6plus.galaxyview";
    String kApolloMissionsPlusProductID = "com.norvelin.skysafari6plus.apollo_missions";

    String kPronunciationLiteProductID = "com.norvelin.skysafari5.pronunciation";
    String kCelestronAudioLiteProductID = "com.norvelin.skysafari5.celestronaudio";

    String kGAIAProProductID = "com.norvelin.skysafari6pro.ucac5_extension";
    String kHRDiagramProProductID = "com.norvelin.skysafari6pro.hr_diagram";
    String kHRDiagramPlusProductID = "com.norvelin.skysafari6plus.hr_diagram";

    String kApolloMissionsLiteProductID = "com.norvelin.skysafari6lite.apollo_missions";
    String kApolloMissionsProProductID = "com.norvelin.skysafari6pro.apollo_missions";

    String kPGCProProductID = "com.norvelin.skysafari6pro.pgc_extension";

    // USER LOCATION
    String USER_LOCATION_KEY = "UserLocation";
    String USER_LOCATION_NAME_KEY = "UserLocationName";
    String USER_LOCATION_LAT_KEY = "UserLocationLatitude";
    String USER_LOCATION_LON_KEY = "UserLocationLongitude";
    String USER_LOCATION_ALT_KEY = "UserLocationAltitude";
    String USER_LOCATION_TIMEZONE_KEY = "UserLocationTimezone";

    // ALARMS
    String ALARM_MESSAGE_KEY = "com.norvelin.satellitesafari.AlarmMessage";
    String ALARM_JD_KEY = "com.norvelin.satellitesafari.AlarmJD";
    String ALARM_WARNING_AMT_KEY = "com.norvelin.satellitesafari.AlarmWarningAmt";

    //NOTIFICATIONS
    String NOTIFICATION_INDEX_KEY = "com.norvelin.skysafari.NotificationIndex";
    String NOTIFICATION_TITLE_KEY = "com.norvelin.skysafari.NotificationTitle";
    String NOTIFICATION_BODY_KEY = "com.norvelin.skysafari.NotificationBody";
    String NOTIFICATION_NAME_KEY = "com.norvelin.skysafari.NotificationName";
    String NOTIFICATION_CATNUM_KEY = "com.norvelin.skysafari.NotificationCatNum";
    String NOTIFICATION_REGION_KEY = "com.norvelin.skysafari.NotificationRegion";
    String NOTIFICATION_FILE_KEY = "com.norvelin.skysafari.NotificationFile";
    String NOTIFICATION_IS_SAT_KEY = "com.norvelin.skysafari.NotificationIsSatellite";

    String SHOW_PLANET_NOTIFICATIONS_KEY = "ShowPlanetNotifications";
    String SHOW_SATELLITE_NOTIFICATIONS_KEY = "ShowSatelliteNotifications";

    // Notifications
    String DO_NOT_DISTURB_ON_KEY = "DoNotDisturb";
    String DO_NOT_DISTURB_START_HOUR_KEY = "DoNotDisturbStartHour";
    String DO_NOT_DISTURB_START_MINUTE_KEY = "DoNotDisturbStartMinute";
    String DO_NOT_DISTURB_END_HOUR_KEY = "DoNotDisturbEndHour";
    String DO_NOT_DISTURB_END_MINUTE_KEY = "DoNotDisturbEndMinute";

    String TOOLBAR_CUSTOMIZATION_KEY = "ToolbarCustomization";

    // SATELLITE TYPES
    int kNewSats = 1;
    /**
     * The satellite type codes are grouped by tens, with kUserSats at 69 sitting apart from the
     * rest.
     */
    int kUserSats = 69;
    int kSpaceStationSats = 2;
    int kVisualSats = 3;
    int kWeatherSats = 10;
    int kNOAASats = 11;
    int kGOESSats = 12;
    int kEarthResourceSats = 13;
    int kSearchAndRescueSats = 14;
    int kDisasterMonitoringSats = 15;
    int kTDRSSats = 16;
    int kGeostationarySats = 20;
    int kIntelsatSats = 21;
    int kGorizontSats = 22;
    int kRadugaSats = 23;
    int kMolniyaSats = 24;
    int kIridiumSats = 25;
    int kOrbcommSats = 26;
    int kGlobalstarSats = 27;
    int kAmateurRadioSats = 28;
    int kExperimentalCommSats = 29;
    int kOtherCommSats = 30;
    int kGPSSats = 40;
    int kGlonassSats = 41;
    int kGalileoSats = 42;
    int kSBASSats = 43;
    int kNNSSSats = 44;
    int kMussonSats = 45;
    int kScienceSats = 50;
    int kGeodeticSats = 51;
    int kEngineeringSats = 52;
    int kEducationSats = 53;
    int kMilitarySats = 60;
    int kRadarSats = 61;
    int kCubeSats = 62;
    int kElysiumSats = 68;

    /**
     * The array follows list order rather than numeric order, so kUserSats comes last even though
     * 69 is the largest value. kElysiumSats is not included in it.
     */
    int[] allSatTypes = {
        kNewSats,
        kSpaceStationSats,
        kVisualSats,
        kWeatherSats,
        kNOAASats,
        kGOESSats,
        kEarthResourceSats,
        kSearchAndRescueSats,
        kDisasterMonitoringSats,
        kTDRSSats,
        kGeostationarySats,
        kIntelsatSats,
        kGorizontSats,
        kRadugaSats,
        kMolniyaSats,
        kIridiumSats,
        kOrbcommSats,
        kGlobalstarSats,
        kAmateurRadioSats,
        kExperimentalCommSats,
        kOtherCommSats,
        kGPSSats,
        kGlonassSats,
        kGalileoSats,
        kSBASSats,
        kNNSSSats,
        kMussonSats,
        kScienceSats,
        kGeodeticSats,
        kEngineeringSats,
        kEducationSats,
        kMilitarySats,
        kRadarSats,
        kCubeSats,
        kUserSats
    };

    int kHRPropertyColor = 0;
    /**
     * Two names share each of the values 0, 1 and 2, so the value alone cannot tell which property
     * of a pair is meant.
     */
    int kHRPropertyAbsoluteMag = 0;
    int kHRPropertyTemperature = 1;
    int kHRPropertyVisualMag = 1;
    int kHRPropertySpectrum = 2;
    int kHRPropertyLuminosity = 2;

    public static final String k12HourTimeStr = "%I:%M %p";
    public static final String k12HourTimeWithSecsStr = "%I:%M:%S %p";
    public static final String k24HourTimeStr = "%H:%M";
    public static final String k24HourTimeWithSecsStr = "%H:%M:%S";

    public static final int AA_DLST_NONE = 0;
    /**
     * Daylight-saving rule codes: 0 means no shift and -1 means a shift that is always applied.
     * The region codes cluster by tens.
     */
    public static final int AA_DLST_ALWAYS = -1;
    public static final int AA_DLST_USA_CANADA = 1;
    public static final int AA_DLST_MEXICO = 2;
    public static final int AA_DLST_BRAZIL = 10;
    public static final int AA_DLST_CHILE = 11;
    public static final int AA_DLST_EUROPE = 20;
    public static final int AA_DLST_RUSSIA = 21;
    public static final int AA_DLST_AUSTRALIA = 30;
    public static final int AA_DLST_NEW_ZEALAND = 31;

    public static final double PI = 3.141592653589793;

}
