/*
 * Robolectric shadow of SkyDatabase whose filters live in static fields that every search shares
 * until clearAllFilters or the static initializer resets them to full ranges. find walks
 * EngineData's table in order and stops at max or at the end of the array. A catalogue number with
 * no remainder by CATALOG_FACTOR selects a whole catalogue. The catalogue-number and proper-name
 * searches set their filter only for that call and restore the previous one in finally, even when
 * find throws.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.Planet;
import com.norvelin.skysafari.SkyDatabase;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

/**
 * Stand-in for the missing native sky engine: SkyDatabase's searches over the object table of
 * EngineData. The type, magnitude, catalogue, proper-name, RA/Dec, altitude and azimuth filters
 * are applied (altitude and azimuth of the table's RA/Dec at the chart's time and place, as
 * ShadowSkyChart.horizon gives them; an object without a position or magnitude passes those
 * filters); the filters that need data the table lacks (distance, size, separation, rise/set,
 * constellation, catalogue list) are accepted and ignored.
 */
@Implements(SkyDatabase.class)
public class ShadowSkyDatabase {

    private static int minType;
    private static int maxType;
    private static float magMin;
    private static float magMax;
    private static long catalogNumber;
    private static String properName;
    private static double raMin, raMax, decMin, decMax, altMin, altMax, azmMin, azmMax;

    static {
        clear();
    }

    private static void clear() {
        minType = Character.MIN_VALUE;
        maxType = Character.MAX_VALUE;
        magMin = -30.0f;
        magMax = 30.0f;
        catalogNumber = 0;
        properName = null;
        raMin = azmMin = 0.0;
        raMax = azmMax = AstroLib.TWO_PI;
        decMin = altMin = -AstroLib.HALF_PI;
        decMax = altMax = AstroLib.HALF_PI;
    }

    /** Whether the object passes the filters in force. */
    static boolean matches(EngineData.Obj o) {
        if (o.type < minType || o.type > maxType)
            return false;
        if (!Float.isNaN(o.mag) && (o.mag < magMin || o.mag > magMax))
            return false;
        if (catalogNumber != 0) {
            boolean wholeCatalog = catalogNumber % EngineData.CATALOG_FACTOR == 0;
            if (wholeCatalog ? !EngineData.inCatalog(o, catalogNumber) : o.catnum != catalogNumber)
                return false;
        }
        if (properName != null && (properName.isEmpty() ? o.name.isEmpty() : !properName.equalsIgnoreCase(o.name)))
            return false;
        if (!Double.isNaN(o.ra)) {
            MutableDouble azm = new MutableDouble(), alt = new MutableDouble();
            ShadowSkyChart.horizon(o.ra, o.dec, azm, alt);
            if (!within(o.ra, raMin, raMax) || !within(o.dec, decMin, decMax) || !within(alt.value, altMin, altMax)
                    || !within(azm.value, azmMin, azmMax))
                return false;
        }
        return true;
    }

    /** Whether the angle lies in the range; a range whose minimum passes its maximum (RA, azimuth) wraps through 0. */
    private static boolean within(double angle, double min, double max) {
        return min <= max ? angle >= min && angle <= max : angle >= min || angle <= max;
    }

    /**
     * Puts the IDs of the matching objects of dataFile (0: every file) into objectIDs from start,
     * at most max; returns how many.
     */
    static int find(long dataFile, SkyObjectID[] objectIDs, int start, int max, String text) {
        int count = 0;
        for (EngineData.Obj o : EngineData.objects()) {
            if (count >= max || start + count >= objectIDs.length)
                break;
            if ((dataFile == 0 || o.file == dataFile) && matches(o) && (text == null || nameMatches(o, text)))
                objectIDs[start + count++] = EngineData.idOf(o);
        }
        return count;
    }

    /** The text is the object's name or one of its designations, or begins its name. */
    private static boolean nameMatches(EngineData.Obj o, String text) {
        String key = normalize(text);
        if (key.isEmpty())
            return false;
        if (normalize(o.name).startsWith(key))
            return true;
        for (String id : o.ids)
            if (normalize(id).equals(key))
                return true;
        return false;
    }

    private static String normalize(String s) {
        return s.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    @Implementation
    protected static void clearAllFilters() {
        clear();
    }

    @Implementation
    protected static void setTypeFilter(int minType, int maxType) {
        ShadowSkyDatabase.minType = minType;
        ShadowSkyDatabase.maxType = maxType;
    }

    @Implementation
    protected static void setMagnitudeFilter(float magMin, float magMax) {
        ShadowSkyDatabase.magMin = magMin;
        ShadowSkyDatabase.magMax = magMax;
    }

    @Implementation
    protected static void setRAFilter(double raMin, double raMax) {
        ShadowSkyDatabase.raMin = raMin;
        ShadowSkyDatabase.raMax = raMax;
    }

    @Implementation
    protected static void setDecFilter(double decMin, double decMax) {
        ShadowSkyDatabase.decMin = decMin;
        ShadowSkyDatabase.decMax = decMax;
    }

    @Implementation
    protected static void setAltitudeFilter(double altMin, double altMax) {
        ShadowSkyDatabase.altMin = altMin;
        ShadowSkyDatabase.altMax = altMax;
    }

    @Implementation
    protected static void setAzimuthFilter(double azmMin, double azmMax) {
        ShadowSkyDatabase.azmMin = azmMin;
        ShadowSkyDatabase.azmMax = azmMax;
    }

    @Implementation
    protected static void setFindCatalogNumber(int catalogNumber) {
        ShadowSkyDatabase.catalogNumber = catalogNumber;
    }

    @Implementation
    protected static void setFindProperName(String properName) {
        ShadowSkyDatabase.properName = properName;
    }

    // The planner reads these after clearAllFilters() as the full ranges, in the units it shows.

    @Implementation
    protected static float getFindMagnitudeMinimum() {
        return magMin;
    }

    @Implementation
    protected static float getFindMagnitudeMaximum() {
        return magMax;
    }

    @Implementation
    protected static float getFindDistanceMinimum() {
        return 0.0f;
    }

    @Implementation
    protected static float getFindDistanceMaximum() {
        return 1.0e10f;
    }

    @Implementation
    protected static float getFindDecMinimum() {
        return -90.0f;
    }

    @Implementation
    protected static float getFindDecMaximum() {
        return 90.0f;
    }

    @Implementation
    protected static float getFindRAMinimum() {
        return 0.0f;
    }

    @Implementation
    protected static float getFindRAMaximum() {
        return 24.0f;
    }

    @Implementation
    protected static float getFindSizeMinimum() {
        return 0.0f;
    }

    @Implementation
    protected static float getFindSizeMaximum() {
        return 10800.0f;
    }

    @Implementation
    protected static float getFindSeparationMinimum() {
        return 0.0f;
    }

    @Implementation
    protected static float getFindSeparationMaximum() {
        return 648000.0f;
    }

    @Implementation
    protected static float getFindAltitudeMinimum() {
        return -90.0f;
    }

    @Implementation
    protected static float getFindAltitudeMaximum() {
        return 90.0f;
    }

    @Implementation
    protected static float getFindAzimuthMinimum() {
        return 0.0f;
    }

    @Implementation
    protected static float getFindAzimuthMaximum() {
        return 360.0f;
    }

    @Implementation
    protected static int findSkyObjects(String searchText, SkyObjectID[] objectIDs, int max) {
        return searchText == null ? 0 : find(0, objectIDs, 0, max, searchText);
    }

    @Implementation
    protected static int findSkyObjectsInFile(int dataFile, SkyObjectID[] objectIDs, int max) {
        return find(dataFile, objectIDs, 0, max, null);
    }

    @Implementation
    protected static int findSkyObjectsWithCatalogNumber(int catalogNumber, int dataFile, SkyObjectID[] objectIDs, int max) {
        long saved = ShadowSkyDatabase.catalogNumber;
        ShadowSkyDatabase.catalogNumber = catalogNumber;
        try {
            return find(dataFile, objectIDs, 0, max, null);
        } finally {
            ShadowSkyDatabase.catalogNumber = saved;
        }
    }

    @Implementation
    protected static int findSkyObjectsWithProperName(String properName, int dataFile, SkyObjectID[] objectIDs, int max) {
        String saved = ShadowSkyDatabase.properName;
        ShadowSkyDatabase.properName = properName;
        try {
            return find(dataFile, objectIDs, 0, max, null);
        } finally {
            ShadowSkyDatabase.properName = saved;
        }
    }

    /** The stand-in's "tonight's best" is the deep-sky objects of the table (file 4). */
    @Implementation
    protected static int getTonightsBest(long cSkyChartPtr, SkyObjectID[] objectIDs, int max, int mode) {
        return find(4, objectIDs, 0, max, null);
    }

    @Implementation
    protected static SkyObject getSkyObject(SkyObjectID objectID) {
        return EngineData.wrap(EngineData.byID(objectID), SkyObject.class);
    }

    @Implementation
    protected static Planet getPlanet(int planetNumber, long cSkyChartPtr) {
        return EngineData.wrap(EngineData.planet(planetNumber), Planet.class);
    }

    /** Constellation i of the IAU's alphabetical list (file 5 of the table). */
    @Implementation
    protected static String getConstellationName(int constellation) {
        for (EngineData.Obj o : EngineData.objects())
            if (o.file == 5 && o.index == constellation)
                return o.name;
        return null;
    }

    @Implementation
    protected static long writeSkyObjectIDToCSettings(SkyObjectID objectID) {
        return objectID == null ? 0 : objectID.saveToCSettings();
    }
}
