/*
 * Defines the integer codes that identify telescope models, plus the code/label pair from which
 * ScopeData builds its selection lists. ScopeData lookups match on these codes, so each must stay
 * distinct; as written they are, spanning 1 to 100 with gaps.
 */
package com.norvelin.skysafari.scope;

/**
 * Each instance pairs one code with its display label; both fields are public and are set here
 * only by the constructor.
 */
public class ScopeType {

	/**
	 * First entry of every ScopeData telescope list, labeled with the demo-interface string.
	 */
	public static int  NO_TELESCOPE = 100;

	// LX200 Family
	public static int  MEADE_LX200_CLASSIC = 1;
	/**
	 * These codes are plain static fields, not static final, so they are not compile-time
	 * constants and cannot serve as switch case labels; an entry built in ScopeData keeps the
	 * value the code had when that entry was constructed.
	 */
	public static int  MEADE_LX200_GPS = 2;
	public static int  MEADE_LX400_ACF = 3;
	public static int  MEADE_LX850 = 8;
	public static int  MEADE_LS = 9;
	public static int  MEADE_ETX_AUTOSTAR = 10;
	public static int  MEADE_LXD5575 = 11;
	public static int  MEADE_LXD650750 = 12;
	public static int  MEADE_LX90 = 13;  // includes LX65, LX80, LX90, LT
	public static int  MEADE_DS2000 = 14;  
	public static int  MEADE_MAGELLAN1 = 40;  
	public static int  MEADE_MAGELLAN2 = 41;  

	// NexStar Family
	public static int  CELESTRON_NEXSTAR_58i = 22;  // includes NexStar 5i, NexStar 8i
	public static int  CELESTRON_NEXSTAR_GPS = 23;
	public static int  CELESTRON_GT = 25;
	/**
	 * In declaration order this group runs 22, 23, 25, 24, 26, so the numbers carry no ordering
	 * meaning; compare by constant, not by arithmetic on codes.
	 */
	public static int  CELESTRON_CGE = 24;
	public static int  CELESTRON_CPC = 26;

	// NexStar Aux commands
	public static int  CELESTRON_AUX = 91;
	public static int  CELESTRON_SKY_BOX = 92;
		
	// iOptron
	public static int  IOPTRON_SMARTSTAR = 15;  
	public static int  IOPTRON_MINITOWER = 16;  
	public static int  IOPTRON_iEQ45 = 17;
	public static int  IOPTRON_SMARTEQ = 18;
	public static int  IOPTRON_CEM60 = 19;
	public static int  IOPTRON_CEM120 = 20;
		
	// Other companies
	public static int  VIXEN_SKYSENSOR_2000 = 7;
	public static int  VIXEN_STARBOOK = 75;
	public static int  VIXEN_SPHINX = 76;
	public static int  TANGENT_BBOX = 50;
	public static int  CELESTRON_ASTROMASTER = 51;
	public static int  JMI_NGCMAX = 52;
	public static int  LUMICON_SKYVECTOR = 53;
	public static int  LUMICON_SKYVECTOR321 = 54;
	public static int  TAKAHASHI_SUPER_NAVIGATOR = 58;
	public static int  SKY_COMMANDER = 60;
	public static int  LOSMANDY_DSC = 61;		
	public static int  STELLARCAT_SERVOCAT = 62;
	public static int  SKYTRACKER = 63;	
	public static int  SITECH_CONTROLLER = 80;	
	public static int  TAKAHASHI_TEMMA2 = 70;		
	public static int  BISQUE_PARAMOUNT_THESKYX = 85;
	public static int  PLANEWAVE_PWI4 = 87;
	
	public static int  ASTROPHYSICS_GTO = 5;
	public static int  LOSMANDY_GEMINI = 6;
	public static int  ORION_SIRIUS = 30;
	public static int  ORION_ATLAS = 31;
	public static int  ORION_SKYVIEW = 32;
	public static int  ORION_SKYQUEST = 33;
	public static int  ORION_STARSEEKER = 34;
	public static int  ORION_HDX = 35;
	public static int  ORION_INTELLISCOPE = 56;	
	public static int  ORION_SKYWIZARD = 55;	
	public static int  SKYWATCHER_SYNSCAN = 28;
	public static int  SKYWATCHER_EQMOD = 90;
	public static int  SYNTA_GENERIC = 29;	
	public static int  GEOPTIK_NADIRUS = 57;

	/**
	 * One of the codes above; ScopeData.getScopeName matches on this field.
	 */
	public int type;
	public String name;
	
	public ScopeType( int t, String n) {
		type = t;
		name = n;
	}		
}
