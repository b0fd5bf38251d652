/*
 * Loads locations.txt once, on the first call of any implemented method, into group names, each
 * group's first index and a flat list of locations, a "[name]" line starting a group and each
 * other line giving a location's name, latitude, longitude, time zone and altitude. Every location
 * handed out is a fresh copy, and out-of-range indexes give null or 0.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.LocationData;
import com.norvelin.skysafari.UserLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the missing native sky engine: LocationData's built-in cities, a few read from
 * locations.txt (stubs/engine-data) in their groups.
 */
@Implements(LocationData.class)
public class ShadowLocationData {

    private static List<String> groups;
    private static List<UserLocation> locations;
    /** For each group, the index of its first location. */
    private static List<Integer> groupStarts;

    private static synchronized void load() {
        if (groups != null)
            return;
        groups = new ArrayList<>();
        groupStarts = new ArrayList<>();
        locations = new ArrayList<>();
        for (String line : EngineData.readLines("/locations.txt")) {
            if (line.startsWith("[")) {
                groups.add(line.substring(1, line.indexOf(']')));
                groupStarts.add(locations.size());
                continue;
            }
            String[] f = line.split("\\|");
            UserLocation location = new UserLocation();
            location.locationName = f[0].trim();
            location.group = groups.get(groups.size() - 1);
            location.latitude = Double.parseDouble(f[1].trim());
            location.longitude = Double.parseDouble(f[2].trim());
            location.timeZone = Double.parseDouble(f[3].trim());
            location.altitude = Double.parseDouble(f[4].trim());
            locations.add(location);
        }
    }

    /** A new copy, so that a caller changing it changes no other. */
    private static UserLocation copy(UserLocation from) {
        UserLocation location = new UserLocation();
        location.locationName = from.locationName;
        location.group = from.group;
        location.latitude = from.latitude;
        location.longitude = from.longitude;
        location.timeZone = from.timeZone;
        location.altitude = from.altitude;
        return location;
    }

    @Implementation
    protected static int countLocationGroups() {
        load();
        return groups.size();
    }

    @Implementation
    protected static String getLocationGroupName(int group) {
        load();
        return group >= 0 && group < groups.size() ? groups.get(group) : null;
    }

    @Implementation
    protected static int getLocationGroupStart(int group) {
        load();
        return group >= 0 && group < groups.size() ? groupStarts.get(group) : 0;
    }

    @Implementation
    protected static int getLocationGroupCount(int group) {
        load();
        if (group < 0 || group >= groups.size())
            return 0;
        int end = group + 1 < groups.size() ? groupStarts.get(group + 1) : locations.size();
        return end - groupStarts.get(group);
    }

    @Implementation
    protected static UserLocation getLocation(int index) {
        load();
        return index >= 0 && index < locations.size() ? copy(locations.get(index)) : null;
    }

    /** The locations whose name contains searchText, ignoring case. */
    @Implementation
    protected static int findLocations(String searchText, UserLocation[] found, int max) {
        load();
        String key = searchText.trim().toLowerCase(Locale.ROOT);
        int count = 0;
        for (UserLocation location : locations) {
            if (count >= max || count >= found.length)
                break;
            if (!key.isEmpty() && location.locationName.toLowerCase(Locale.ROOT).contains(key))
                found[count++] = copy(location);
        }
        return count;
    }

    /** The location of the shortest great-circle distance; longitude and latitude in radians. */
    @Implementation
    protected static void findNearestLocation(double longitude, double latitude, UserLocation[] location, boolean flag) {
        load();
        UserLocation nearest = null;
        double best = Double.MAX_VALUE;
        for (UserLocation l : locations) {
            double d = AstroLib.Separation(longitude, latitude, AstroLib.DEG_TO_RAD(l.longitude), AstroLib.DEG_TO_RAD(l.latitude));
            if (d < best) {
                best = d;
                nearest = l;
            }
        }
        location[0] = nearest == null ? null : copy(nearest);
    }
}
