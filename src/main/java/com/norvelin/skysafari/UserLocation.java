package com.norvelin.skysafari;

/**
 * A named place on the Earth: latitude and longitude in degrees, altitude in metres, time zone
 * in hours from UTC. group is the region a built-in location is listed under, e.g. a country.
 * Locations sort by name (search results are listed that way).
 */
public class UserLocation implements Comparable<UserLocation>
{
    public String locationName;
    public String group;
    public double latitude;
    public double longitude;
    public double altitude;
    public double timeZone;

    @Override
    public int compareTo(UserLocation other)
    {
        return locationName.compareToIgnoreCase(other.locationName);
    }
}
