package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyDatabase;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import java.util.HashMap;
import java.util.Map;

/**
 * One sky object as stored in Parse (in an ObservingList's objects and in a SkyObjectObservation),
 * under the keys SkyObjectID uses in its CSettings form, so that a list exported as .skylist text
 * reads back as SkyObjectIDs: "File", "Region", "Index" (numbers), "CatalogNumber" (a decimal
 * string, as catalogue numbers can exceed a JSON number's precision), "Type" (the type character
 * as a number) and "Name". addValidationInfo adds "RA" and "Dec" (radians), so that an object the
 * engine no longer finds can still be shown by name and position.
 */
public class SkyObjectHashMap extends HashMap<String, Object> {
    public static final String KEY_FILE = "File";
    public static final String KEY_REGION = "Region";
    public static final String KEY_INDEX = "Index";
    public static final String KEY_CATNUM = "CatalogNumber";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_NAME = "Name";
    public static final String KEY_RA = "RA";
    public static final String KEY_DEC = "Dec";

    /**
     * Whether the engine found each object, by identity, until clearValidations.
     */
    private static final HashMap<String, Boolean> validations = new HashMap<>();

    public SkyObjectHashMap() {
    }

    /**
     * A copy of a map read from Parse.
     */
    SkyObjectHashMap(Map<String, ?> map) {
        super(map);
    }

    public static SkyObjectHashMap createWithSkyObjectID(SkyObjectID id) {
        SkyObjectHashMap map = new SkyObjectHashMap();
        if (id == null)
            return map;
        map.put(KEY_FILE, id.file);
        map.put(KEY_REGION, id.region);
        map.put(KEY_INDEX, id.index);
        map.put(KEY_CATNUM, Long.toString(id.catnum));
        map.put(KEY_TYPE, (int) id.type);
        String name = id.name;
        if (name == null || name.length() == 0)
            name = SkyChart.getSkyObjectName(id, false);
        if (name != null && name.length() > 0)
            map.put(KEY_NAME, name);
        return map;
    }

    private long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public SkyObjectID getSkyObjectID() {
        Object name = get(KEY_NAME);
        return new SkyObjectID(getLong(KEY_FILE), getLong(KEY_REGION), getLong(KEY_INDEX), getLong(KEY_CATNUM),
                name instanceof String ? (String) name : null, (char) getLong(KEY_TYPE));
    }

    /**
     * Adds the object's name, if missing, and its right ascension and declination, when the engine
     * finds the object.
     */
    public void addValidationInfo() {
        SkyObjectID id = getSkyObjectID();
        SkyObject skyObject = SkyDatabase.getSkyObject(id);
        if (skyObject == null || skyObject.getcSkyObjectPtr() == 0)
            return;
        if (!containsKey(KEY_NAME)) {
            String name = SkyChart.getSkyObjectName(id, false);
            if (name != null && name.length() > 0)
                put(KEY_NAME, name);
        }
        SkyChart.computeObjectEphemeris(skyObject.getcSkyObjectPtr());
        MutableDouble x = new MutableDouble();
        MutableDouble y = new MutableDouble();
        MutableDouble z = new MutableDouble();
        skyObject.getDirection(skyObject.getcSkyObjectPtr(), x, y, z);
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
        put(KEY_RA, ra.value);
        put(KEY_DEC, dec.value);
    }

    /**
     * True when the engine finds the object.
     */
    public boolean isValid() {
        SkyObjectID id = getSkyObjectID();
        if (SkyObjectID.isNullSkyObjectID(id))
            return false;
        String key = id.file + "/" + id.region + "/" + id.index + "/" + id.catnum;
        Boolean valid = validations.get(key);
        if (valid == null) {
            SkyObject skyObject = SkyDatabase.getSkyObject(id);
            valid = skyObject != null && skyObject.getcSkyObjectPtr() != 0;
            validations.put(key, valid);
        }
        return valid;
    }

    static void clearValidations() {
        validations.clear();
    }

    public boolean isEqualToSkyObject(SkyObjectHashMap other) {
        return other != null && SkyObjectID.skyObjectIDsEqual(getSkyObjectID(), other.getSkyObjectID());
    }

    public String getNameForInvalidObject() {
        Object name = get(KEY_NAME);
        return name != null ? name.toString() : "";
    }

    /**
     * The stored right ascension in radians as text, or "" when there is none.
     */
    public String getRA() {
        Object ra = get(KEY_RA);
        return ra instanceof Number ? ra.toString() : "";
    }

    public String getDec() {
        Object dec = get(KEY_DEC);
        return dec instanceof Number ? dec.toString() : "";
    }
}
