package com.lorratia.skysafari.scope;

public class ScopeData {

    /**
     * Entries are in the order the picker lists them, not the order of their type codes, so the
     * Demo Interface entry (NO_TELESCOPE) comes first. SYNTA_GENERIC, LUMICON_SKYVECTOR321 and
     * SKYWATCHER_EQMOD have no entry here, so getScopeName returns null for them. Each code should
     * appear only once, because lookups stop at the first match.
     */
    static ScopeType[] scopeTypes = new ScopeType[] {
       new ScopeType( ScopeType.NO_TELESCOPE, "Demo Interface" ),
       new ScopeType( ScopeType.MEADE_LX200_CLASSIC, "Meade LX-200 Classic" ),
       new ScopeType( ScopeType.MEADE_LX200_GPS, "Meade LX-200 GPS" ),
       new ScopeType( ScopeType.MEADE_LX400_ACF, "Meade LX-400 ACF" ),
       new ScopeType( ScopeType.MEADE_LX800_80, "Meade LX-600/800/80" ),
       new ScopeType( ScopeType.MEADE_LS_LT, "Meade ETX-LS/LT" ),
       new ScopeType( ScopeType.MEADE_ETX_AUTOSTAR, "Meade ETX 90-125" ),
       new ScopeType( ScopeType.MEADE_LXD650750, "Meade LXD 650-750" ),
       new ScopeType( ScopeType.MEADE_LXD5575, "Meade LXD 55-75" ),
       new ScopeType( ScopeType.MEADE_LX90, "Meade LX 90" ),
       new ScopeType( ScopeType.MEADE_MAGELLAN1, "Meade Magellan I" ),
       new ScopeType( ScopeType.MEADE_MAGELLAN2, "Meade Magellan II" ),
       new ScopeType( ScopeType.CELESTRON_NEXSTAR_58i, "Celestron NexStar 5i/8i" ),
       new ScopeType( ScopeType.CELESTRON_NEXSTAR_GPS, "Celestron NexStar GPS/SLT/SE" ),
       new ScopeType( ScopeType.CELESTRON_GT, "Celestron NexStar/Advanced GT" ),
       new ScopeType( ScopeType.CELESTRON_CGE, "Celestron AVX/CGE/CGEM" ),
       new ScopeType( ScopeType.CELESTRON_CPC, "Celestron CPC series" ),
       new ScopeType( ScopeType.CELESTRON_AUX, "Celestron WiFi" ),
       
       new ScopeType( ScopeType.SKYWATCHER_SYNSCAN, "SkyWatcher SynScan" ),

       new ScopeType( ScopeType.ORION_SIRIUS, "Orion Sirius" ),
       new ScopeType( ScopeType.ORION_ATLAS, "Orion Atlas" ),
       new ScopeType( ScopeType.ORION_SKYVIEW, "Orion SkyView Pro" ),
       new ScopeType( ScopeType.ORION_SKYQUEST, "Orion SkyQuest XTg" ),
       new ScopeType( ScopeType.ORION_STARSEEKER, "Orion StarSeeker" ),
       
       new ScopeType( ScopeType.IOPTRON_SMARTSTAR, "iOptron SmartStar & 8401/2" ),
       new ScopeType( ScopeType.IOPTRON_MINITOWER, "iOptron MiniTower & 8401/2" ),
       new ScopeType( ScopeType.IOPTRON_iEQ45, "iOptron iEQ45 & 8406" ),
       new ScopeType( ScopeType.IOPTRON_SMARTEQ, "iOptron SmartEQ/iEQ/ZEQ & 8407/8" ),
       new ScopeType( ScopeType.IOPTRON_CEM60, "iOptron CEM/iEQPro & 8407+" ),
       new ScopeType( ScopeType.ASTROPHYSICS_GTO, "Astro-Physics GTO" ),
       new ScopeType( ScopeType.LOSMANDY_GEMINI, "Losmandy Gemini" ),
       new ScopeType( ScopeType.VIXEN_SKYSENSOR_2000, "Vixen SkySensor 2000" ),
       new ScopeType( ScopeType.VIXEN_STARBOOK, "Vixen StarBook" ),
       new ScopeType( ScopeType.VIXEN_SPHINX, "Vixen Sphinx" ),

       new ScopeType( ScopeType.TANGENT_BBOX, "Basic Encoder System" ), // Tangent BBOX
       new ScopeType( ScopeType.CELESTRON_ASTROMASTER, "Celestron AstroMaster" ),
       new ScopeType( ScopeType.JMI_NGCMAX, "JMI NGC Max" ),
       new ScopeType( ScopeType.LUMICON_SKYVECTOR, "Lumicon Sky Vector" ),
       
       new ScopeType( ScopeType.ORION_SKYWIZARD, "Orion Sky Wizard" ),
       new ScopeType( ScopeType.ORION_INTELLISCOPE, "Orion IntelliScope" ),
       new ScopeType( ScopeType.TAKAHASHI_SUPER_NAVIGATOR, "Takahashi Super Navigator" ),
       new ScopeType( ScopeType.SKY_COMMANDER, "Sky Commander" ),
       new ScopeType( ScopeType.LOSMANDY_DSC, "Losmandy DSC" ),
       new ScopeType( ScopeType.STELLARCAT_SERVOCAT, "StellarCAT ServoCAT" ),
       new ScopeType( ScopeType.SKYTRACKER, "Starmaster Sky Tracker" ),
       new ScopeType( ScopeType.SITECH_CONTROLLER, "SiTech Controller" ),
       new ScopeType( ScopeType.TAKAHASHI_TEMMA2, "Takahashi Temma 2" ),
       new ScopeType( ScopeType.BISQUE_PARAMOUNT_THESKYX, "Bisque Paramount + TheSkyX" ),       
    };

    /**
     * @return an array of supported mount types.
     */
    public static MountType[] getMountTypes()
    {
        // The shared array itself is returned, so a change made by one caller is seen by every
        // later lookup.
        return mountTypes;
    }

    /**
     * @return the number of supported mount types.
     */
    public static int getNumMountTypes()
    {
        return mountTypes.length;
    }

    /**
     * Return name of mount with given type.
     * @param mountType the type to search for.
     * @return the name of the mount, if found, or the empty String, otherwise.
     * @see MountType
     */
    public static String getMountName( int mountType )
    {
        // A linear scan is enough for six entries. If two entries share a code, the first one
        // wins.
        for( int i = 0, numTypes = mountTypes.length; i < numTypes; i++ )
        {
            if( mountTypes[i].type == mountType )
                return mountTypes[i].name;
        }
        
        // An unknown mount type gives the empty string, not null, so the result can be shown
        // without a check.
        return "";
    }

    /**
     * @return an array of supported coordinate readout rates.
     */
    public static ReadoutRate[] getReadoutRates()
    {
        return readoutRates;
    }

    /**
     * Return name of readout rate with given type.
     * @param readoutRate  the readout rate to search for.
     * @return the name of the readout rate, if found, or the empty String, otherwise.
     * @see ReadoutRate
     */
    public static String getReadoutRateName( int readoutRate )
    {
        for( int i = 0, numRates = readoutRates.length; i < numRates; i++ )
        {
            if( readoutRates[i].rate == readoutRate )
                return readoutRates[i].name;
        }

        return "";
    }

    /**
     * @return the number of supported coordinate readout rates.
     */
    public static int getNumReadoutRates()
    {
        return readoutRates.length;
    }

    /**
     * Each rate equals the count in its label, e.g. 10 gives "10 per second". Rates 7 to 9 have no
     * entry, so getReadoutRateName(8) returns "".
     */
    static ReadoutRate[] readoutRates = new ReadoutRate[]
    {
        new ReadoutRate( 1, "1 per second"),
        new ReadoutRate( 2, "2 per second"),
        new ReadoutRate( 3, "3 per second"),
        new ReadoutRate( 4, "4 per second"),
        new ReadoutRate( 5, "5 per second"),
        new ReadoutRate( 6, "6 per second"),
        new ReadoutRate(10, "10 per second"),
    };

    /**
     * Entries are in display order. Each type code should occur once, since getMountName returns
     * the first match.
     */
    static MountType[] mountTypes = new MountType[]
            {
                    new MountType(MountType.EQUATORIAL_PUSH_MOUNT,    "Equatorial Push-To"),
                    new MountType(MountType.EQUATORIAL_FORK_MOUNT,    "Equatorial GoTo (Fork)"),
                    new MountType(MountType.GERMAN_EQUATORIAL_MOUNT,  "Equatorial GoTo (German)"),
                    new MountType(MountType.EQUATORIAL_PLATFORM_MOUNT, "Alt-Az. Push-To on Equ. Platform"),
                    new MountType(MountType.ALTAZ_FORK_MOUNT,         "Alt-Az. Push-To"),
                    new MountType(MountType.ALTAZ_GOTO_MOUNT,         "Alt-Az. GoTo"),
            };

    /**
     * @return an array of supported telescope types.
     */
    public static ScopeType[] getScopeTypes() {
        // As with getMountTypes, the array is returned directly, so all callers share it.
        return scopeTypes;
    }

    /**
     * @return the number of supported telescope types.
     */
    public static int getNumScopeTypes() { return scopeTypes.length; }

    /**
     * @param  type the index value of the telescope type to be found
     * @return the name of the telescope with this type, or null if no telescope with this type
     */
    public static String getScopeName(int type) {
        int n = getNumScopeTypes();
        for (int i = 0; i < n; i++) {
            if (scopeTypes[i].type == type)
                return scopeTypes[i].name;
        }
        // A missing type gives null here, unlike getMountName and getReadoutRateName, so callers
        // must check before using the name.
        return null;
    }

    }
