/*
 * Declares the Java side of a native telescope bridge: every method is a static native entry
 * point, and the rest are integer constants. The class has no instance fields and no Java state,
 * so all behaviour, and anything remembered between calls, lives in native code. Results that are
 * not single values come back through the Mutable holder arguments, which the caller allocates
 * before the call. The constants fall into separate groups (errors, directions, network modes,
 * focuser values, alignment states, and vendor-specific states), and several groups reuse the same
 * small numbers.
 */
package com.norvelin.skysafari;

import com.norvelin.skysafari.scope.CEVOScopeStatus;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;

/**
 * Telescope C++ interface routines
 *
 */
public class Telescope
{
    /**
     * Zero is the only non-failure code in this group.
     */
    public static final int TEL_NO_ERROR	            = 0;

    /**
     * Failure codes count down from -1 to -26 with no gaps, so among these constants any value
     * below zero marks a failure.
     */
    public static final int TEL_PARAM_ERROR		          = -1;
    public static final int TEL_FILE_CREATE_ERROR	      = -2;
    public static final int TEL_FILE_OPEN_ERROR	          = -3;
    public static final int TEL_FILE_READ_ERROR	          = -4;
    public static final int TEL_FILE_WRITE_ERROR	      = -5;
    public static final int TEL_THREAD_CREATE_ERROR	      = -6;
    public static final int TEL_SERIAL_OPEN_ERROR	      = -7;
    public static final int TEL_SERIAL_READ_ERROR	      = -8;
    public static final int TEL_SERIAL_WRITE_ERROR	      = -9;
    public static final int TEL_SOCKET_OPEN_ERROR	      = -10;
    public static final int TEL_SOCKET_READ_ERROR	      = -11;
    public static final int TEL_SOCKET_WRITE_ERROR		  = -12;
    public static final int TEL_TIMEOUT_ERROR		      = -13;
    public static final int TEL_DATA_ERROR		          = -14;
    public static final int TEL_SERIAL_CONTROL_ERROR	  = -15;
    public static final int TEL_CLOSE_ERROR		          = -16;
    public static final int TEL_BUSY_ERROR		          = -17;
    public static final int TEL_UNIMPLEMENTED_ERROR	  = -18;
    public static final int TEL_BELOW_HORIZON_ERROR	      = -19;
    public static final int TEL_UNREACHABLE_ERROR		  = -20;
    /**
     * Vendor-specific failures continue the same negative sequence as the generic TEL_ codes, so a
     * Meade or Celestron code never equals a generic one.
     */
    public static final int MEADE_RA_ERROR		          = -21;
    public static final int MEADE_DEC_ERROR		          = -22;
    public static final int CELESTRON_TRACKRATE_ERROR	  = -23;
    /**
     * The alignment failures take the last three slots, -24 to -26.
     */
    public static final int TEL_ALIGN_TOO_CLOSE_ERROR	  = -24;
    public static final int TEL_ALIGN_TOO_FAR_ERROR	      = -25;
    public static final int TEL_ALIGN_RMS_ERROR	          = -26;

    /**
     * Directions are powers of two, so they can be combined bitwise; for example, north plus east
     * is 1 | 4 = 5, and both bits can be tested back out. Zero means no direction.
     */
    public static final int TEL_NO_DIRECTION	                = 0;
    public static final int TEL_NORTH_DIRECTION                 = 1;
    public static final int TEL_SOUTH_DIRECTION                 = 2;
    public static final int TEL_EAST_DIRECTION                  = 4;
    public static final int TEL_WEST_DIRECTION                  = 8;

    /**
     * The two DHCP modes are just off (0) and client (1).
     */
    public static final int SKYQLINK_DHCP_OFF                = 0;
    public static final int SKYQLINK_DHCP_CLIENT                = 1;

    /**
     * Security values are 0, 1 and 3, and 2 is not assigned, so code that range-checks or iterates
     * these must not assume they are contiguous.
     */
    public static final int SKYQLINK_NO_SECURITY                = 0;
    public static final int SKYQLINK_WEP_SECURITY               = 1;
    public static final int SKYQLINK_WPA_SECURITY               = 3;

    /**
     * The default focuser range is 0 to 60000. FOCUSER_POSITION_UNKNOWN is -1, below that range,
     * so it can't be mistaken for a real position.
     */
    public static final int FOCUSER_POSITION_DEFAULT_MIN        = 0;
    public static final int FOCUSER_POSITION_DEFAULT_MAX        = 60000;
    public static final int FOCUSER_POSITION_UNKNOWN            = -1;

    /**
     * Move directions are 0 for none, 1 for out and 2 for in. Unlike the telescope directions,
     * these are not bit flags.
     */
    public static final int FOCUSER_MOVE_NONE                   = 0;
    public static final int FOCUSER_MOVE_OUT                    = 1;
    public static final int FOCUSER_MOVE_IN                     = 2;

    /**
     * Rate 0 means stopped; 1 to 3 are rate steps. celestronAuxFocuserMove takes its rate as a
     * short, so these int constants need a cast there, as in (short)FOCUSER_RATE_2.
     */
    public static final int FOCUSER_RATE_STOPPED                = 0;
    public static final int FOCUSER_RATE_1                      = 1;
    public static final int FOCUSER_RATE_2                      = 2;
    public static final int FOCUSER_RATE_3                      = 3;

    /**
     * Alignment progress codes run from 3 to 16 without gaps; no code from 0 to 2 is defined in
     * this group.
     */
    public static final int kAlignInProgress      	            = 3;
    public static final int kAlignDone		                = 4;
    public static final int kAlignFailed         	            = 5;
    public static final int kAlignAddManualReference            = 6;
    public static final int kAlignAddManualReferenceDone        = 7;
    public static final int kAlignAddManualReferenceFailed      = 8;
    public static final int kAlignAddReferenceInit	            = 9;
    public static final int kAlignAddReference     	            = 10;
    public static final int kAlignAddReferenceDone           	= 11;
    public static final int kAlignAddReferenceFailed        	= 12;
    public static final int kAlignCalibrateInit            		= 13;
    public static final int kAlignCalibrate	     	            = 14;
    public static final int kAlignCalibrateDone             	= 15;
    public static final int kAlignError                      	= 16;


    /**
     * Paired start and finish calls for the native layer. The start call returns a long and the
     * finish call returns nothing.
     */
    public static native long nativeTelescopeInit();
    public static native void nativeTelescopeDone();

    /**
     * Opening takes one connection string.
     */
    public static native int  openTelescope(String connectString);
    public static native int  closeTelescope();

    public static native int  setTracking(boolean onoff);
    public static native void hibernatePrepare(boolean onoff);
    public static native int  homeAstroPhysicsGTOCP4();
    public static native int  testAstroPhysicsGTOCP();
    public static native int isAstroPhysicsGTOCP4Initialized();
    public static native int isAstroPhysicsGTOCPEncoder();
    public static native int initAstrophysicsGTOCP4(int flipState);
    public static native int parkAstrophysicsGTOCP4(int parkPosition);
    public static native void hibernateCancelWakeUp();
    public static native boolean hibernateCheckWakeUp();
    public static native int setTakahashiTime(double mjd, double gmtOffset);
    public static native int setTakahashiLatitude(double latitude);
    public static native int setSiTechLatitude(double latitude);
    public static native int setMeadeHighPrecisionMode(boolean hiprec);
    public static native int unparkAndTrackAstrophysicsGTOCP4();

    /**
     * The motion rate is a plain int, and the direction for moveTelescope uses the TEL_*_DIRECTION
     * values.
     */
    public static native int setMotionRate(int rate);

    public static native int moveTelescope(int direction, boolean stop);
    public static native int stopTelescope();
    public static native int alignTelescope(double ra, double dec);

    /**
     * ra and dec are holder objects that the call writes into, so both must be allocated by the
     * caller. The int return is separate from the coordinates.
     */
    public static native int readTelescope(MutableDouble ra, MutableDouble dec);
    public static native int slewTelescope(double ra, double dec);

    /**
     * setTimeAndLocation passes date, zone, DST flag and position in one call, while setJulianDate
     * passes only the date.
     */
    public static native void setJulianDate(double mjd);
    public static native void setTimeAndLocation(double mjd, double timezone,
                                          boolean enableDST,
                                          double longitude, double latitude);

    public static native int loadCelestronUserSettings(UserSettings uc);
    public static native int storeCelestronUserSettings(UserSettings uc);
    public static native int getTelescopeConfiguration(TelescopeConfig tc);

    /**
     * A generic setter comes first, then Celestron and Meade variants. The Celestron ones take no
     * time zone for position, and the Meade date call takes no DST flag.
     */
    public static native void setLonLatZone(double longitude, double latitude, double timezone);
    public static native int  setCelestronLonLat(double longitude, double latitude);
    public static native int  setMeadeLonLatZone(double longitude, double latitude, double timezone);
    public static native int  setCelestronDateTimeZone(double jdate, double juliant, boolean enableDST);
    public static native int  setMeadeDateTimeZone(double jdate, double juliant);

    /**
     * Both auto-detect calls return a String rather than a status code. Only the SkyFi variant
     * takes a base address string as input.
     */
    public static native String autoDetectSkyFi(String baseAddressString);
    public static native String autoDetectSkyQLink();

    public static native void getCEVOTelescopeStatus(CEVOScopeStatus status);
    /**
     * All three arguments are output holders.
     */
    public static native void Nxp_GetTruePae(MutableDouble ra, MutableDouble dec, MutableDouble angle);
    public static native void Nxp_RotateToZeroPae();
    public static native void celestronAuxAlignInit();
    public static native boolean celestronAuxEqInitStartPosition();
    public static native boolean celestronAuxIsAligned();
    public static native boolean celestronAuxStarSenseAlignInit();
    public static native boolean celestronAuxStarSenseAlignManualInit();
    public static native boolean celestronAuxStarSenseAlignReStart();
    public static native void celestronAuxStarSenseAlignAddManual();
    public static native void celestronAuxStarSenseAlignAdd();

    /**
     * Two float and two int holders, one boolean and one int holder are all outputs alongside the
     * int return, so all six must be non-null objects.
     */
    public static native int  celestronAuxStarSenseAutoGuiderGetGuidingStatus(MutableFloat ra, MutableFloat dec, MutableInt errorRa, MutableInt errorDec, MutableBoolean guiding, MutableInt status);
    public static native boolean celestronAuxStarSenseAutoGuiderIsGuiding();
    public static native boolean celestronAuxStarSenseAutoGuiderHasCalibration();
    public static native void celestronAuxStarSenseAutoGuiderSetGuidingScope(boolean state);

    public static native boolean celestronAuxStarSenseIsSensing();

    /**
     * Calibration takes a point as two floats, named as canvas coordinates.
     */
    public static native void celestronAuxStarSenseCalibrate(float canvasX, float canvasY);
    public static native void celestronAuxStarSenseCalibrateDone();
    public static native void celestronAuxStarSenseAlignContinue();
    public static native void celestronAuxStarSenseAlignComplete();

    /**
     * Connection settings are passed together in one call: device type, baud rate, location as
     * floats and the clock flags.
     */
    public static native int celestronOnConnect(boolean checkForCEVO, int deviceType, int baudRate, boolean doTraining, float lat, float lon, boolean is24Hour, boolean isDST, boolean takeClockFromPhone);

    public static native void celestronAuxCancel();

    public static native int celestronAuxMoveToSwitches();

    /**
     * Axis positions are read into double holders, but a goto takes floats, so values read and
     * sent back are narrowed to float precision.
     */
    public static native int celestronAuxAxisPositionGet(MutableDouble retAxis1,
                                                  MutableDouble retAxis2);
    public static native int celestronAuxAxisPositionGoto(float axis1Degrees,
                                                  float axis2Degrees);

    public static native void celestronAuxStarSensePreciseGotoEnable(boolean enable);

    /**
     * The focuser min and max come back through two int holders; FOCUSER_POSITION_DEFAULT_MIN and
     * FOCUSER_POSITION_DEFAULT_MAX above give a default pair.
     */
    public static native int celestronAuxFocuserGetMinMaxPositions(MutableInt retMin,
                                                            MutableInt retMax);
    public static native boolean celestronAuxFocuserIsConnected();


    public static native int celestronAuxFocuserGetCalibrationPercentage(MutableInt retPercentage);
    public static native boolean celestronAuxFocuserIsCalibrating();
    public static native boolean celestronAuxFocuserIsMoveToOver();
    public static native boolean celestronAuxFocuserIsCalibrated();
    public static native int celestronAuxFocuserStartCalibration();
    public static native int celestronAuxFocuserStopCalibration();
    public static native int celestronAuxFocuserGetPosition(MutableInt retPosition);
    /**
     * direction uses the FOCUSER_MOVE_ values and rate uses the FOCUSER_RATE_ values cast to
     * short.
     */
    public static native int celestronAuxFocuserMove(int direction,
                                              short rate);
    public static native int celestronAuxFocuserMoveToPosition(int position);
    public static native int celestronAuxFocuserUpdate();

    /**
     * Returns a boolean and also writes a direction into retDirection, which takes FOCUSER_MOVE_
     * values.
     */
    public static native boolean celestronAuxFocuserIsMoving(MutableInt retDirection);

    /**
     * Drawing flags come as getter and setter pairs, except cardinal directions, which have only a
     * setter here.
     */
    public static native boolean getDrawCrosshairs();
    public static native void setDrawCrosshairs(boolean visible);
    public static native boolean getDrawTargetMarker();
    public static native void setDrawTargetMarker(boolean visible);

    public static native void setDrawCardinalDirections(boolean visible);

    public static native String getCelestronAuxMatchedStarNames();

    public static native void keepAlive(boolean enabled);

    public static native boolean isTelescopeOpen();

    /**
     * The type is exchanged as an int in both directions.
     */
    public static native int getTelescopeType();

    public static native void setTelescopeType(int telescopeType);

    public static native void setTelescopeMountType(int mountType);

    public static native void setTelescopeIPAddress(long ipAddress);

    public static native void setTelescopePort(int port);

    public static native void setTelescopeReadRate(int rate);

    public static native double getTelescopeRA();

    public static native double getTelescopeDec();

    /**
     * Capability queries each return a boolean, with one query per feature.
     */
    public static native boolean isPushMount();

    public static native boolean doesSlew();

    public static native boolean doesAlign();

    public static native boolean doesTime();

    public static native boolean doesFocusMotor();

    public static native boolean doesMove();

    /**
     * Takes local sidereal time and latitude as inputs, and writes altitude and azimuth into the
     * holders.
     */
    public static native void fundamental2Horizon(double lst, double latitude, MutableDouble altitude, MutableDouble azimuth);

    public static native boolean isTelescopeSlewing();

    /**
     * The access point settings are read into a SkyQLinkAPConfig object, and written back as
     * separate strings plus two ints.
     */
    public static native int examineSkyQLinkAPMode(SkyQLinkAPConfig config);

    public static native int configureSkyQLinkAPMode(String ssid, String password,
                                              String ipAddr, String gateway,
                                              String subnet, int securityMode, int autoIP);

    /**
     * A field is set by index, with two size pairs and a label; getTelescopeFieldWidth reads back
     * by the same index.
     */
    public static native void setTelescopeField(int index, float width, float height, float fwidth, float fheight, String label);

    public static native int getEncoderAlignmentStarCount();

    /**
     * The getters return int while the setters take long, so a value outside int range can be
     * passed in but not read back unchanged through these getters.
     */
    public static native int getAltEncoderStepsPerRev();

    public static native int getAzmEncoderStepsPerRev();

    public static native void setAltEncoderStepsPerRev(long stepsPerRev);

    public static native void setAzmEncoderStepsPerRev(long stepsPerRev);

    /**
     * The centroid comes back through two int holders, together with an int result.
     */
    public static native int getStarSenseCalibratedCentroid(MutableInt camX, MutableInt camY);

    /**
     * Five int holders carry the status and the frame counters, with nothing returned.
     */
    public static native void getStarSenseAlignStatus(MutableInt status,
                                               MutableInt framesAnalyzed,
                                               MutableInt framesPassed,
                                               MutableInt framesFailed,
                                               MutableInt framesFailedConsecutive);

    public static native int getStarSenseLastError();

    /**
     * Alignment data is written to and read from a named file; both calls return an int.
     */
    public static native int writeCelestronAuxAlignment(String filename);

    public static native int readCelestronAuxAlignment(String filename);

    public static native int resetEncoderAlignment();

    public static native float getTelescopeFieldWidth(int index);

    public static native int getMotionDirection();

    public static native void setFieldRotation(float rotation);

    /* Astrophysics GTOCP4 */
    public static final int kTrackingSidereal = 0;
    /**
     * Values repeat across the groups below: 0 is sidereal tracking, align idle, goto idle, AIS
     * no-error and AIS idle. A value therefore only means something within its own group.
     * kAlignIdle and kAlignGotoIdle belong here, not with the kAlign codes 3 to 16 above.
     */
    public static final int kTrackingSolar = 1;
    public static final int kTrackingLunar = 2;
    public static final int kWaitStartCapture = 1;
    public static final int kStartAlignment = 1;
    public static final int kCheckGotoAlignPositionDone = 2;
    public static final int kGotoAlignPosition = 1;
    public static final int kReStartAlignment = 2;
    public static final int kAlignGotoIdle = 0;
    public static final int kCheckCaptureDone = 3;
    public static final int kStartCapture = 2;
    public static final int kNoMoreGotos = 4;
    public static final int kAlignIdle = 0;
    public static final int kCheckProcessingDone = 5;
    public static final int kProcessImg = 4;
    public static final int kGetPlate = 6;
    public static final int kAlignGotoError = 3;
    public static final int kSolvePlate = 7;
    public static final int kSolved = 8;
    /**
     * The AIS codes are 0 to 3 plus 9. The values 4 to 8 are not assigned in this group.
     */
    public static final int kAisNoErr = 0;
    public static final int kAisCommErr = 1;
    public static final int kAisTooFewStars = 2;
    public static final int kAisNoSolve = 3;
    public static final int kAisError = 9;
    public static final int kAisIdle = 0;
    /**
     * Settings rates are shifted by one from the kTracking values, because 0 here means off. For
     * example, sidereal is kTrackingSidereal = 0 but kSettingsTrackingRateSidereal = 1, so
     * converting means adding or subtracting one.
     */
    public static final int kSettingsTrackingRateOff = 0;
    public static final int kSettingsTrackingRateSidereal = 1;
    public static final int kSettingsTrackingRateSolar = 2;
    public static final int kSettingsTrackingRateLunar = 3;
    /* End of Astrophysics GTOCP4 */

    /* CEVO */
    public static final int kCEVOAlignStateNONE = 0;
    /**
     * CEVO alignment states run from 0 (kCEVOAlignStateNONE) to 9 without gaps.
     */
    public static final int kCEVOCourseAligning = 1;
    public static final int kCEVOFineAligning = 2;
    public static final int kCEVOGoToNextObject = 3;
    public static final int kCEVOMoveToInitialEQState = 4;
    public static final int kCEVOStarSenseAlignInit = 5;
    public static final int kCEVOStarSenseAlign = 6;
    public static final int kCEVOStarSenseAlignSelect = 7;
    public static final int kCEVOStarSenseAlignDone = 8;
    public static final int kCEVOHibernating = 9;

    /**
     * The ASPA states continue the same numbering from 10 to 14, so they never overlap the states
     * above.
     */
    public static final int kCEVONeedPossibleASPA = 10;
    public static final int kCEVOStartingASPA = 11;
    public static final int kCEVOSlewingToASPAStar = 12;
    public static final int kCEVOCenteringASPAStar = 13;
    public static final int kCEVODoneASPAStar = 14;

    /**
     * There are two charge port modes: auto (0) and on (1).
     */
    public static final int kCEChargePortModeAuto = 0;
    public static final int kCEChargePortModeOn = 1;

    /**
     * Alignment methods are numbered 0 to 5 without gaps.
     */
    public static final int kCEAlignmentSkyAlign = 0;
    public static final int kCEAlignmentManual = 1;
    public static final int kCEAlignmentEQ = 2;
    public static final int kCEAlignmentStarSense = 3;
    public static final int kCEAlignmentStarSenseManual = 4;
    public static final int kCEAlignmentStarSenseQuick = 5;
    /* End of CEVO */

}
