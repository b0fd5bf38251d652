package com.norvelin.skysafari;

/**
 * Java side of the native built-in city database, ordered in groups (countries and regions).
 * Every method is a static native.
 */
public class LocationData
{
    public static native int countLocationGroups();
    public static native String getLocationGroupName(int group);
    /**
     * Index of the group's first location, for getLocation().
     */
    public static native int getLocationGroupStart(int group);
    public static native int getLocationGroupCount(int group);
    public static native UserLocation getLocation(int index);

    /**
     * Fills locations with those whose name matches searchText, at most max; returns how many.
     */
    public static native int findLocations(String searchText, UserLocation[] locations, int max);
    /**
     * Longitude and latitude in radians; the nearest location is put in location[0]. The flag's
     * meaning is the engine's; the one caller passes true.
     */
    public static native void findNearestLocation(double longitude, double latitude, UserLocation[] location, boolean flag);
}
