package com.lorratia.skysafari.scope;

/**
 * A supported telescope type: its numeric identifier and display name.
 */
public class ScopeType {

    /**
     * Codes are sparse, with gaps such as 4, 14, 20, 21 and 27. ScopeData finds a scope only by
     * comparing these values, so no two constants may share a code.
     */
    public static int MEADE_LX200_CLASSIC = 1;
    public static int MEADE_LX200_GPS = 2;
    public static int MEADE_LX400_ACF = 3;
    public static int ASTROPHYSICS_GTO = 5;    // Astrophysics
    public static int LOSMANDY_GEMINI = 6;    // Losmandy Gemini
    public static int VIXEN_SKYSENSOR_2000 = 7;    // Vixen Sky Sensor 2000
    public static int MEADE_LX800_80 = 8;
    public static int MEADE_LS_LT = 9;    // LS / LT
    public static int MEADE_ETX_AUTOSTAR = 10;   // AutoStar (ETX 90-125)
    public static int MEADE_LXD5575 = 11;   // LXD 55/75
    public static int MEADE_LXD650750 = 12;   // LXD 650/750
    public static int MEADE_LX90 = 13;   // LX 90
    public static int IOPTRON_SMARTSTAR = 15;   // iOptron SmartStar
    
    public static int IOPTRON_MINITOWER = 16;   // iOptron MiniTower
    public static int IOPTRON_iEQ45 = 17;   // iOptron iEQ45
    public static int IOPTRON_SMARTEQ = 18;   // iOptron SmartEQ, iEQ, ZEQ
    public static int IOPTRON_CEM60 = 19;   // iOptron CEM and iEQPro
    public static int CELESTRON_NEXSTAR_58i = 22;   // NexStar 5i/8i
    public static int CELESTRON_NEXSTAR_GPS = 23;   // NexStar GPS/SLT/SE
    public static int CELESTRON_CGE = 24;   // AVX/CGE/CGEM
    public static int CELESTRON_GT = 25;   // NexStar/Advanced GT
    public static int CELESTRON_CPC = 26;   // CPC series
    public static int SKYWATCHER_SYNSCAN = 28;   // SkyWatcher SynScan
    /**
     * This constant has no entry in ScopeData.scopeTypes, and neither do LUMICON_SKYVECTOR321 and
     * SKYWATCHER_EQMOD. getScopeName therefore returns null for all three.
     */
    public static int SYNTA_GENERIC = 29;
    public static int ORION_SIRIUS = 30;   // Orion Sirius
    public static int ORION_ATLAS = 31;   // Orion Atlas
    public static int ORION_SKYVIEW = 32;   // Orion SkyView Pro
    public static int ORION_SKYQUEST = 33;   // Orion SkyQuest XTg
    public static int ORION_STARSEEKER = 34;	// Orion StarSeeker

    public static int MEADE_MAGELLAN1 = 40;	  // Meade Magellan I
    public static int MEADE_MAGELLAN2 = 41;  // Meade Magellan II

    public static int TANGENT_BBOX = 50;  // Tangent BBOX
    public static int CELESTRON_ASTROMASTER = 51;  // Celestron AstroMaster
    public static int JMI_NGCMAX = 52;
    public static int LUMICON_SKYVECTOR = 53;
    public static int LUMICON_SKYVECTOR321 = 54;
    public static int ORION_SKYWIZARD = 55;
    public static int ORION_INTELLISCOPE = 56;
    public static int TAKAHASHI_SUPER_NAVIGATOR = 57;	    // Takahashi Super Navigator

    public static int SKY_COMMANDER = 60;
    public static int LOSMANDY_DSC = 61;			// Losmandy DSC
    public static int STELLARCAT_SERVOCAT = 62;
    public static int SKYTRACKER = 63;			// Starmaster Sky Tracker

    public static int TAKAHASHI_TEMMA2 = 70;    // Takahashi Temma 2
    public static int VIXEN_STARBOOK = 75;    // Vixen StarBook
    public static int VIXEN_SPHINX = 76;	// Vixen Sphinx

    public static int SITECH_CONTROLLER = 80;
    public static int BISQUE_PARAMOUNT_THESKYX = 85; // Bisque Paramount with TheSkyX

    public static int SKYWATCHER_EQMOD = 90;

    public static int CELESTRON_AUX = 91;   // Celestron WiFi

    /**
     * This is the highest code. It is used for the Demo Interface entry that heads the scope list.
     */
    public static int NO_TELESCOPE = 100;

    /**
     * ScopeData lookups compare this value with == against the constants above.
     */
    public int type;
    public String name;

    public ScopeType(int type, String name) {
        this.type = type;
        this.name = name;
    }
	
}
