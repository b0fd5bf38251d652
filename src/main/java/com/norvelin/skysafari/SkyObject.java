/*
 * Java handle for a native sky object: it stores a native pointer and passes it to native methods
 * for name, type, direction and distance, and to static natives that return names, catalog numbers
 * or typed views. Equality compares pointers, not contents. finalize frees the native object
 * through nativeDone only while buffered is false.
 */
package com.norvelin.skysafari;

/**
 * A SkyObject can appear in SkySafari's skies. It has a name, type, and location.
 * 
 */
public class SkyObject {

    //========================================================================
    //Constants
    //========================================================================
    public static char TYPE_UNKNOWN = (char) 0;
    /**
     * Type codes are char values as returned by getType; they are not contiguous (8, 25 to 28 and
     * 36 to 38 are absent and TYPE_NON_DEEP_SKY is 29), so compare against these fields rather
     * than numeric ranges.
     */
    public static char TYPE_SINGLE_STAR = 1;
    public static char TYPE_DOUBLE_STAR = 2;
    public static char TYPE_BINARY_STAR = 3;
    public static char TYPE_DBL_VAR_STAR = 4;
    public static char TYPE_BIN_VAR_STAR = 5;
    public static char TYPE_VARIABLE_STAR = 6;
    public static char TYPE_SUPERNOVA = 7;
    public static char TYPE_NON_DEEP_SKY = 29;
    public static char TYPE_NON_STAR = 9;
    public static char TYPE_DEEP_STAR = 10;
    public static char TYPE_OPEN_CLUSTER = 11;
    public static char TYPE_GLOBULAR_CLUSTER = 12;
    public static char TYPE_BRIGHT_NEBULA = 13;
    public static char TYPE_DARK_NEBULA = 14;
    public static char TYPE_PLANETARY_NEBULA = 15;
    public static char TYPE_GALAXY = 16;
    public static char TYPE_SPIRAL_GALAXY = 17;
    public static char TYPE_ELLIPTICAL_GALAXY = 18;
    public static char TYPE_IRREGULAR_GALAXY = 19;
    public static char TYPE_QUASAR = 20;
    public static char TYPE_RADIO_SOURCE = 21;
    public static char TYPE_XRAY_SOURCE = 22;
    public static char TYPE_GAMMA_SOURCE = 23;
    public static char TYPE_BLACK_HOLE = 24;
    public static char TYPE_CONSTELLATION = 40;
    public static char TYPE_ASTERISM = 41;
    public static char TYPE_TELESCOPE = 50;

    public static char TYPE_PLANET_FEATURE = 39;

    public static char TYPE_METEOR_SHOWER = 42;
    public static char TYPE_COMET = 34;
    public static char TYPE_SATELLITE = 35;
    public static char TYPE_SPACECRAFT = 32;
    public static char TYPE_MOON = 31;
    public static char TYPE_PLANET = 30;
    public static char TYPE_ASTEROID = 33;

    /**
     * Name style codes 1 to 4, matching the objectNameStyle argument of nameForObject.
     */
    public static int kObjectNameStyleCatalogThenCommon  = 1;
    public static int kObjectNameStyleCommonThenCatalog  = 2;
    public static int kObjectNameStyleCatalogOnly        = 3;
    public static int kObjectNameStyleCommonOnly         = 4;
    
    //========================================================================
    //CPP Pointer to the SkyObject.
    //========================================================================
    long cSkyObjectPtr;

    /**
     * When true, finalize skips nativeDone, so this wrapper does not free the native object.
     */
    boolean buffered;

    //========================================================================
    //Native methods
    //========================================================================
    public native void nativeDone( long cSkyObjectPtr );
    /**
     * Instance natives take the pointer as an argument instead of reading cSkyObjectPtr.
     */
    public native String getName(long cSkyObjectPtr);
    public native char getType(long cSkyObjectPtr);
    public native String getTypeName(long cSkyObjectPtr);
    /**
     * The direction comes back through the three MutableDouble out-parameters.
     */
    public native void getDirection(long cSkyObjectPtr, MutableDouble x, MutableDouble y, MutableDouble z);

    public native double getDistance( long cSkyObjectPtr );

    public static native int GetSkyObjectNames( long cSkyObjectPtr, String[] commonName, int isVerbose );
    public static native int GetSkyObjectCatalogNumbers( long cSkyObjectPtr, long[] commonName, int isVerbose );

    public static native String nameForObject( long cSkyObjectPtr, SkyObjectID internalId, int objectNameStyle );

    /**
     * Each static accessor takes a raw pointer and returns a typed Java wrapper for the same
     * native object.
     */
    public static native Planet GetPlanetPtr( long cSkyObjectPtr );
    public static native PlanetFeature GetPlanetFeaturePtr( long cSkyObjectPtr );
    public static native DeepSky GetDeepSkyPtr( long cSkyObjectPtr );

    
    //========================================================================
    //Methods
    //========================================================================
    @Override
    public void finalize() 
    {
        // Runs on garbage collection and frees the native object unless buffered is set.
        if( !buffered ) {
            nativeDone( cSkyObjectPtr );
        }
    }

    /**
     * Compare two objects.  Null == Null
     */
    public static boolean equals( SkyObject so1, SkyObject so2 )
    {
        // Two nulls are equal; a non-null first argument delegates to the instance method, which
        // returns false for a null second.
        if (so1 == null) {
            return (so2 == null);
        } else {
            return so1.equals( so2 );
        }
    }

    /**
     * Compare two objects.  Null != Null
     */
    public boolean equals( SkyObject obj2 )
    {
        if( obj2 == null ) {
            return false;
        }
        // Two wrappers of the same native object are equal. This overloads rather than overrides
        // Object.equals, so code calling equals(Object), such as collections, uses reference
        // identity.
        return( cSkyObjectPtr == obj2.cSkyObjectPtr );
    }
    
    //========================================================================
    //Getters
    //========================================================================
    
    public long getcSkyObjectPtr() 
    {
        return cSkyObjectPtr;
    }

}
