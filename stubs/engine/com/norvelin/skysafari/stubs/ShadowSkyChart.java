/*
 * Replaces SkyChart's methods under Robolectric with static state: a single property map that each
 * setter writes under its property name, and that typed getters read back, falling back to the
 * defaults map and then to 0, false or an empty string (getJulianDate falls back to the current
 * time instead); alongside it sit the selected and home IDs, the highlighted objects and the view
 * size. writeToSettings and readFromSettings move that map through ShadowCSettings as "Chart."
 * keys whose text starts with a type letter, so a tree written here reads back with the same value
 * types. Object lookups go to EngineData, searches to ShadowSkyDatabase, and the four sky-image
 * calls to ShadowSkyBox, whose handles pass through unchanged. Every read and write of the map
 * goes through the synchronized put and get, and all this state lasts across tests until reset()
 * runs.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.BasicObjectInfo;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.DateTime;
import com.norvelin.skysafari.LonLat;
import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.MutableFloat;
import com.norvelin.skysafari.MutableInt;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;
import com.norvelin.skysafari.SkyObjectInfoString;
import com.norvelin.skysafari.XYZ;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the missing native sky engine: SkyChart's state. What the app sets (time,
 * location, center, field of view, display options and formats, selection) is kept and read
 * back, and written to and read from a CSettings tree; object names and information come from
 * EngineData's table; coordinates and dates are formatted as text. It draws nothing; the only
 * positions it computes are a J2000 RA/Dec's altitude and azimuth at the chart's time and place,
 * its RA/Dec at the precession epoch, and the compass's view direction.
 */
@Implements(SkyChart.class)
public class ShadowSkyChart {

    /** The handle that getCSkyChartPtr() gives once createSkyChart() has run. */
    static final long CHART_HANDLE = 0x1000;
    /** The key prefix of the chart's values in a CSettings tree. */
    private static final String SETTINGS_PREFIX = "Chart.";
    /** The engine's own keys for the selection in a settings file (Settings patches them). */
    private static final String SELECTED_OBJECT_KEY = "SelectedObject";
    private static final String SELECTED_OBJECT_LOCKED_KEY = "SelectedObjectLocked";
    /**
     * The engine's own keys that Settings.readFromCSettings reads back from a settings file, by
     * the chart property each holds; writeToSettings writes them too.
     */
    private static final String[][] ENGINE_KEYS = {
            {"HorizonTexture", "HorizonTexture"}, {"StarMagLimit", "StarMagnitudeLimit"},
            {"DeepSkyMagLimit", "DeepSkyMagnitudeLimit"}, {"StarNameDensity", "StarLabelDensity"},
            {"DeepSkyNameDensity", "DeepSkyNameDensity"}, {"MilkyWayIntensity", "MilkyWayIntensity"},
            {"ConstellationIntensity", "ConstellationIntensity"}, {"SelectConstellations", "SelectConstellations"},
            {"ShowDeepSkyNames", "DrawDeepSkyLabels"}, {"ShowConstellationNames", "DrawConstellationLabels"},
            {"ShowConstellationsTraditional", "DrawConstellationTraditionalLines"},
            {"ShowConstellationsModern", "DrawConstellationModernLines"},
            {"ShowConstellationsMythical", "DrawConstellationImages"},
            {"ShowConstellationsBoundary", "DrawConstellationBoundaries"}, {"TimeFmtStr", "LocalTimeFormat"},
            {"RADecFmt", "RAFormat"}, {"AltAzFmt", "AzimuthFormat"}, {"LatLonFmt", "LongitudeFormat"},
            {"EclipticLatLonFmt", "EclipticLongitudeFormat"}, {"GalacticLatLonFmt", "GalacticLongitudeFormat"},
    };
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] CARDINAL_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final String[] CARDINAL_NAMES = {"North", "North-northeast", "Northeast", "East-northeast",
            "East", "East-southeast", "Southeast", "South-southeast", "South", "South-southwest", "Southwest",
            "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"};

    /** The values set, by property name; absent ones answer their default (else 0, false, ""). */
    private static final Map<String, Object> values = new LinkedHashMap<>();
    private static final Map<String, Object> defaults = new HashMap<>();
    private static boolean created;
    private static SkyObjectID selectedID;
    private static SkyObjectID homeID;
    /** The chart view's size in pixels, from nativeResize (0 until the view has a surface). */
    private static int viewWidth, viewHeight;

    static {
        defaults.put("FieldAngle", AstroLib.DEG_TO_RAD(90.0));
        defaults.put("FixedPrecessionEpoch", Constants.J2000);
        defaults.put("LocalDateFormat", Constants.kMonthDayCommaYearStr);
        defaults.put("LocalTimeFormat", "%I:%M %p");
        defaults.put("HorizonTexture", "");
    }

    /**
     * Back to the chart as at start. Robolectric runs no resetter for the shadows listed in
     * robolectric.properties, so this state lasts as long as the test sandbox; a test that needs
     * a fresh chart calls this.
     */
    public static synchronized void reset() {
        values.clear();
        created = false;
        selectedID = null;
        homeID = null;
        hilited = new SkyObjectID[0];
        moonBright = false;
        sunAltitude = 0;
        viewWidth = 0;
        viewHeight = 0;
    }

    private static synchronized void put(String name, Object value) {
        values.put(name, value);
    }

    private static synchronized Object get(String name, Object zero) {
        Object value = values.containsKey(name) ? values.get(name) : defaults.get(name);
        return value != null ? value : zero;
    }

    private static boolean bool(String name) {
        return (Boolean) get(name, false);
    }

    private static int integer(String name) {
        return (Integer) get(name, 0);
    }

    private static float flt(String name) {
        return (Float) get(name, 0.0f);
    }

    private static double dbl(String name) {
        return (Double) get(name, 0.0);
    }

    private static String str(String name) {
        return (String) get(name, "");
    }

    // Chart lifecycle and settings

    @Implementation
    protected static void createSkyChart(CommonActivity activity) {
        created = true;
    }

    @Implementation
    protected static long getCSkyChartPtr() {
        return created ? CHART_HANDLE : 0;
    }

    /**
     * Takes in a downloaded orbital elements file: numObjects gets its number of objects (lines
     * that are neither empty nor "#" comments); a file that cannot be read gives 0.
     */
    @Implementation
    protected static void updateSolarSystemData(int numBytes, MutableInt numObjects, String path) {
        int count = 0;
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(path))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) count++;
            }
        } catch (java.io.IOException e) {
            count = 0;
        }
        numObjects.value = count;
    }

    /**
     * Writes every value set, each as "Chart.&lt;name&gt;" = "&lt;type letter&gt;:&lt;value&gt;", the
     * engine keys of ENGINE_KEYS, and the selection.
     */
    @Implementation
    protected static void writeToSettings(long cSettings, boolean flag, boolean viewSettingsMode) {
        Map<String, Object> copy;
        synchronized (ShadowSkyChart.class) {
            copy = new LinkedHashMap<>(values);
        }
        for (Map.Entry<String, Object> e : copy.entrySet()) {
            Object v = e.getValue();
            String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Float ? "f"
                    : v instanceof Double ? "d" : "s";
            ShadowCSettings.add(cSettings, SETTINGS_PREFIX + e.getKey(), type + ":" + v);
        }
        for (String[] key : ENGINE_KEYS) {
            Object v = copy.containsKey(key[1]) ? copy.get(key[1]) : defaults.get(key[1]);
            if (v != null)
                ShadowCSettings.add(cSettings, key[0], v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString());
        }
        if (selectedID != null) {
            long cID = selectedID.saveToCSettings();
            if (cID != 0)
                ShadowCSettings.addObject(cSettings, SELECTED_OBJECT_KEY, cID);
        }
        ShadowCSettings.add(cSettings, SELECTED_OBJECT_LOCKED_KEY, bool("SelectedObjectLocked") ? "1" : "0");
    }

    @Implementation
    protected static void readFromSettings(long cSettings, boolean flag, boolean viewSettingsMode) {
        ShadowCSettings.Node node = ShadowCSettings.node(cSettings);
        if (node == null)
            return;
        for (ShadowCSettings.Setting s : node.settings) {
            String text = s.value(0);
            if (!s.key.startsWith(SETTINGS_PREFIX) || text == null || text.length() < 2)
                continue;
            String name = s.key.substring(SETTINGS_PREFIX.length());
            String v = text.substring(2);
            try {
                switch (text.charAt(0)) {
                    case 'b': put(name, Boolean.parseBoolean(v)); break;
                    case 'i': put(name, Integer.parseInt(v)); break;
                    case 'f': put(name, Float.parseFloat(v)); break;
                    case 'd': put(name, Double.parseDouble(v)); break;
                    default: put(name, v); break;
                }
            } catch (NumberFormatException e) {
                // A value that does not parse keeps the chart's own.
            }
        }
        long cID = ShadowCSettings.getObject(cSettings, SELECTED_OBJECT_KEY, 0);
        SkyObjectID id = new SkyObjectID();
        if (cID != 0 && id.readFromCSettings(cID))
            selectedID = id;
        String locked = ShadowCSettings.value(cSettings, SELECTED_OBJECT_LOCKED_KEY, 0);
        if (locked != null)
            put("SelectedObjectLocked", !locked.trim().equals("0"));
    }

    // Values set and read back

    /** The stand-in's magnitude limit does not depend on the field: the limit for 1 degree. */
    @Implementation
    protected static float getMagnitudeLimit(float limitAt1Degree, double fieldAngle, float scale) {
        return limitAt1Degree;
    }

    @Implementation
    protected static void setJulianDate(double julianDate) {
        put("JulianDate", julianDate);
    }

    /** The current time until a time is set. */
    @Implementation
    protected static double getJulianDate() {
        return (Double) get("JulianDate", AstroLib.AACurrentUTC());
    }

    @Implementation protected static void setAberration(boolean value) { put("Aberration", value); }
    @Implementation protected static boolean getAberration() { return bool("Aberration"); }
    @Implementation protected static void setAzimuthFormat(int value) { put("AzimuthFormat", value); }
    @Implementation protected static int getAzimuthFormat() { return integer("AzimuthFormat"); }
    @Implementation protected static void setConstellationIntensity(float value) { put("ConstellationIntensity", value); }
    @Implementation protected static float getConstellationIntensity() { return flt("ConstellationIntensity"); }
    @Implementation protected static void setCoordinates(int value) { put("Coordinates", value); }
    @Implementation protected static int getCoordinates() { return integer("Coordinates"); }
    @Implementation protected static void setDeepSkyIntensity(float value) { put("DeepSkyIntensity", value); }
    @Implementation protected static float getDeepSkyIntensity() { return flt("DeepSkyIntensity"); }
    @Implementation protected static void setDeepSkyMagnitudeLimit(float value) { put("DeepSkyMagnitudeLimit", value); }
    @Implementation protected static float getDeepSkyMagnitudeLimit() { return flt("DeepSkyMagnitudeLimit"); }
    @Implementation protected static void setDeepSkyMagnitudeLimitMaximum(float value) { put("DeepSkyMagnitudeLimitMaximum", value); }
    @Implementation protected static float getDeepSkyMagnitudeLimitMaximum() { return flt("DeepSkyMagnitudeLimitMaximum"); }
    @Implementation protected static void setDeepSkyNameDensity(float value) { put("DeepSkyNameDensity", value); }
    @Implementation protected static float getDeepSkyNameDensity() { return flt("DeepSkyNameDensity"); }
    @Implementation protected static void setDrawAsterismLabels(boolean value) { put("DrawAsterismLabels", value); }
    @Implementation protected static boolean getDrawAsterismLabels() { return bool("DrawAsterismLabels"); }
    @Implementation protected static void setDrawAsterismLines(boolean value) { put("DrawAsterismLines", value); }
    @Implementation protected static boolean getDrawAsterismLines() { return bool("DrawAsterismLines"); }
    @Implementation protected static void setDrawAsteroids(boolean value) { put("DrawAsteroids", value); }
    @Implementation protected static boolean getDrawAsteroids() { return bool("DrawAsteroids"); }
    @Implementation protected static void setDrawBrightNebulae(boolean value) { put("DrawBrightNebulae", value); }
    @Implementation protected static boolean getDrawBrightNebulae() { return bool("DrawBrightNebulae"); }
    @Implementation protected static void setDrawComets(boolean value) { put("DrawComets", value); }
    @Implementation protected static boolean getDrawComets() { return bool("DrawComets"); }
    @Implementation protected static void setDrawConstellationAbbreviations(boolean value) { put("DrawConstellationAbbreviations", value); }
    @Implementation protected static boolean getDrawConstellationAbbreviations() { return bool("DrawConstellationAbbreviations"); }
    @Implementation protected static void setDrawConstellationBoundaries(boolean value) { put("DrawConstellationBoundaries", value); }
    @Implementation protected static boolean getDrawConstellationBoundaries() { return bool("DrawConstellationBoundaries"); }
    @Implementation protected static void setDrawConstellationImages(boolean value) { put("DrawConstellationImages", value); }
    @Implementation protected static boolean getDrawConstellationImages() { return bool("DrawConstellationImages"); }
    @Implementation protected static void setDrawConstellationLabels(boolean value) { put("DrawConstellationLabels", value); }
    @Implementation protected static boolean getDrawConstellationLabels() { return bool("DrawConstellationLabels"); }
    @Implementation protected static void setDrawConstellationModernLines(boolean value) { put("DrawConstellationModernLines", value); }
    @Implementation protected static boolean getDrawConstellationModernLines() { return bool("DrawConstellationModernLines"); }
    @Implementation protected static void setDrawConstellations(boolean value) { put("DrawConstellations", value); }
    @Implementation protected static boolean getDrawConstellations() { return bool("DrawConstellations"); }
    @Implementation protected static void setDrawConstellationTraditionalLines(boolean value) { put("DrawConstellationTraditionalLines", value); }
    @Implementation protected static boolean getDrawConstellationTraditionalLines() { return bool("DrawConstellationTraditionalLines"); }
    @Implementation protected static void setDrawDarkNebulae(boolean value) { put("DrawDarkNebulae", value); }
    @Implementation protected static boolean getDrawDarkNebulae() { return bool("DrawDarkNebulae"); }
    @Implementation protected static void setDrawDaylight(boolean value) { put("DrawDaylight", value); }
    @Implementation protected static boolean getDrawDaylight() { return bool("DrawDaylight"); }
    @Implementation protected static void setDrawDeepSkyImages(boolean value) { put("DrawDeepSkyImages", value); }
    @Implementation protected static boolean getDrawDeepSkyImages() { return bool("DrawDeepSkyImages"); }
    @Implementation protected static void setDrawDeepSkyLabels(boolean value) { put("DrawDeepSkyLabels", value); }
    @Implementation protected static boolean getDrawDeepSkyLabels() { return bool("DrawDeepSkyLabels"); }
    @Implementation protected static void setDrawDeepSkyObjects(boolean value) { put("DrawDeepSkyObjects", value); }
    @Implementation protected static boolean getDrawDeepSkyObjects() { return bool("DrawDeepSkyObjects"); }
    @Implementation protected static void setDrawDeepSkyObjectsInWideFields(boolean value) { put("DrawDeepSkyObjectsInWideFields", value); }
    @Implementation protected static boolean getDrawDeepSkyObjectsInWideFields() { return bool("DrawDeepSkyObjectsInWideFields"); }
    @Implementation protected static void setDrawDeepSkyProperNames(boolean value) { put("DrawDeepSkyProperNames", value); }
    @Implementation protected static boolean getDrawDeepSkyProperNames() { return bool("DrawDeepSkyProperNames"); }
    @Implementation protected static void setDrawDoubleStarLabels(boolean value) { put("DrawDoubleStarLabels", value); }
    @Implementation protected static boolean getDrawDoubleStarLabels() { return bool("DrawDoubleStarLabels"); }
    @Implementation protected static void setDrawEarthMoonShadowCircles(boolean value) { put("DrawEarthMoonShadowCircles", value); }
    @Implementation protected static boolean getDrawEarthMoonShadowCircles() { return bool("DrawEarthMoonShadowCircles"); }
    @Implementation protected static void setDrawGlobularClusters(boolean value) { put("DrawGlobularClusters", value); }
    @Implementation protected static boolean getDrawGlobularClusters() { return bool("DrawGlobularClusters"); }
    @Implementation protected static void setDrawHorizon(boolean value) { put("DrawHorizon", value); }
    @Implementation protected static boolean getDrawHorizon() { return bool("DrawHorizon"); }
    @Implementation protected static void setDrawMeridianLine(boolean value) { put("DrawMeridianLine", value); }
    @Implementation protected static boolean getDrawMeridianLine() { return bool("DrawMeridianLine"); }
    @Implementation protected static void setDrawMessierDeepSkyObjectsOnly(boolean value) { put("DrawMessierDeepSkyObjectsOnly", value); }
    @Implementation protected static boolean getDrawMessierDeepSkyObjectsOnly() { return bool("DrawMessierDeepSkyObjectsOnly"); }
    @Implementation protected static void setDrawMilkyWay(boolean value) { put("DrawMilkyWay", value); }
    @Implementation protected static boolean getDrawMilkyWay() { return bool("DrawMilkyWay"); }
    @Implementation protected static void setDrawMinorBodyLabels(boolean value) { put("DrawMinorBodyLabels", value); }
    @Implementation protected static boolean getDrawMinorBodyLabels() { return bool("DrawMinorBodyLabels"); }
    @Implementation protected static void setDrawMinorMoons(boolean value) { put("DrawMinorMoons", value); }
    @Implementation protected static boolean getDrawMinorMoons() { return bool("DrawMinorMoons"); }
    @Implementation protected static void setDrawMoonOrbits(boolean value) { put("DrawMoonOrbits", value); }
    @Implementation protected static boolean getDrawMoonOrbits() { return bool("DrawMoonOrbits"); }
    @Implementation protected static void setDrawOpenClusters(boolean value) { put("DrawOpenClusters", value); }
    @Implementation protected static boolean getDrawOpenClusters() { return bool("DrawOpenClusters"); }
    @Implementation protected static void setDrawPlanetaryNebulae(boolean value) { put("DrawPlanetaryNebulae", value); }
    @Implementation protected static boolean getDrawPlanetaryNebulae() { return bool("DrawPlanetaryNebulae"); }
    @Implementation protected static void setDrawPlanetAtmospheres(boolean value) { put("DrawPlanetAtmospheres", value); }
    @Implementation protected static boolean getDrawPlanetAtmospheres() { return bool("DrawPlanetAtmospheres"); }
    @Implementation protected static void setDrawPlanetAxes(boolean value) { put("DrawPlanetAxes", value); }
    @Implementation protected static boolean getDrawPlanetAxes() { return bool("DrawPlanetAxes"); }
    @Implementation protected static void setDrawPlanetFeatures(boolean value) { put("DrawPlanetFeatures", value); }
    @Implementation protected static boolean getDrawPlanetFeatures() { return bool("DrawPlanetFeatures"); }
    @Implementation protected static void setDrawPlanetGrids(boolean value) { put("DrawPlanetGrids", value); }
    @Implementation protected static boolean getDrawPlanetGrids() { return bool("DrawPlanetGrids"); }
    @Implementation protected static void setDrawPlanetLabels(boolean value) { put("DrawPlanetLabels", value); }
    @Implementation protected static boolean getDrawPlanetLabels() { return bool("DrawPlanetLabels"); }
    @Implementation protected static void setDrawPlanetOrbits(boolean value) { put("DrawPlanetOrbits", value); }
    @Implementation protected static boolean getDrawPlanetOrbits() { return bool("DrawPlanetOrbits"); }
    @Implementation protected static void setDrawPlanets(boolean value) { put("DrawPlanets", value); }
    @Implementation protected static boolean getDrawPlanets() { return bool("DrawPlanets"); }
    @Implementation protected static void setDrawPlanetTextures(boolean value) { put("DrawPlanetTextures", value); }
    @Implementation protected static boolean getDrawPlanetTextures() { return bool("DrawPlanetTextures"); }
    @Implementation protected static void setDrawSatellites(boolean value) { put("DrawSatellites", value); }
    @Implementation protected static boolean getDrawSatellites() { return bool("DrawSatellites"); }
    @Implementation protected static void setDrawSelectedObjectOrbit(boolean value) { put("DrawSelectedObjectOrbit", value); }
    @Implementation protected static boolean getDrawSelectedObjectOrbit() { return bool("DrawSelectedObjectOrbit"); }
    @Implementation protected static void setDrawSelectedObjectPath(boolean value) { put("DrawSelectedObjectPath", value); }
    @Implementation protected static boolean getDrawSelectedObjectPath() { return bool("DrawSelectedObjectPath"); }
    @Implementation protected static void setDrawSpiralGalaxies(boolean value) { put("DrawSpiralGalaxies", value); }
    @Implementation protected static boolean getDrawSpiralGalaxies() { return bool("DrawSpiralGalaxies"); }
    @Implementation protected static void setDrawStarGreekSymbols(boolean value) { put("DrawStarGreekSymbols", value); }
    @Implementation protected static boolean getDrawStarGreekSymbols() { return bool("DrawStarGreekSymbols"); }
    @Implementation protected static void setDrawStarLabels(boolean value) { put("DrawStarLabels", value); }
    @Implementation protected static boolean getDrawStarLabels() { return bool("DrawStarLabels"); }
    @Implementation protected static void setDrawStarProperNames(boolean value) { put("DrawStarProperNames", value); }
    @Implementation protected static boolean getDrawStarProperNames() { return bool("DrawStarProperNames"); }
    @Implementation protected static void setDrawStars(boolean value) { put("DrawStars", value); }
    @Implementation protected static boolean getDrawStars() { return bool("DrawStars"); }
    @Implementation protected static void setDrawZenithNadir(boolean value) { put("DrawZenithNadir", value); }
    @Implementation protected static boolean getDrawZenithNadir() { return bool("DrawZenithNadir"); }
    @Implementation protected static void setEclipticLongitudeFormat(int value) { put("EclipticLongitudeFormat", value); }
    @Implementation protected static int getEclipticLongitudeFormat() { return integer("EclipticLongitudeFormat"); }
    @Implementation protected static void setFieldAngle(double value) { put("FieldAngle", value); }
    @Implementation protected static double getFieldAngle() { return dbl("FieldAngle"); }
    @Implementation protected static void setGalacticLongitudeFormat(int value) { put("GalacticLongitudeFormat", value); }
    @Implementation protected static int getGalacticLongitudeFormat() { return integer("GalacticLongitudeFormat"); }
    @Implementation protected static void setHomeObjectLocked(boolean value) { put("HomeObjectLocked", value); }
    @Implementation protected static boolean getHomeObjectLocked() { return bool("HomeObjectLocked"); }
    @Implementation protected static void setHomeOffsetDistance(double value) { put("HomeOffsetDistance", value); }
    @Implementation protected static double getHomeOffsetDistance() { return dbl("HomeOffsetDistance"); }
    @Implementation protected static void setHomeOffsetLatitude(double value) { put("HomeOffsetLatitude", value); }
    @Implementation protected static double getHomeOffsetLatitude() { return dbl("HomeOffsetLatitude"); }
    @Implementation protected static void setHomeOffsetLongitude(double value) { put("HomeOffsetLongitude", value); }
    @Implementation protected static double getHomeOffsetLongitude() { return dbl("HomeOffsetLongitude"); }
    @Implementation protected static void setHorizonAltitude(double value) { put("HorizonAltitude", value); }
    @Implementation protected static double getHorizonAltitude() { return dbl("HorizonAltitude"); }
    @Implementation protected static void setHorizonCardinalPoints(boolean value) { put("HorizonCardinalPoints", value); }
    @Implementation protected static boolean getHorizonCardinalPoints() { return bool("HorizonCardinalPoints"); }
    @Implementation protected static void setHorizonGlow(boolean value) { put("HorizonGlow", value); }
    @Implementation protected static boolean getHorizonGlow() { return bool("HorizonGlow"); }
    @Implementation protected static void setHorizonStyle(int value) { put("HorizonStyle", value); }
    @Implementation protected static int getHorizonStyle() { return integer("HorizonStyle"); }
    @Implementation protected static void setHorizontalFlip(boolean value) { put("HorizontalFlip", value); }
    @Implementation protected static boolean getHorizontalFlip() { return bool("HorizontalFlip"); }
    @Implementation protected static void setHorizonTexture(String value) { put("HorizonTexture", value); }
    @Implementation protected static String getHorizonTexture() { return str("HorizonTexture"); }
    @Implementation protected static void setHRDiagramGridlines(boolean value) { put("HRDiagramGridlines", value); }
    @Implementation protected static boolean getHRDiagramGridlines() { return bool("HRDiagramGridlines"); }
    @Implementation protected static void setHRDiagramLuminosityClass(int value) { put("HRDiagramLuminosityClass", value); }
    @Implementation protected static int getHRDiagramLuminosityClass() { return integer("HRDiagramLuminosityClass"); }
    @Implementation protected static void setHRDiagramRegionLabels(boolean value) { put("HRDiagramRegionLabels", value); }
    @Implementation protected static boolean getHRDiagramRegionLabels() { return bool("HRDiagramRegionLabels"); }
    @Implementation protected static void setHRDiagramVisible(boolean value) { put("HRDiagramVisible", value); }
    @Implementation protected static boolean getHRDiagramVisible() { return bool("HRDiagramVisible"); }
    @Implementation protected static boolean isHRDiagramVisible() { return bool("HRDiagramVisible"); }
    @Implementation protected static void setLatitudeFormat(int value) { put("LatitudeFormat", value); }
    @Implementation protected static int getLatitudeFormat() { return integer("LatitudeFormat"); }
    @Implementation protected static void setLightTime(boolean value) { put("LightTime", value); }
    @Implementation protected static boolean getLightTime() { return bool("LightTime"); }
    @Implementation protected static void setLocalTimeFormat(String value) { put("LocalTimeFormat", value); }
    @Implementation protected static String getLocalTimeFormat() { return str("LocalTimeFormat"); }
    @Implementation protected static void setLongitudeFormat(int value) { put("LongitudeFormat", value); }
    @Implementation protected static int getLongitudeFormat() { return integer("LongitudeFormat"); }
    @Implementation protected static void setMilkyWayFadesInSmallFields(boolean value) { put("MilkyWayFadesInSmallFields", value); }
    @Implementation protected static boolean getMilkyWayFadesInSmallFields() { return bool("MilkyWayFadesInSmallFields"); }
    @Implementation protected static void setMilkyWayIntensity(float value) { put("MilkyWayIntensity", value); }
    @Implementation protected static float getMilkyWayIntensity() { return flt("MilkyWayIntensity"); }
    @Implementation protected static void setMilkyWayStyle(int value) { put("MilkyWayStyle", value); }
    @Implementation protected static int getMilkyWayStyle() { return integer("MilkyWayStyle"); }
    @Implementation protected static void setMoonMagnification(float value) { put("MoonMagnification", value); }
    @Implementation protected static float getMoonMagnification() { return flt("MoonMagnification"); }
    @Implementation protected static void setPlanetMagnification(float value) { put("PlanetMagnification", value); }
    @Implementation protected static float getPlanetMagnification() { return flt("PlanetMagnification"); }
    @Implementation protected static void setPlanetShading(float value) { put("PlanetShading", value); }
    @Implementation protected static float getPlanetShading() { return flt("PlanetShading"); }
    @Implementation protected static void setProjection(int value) { put("Projection", value); }
    @Implementation protected static int getProjection() { return integer("Projection"); }
    @Implementation protected static void setProperMotion(boolean value) { put("ProperMotion", value); }
    @Implementation protected static boolean getProperMotion() { return bool("ProperMotion"); }
    @Implementation protected static void setRAFormat(int value) { put("RAFormat", value); }
    @Implementation protected static int getRAFormat() { return integer("RAFormat"); }
    @Implementation protected static void setRefraction(boolean value) { put("Refraction", value); }
    @Implementation protected static boolean getRefraction() { return bool("Refraction"); }
    @Implementation protected static void setRotationAngle(double value) { put("RotationAngle", value); }
    @Implementation protected static double getRotationAngle() { return dbl("RotationAngle"); }
    @Implementation protected static void setSelectConstellations(boolean value) { put("SelectConstellations", value); }
    @Implementation protected static boolean getSelectConstellations() { return bool("SelectConstellations"); }
    @Implementation protected static void setSelectedObjectLocked(boolean value) { put("SelectedObjectLocked", value); }
    @Implementation protected static boolean getSelectedObjectLocked() { return bool("SelectedObjectLocked"); }
    @Implementation protected static void setShowZodiacConstellationsOnly(boolean value) { put("ShowZodiacConstellationsOnly", value); }
    @Implementation protected static boolean getShowZodiacConstellationsOnly() { return bool("ShowZodiacConstellationsOnly"); }
    @Implementation protected static void setSolarSystemMagnitudeLimit(float value) { put("SolarSystemMagnitudeLimit", value); }
    @Implementation protected static float getSolarSystemMagnitudeLimit() { return flt("SolarSystemMagnitudeLimit"); }
    @Implementation protected static void setStarColorIntensity(float value) { put("StarColorIntensity", value); }
    @Implementation protected static float getStarColorIntensity() { return flt("StarColorIntensity"); }
    @Implementation protected static void setStarLabelDensity(float value) { put("StarLabelDensity", value); }
    @Implementation protected static float getStarLabelDensity() { return flt("StarLabelDensity"); }
    @Implementation protected static void setStarMagnitudeLimit(float value) { put("StarMagnitudeLimit", value); }
    @Implementation protected static float getStarMagnitudeLimit() { return flt("StarMagnitudeLimit"); }
    @Implementation protected static void setStarMagnitudeLimitMaximum(float value) { put("StarMagnitudeLimitMaximum", value); }
    @Implementation protected static float getStarMagnitudeLimitMaximum() { return flt("StarMagnitudeLimitMaximum"); }
    @Implementation protected static void setStarSymbolScale(float value) { put("StarSymbolScale", value); }
    @Implementation protected static float getStarSymbolScale() { return flt("StarSymbolScale"); }
    @Implementation protected static void setTelescopeDec(double value) { put("TelescopeDec", value); }
    @Implementation protected static double getTelescopeDec() { return dbl("TelescopeDec"); }
    @Implementation protected static void setTelescopeLocked(boolean value) { put("TelescopeLocked", value); }
    @Implementation protected static boolean getTelescopeLocked() { return bool("TelescopeLocked"); }
    @Implementation protected static void setTelescopeRA(double value) { put("TelescopeRA", value); }
    @Implementation protected static double getTelescopeRA() { return dbl("TelescopeRA"); }

    /** The chart hands a GoTo to the telescope (ShadowTelescope keeps the target). */
    @Implementation
    protected static int slewTelescope(double ra, double dec) {
        return com.norvelin.skysafari.Telescope.slewTelescope(ra, dec);
    }
    @Implementation protected static void setTimeZone(double value) { put("TimeZone", value); }
    @Implementation protected static double getTimeZone() { return dbl("TimeZone"); }
    @Implementation protected static void setVerticalFlip(boolean value) { put("VerticalFlip", value); }
    @Implementation protected static boolean getVerticalFlip() { return bool("VerticalFlip"); }

    @Implementation
    protected static String getLocalDateFormat() {
        return str("LocalDateFormat");
    }

    @Implementation
    protected static double getCurrentTimeZone() {
        return dbl("TimeZone");
    }

    @Implementation
    protected static void setLocation(double longitude, double latitude, double elevation) {
        put("Longitude", longitude);
        put("Latitude", latitude);
        put("Elevation", elevation);
    }

    @Implementation
    protected static double getLongitude() {
        return dbl("Longitude");
    }

    @Implementation
    protected static double getLatitude() {
        return dbl("Latitude");
    }

    @Implementation
    protected static double getElevation() {
        return dbl("Elevation");
    }

    @Implementation
    protected static void setPrecession(double epoch, boolean doPrecession, boolean doNutation) {
        put("FixedPrecessionEpoch", epoch);
        put("DoPrecession", doPrecession);
        put("DoNutation", doNutation);
    }

    @Implementation
    protected static double getFixedPrecessionEpoch() {
        return dbl("FixedPrecessionEpoch");
    }

    @Implementation
    protected static boolean getDoPrecession() {
        return bool("DoPrecession");
    }

    @Implementation
    protected static boolean getDoNutation() {
        return bool("DoNutation");
    }

    /** The chart's time when precessing to the current epoch, else the fixed epoch. */
    @Implementation
    protected static double getPrecessionEpoch() {
        return getDoPrecession() ? getJulianDate() : getFixedPrecessionEpoch();
    }

    @Implementation
    protected static void setDynamicTimeCorrection(double deltaT, boolean automatic) {
        put("DynamicTimeCorrection", deltaT);
        put("DynamicTimeCorrectionAutomatic", automatic);
    }

    @Implementation
    protected static boolean isDynamicTimeCorrectionAutomatic() {
        return bool("DynamicTimeCorrectionAutomatic");
    }

    @Implementation
    protected static void setCenterLongitude(double centerLongitude) {
        put("CenterLongitude", centerLongitude);
    }

    @Implementation
    protected static double getCenterLongitude() {
        return dbl("CenterLongitude");
    }

    @Implementation
    protected static void setCenterLatitude(double centerLatitude) {
        put("CenterLatitude", centerLatitude);
    }

    @Implementation
    protected static double getCenterLatitude() {
        return dbl("CenterLatitude");
    }

    @Implementation
    protected static void setChartCenter(double theta, double phi) {
        put("CenterLongitude", theta);
        put("CenterLatitude", phi);
    }

    @Implementation
    protected static void getChartCenter(MutableDouble lon, MutableDouble lat) {
        lon.value = getCenterLongitude();
        lat.value = getCenterLatitude();
    }

    @Implementation
    protected static void setChartCenter(XYZ center) {
        MutableDouble lon = new MutableDouble(), lat = new MutableDouble();
        AstroLib.AAXYZToSpherical(center.x, center.y, center.z, lon, lat, null);
        setChartCenter(lon.value, lat.value);
    }

    @Implementation
    protected static void getChartCenter(XYZ center) {
        MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
        AstroLib.AASphericalToXYZ(getCenterLongitude(), getCenterLatitude(), 1.0, x, y, z);
        center.x = x.value;
        center.y = y.value;
        center.z = z.value;
    }

    /** The stand-in's field is as high as it is wide. */
    @Implementation
    protected static double getWidthAngle() {
        return dbl("FieldAngle");
    }

    @Implementation
    protected static double getHeightAngle() {
        return dbl("FieldAngle");
    }

    @Implementation
    protected static void setHomeOffset(double lon, double lat, double distance) {
        put("HomeOffsetLongitude", lon);
        put("HomeOffsetLatitude", lat);
        put("HomeOffsetDistance", distance);
    }

    @Implementation
    protected static void setMeasurementTarget(float h, float v) {
        put("MeasurementTargetH", (double) h);
        put("MeasurementTargetV", (double) v);
    }

    @Implementation
    protected static void getMeasurementTarget(MutableDouble h, MutableDouble v) {
        h.value = dbl("MeasurementTargetH");
        v.value = dbl("MeasurementTargetV");
    }

    @Implementation
    protected static void measureFromSelectedObject(boolean measure) {
        put("MeasureFromSelectedObject", measure);
    }

    @Implementation
    protected static boolean measureFromSelectedObject() {
        return bool("MeasureFromSelectedObject");
    }

    @Implementation
    protected static void showSelectedObjectLeader(boolean show) {
        put("ShowSelectedObjectLeader", show);
    }

    @Implementation
    protected static boolean showSelectedObjectLeader() {
        return bool("ShowSelectedObjectLeader");
    }

    @Implementation
    protected static void setHRDiagramRect(boolean inPixels, float left, float top, float width, float height) {
        String rect = "HRDiagramRect" + (inPixels ? "InPixels" : "");
        put(rect + "Left", left);
        put(rect + "Top", top);
        put(rect + "Width", width);
        put(rect + "Height", height);
    }

    @Implementation
    protected static void getHRDiagramRect(boolean inPixels, MutableFloat left, MutableFloat top, MutableFloat width, MutableFloat height) {
        String rect = "HRDiagramRect" + (inPixels ? "InPixels" : "");
        left.value = flt(rect + "Left");
        top.value = flt(rect + "Top");
        width.value = flt(rect + "Width");
        height.value = flt(rect + "Height");
    }

    @Implementation
    protected static void setHRDiagramProperties(int colorProperty, int magnitudeProperty) {
        put("HRDiagramColorProperty", colorProperty);
        put("HRDiagramMagnitudeProperty", magnitudeProperty);
    }

    @Implementation
    protected static void getHRDiagramProperties(MutableInt colorProperty, MutableInt magnitudeProperty) {
        colorProperty.value = integer("HRDiagramColorProperty");
        magnitudeProperty.value = integer("HRDiagramMagnitudeProperty");
    }

    // SkyBox: the best objects tonight are the table's planets, Moon and deep-sky objects with a
    // magnitude, brightest first (the difficulty mask is not read); the highlighted ones are kept.

    private static SkyObjectID[] hilited = new SkyObjectID[0];
    /** Whether the Moon is bright tonight (the stand-in computes no phase; false unless set). */
    public static boolean moonBright;

    @Implementation
    protected static int findSkyBoxBestObjects(int maskFlags, SkyObjectID[] objectIDs, int max) {
        java.util.List<EngineData.Obj> best = new java.util.ArrayList<>();
        for (EngineData.Obj o : EngineData.objects())
            if (!Float.isNaN(o.mag) && (EngineData.isPlanetType(o.type) || o.file == 4)) best.add(o);
        best.sort((a, b) -> Float.compare(a.mag, b.mag));
        int n = Math.min(max, Math.min(objectIDs.length, best.size()));
        for (int i = 0; i < n; i++) objectIDs[i] = EngineData.idOf(best.get(i));
        return n;
    }

    @Implementation
    protected static synchronized void setHilitedObjects(SkyObjectID[] objectIDs, int count) {
        hilited = objectIDs == null ? new SkyObjectID[0] : java.util.Arrays.copyOf(objectIDs, count);
    }

    /** The objects the chart highlights now. */
    public static synchronized SkyObjectID[] getHilitedObjects() {
        return hilited.clone();
    }

    @Implementation
    protected static boolean isTheMoonBright() {
        return moonBright;
    }

    /** The Sun's altitude in degrees (the stand-in computes none; 0, daylight, unless set). */
    public static double sunAltitude;

    @Implementation
    protected static double getSunAltitude() {
        return sunAltitude;
    }

    // SkyBox plate solving: the sky images are ShadowSkyBox's.

    @Implementation
    protected static long createSkyImage(int width, int height, int bytesPerPixel, double fieldRadians, double azimuth,
            double altitude, double rotation, int[] pixels, boolean flag1, boolean flag2, boolean flag3, String logPath,
            String imagePath, float exposureTime, int iso) {
        return ShadowSkyBox.createSkyImage(width, height, pixels, logPath, imagePath);
    }

    @Implementation
    protected static void destroySkyImage(long pSkyImage) {
        ShadowSkyBox.destroySkyImage(pSkyImage);
    }

    @Implementation
    protected static int findSkyImageObjects(long pSkyImage, double minimumAltitude, double altitude, double rotation,
            com.norvelin.skysafari.SkyImageStats stats) {
        return ShadowSkyBox.findSkyImageObjects(pSkyImage, stats);
    }

    @Implementation
    protected static int identifySkyImageObjects(long pSkyImage, double minimumAltitude) {
        return ShadowSkyBox.identifySkyImageObjects(pSkyImage);
    }

    // Selection and home object

    @Implementation
    protected static synchronized void setSelectedObject(SkyObjectID objectID) {
        selectedID = copy(objectID);
    }

    /** The null ID when nothing is selected. */
    @Implementation
    protected static synchronized SkyObjectID getSelectedObjectID() {
        SkyObjectID id = copy(selectedID);
        if (id == null) {
            id = new SkyObjectID();
            SkyObjectID.setNullSkyObjectID(id);
        }
        return id;
    }

    @Implementation
    protected static synchronized SkyObject getSelectedObject() {
        return EngineData.wrap(EngineData.byID(selectedID), SkyObject.class);
    }

    @Implementation
    protected static synchronized void setHomeObjectID(SkyObjectID objectID) {
        homeID = copy(objectID);
    }

    @Implementation
    protected static void newHomeObjectID(SkyObjectID objectID) {
        setHomeObjectID(objectID);
    }

    /** The null ID until a home object is set (on the Earth's surface, no home, as inOrbitMode reads it). */
    @Implementation
    protected static synchronized SkyObjectID getHomeObjectID() {
        SkyObjectID id = copy(homeID);
        if (id == null) {
            id = new SkyObjectID();
            SkyObjectID.setNullSkyObjectID(id);
        }
        return id;
    }

    /** The object orbited: null on the Earth's surface, until a home object is set (orbit mode). */
    @Implementation
    protected static synchronized SkyObject getHomeObject() {
        return EngineData.wrap(EngineData.byID(homeID), SkyObject.class);
    }

    /** A home object other than the Earth (on whose surface the chart stands when not orbiting). */
    @Implementation
    protected static synchronized boolean inOrbitMode() {
        EngineData.Obj home = EngineData.byID(homeID);
        return home != null && !(home.file == 1 && home.index == 3);
    }

    /** The body's radius in AU (planets are drawn at their true size), 0 when the table has none. */
    @Implementation
    protected static double getMagnifiedRadiusAU(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null || Double.isNaN(o.radiusKm) ? 0.0 : o.radiusKm / 149597870.7;
    }

    /** The solar system's bodies (file 1 of the table) can be orbited. */
    @Implementation
    protected static boolean canBeHomeObjectID(SkyObjectID objectID) {
        EngineData.Obj o = EngineData.byID(objectID);
        return o != null && o.file == 1;
    }

    private static SkyObjectID copy(SkyObjectID from) {
        if (from == null)
            return null;
        return new SkyObjectID(from.file, from.region, from.index, from.catnum, from.name, from.type);
    }

    // Searches, with SkyDatabase's filters

    @Implementation
    protected static int findSkyObjectsInDataFile(int dataFile, SkyObjectID[] objectIDs, int max) {
        return ShadowSkyDatabase.find(dataFile, objectIDs, 0, max, null);
    }

    @Implementation
    protected static int findSkyObjects(SkyObjectID[] objectIDs, int start, int max) {
        return ShadowSkyDatabase.find(0, objectIDs, start, max, null);
    }

    /**
     * Sorts the first count IDs by what the table holds: name (sort type 1), catalogue designation
     * (2, 3), magnitude (4), RA (6) or Dec (7); objects not in the table go last. The sorts that
     * need computed values (distance, times, altitude...) leave the order as it is.
     */
    @Implementation
    protected static void sortSearchResults(SkyObjectID[] objectIDs, int count, int sortType) {
        java.util.Comparator<EngineData.Obj> key;
        switch (sortType) {
            case 1: key = java.util.Comparator.comparing(o -> EngineData.displayName(o).toLowerCase(Locale.ROOT)); break;
            case 2:
            case 3: key = java.util.Comparator.comparing(o -> String.valueOf(EngineData.catalogName(o)).toLowerCase(Locale.ROOT)); break;
            case 4: key = java.util.Comparator.comparingDouble(o -> Float.isNaN(o.mag) ? Float.MAX_VALUE : o.mag); break;
            case 6: key = java.util.Comparator.comparingDouble(o -> Double.isNaN(o.ra) ? Double.MAX_VALUE : o.ra); break;
            case 7: key = java.util.Comparator.comparingDouble(o -> Double.isNaN(o.dec) ? Double.MAX_VALUE : o.dec); break;
            default: return;
        }
        final java.util.Comparator<EngineData.Obj> byKey = key;
        java.util.Arrays.sort(objectIDs, 0, count, (a, b) -> {
            EngineData.Obj oa = EngineData.byID(a), ob = EngineData.byID(b);
            if (oa == null || ob == null)
                return oa == null ? (ob == null ? 0 : 1) : -1;
            return byKey.compare(oa, ob);
        });
    }

    // Object names and information

    @Implementation
    protected static String getSkyObjectName(SkyObjectID objectID, boolean verbose) {
        EngineData.Obj o = EngineData.byID(objectID);
        return o != null ? EngineData.displayName(o) : objectID == null ? null : objectID.name;
    }

    @Implementation
    protected static String getSkyObjectName(long cSkyObjectPtr, boolean verbose) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null ? null : EngineData.displayName(o);
    }

    /** The name and then the catalogue designations. */
    @Implementation
    protected static int getSkyObjectNameArray(long cSkyObjectPtr, String[] names, int max) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        int count = 0;
        if (o != null && !o.name.isEmpty() && count < max)
            names[count++] = o.name;
        for (int i = 0; o != null && i < o.ids.size() && count < max; i++)
            names[count++] = o.ids.get(i);
        return count;
    }

    @Implementation
    protected static boolean getSkyObjectDescription(SkyObjectID objectID, String[] description) {
        return getSkyObjectDescription(objectID, description, true, false, false);
    }

    /** Two lines: the type (and magnitude), then the catalogue designations. */
    @Implementation
    protected static boolean getSkyObjectDescription(SkyObjectID objectID, String[] description, boolean flag1, boolean shortForm, boolean flag3) {
        EngineData.Obj o = EngineData.byID(objectID);
        if (o == null) {
            description[0] = "";
            return false;
        }
        String text = EngineData.typeText(o);
        if (!Float.isNaN(o.mag))
            text += String.format(Locale.US, ", magnitude %.1f", o.mag);
        description[0] = text + "\n" + String.join(", ", o.ids);
        return true;
    }

    @Implementation
    protected static String makeGenericSkyObjectDescription(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null ? "" : EngineData.displayName(o) + ": " + EngineData.typeText(o) + ".";
    }

    /** A section with the object's name, then its type, designations, catalogue RA/Dec and magnitude. */
    @Implementation
    protected static int fillSkyObjectInfoStrings(long cSkyObjectPtr, SkyObjectInfoString[] infoStrings, int max, boolean flag, boolean simplified) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        if (o == null)
            return 0;
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put(null, EngineData.displayName(o));
        rows.put("Type", EngineData.typeText(o));
        if (!o.ids.isEmpty())
            rows.put("Catalog", String.join(", ", o.ids));
        if (!Double.isNaN(o.ra)) {
            rows.put("RA (J2000)", EngineData.formatHours(o.ra));
            rows.put("Dec (J2000)", EngineData.formatDegrees(o.dec, true));
        }
        if (!Float.isNaN(o.mag))
            rows.put("Magnitude", String.format(Locale.US, "%.2f", o.mag));
        int count = 0;
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (count >= max || count >= infoStrings.length)
                break;
            SkyObjectInfoString info = new SkyObjectInfoString();
            info.label = row.getKey();
            info.value = row.getValue();
            info.jd = Double.POSITIVE_INFINITY; // no row refers to a time
            infoStrings[count++] = info;
        }
        return count;
    }

    /**
     * Tonight's summary of the Sun, the Moon and the planets: the fixed rows of tonight.txt, each rise also as the
     * Julian date of its next time after the chart's; then the satellite flares of flares.txt.
     */
    @Implementation
    protected static int getBasicPlanetInfo(BasicObjectInfo[] infos, int max) {
        int count = 0;
        for (String line : EngineData.readLines("/tonight.txt")) {
            if (count >= max || count >= infos.length)
                break;
            String[] f = line.split("\\|", -1);
            EngineData.Obj o = solarSystemObject(f[0]);
            BasicObjectInfo info = new BasicObjectInfo();
            info.objectID = EngineData.idOf(o);
            info.type = EngineData.typeText(o);
            info.constellation = f[1];
            info.alt = f[2];
            info.dist = f[3];
            info.rise = f[4];
            info.set = f[5];
            boolean sun = o.index == 0;
            info.dawn = sun ? f[6] : "";
            info.dusk = sun ? f[7] : "";
            info.newmoon = sun ? "" : f[6];
            info.fullmoon = sun ? "" : f[7];
            info.flare = info.flaremag = info.flarealt = info.flareazm = "";
            info.riseJD = info.rise.isEmpty() ? 0.0 : nextLocalTime(info.rise);
            infos[count++] = info;
        }
        // After the planets (10 rows), the satellite flares of flares.txt, at their minutes after the chart's time.
        for (String line : EngineData.readLines("/flares.txt")) {
            if (count >= max || count >= infos.length)
                break;
            String[] f = line.split("\\|", -1);
            BasicObjectInfo info = new BasicObjectInfo();
            info.objectID = EngineData.idOf(solarSystemObject(f[0]));
            info.type = "Satellite";
            info.constellation = info.alt = info.dist = info.rise = info.set = "";
            info.dawn = info.dusk = info.newmoon = info.fullmoon = "";
            info.flareJD = getJulianDate() + Double.parseDouble(f[1]) / 1440.0;
            info.flare = formatLocalDateTime(str("LocalTimeFormat"), info.flareJD);
            info.flaremag = f[2];
            info.flarealt = f[3];
            info.flareazm = f[4];
            infos[count++] = info;
        }
        return count;
    }

    /** The object of the solar system file named so. */
    private static EngineData.Obj solarSystemObject(String name) {
        for (EngineData.Obj o : EngineData.objects())
            if (o.file == 1 && o.name.equals(name))
                return o;
        return null;
    }

    /**
     * The Julian date of the next local clock time ("7:14 AM") after the chart's time; the chart's time zone (in
     * days) gives local time.
     */
    private static double nextLocalTime(String clock) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+):(\\d+) ([AP])M").matcher(clock);
        if (!m.find())
            return 0.0;
        int minutes = Integer.parseInt(m.group(1)) % 12 * 60 + Integer.parseInt(m.group(2)) + (m.group(3).equals("P") ? 720 : 0);
        double local = getJulianDate() + dbl("TimeZone");
        double time = Math.floor(local + 0.5) - 0.5 + minutes / 1440.0;
        if (time <= local)
            time += 1.0;
        return time - dbl("TimeZone");
    }

    // Formatting and parsing

    @Implementation
    protected static String formatRightAscension(double ra) {
        return EngineData.formatHours(ra);
    }

    @Implementation
    protected static String formatHourAngle(double hourAngle, int format) {
        String text = EngineData.formatHours(Math.abs(AstroLib.ModPi(hourAngle)));
        return AstroLib.ModPi(hourAngle) < 0 ? "-" + text : text;
    }

    @Implementation
    protected static String formatDeclination(double dec) {
        return EngineData.formatDegrees(dec, true);
    }

    @Implementation
    protected static String formatAltitude(double altitude) {
        return EngineData.formatDegrees(altitude, true);
    }

    @Implementation
    protected static String formatAzimuth(double azimuth) {
        return EngineData.formatDegrees(AstroLib.Mod2Pi(azimuth), false);
    }

    @Implementation
    protected static String formatEclipticLongitude(double lon) {
        return EngineData.formatDegrees(AstroLib.Mod2Pi(lon), false);
    }

    @Implementation
    protected static String formatEclipticLatitude(double lat) {
        return EngineData.formatDegrees(lat, true);
    }

    @Implementation
    protected static String formatGalacticLongitude(double lon) {
        return EngineData.formatDegrees(AstroLib.Mod2Pi(lon), false);
    }

    @Implementation
    protected static String formatGalacticLatitude(double lat) {
        return EngineData.formatDegrees(lat, true);
    }

    /** Format bit 8 adds N or S to the size, bit 4 a sign; otherwise the size alone. */
    @Implementation
    protected static String formatLatitude(double latitude, int format) {
        return formatGeographic(latitude, format, "N", "S");
    }

    @Implementation
    protected static String formatLongitude(double longitude, int format) {
        return formatGeographic(longitude, format, "E", "W");
    }

    private static String formatGeographic(double angle, int format, String positive, String negative) {
        if ((format & 8) != 0)
            return EngineData.formatDegrees(Math.abs(angle), false) + " " + (angle < 0 ? negative : positive);
        return EngineData.formatDegrees((format & 4) != 0 ? angle : Math.abs(angle), (format & 4) != 0);
    }

    /** The nearest of the 16 compass points to an azimuth (radians from north through east). */
    @Implementation
    protected static String azimuthToCardinalDirection(double azimuth, boolean abbreviated) {
        int point = (int) Math.round(AstroLib.Mod2Pi(azimuth) / (AstroLib.TWO_PI / 16)) % 16;
        return abbreviated ? CARDINAL_POINTS[point] : CARDINAL_NAMES[point];
    }

    /**
     * Degrees (or hours) with optional minutes and seconds, in any separators, e.g. "40 42 46" or
     * "-5:23.5", as a number in the same unit; 0 if there is none.
     */
    @Implementation
    protected static double parseAngle(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+").matcher(text);
        double value = 0.0, unit = 1.0;
        for (int i = 0; i < 3 && m.find(); i++, unit /= 60.0)
            value += Double.parseDouble(m.group()) * unit;
        return text.trim().startsWith("-") ? -value : value;
    }

    @Implementation
    protected static String formatLocalDateTime(String format) {
        return formatLocalDateTime(format, getJulianDate());
    }

    @Implementation
    protected static String formatLocalDateTime(double jd) {
        return formatLocalDateTime(str("LocalDateFormat") + " " + str("LocalTimeFormat"), jd);
    }

    /**
     * The local time (the chart's time zone) of a Julian date in a strftime-like format: %a %A %b
     * %B %d %e %m %y %Y %H %I %M %S %p and %%. The " BC" of the app's date formats (Constants) is
     * written for years before 1 only, %Y then counting 1 BC, 2 BC... back from year 0.
     */
    @Implementation
    protected static String formatLocalDateTime(String format, double jd) {
        double local = jd + dbl("TimeZone");
        DateTime t = AstroLib.AAJDToDateTime(local, 0.0);
        boolean bc = t.year < 1;
        if (!bc)
            format = format.replace(" BC", "");
        int weekday = Math.floorMod((long) Math.floor(local + 0.5) + 1, 7);
        int hour12 = t.hour % 12 == 0 ? 12 : t.hour % 12;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                text.append(c);
                continue;
            }
            char f = format.charAt(++i);
            switch (f) {
                case 'a': text.append(WEEKDAYS[weekday], 0, 3); break;
                case 'A': text.append(WEEKDAYS[weekday]); break;
                case 'b': text.append(MONTHS[t.month - 1], 0, 3); break;
                case 'B': text.append(MONTHS[t.month - 1]); break;
                case 'd': text.append(String.format(Locale.US, "%02d", (int) t.day)); break;
                case 'e': text.append(String.format(Locale.US, "%2d", (int) t.day)); break;
                case 'm': text.append(String.format(Locale.US, "%02d", t.month)); break;
                case 'y': text.append(String.format(Locale.US, "%02d", Math.floorMod(t.year, 100))); break;
                case 'Y': text.append(bc ? 1 - t.year : t.year); break;
                case 'H': text.append(String.format(Locale.US, "%02d", t.hour)); break;
                case 'I': text.append(String.format(Locale.US, "%02d", hour12)); break;
                case 'M': text.append(String.format(Locale.US, "%02d", t.minute)); break;
                case 'S': text.append(String.format(Locale.US, "%02d", (int) t.second)); break;
                case 'p': text.append(t.hour < 12 ? "AM" : "PM"); break;
                default: text.append(f); break;
            }
        }
        return text.toString();
    }

    // Positions from the table's J2000 RA/Dec: the fundamental frame is J2000's equator and equinox.

    /**
     * The azimuth (from north through east) and altitude of a J2000 RA/Dec at the chart's time and
     * place: the hour angle from the mean sidereal time (IAU 1982) and the east longitude; no
     * precession, nutation, aberration or refraction.
     */
    static void horizon(double ra, double dec, MutableDouble azm, MutableDouble alt) {
        double days = getJulianDate() - Constants.J2000, t = days / 36525.0;
        double lst = AstroLib.DEG_TO_RAD(280.46061837 + 360.98564736629 * days + t * t * (0.000387933 - t / 38710000.0)) + getLongitude();
        double lat = getLatitude(), ha = lst - ra;
        alt.value = AstroLib.HALF_PI - AstroLib.Separation(lst, lat, ra, dec);
        azm.value = AstroLib.Mod2Pi(Math.atan2(-Math.cos(dec) * Math.sin(ha), Math.sin(dec) * Math.cos(lat) - Math.cos(dec) * Math.sin(lat) * Math.cos(ha)));
    }

    /** J2000 RA/Dec precessed to the chart's precession epoch (Lieske 1977); no nutation. */
    @Implementation
    protected static void fundamental2Equatorial(double ra, double dec, MutableDouble raOut, MutableDouble decOut) {
        double t = (getPrecessionEpoch() - Constants.J2000) / 36525.0;
        double zeta = AstroLib.ARCSEC_TO_RAD(t * (2306.2181 + t * (0.30188 + t * 0.017998)));
        double z = AstroLib.ARCSEC_TO_RAD(t * (2306.2181 + t * (1.09468 + t * 0.018203)));
        double theta = AstroLib.ARCSEC_TO_RAD(t * (2004.3109 - t * (0.42665 + t * 0.041833)));
        double a = Math.cos(dec) * Math.sin(ra + zeta);
        double b = Math.cos(theta) * Math.cos(dec) * Math.cos(ra + zeta) - Math.sin(theta) * Math.sin(dec);
        raOut.value = AstroLib.Mod2Pi(Math.atan2(a, b) + z);
        decOut.value = Math.asin(Math.sin(theta) * Math.cos(dec) * Math.cos(ra + zeta) + Math.cos(theta) * Math.sin(dec));
    }

    // The chart's plate: in every coordinate system the chart is a flat plate of the catalogue's
    // J2000 RA/Dec (as lon/lat), with the center in the middle of the view and the field angle
    // across its width, east to the left.

    /** Objects within this many pixels of a point are near it. */
    private static final float NEAR_PIXELS = 30;

    @Implementation
    protected static synchronized void nativeResize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** The lon/lat under a view point; false until the view has a size. */
    @Implementation
    protected static synchronized boolean chartHVToLonLat(float h, float v, LonLat lonLat) {
        if (viewWidth <= 0 || viewHeight <= 0)
            return false;
        double scale = getWidthAngle() / viewWidth;
        lonLat.lon = AstroLib.Mod2Pi(getCenterLongitude() - (h - viewWidth / 2.0) * scale);
        lonLat.lat = Math.max(-AstroLib.HALF_PI, Math.min(AstroLib.HALF_PI, getCenterLatitude() + (viewHeight / 2.0 - v) * scale));
        return true;
    }

    /** The catalogue object nearest the point, if one is near it (objects without a position never are). */
    private static EngineData.Obj nearPoint(float h, float v) {
        LonLat point = new LonLat();
        if (!chartHVToLonLat(h, v, point))
            return null;
        double near = NEAR_PIXELS * getWidthAngle() / viewWidth;
        EngineData.Obj nearest = null;
        for (EngineData.Obj o : EngineData.objects()) {
            if (Double.isNaN(o.ra))
                continue;
            double separation = AstroLib.Separation(o.ra, o.dec, point.lon, point.lat);
            if (separation <= near) {
                near = separation;
                nearest = o;
            }
        }
        return nearest;
    }

    @Implementation
    protected static synchronized boolean selectObjectNearPoint(float h, float v) {
        EngineData.Obj o = nearPoint(h, v);
        if (o == null)
            return false;
        selectedID = EngineData.idOf(o);
        return true;
    }

    @Implementation
    protected static synchronized boolean pointInSelectedObject(float h, float v) {
        EngineData.Obj o = nearPoint(h, v);
        return o != null && o == EngineData.byID(selectedID);
    }

    /** The catalogue RA/Dec, whatever the coordinate system; false for an object without one. */
    @Implementation
    protected static boolean getObjectCoordinates(long cSkyObjectPtr, int coordinates, MutableDouble lon, MutableDouble lat) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        if (o == null || Double.isNaN(o.ra))
            return false;
        lon.value = o.ra;
        lat.value = o.dec;
        return true;
    }

    /**
     * The compass's orientation in the horizon frame that SkySafariActivity.updateForCompass builds
     * from the sensors (x north, y west, z zenith): the first row is the direction the chart looks
     * in, whose azimuth (from north through east, the center's longitude in horizon coordinates)
     * is that of (x, -y); the others only turn the view about it.
     */
    @Implementation
    protected static void setChartCenterFromMatrix(double m0, double m1, double m2, double m3, double m4, double m5, double m6, double m7, double m8) {
        MutableDouble lon = new MutableDouble(), lat = new MutableDouble();
        AstroLib.AAXYZToSpherical(m0, -m1, m2, lon, lat, null);
        setChartCenter(AstroLib.Mod2Pi(lon.value), lat.value);
    }

    @Implementation
    protected static void centerObject(SkyObjectID objectID) {
        EngineData.Obj o = EngineData.byID(objectID);
        if (o != null && !Double.isNaN(o.ra))
            setChartCenter(o.ra, o.dec);
    }
}
