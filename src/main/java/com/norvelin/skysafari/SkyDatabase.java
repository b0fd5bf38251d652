package com.norvelin.skysafari;

/**
 * Java side of the native object database: search filters, searches that fill SkyObjectID
 * arrays, and lookups of sky objects and planets. Every method is a static native.
 *
 * A search applies the filters set since the last clearAllFilters(). Angles are in radians,
 * distances in parsecs and times are Julian dates. Each find method fills at most max entries of
 * the array and returns how many it filled. A data file is named by its number (1 is the solar
 * system, 2 the stars, 4 the deep-sky objects, 5 constellations and the like).
 */
public class SkyDatabase
{
    // Search filters
    public static native void clearAllFilters();
    public static native void setAltitudeFilter(double altMin, double altMax);
    public static native void setAzimuthFilter(double azmMin, double azmMax);
    public static native void setConstellationFilter(int constellation);
    public static native void setDecFilter(double decMin, double decMax);
    public static native void setDistanceFilter(double distMin, double distMax);
    public static native void setFindCatalogNumber(int catalogNumber);
    public static native void setFindCatalogs(String catalogs);
    public static native void setFindDuplicates(boolean findDuplicates);
    public static native void setFindProperName(String properName);
    public static native void setMagnitudeFilter(float magMin, float magMax);
    public static native void setRAFilter(double raMin, double raMax);
    public static native void setRegionFilter(int regionMin, int regionMax);
    public static native void setRiseSetFilter(double beginJD, double endJD);
    public static native void setSeparationFilter(double sepMin, double sepMax);
    public static native void setSizeFilter(double sizeMin, double sizeMax);
    public static native void setTypeFilter(int minType, int maxType);

    // The filter ranges as currently set, in the units of the setters
    public static native float getFindAltitudeMaximum();
    public static native float getFindAltitudeMinimum();
    public static native float getFindAzimuthMaximum();
    public static native float getFindAzimuthMinimum();
    public static native float getFindDecMaximum();
    public static native float getFindDecMinimum();
    public static native float getFindDistanceMaximum();
    public static native float getFindDistanceMinimum();
    public static native float getFindMagnitudeMaximum();
    public static native float getFindMagnitudeMinimum();
    public static native float getFindRAMaximum();
    public static native float getFindRAMinimum();
    public static native float getFindSeparationMaximum();
    public static native float getFindSeparationMinimum();
    public static native float getFindSizeMaximum();
    public static native float getFindSizeMinimum();

    // Searches
    public static native int findSkyObjects(String searchText, SkyObjectID[] objectIDs, int max);
    public static native int findSkyObjectsInFile(int dataFile, SkyObjectID[] objectIDs, int max);
    public static native int findSkyObjectsWithCatalogNumber(int catalogNumber, int dataFile, SkyObjectID[] objectIDs, int max);
    public static native int findSkyObjectsWithProperName(String properName, int dataFile, SkyObjectID[] objectIDs, int max);
    public static native int getTonightsBest(long cSkyChartPtr, SkyObjectID[] objectIDs, int max, int mode);
    public static native void closeSkyDataFile(int dataFile);

    // Objects
    public static native SkyObject getSkyObject(SkyObjectID objectID);
    /**
     * Planet number 0 is the Sun and 3 the Earth.
     */
    public static native Planet getPlanet(int planetNumber, long cSkyChartPtr);
    public static native Planet getFeaturePlanet(long cPlanetFeaturePtr);
    public static native String getConstellationName(int constellation);
    public static native String getConstellationNameAt(XYZ direction);
    /**
     * Returns a new CSettings object holding the ID, or 0.
     */
    public static native long writeSkyObjectIDToCSettings(SkyObjectID objectID);
}
