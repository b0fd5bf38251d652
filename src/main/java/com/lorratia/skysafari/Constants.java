/*
 * Shared compile-time constants: strftime-style time and date patterns, angle, distance and time
 * conversion factors, and reference epochs. It also holds sort key names paired with numeric sort
 * codes, and integer option codes for chart perspective, themes, color styles, satellite
 * categories, map layers, time steps, daylight-saving rules, projections, coordinate systems and
 * slew rates. Fields in an interface are implicitly public static final, and classes implement it,
 * as CommonActivity does, to use the names unqualified.
 */
package com.lorratia.skysafari;

public interface Constants {
	
    static final String k12HourTimeStr = "%I:%M %p";
	static final String k24HourTimeStr = "%H:%M";
	static final String k12HourTimeWithSecsStr = "%I:%M:%S %p";
	static final String k24HourTimeWithSecsStr = "%H:%M:%S";

	/**
	 * Every date pattern starts with the weekday and ends with a literal " BC". They differ only
	 * in the order of month, day and year and in their separators.
	 */
	static final String kMonthSlashDaySlashYearStr = "%a %m/%d/%Y BC";	// %a is short day-of-week name (e.g., Sun, Mon, Tue, etc.)
	static final String kMonthDayCommaYearStr = "%a %b %d, %Y BC";		// %b is short month name (e.g., Jan, Feb, Mar, etc.)
	static final String kYearSlashMonthSlashDayStr = "%a %Y/%m/%d BC";
	static final String kYearSlashDaySlashMonthStr = "%a %Y/%d/%m BC";
	static final String kYearCommaMonthDayStr = "%a %Y, %b %d BC";
	static final String kDaySlashMonthSlashYearStr = "%a %d/%m/%Y BC";
	
	/**
	 * Multiply an angle in radians by a *_PER_RAD factor to get that unit, or divide by it to go
	 * back. For example, 1 rad × DEG_PER_RAD ≈ 57.2958°, and 6 × RAD_PER_HOUR = π/2.
	 */
	final static double PI = Math.PI;
	final static double TWO_PI = 2.0 * Math.PI; 
	final static double HALF_PI = Math.PI / 2.0;
	final static double THREE_HALVES_PI = 3.0 * Math.PI / 2.0;
	final static double DEG_PER_RAD = 180.0 / Math.PI;
	final static double HOUR_PER_RAD = 12.0 / Math.PI;
	final static double ARCMIN_PER_RAD = 180.0 * 60.0 / Math.PI;
	/**
	 * 648000 is 180 × 3600, the number of arcseconds in π radians, so this is about 206264.8.
	 */
	final static double ARCSEC_PER_RAD = 648000.0 / Math.PI;
	final static double RAD_PER_HOUR = Math.PI / 12.0;
	final static double RAD_PER_DEG = Math.PI / 180.0;
	final static double RAD_PER_ARCMIN = Math.PI / (180.0 * 60.0);
	final static double RAD_PER_ARCSEC = Math.PI / 648000.0;

	// Length units
	final static double KM_PER_AU = 1.4959787E8;
	final static double KM_PER_EARTH_RADII = 6378.14;
	final static double AU_PER_SOLAR_RADII = 4.652E-3;
	final static double KM_PER_SOLAR_RADII = 695500;
	/**
	 * This equals KM_PER_LIGHT_SEC × 86400 × 365.25: 299792.458 × 86400 = 2.5902068e10
	 * (KM_PER_LIGHT_DAY), and × 365.25 ≈ 9.4607e12.
	 */
	final static double KM_PER_LY = 9.460730472580799E12;
	final static double KM_PER_LIGHT_SEC = 299792.458;
	final static double EARTH_RADII_PER_AU = 23454.779920164812;
	/**
	 * Numerically the same as ARCSEC_PER_RAD, about 206264.8. PC_PER_AU is its reciprocal, and
	 * KM_PER_PC ≈ KM_PER_AU × this value.
	 */
	final static double AU_PER_PC = 3600.0 * 180.0 / Math.PI;	 // Definition
	final static double KM_PER_PC = 3.085677567052831E13;
	final static double KM_PER_LIGHT_DAY = 2.5902068371199997E10;
	/**
	 * AU_PER_LIGHT_DAY = KM_PER_LIGHT_DAY / KM_PER_AU ≈ 173.14, and LIGHT_DAY_PER_AU is its
	 * reciprocal, about 0.0057755.
	 */
	final static double AU_PER_LIGHT_DAY = 173.14463348442058;
	/**
	 * LY_PER_PC = KM_PER_PC / KM_PER_LY ≈ 3.2616, and PC_PER_LY is its reciprocal, about 0.3066.
	 */
	final static double LY_PER_PC = 3.261563761905889;
	final static double LIGHT_DAY_PER_AU = 0.005775518304412128;
	final static double PC_PER_AU = 4.84813681109536e-06;
	final static double PC_PER_LY = 0.30660139522020313;

	// Julian dates
	final static double B1900 = 2415020.31352;
	final static double B1950 = 2433282.423;
	/**
	 * Epochs are given as Julian Dates, so subtracting them gives days. For example, (jd − J2000)
	 * / DAY_PER_JYEAR is the number of Julian years since J2000.
	 */
	final static double J2000 = 2451545.0;

	// Convert between Julian years and Julian days
	final static double DAY_PER_JYEAR    = 365.25; // exactly by IAU definition
	/**
	 * Equals DAY_PER_JYEAR × SEC_PER_DAY = 365.25 × 86400 = 31,557,600.
	 */
	final static double SEC_PER_JYEAR    = 3.15576E7;

	// Convert between Besselian years and Julian days
	final static double DAY_PER_BYEAR = 365.242198781;
	/**
	 * Equals DAY_PER_BYEAR × 86400 ≈ 31,556,925.97.
	 */
	final static double SEC_PER_BYEAR = 3.1556925974678E7;

	// Days per sidereal year
	final static double DAY_PER_SIDEREAL_YEAR = 365.256363004;

	// Convert between calendar days and Julian days
	final static double SEC_PER_DAY = 86400.0;
	final static double MIN_PER_DAY = 1440.0;

	/********* Convenience ***********/ 
	final static double DAY_PER_SYNODIC_MONTH = 29.531;
	final static double DAY_PER_SIDEREAL_DAY = 0.99726957;
	/**
	 * Equals 12 × DAY_PER_SYNODIC_MONTH = 12 × 29.531 = 354.372.
	 */
	final static double DAY_PER_LUNAR_YEAR = 354.37199999999996;
	final static double DAY_PER_SIDEREAL_MONTH = 27.321661;

	/**
	 * Roughly the reciprocal of DAY_PER_SIDEREAL_DAY: 1 / 0.99726957 ≈ 1.0027379.
	 */
	final static double SIDEREAL_PER_SOLAR = 1.00273790934;

	final static double DAY_PER_SAROS = 6585.322;

	// miscellaneous strings
	final static String RA_KEY = "Right Ascension";
	final static String DEC_KEY = "Declination";
	final static String NAME_KEY = "Proper Name";
	final static String CATNUM_KEY = "Catalog Number";
	final static String CATNUM_NAME_KEY = "Number then Name";
	final static String MAG_KEY = "Visual Magnitude";
	final static String DISTANCE_KEY = "Distance";
	final static String CONST_KEY = "Constellation";
	final static String AZM_KEY = "Azimuth";
	final static String ALT_KEY = "Altitude";
	final static String DATE_KEY = "Date";
	final static String RISE_KEY = "Rise Time";
	final static String TRANSIT_KEY = "Transit Time";
	final static String SET_KEY = "Set Time";

	/**
	 * sortKeys and sortTypes are parallel arrays of 14 entries each, and the name at index i maps
	 * to the code at index i. For example, TRANSIT_KEY at index 7 maps to 13 and SET_KEY at index
	 * 8 maps to 12. The codes don't follow array order, so any edit to one array must be matched
	 * at the same index in the other.
	 */
	final static String[] sortKeys =
		{NAME_KEY, CATNUM_KEY, CATNUM_NAME_KEY, MAG_KEY,
		DISTANCE_KEY, CONST_KEY, RISE_KEY, TRANSIT_KEY, SET_KEY, 
		RA_KEY, DEC_KEY, AZM_KEY, ALT_KEY, DATE_KEY};
	final static int[] sortTypes = 
		{1, 2, 3, 4, 5, 10, 11, 13, 12, 6, 7, 8, 9, 14};
	
	static final String ALARM_JD_KEY = "com.lorratia.satellitesafari.AlarmJD";
	static final String ALARM_MESSAGE_KEY = "com.lorratia.satellitesafari.AlarmMessage";
	static final String ALARM_WARNING_AMT_KEY = "com.lorratia.satellitesafari.AlarmWarningAmt";
	
	/**
	 * Same value as kColorTrueColor.
	 */
	static final int kTrueColor = 0;
	
	static final int kMaxPlanetMagnitude = 25;
	
	// Chart perspective options
	static final int kChartPerspectiveSky = 1;
	static final int kChartPerspectiveOrbit = 2;
	static final int kChartPerspectiveSatellite = 3;
	static final int kChartPerspectiveGroundTrack = 4;

	// App themes
	static final int kClassicAppTheme = 1;
	/**
	 * Used by CommonActivity as the default theme when no preference or activity is available.
	 */
	static final int kOnyxAppTheme = 2;
	static final int kNightVisionAppTheme = 3;

	// Color styles
	static final int kColorTrueColor = 0;
	/**
	 * CommonActivity gives both monochrome styles a white tint, whatever the app theme.
	 */
	static final int kColorMonochrome = 1;
	static final int kColorInverseMonochrome = 2;

	// Rise, transit and set events
	static final short kRise = -1;
	/**
	 * Stored as short values ordered -1, 0, 1, matching the order of the events in time.
	 */
	static final short kTransit = 0;
	static final short kSet = 1;

	// Satellite types
	static final int kNewSats = 1;
	/**
	 * Satellite category codes are grouped in blocks of ten: 1–3, 10–16, 20–30, 40–45, 50–53 and
	 * 60–62, with 68–69 at the end.
	 */
	static final int kSpaceStationSats = 2;
	static final int kVisualSats = 3;
	static final int kWeatherSats = 10;
	static final int kNOAASats = 11;
	static final int kGOESSats = 12;
	static final int kEarthResourceSats = 13;
	static final int kSearchAndRescueSats = 14;
	static final int kDisasterMonitoringSats = 15;
	static final int kTDRSSats = 16;
	static final int kGeostationarySats = 20;
	static final int kIntelsatSats = 21;
	static final int kGorizontSats = 22;
	static final int kRadugaSats = 23;
	static final int kMolniyaSats = 24;
	static final int kIridiumSats = 25;
	static final int kOrbcommSats = 26;
	static final int kGlobalstarSats = 27;
	static final int kAmateurRadioSats = 28;
	static final int kExperimentalCommSats = 29;
	static final int kOtherCommSats = 30;
	static final int kGPSSats = 40;
	static final int kGlonassSats = 41;
	static final int kGalileoSats = 42;
	static final int kSBASSats = 43;
	static final int kNNSSSats = 44;
	static final int kMussonSats = 45;
	static final int kScienceSats = 50;
	static final int kGeodeticSats = 51;
	static final int kEngineeringSats = 52;
	static final int kEducationSats = 53;
	static final int kMilitarySats = 60;
	static final int kRadarSats = 61;
	static final int kCubeSats = 62;
	static final int kElysiumSats = 68;
	static final int kUserSats = 69;

	/**
	 * Holds 35 codes in ascending order: every satellite code above except kElysiumSats (68).
	 */
	static final int[] allSatTypes = {kNewSats, kSpaceStationSats, kVisualSats, kWeatherSats, kNOAASats, kGOESSats, kEarthResourceSats,
		kSearchAndRescueSats, kDisasterMonitoringSats, kTDRSSats, kGeostationarySats, kIntelsatSats, kGorizontSats, kRadugaSats,
		kMolniyaSats, kIridiumSats, kOrbcommSats, kGlobalstarSats, kAmateurRadioSats, kExperimentalCommSats, kOtherCommSats, kGPSSats,
		kGlonassSats, kGalileoSats, kSBASSats, kNNSSSats, kMussonSats, kScienceSats, kGeodeticSats, kEngineeringSats, kEducationSats,
		kMilitarySats, kRadarSats, kCubeSats, kUserSats};

	// Constellation type options
	static final int kConstellationNone = 0;
	/**
	 * In the constellation, horizon and Milky Way option sets, 0 means the layer is off and higher
	 * numbers select a style.
	 */
	static final int kConstellationTraditionalLines = 1;
	static final int kConstellationModernLines = 2;
	static final int kConstellationMythicalFigures = 3;
	static final int kConstellationIAUBounds = 4;
	
	// Horizon type options
	static final int kHorizonNone = 0;
	static final int kHorizonTransparent = 1;
	static final int kHorizonTranslucent = 2;
	static final int kHorizonOpaque = 3;
	static final int kHorizonTextured = 4;
	
	// Milky Way type options
	static final int kMilkyWayNone = 0;
	static final int kMilkyWayFramed = 1;
	static final int kMilkyWayFilled = 2;
	static final int kMilkyWayRealistic = 3;
	static final int kMilkyWayHAlphaFinkbeiner = 4;
	static final int kMilkyWayInfrared2MASS = 5;
	static final int kMilkyWayInfraredWISE = 6;
	static final int kMilkyWayInfraredIRAS = 7;
	static final int kMilkyWayMicrowaveCMBPlanck = 8;
	static final int kMilkyWayRadioHaslam = 9;
	static final int kMilkyWayRadioLAB = 10;
	static final int kMilkyWayXRayROSAT = 11;
	static final int kMilkyWayGammaRayFermi = 12;
	
	// Get time interval type options
	static final int kTimeFlowYears = 0;
	/**
	 * Time-step codes run from 0 to 12 with no gaps.
	 */
	static final int kTimeFlowMonths = 1;
	static final int kTimeFlowDays = 2;
	static final int kTimeFlowHours = 3;
	static final int kTimeFlowMinutes = 4;
	static final int kTimeFlowSeconds = 5;
	static final int kTimeFlowSiderealDays = 6;
	static final int kTimeFlowSiderealMonths = 7;
	static final int kTimeFlowSynodicMonths = 8;
	static final int kTimeFlowLunarYears = 9;
	static final int kTimeFlowJulianYears = 10;
	static final int kTimeFlowSiderealYears = 11;
	static final int kTimeFlowSaros = 12;
	
	// Retrieve custom text color options
	static final int kBlackOnWhite = 2;
	/**
	 * The numbers don't follow declaration order: kWhiteOnBlack is 1 and kBlackOnWhite is 2.
	 */
	static final int kWhiteOnBlack = 1;
	static final int kRedOnBlack = 3;
	static final int kBlackOnRed = 4;

	// Daylight saving time rule numbers
	static final int AA_DLST_USA_CANADA = 1;
	/**
	 * In the daylight-saving rules, 0 means no DST and -1 means DST always applies; the regional
	 * rules are grouped by tens (1–2, 10–11, 20–21, 30–31).
	 */
	static final int AA_DLST_BRAZIL = 10;
	static final int AA_DLST_CHILE = 11;
	static final int AA_DLST_MEXICO = 2;
	static final int AA_DLST_EUROPE = 20;
	static final int AA_DLST_RUSSIA = 21;
	static final int AA_DLST_NONE = 0;
	static final int AA_DLST_ALWAYS = -1;
	static final int AA_DLST_AUSTRALIA = 30;
	static final int AA_DLST_NEW_ZEALAND = 31;

	// Orthographic
	static final int kOrthographic = 2; 
	// Linear (gnomonic)
	static final int kGnomonic = 1;  
	// Stereographic
	static final int kStereographic = 3;
	// Equidistant
	static final int kEquidistant = 4;
	// Mercator -projection
	static final int kMercator = 5;
	// Elliptical
	static final int kElliptical = 6;
	// Sinusoidal 
	static final int kSinusoidal = 7;
	// Stereomonic
	static final int kStereomonic = 8;
	// Planetographic
	static final int kPlanetographic = 5;

	//
	// Coordinate systems (EQ = equatorial coordinates, etc.)
	//
	static final int kFundamental = 0;
	/**
	 * Coordinate system codes run from 0 to 4.
	 */
	static final int kEquatorial = 1;
	static final int kHorizon = 2;
	static final int kEcliptic = 3;
	static final int kGalactic = 4;

	//
	// Telescope slew rates
	//
	static final int TEL_GUIDE_RATE = 1;
	/**
	 * Slew rate codes run from 1 to 4, in the order declared.
	 */
	static final int TEL_CENTER_RATE = 2;
	static final int TEL_FIND_RATE = 3;	
	static final int TEL_SLEW_RATE = 4;	

	// Coordinate formatting flags
	final static int kWithHemi = 8;
	/**
	 * Each formatting flag is a distinct power of two, so they combine with | and are tested with
	 * &. For example, kWithMins | kWithSecs | kWithSign = 7.
	 */
	final static int kWithSign = 4;
	final static int kWithSecs = 1;
	final static int kWithMins = 2;
}
