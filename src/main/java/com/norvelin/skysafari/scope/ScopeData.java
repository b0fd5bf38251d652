/*
 * Holds the fixed choice lists for telescope setup (mount types, readout rates and telescope
 * models), each a static array of code/name pairs built once when the class is initialized, with
 * some labels drawn from string resources at that moment. Callers take whole arrays for display
 * and turn a stored integer code back into its label with a linear search on the code field, never
 * on the array position. Three telescope lists exist, and getScopeTypes picks one on every call
 * from two CommonActivity flags, so counts and name lookups follow whichever list the flags
 * select. A miss returns an empty string for mounts and readout rates but null for telescope
 * models.
 */
package com.norvelin.skysafari.scope;

import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.R;

/**
 * Every member is static and no instance is needed; the arrays are shared by all callers.
 */
public class ScopeData {
	
	//////////////////////////////////////////
	// Stuff for Mount Types
	//
	static MountType[] mountTypes = {
		new MountType(MountType.EQUATORIAL_PUSH_MOUNT, MyApplication.retrieveString(R.string.setscope_mount_equatorialpushto)),
		new MountType(MountType.EQUATORIAL_FORK_MOUNT, MyApplication.retrieveString(R.string.setscope_mount_equatorialgoto)),
		new MountType(MountType.GERMAN_EQUATORIAL_MOUNT,  MyApplication.retrieveString(R.string.setscope_mount_equatorialgotogerman)),
		new MountType(MountType.ALTAZ_PUSH_ON_EQU_PLAT_MOUNT,  MyApplication.retrieveString(R.string.setscope_mount_pushtoeqplatform)),
		new MountType(MountType.ALTAZ_PUSH_MOUNT,  MyApplication.retrieveString(R.string.setscope_altazpushto)),
		new MountType(MountType.ALTAZ_GOTO_MOUNT,  MyApplication.retrieveString(R.string.setscope_altazgoto)),
	};
	
	/**
	 * Returns the mountTypes array itself, not a copy, so a caller that reorders or replaces
	 * entries changes what getMountName and getNumMountTypes see everywhere. The table has six
	 * entries, each pairing a MountType code with a label read from string resources during class
	 * initialization, so the labels stay as they were read then.
	 */
	public static MountType[] getMountTypes() {
		return mountTypes;
	}
	
	/**
	 * Six with the table as written; use it as the bound for index loops over getMountTypes.
	 */
	public static int getNumMountTypes() {
		return mountTypes.length;
	}
	
	/**
	 * Scans the table in order and returns the label of the first entry whose type equals the
	 * argument.
	 */
	public static String getMountName(int type) {
		int numMountTypes = mountTypes.length;
		for (int i=0; i<numMountTypes; i++ ) {
			if (mountTypes[i].type == type) {
				return mountTypes[i].name;				
			}			
		}
		// An unknown code gives the empty string, not null, so callers can display or concatenate
		// the result directly; getScopeName behaves differently on a miss.
		return "";
	}

	//////////////////////////////////////////
	// Stuff for Readout Rates
	//
	static ReadoutRate[] readoutRates = {
		new ReadoutRate(1, "1 " + MyApplication.retrieveString(R.string.generic_persecond)),
		new ReadoutRate(2, "2 " + MyApplication.retrieveString(R.string.generic_persecond)),		
		new ReadoutRate(3, "3 " + MyApplication.retrieveString(R.string.generic_persecond)),
		new ReadoutRate(4, "4 " + MyApplication.retrieveString(R.string.generic_persecond)),		
		new ReadoutRate(5, "5 " + MyApplication.retrieveString(R.string.generic_persecond)),
	    new ReadoutRate(6, "6 " + MyApplication.retrieveString(R.string.generic_persecond)),
	    new ReadoutRate(10, "10 " + MyApplication.retrieveString(R.string.generic_persecond)),
	};
	
    /**
     * Returns the readoutRates array itself. Its seven entries carry rates 1 through 6 and 10, and
     * each name is the number, a space, then the per-second string resource, so rate 10 is labeled
     * "10 " followed by that resource text.
     */
    public static ReadoutRate[] getReadoutRates() {
	    return readoutRates;
	}
	
	/**
	 * Matches on the rate value, not the position: getReadoutRateName(10) finds the seventh entry,
	 * while 7 or any other value outside {1, 2, 3, 4, 5, 6, 10} fails every comparison.
	 */
	public static String getReadoutRateName(int rate) {
		int numRates = readoutRates.length;
		for (int i=0; i<numRates; i++ ) {
			if (readoutRates[i].rate == rate) {
				return readoutRates[i].name;				
			}			
		}
		// Same empty-string miss result as getMountName.
		return "";
	}
	
	/**
	 * Seven with the current table; because the rates skip 7 through 9, this count is not the
	 * largest rate and cannot stand in for one.
	 */
	public static int getNumReadoutRates() {
		return readoutRates.length;
	}
	
	//////////////////////////////////////////////////////
	// Stuff for Telescope Types
    //
	static ScopeType[] orionScopeTypes = {
		new ScopeType(ScopeType.NO_TELESCOPE, MyApplication.retrieveString(R.string.setscope_demointerface)),
		new ScopeType(ScopeType.ORION_SIRIUS, "Orion Sirius, Sirius Pro"),		
		new ScopeType(ScopeType.ORION_ATLAS, "Orion Atlas, Atlas Pro"), 	
		new ScopeType(ScopeType.ORION_SKYVIEW, "Orion SkyView Pro GoTo"),
		new ScopeType(ScopeType.ORION_SKYQUEST, "Orion SkyQuest XTg, XXg"),
		new ScopeType(ScopeType.ORION_STARSEEKER, "Orion StarSeeker"),
		new ScopeType(ScopeType.ORION_HDX, "Orion HDX"),
		new ScopeType(ScopeType.ORION_INTELLISCOPE, "Orion IntelliScope"),	

		new ScopeType(ScopeType.MEADE_LX200_CLASSIC, "Meade LX200 Classic"),	
		new ScopeType(ScopeType.MEADE_LX200_GPS, "Meade LX200 GPS/ACF, LX600"),
		new ScopeType(ScopeType.MEADE_LX400_ACF, "Meade RCX, LX400"),	
		new ScopeType(ScopeType.MEADE_LX850, "Meade LX850"),
		new ScopeType(ScopeType.MEADE_LS, "Meade LS"),		
		new ScopeType(ScopeType.MEADE_ETX_AUTOSTAR, "Meade ETX 60-125"),		
		new ScopeType(ScopeType.MEADE_LXD650750, "Meade LXD650, LXD750"),		
		new ScopeType(ScopeType.MEADE_LXD5575, "Meade LXD55, LXD75, LX85"),				
		new ScopeType(ScopeType.MEADE_LX90, "Meade LX65, LX80, LX90, LT"),
		new ScopeType(ScopeType.MEADE_DS2000, "Meade DS2000, StarNavigator"),
		new ScopeType(ScopeType.MEADE_MAGELLAN1, "Meade Magellan I"),
		new ScopeType(ScopeType.MEADE_MAGELLAN2, "Meade Magellan II"),
		     
		new ScopeType(ScopeType.CELESTRON_NEXSTAR_58i, "Celestron NexStar 5i/8i"),
		new ScopeType(ScopeType.CELESTRON_NEXSTAR_GPS, "Celestron NexStar GPS/SLT/SE"),
		new ScopeType(ScopeType.CELESTRON_GT, "Celestron NexStar/Advanced GT"),
		new ScopeType(ScopeType.CELESTRON_CGE, "Celestron AVX/CGE/CGEM/CGX"),
		new ScopeType(ScopeType.CELESTRON_CPC, "Celestron CPC series"),
		
		new ScopeType(ScopeType.SKYWATCHER_SYNSCAN, "SkyWatcher SynScan"),
		
		new ScopeType(ScopeType.IOPTRON_SMARTSTAR, "iOptron SmartStar & 8401/2"),
		new ScopeType(ScopeType.IOPTRON_MINITOWER, "iOptron MiniTower & 8401/2"),	
		new ScopeType(ScopeType.IOPTRON_iEQ45, "iOptron iEQ45 & 8406"),
		new ScopeType(ScopeType.IOPTRON_SMARTEQ, "iOptron SmartEQ/iEQ/ZEQ & 8407/8"),	
		new ScopeType(ScopeType.IOPTRON_CEM60, "iOptron CEM/iEQ Pro/AZ Mount Pro" ),
		new ScopeType(ScopeType.IOPTRON_CEM120, "iOptron CEM-120" ),
		new ScopeType(ScopeType.ASTROPHYSICS_GTO, "Astro-Physics GTO"),
		new ScopeType(ScopeType.LOSMANDY_GEMINI, "Losmandy Gemini"),
		new ScopeType(ScopeType.VIXEN_SKYSENSOR_2000, "Vixen SkySensor 2000"),
		new ScopeType(ScopeType.VIXEN_STARBOOK, "Vixen StarBook"),
		new ScopeType(ScopeType.VIXEN_SPHINX, "Vixen Sphinx"),
		new ScopeType(ScopeType.TANGENT_BBOX, "Basic Encoder System"),
		new ScopeType(ScopeType.CELESTRON_ASTROMASTER, "Celestron AstroMaster"),
		new ScopeType(ScopeType.JMI_NGCMAX, "JMI NGC Max"),
		new ScopeType(ScopeType.LUMICON_SKYVECTOR, "Lumicon Sky Vector"),
		new ScopeType(ScopeType.TAKAHASHI_SUPER_NAVIGATOR, "Takahashi Super Navigator"),
		new ScopeType(ScopeType.SKY_COMMANDER, "Sky Commander"),
		new ScopeType(ScopeType.LOSMANDY_DSC, "Losmandy DSC"),
		new ScopeType(ScopeType.STELLARCAT_SERVOCAT, "StellarCAT ServoCAT"),
		new ScopeType(ScopeType.SKYTRACKER, "Starmaster Sky Tracker"),
		new ScopeType(ScopeType.SITECH_CONTROLLER, "SiTech Controller"),
		new ScopeType(ScopeType.TAKAHASHI_TEMMA2, "Takahashi Temma 2"),
		new ScopeType(ScopeType.BISQUE_PARAMOUNT_THESKYX, "Bisque Paramount + TheSkyX"),	
	};
	
	/**
	 * List returned when STELLA_ACCESS is set and STAR_SEEK is not. Against the default list below
	 * it lacks codes 91, 92, 57 and 87; against the STAR_SEEK list above it adds code 55, drops
	 * codes 40 and 41, and places the 30 to 35 and 56 group after code 28 instead of right after
	 * the first entry. Every list starts with NO_TELESCOPE labeled from the demo-interface string
	 * resource.
	 */
	static ScopeType[] stellaScopeTypes = {
			new ScopeType(ScopeType.NO_TELESCOPE, MyApplication.retrieveString(R.string.setscope_demointerface)),

			new ScopeType(ScopeType.MEADE_LX200_CLASSIC, "Meade LX200 Classic"),	
			new ScopeType(ScopeType.MEADE_LX200_GPS, "Meade LX200 GPS/ACF, LX600"),
			new ScopeType(ScopeType.MEADE_LX400_ACF, "Meade RCX, LX400"),	
			new ScopeType(ScopeType.MEADE_LX850, "Meade LX850"),
			new ScopeType(ScopeType.MEADE_LS, "Meade LS"),		
			new ScopeType(ScopeType.MEADE_ETX_AUTOSTAR, "Meade ETX 60-125"),		
			new ScopeType(ScopeType.MEADE_LXD650750, "Meade LXD650, LXD750"),		
			new ScopeType(ScopeType.MEADE_LXD5575, "Meade LXD55, LXD75, LX85"),				
			new ScopeType(ScopeType.MEADE_LX90, "Meade LX65, LX80, LX90, LT"),
			new ScopeType(ScopeType.MEADE_DS2000, "Meade DS2000, StarNavigator"),
			     
			new ScopeType(ScopeType.CELESTRON_NEXSTAR_58i, "Celestron NexStar 5i/8i"),
			new ScopeType(ScopeType.CELESTRON_NEXSTAR_GPS, "Celestron NexStar GPS/SLT/SE"),
			new ScopeType(ScopeType.CELESTRON_GT, "Celestron NexStar/Advanced GT"),
			new ScopeType(ScopeType.CELESTRON_CGE, "Celestron AVX/CGE/CGEM/CGX"),
			new ScopeType(ScopeType.CELESTRON_CPC, "Celestron CPC series"),
			
			new ScopeType(ScopeType.SKYWATCHER_SYNSCAN, "SkyWatcher SynScan"),
			new ScopeType(ScopeType.ORION_SIRIUS, "Orion Sirius, Sirius Pro"),		
			new ScopeType(ScopeType.ORION_ATLAS, "Orion Atlas, Atlas Pro"), 	
			new ScopeType(ScopeType.ORION_SKYVIEW, "Orion SkyView Pro GoTo"),
			new ScopeType(ScopeType.ORION_SKYQUEST, "Orion SkyQuest XTg, XXg"),
			new ScopeType(ScopeType.ORION_STARSEEKER, "Orion StarSeeker"),
			new ScopeType(ScopeType.ORION_HDX, "Orion HDX"),
			new ScopeType(ScopeType.ORION_INTELLISCOPE, "Orion IntelliScope"),	
			new ScopeType(ScopeType.ORION_SKYWIZARD, "Orion Sky Wizard"),			
			new ScopeType(ScopeType.IOPTRON_SMARTSTAR, "iOptron SmartStar & 8401/2"),
			new ScopeType(ScopeType.IOPTRON_MINITOWER, "iOptron MiniTower & 8401/2"),	
			new ScopeType(ScopeType.IOPTRON_iEQ45, "iOptron iEQ45 & 8406"),
			new ScopeType(ScopeType.IOPTRON_SMARTEQ, "iOptron SmartEQ/iEQ/ZEQ & 8407/8"),	
			new ScopeType(ScopeType.IOPTRON_CEM60, "iOptron CEM/iEQ Pro/AZ Mount Pro" ),
			new ScopeType(ScopeType.IOPTRON_CEM120, "iOptron CEM-120" ),
			new ScopeType(ScopeType.ASTROPHYSICS_GTO, "Astro-Physics GTO"),
			new ScopeType(ScopeType.LOSMANDY_GEMINI, "Losmandy Gemini"),
			new ScopeType(ScopeType.VIXEN_SKYSENSOR_2000, "Vixen SkySensor 2000"),
			new ScopeType(ScopeType.VIXEN_STARBOOK, "Vixen StarBook"),
			new ScopeType(ScopeType.VIXEN_SPHINX, "Vixen Sphinx"),
			new ScopeType(ScopeType.TANGENT_BBOX, "Basic Encoder System"),
			new ScopeType(ScopeType.CELESTRON_ASTROMASTER, "Celestron AstroMaster"),
			new ScopeType(ScopeType.JMI_NGCMAX, "JMI NGC Max"),
			new ScopeType(ScopeType.LUMICON_SKYVECTOR, "Lumicon Sky Vector"),
			new ScopeType(ScopeType.TAKAHASHI_SUPER_NAVIGATOR, "Takahashi Super Navigator"),
			new ScopeType(ScopeType.SKY_COMMANDER, "Sky Commander"),
			new ScopeType(ScopeType.LOSMANDY_DSC, "Losmandy DSC"),
			new ScopeType(ScopeType.STELLARCAT_SERVOCAT, "StellarCAT ServoCAT"),
			new ScopeType(ScopeType.SKYTRACKER, "Starmaster Sky Tracker"),
			new ScopeType(ScopeType.SITECH_CONTROLLER, "SiTech Controller"),
			new ScopeType(ScopeType.TAKAHASHI_TEMMA2, "Takahashi Temma 2"),
			new ScopeType(ScopeType.BISQUE_PARAMOUNT_THESKYX, "Bisque Paramount + TheSkyX"),	
		};
	/**
	 * Default list, used when neither CommonActivity flag is set. It alone holds codes 91, 92, 57
	 * and 87, and it omits codes 40 and 41, which only the STAR_SEEK list contains. A model added
	 * here stays out of the other two selections unless their arrays get it as well.
	 */
	static ScopeType[] scopeTypes = {
		new ScopeType(ScopeType.NO_TELESCOPE, MyApplication.retrieveString(R.string.setscope_demointerface)),
		
		new ScopeType(ScopeType.MEADE_LX200_CLASSIC, "Meade LX200 Classic"),	
		new ScopeType(ScopeType.MEADE_LX200_GPS, "Meade LX200 GPS/ACF, LX600"),
		new ScopeType(ScopeType.MEADE_LX400_ACF, "Meade RCX, LX400"),	
		new ScopeType(ScopeType.MEADE_LX850, "Meade LX850"),
		new ScopeType(ScopeType.MEADE_LS, "Meade LS"),		
		new ScopeType(ScopeType.MEADE_ETX_AUTOSTAR, "Meade ETX 60-125"),		
		new ScopeType(ScopeType.MEADE_LXD650750, "Meade LXD650, LXD750"),		
		new ScopeType(ScopeType.MEADE_LXD5575, "Meade LXD55, LXD75, LX85"),				
		new ScopeType(ScopeType.MEADE_LX90, "Meade LX65, LX80, LX90, LT"),
		new ScopeType(ScopeType.MEADE_DS2000, "Meade DS2000, StarNavigator"),
		     
		new ScopeType(ScopeType.CELESTRON_NEXSTAR_58i, "Celestron NexStar 5i/8i"),
		new ScopeType(ScopeType.CELESTRON_NEXSTAR_GPS, "Celestron NexStar GPS/SLT/SE"),
		new ScopeType(ScopeType.CELESTRON_GT, "Celestron NexStar/Advanced GT"),
		new ScopeType(ScopeType.CELESTRON_CGE, "Celestron AVX/CGE/CGEM/CGX"),
		new ScopeType(ScopeType.CELESTRON_CPC, "Celestron CPC series"),
		new ScopeType(ScopeType.CELESTRON_AUX, "Celestron Wi-Fi"),
		new ScopeType(ScopeType.CELESTRON_SKY_BOX, "Celestron SkyBox"),
				
		new ScopeType(ScopeType.SKYWATCHER_SYNSCAN, "SkyWatcher SynScan"),
		new ScopeType(ScopeType.ORION_SIRIUS, "Orion Sirius, Sirius Pro"),		
		new ScopeType(ScopeType.ORION_ATLAS, "Orion Atlas, Atlas Pro"), 	
		new ScopeType(ScopeType.ORION_SKYVIEW, "Orion SkyView Pro GoTo"),
		new ScopeType(ScopeType.ORION_SKYQUEST, "Orion SkyQuest XTg, XXg"),
		new ScopeType(ScopeType.ORION_STARSEEKER, "Orion StarSeeker"),
		new ScopeType(ScopeType.ORION_HDX, "Orion HDX"),
		new ScopeType(ScopeType.ORION_INTELLISCOPE, "Orion IntelliScope"),	
		new ScopeType(ScopeType.ORION_SKYWIZARD, "Orion Sky Wizard"),			
		new ScopeType(ScopeType.IOPTRON_SMARTSTAR, "iOptron SmartStar & 8401/2"),
		new ScopeType(ScopeType.IOPTRON_MINITOWER, "iOptron MiniTower & 8401/2"),	
		new ScopeType(ScopeType.IOPTRON_iEQ45, "iOptron iEQ45 & 8406"),
		new ScopeType(ScopeType.IOPTRON_SMARTEQ, "iOptron SmartEQ/iEQ/ZEQ & 8407/8"),	
		new ScopeType(ScopeType.IOPTRON_CEM60, "iOptron CEM/iEQ Pro/AZ Mount Pro" ),
		new ScopeType(ScopeType.IOPTRON_CEM120, "iOptron CEM-120" ),
		new ScopeType(ScopeType.ASTROPHYSICS_GTO, "Astro-Physics GTO"),
		new ScopeType(ScopeType.LOSMANDY_GEMINI, "Losmandy Gemini"),
		new ScopeType(ScopeType.VIXEN_SKYSENSOR_2000, "Vixen SkySensor 2000"),
		new ScopeType(ScopeType.VIXEN_STARBOOK, "Vixen StarBook"),
		new ScopeType(ScopeType.VIXEN_SPHINX, "Vixen Sphinx"),
		new ScopeType(ScopeType.TANGENT_BBOX, "Basic Encoder System"),
		new ScopeType(ScopeType.CELESTRON_ASTROMASTER, "Celestron AstroMaster"),
		new ScopeType(ScopeType.JMI_NGCMAX, "JMI NGC Max"),
		new ScopeType(ScopeType.LUMICON_SKYVECTOR, "Lumicon Sky Vector"),
		new ScopeType(ScopeType.GEOPTIK_NADIRUS, "Geoptik Nadirus"),
		new ScopeType(ScopeType.TAKAHASHI_SUPER_NAVIGATOR, "Takahashi Super Navigator"),
		new ScopeType(ScopeType.SKY_COMMANDER, "Sky Commander"),
		new ScopeType(ScopeType.LOSMANDY_DSC, "Losmandy DSC"),
		new ScopeType(ScopeType.STELLARCAT_SERVOCAT, "StellarCAT ServoCAT"),
		new ScopeType(ScopeType.SKYTRACKER, "Starmaster Sky Tracker"),
		new ScopeType(ScopeType.SITECH_CONTROLLER, "SiTech Controller"),
		new ScopeType(ScopeType.TAKAHASHI_TEMMA2, "Takahashi Temma 2"),
		new ScopeType(ScopeType.BISQUE_PARAMOUNT_THESKYX, "Bisque Paramount + TheSkyX"),	
		new ScopeType(ScopeType.PLANEWAVE_PWI4, "Planewave + PWI4"),	
	};
		
	/**
	 * Chooses on each call: STAR_SEEK is tested first, so when both flags are true the STAR_SEEK
	 * list wins over the STELLA_ACCESS one. The chosen array is returned itself, not copied.
	 */
	public static ScopeType[] getScopeTypes() {
		if (CommonActivity.STAR_SEEK)
			return orionScopeTypes;
		else if (CommonActivity.STELLA_ACCESS)
			return stellaScopeTypes;
		else
			return scopeTypes;
	}
	
	/**
	 * The local scopeTypes shadows the static field of the same name, so the count is that of the
	 * selected list: 49 with STAR_SEEK, 48 with STELLA_ACCESS alone, 52 otherwise.
	 */
	public static int getNumScopeTypes() {
		ScopeType[] scopeTypes = getScopeTypes();
		return scopeTypes.length;
	}
	
	/**
	 * Despite its name, index is a ScopeType code compared with each entry's type, not an array
	 * position: NO_TELESCOPE is 100, so getScopeName(100) returns the first entry's label while
	 * getScopeName(0) misses.
	 */
	public static String getScopeName(int index) {
		// The selected list is read once into a local, and the whole scan uses only that list.
		ScopeType[] scopeTypes = getScopeTypes();
		
		for (int i=0; i< scopeTypes.length; i++) {
			if (scopeTypes[i].type == index) {
				return scopeTypes[i].name;
			}
		}
		// A miss returns null, unlike the empty string from getMountName and getReadoutRateName.
		// Codes outside the selected list miss too: 87 resolves only under the default list, and
		// codes 54, 90 and 29 appear in no list at all.
		return null;
	}
}
