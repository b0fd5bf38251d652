package com.norvelin.skysafari;

/**
 * A deep-sky object (cluster, nebula, galaxy...), as returned by SkyObject.GetDeepSkyPtr().
 */
public class DeepSky extends SkyObject {

    /**
     * The object's major and minor sizes, in arcseconds.
     */
    public native long getSize1(long skyObjectInPtr);
    public native long getSize2(long skyObjectInPtr);
}
