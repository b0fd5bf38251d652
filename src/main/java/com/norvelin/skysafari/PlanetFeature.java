package com.norvelin.skysafari;

/**
 * A named feature on a planet or moon's surface (crater, mountain...), as returned by
 * SkyObject.GetPlanetFeaturePtr().
 */
public class PlanetFeature extends SkyObject {

    /**
     * The feature's planetographic longitude and latitude on its planet, in radians.
     */
    public native void getFeatureLonLat(long skyObjectInPtr, long planetInPtr, MutableDouble lon, MutableDouble lat);
}
