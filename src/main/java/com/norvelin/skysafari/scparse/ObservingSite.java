/*
 * Stores a site's fields on the underlying SCParseObject and copies them into a UserLocation for
 * the chart. siteForChartLocation converts the chart's position from radians to degrees. It then
 * measures the distance from that position to each of the current user's sites with
 * Location.distanceBetween. It reuses the first site in range, or else creates, names and
 * registers a new one.
 */
package com.norvelin.skysafari.scparse;

import android.location.Location;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.UserLocation;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;

/**
 * A place the user observes from: "name", "location" (latitude and longitude in degrees),
 * "elevation" (metres) and "timezone" (standard time zone, hours east of Greenwich).
 */
@ParseClassName("ObservingSite")
public class ObservingSite extends SCParseObject {
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_ELEVATION = "elevation";
    public static final String KEY_TIMEZONE = "timezone";

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingSite.class);
    }

    /**
     * Sites within this many metres of the chart's location count as the chart's site.
     */
    static final float SAME_SITE_DISTANCE = 500.0f;

    public static ObservingSite create() {
        ObservingSite site = new ObservingSite();
        site.initialize();
        return site;
    }

    /**
     * Sets only the position and the name; elevation and timezone stay unset until their setters
     * are called, as siteForChartLocation does.
     */
    public void init(double latitude, double longitude, String name) {
        setLocation(new ParseGeoPoint(latitude, longitude));
        setName(name);
    }

    public String getName() {
        String name = getStringValue(KEY_NAME);
        return name != null ? name : "";
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public ParseGeoPoint getLocation() {
        Object location = getIfAvailable(KEY_LOCATION);
        return location instanceof ParseGeoPoint ? (ParseGeoPoint) location : null;
    }

    public void setLocation(ParseGeoPoint location) {
        put(KEY_LOCATION, location);
    }

    public double getElevation() {
        return getDoubleValue(KEY_ELEVATION);
    }

    public void setElevation(double elevation) {
        put(KEY_ELEVATION, elevation);
    }

    public double getTimezone() {
        return getDoubleValue(KEY_TIMEZONE);
    }

    public void setTimezone(double timezone) {
        put(KEY_TIMEZONE, timezone);
    }

    /**
     * A site without a location leaves latitude and longitude at whatever a new UserLocation
     * holds; name, elevation and timezone are copied as stored.
     */
    public UserLocation convertToUserLocation() {
        UserLocation location = new UserLocation();
        location.locationName = getName();
        ParseGeoPoint point = getLocation();
        if (point != null) {
            location.latitude = point.getLatitude();
            location.longitude = point.getLongitude();
        }
        location.altitude = getElevation();
        location.timeZone = getTimezone();
        return location;
    }

    /**
     * The user's site at the chart's location: the first one within SAME_SITE_DISTANCE, or else
     * a new site there, named after the chart's location and added to the user's sites.
     */
    static ObservingSite siteForChartLocation() {
        double latitude = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
        double longitude = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
        // Longitudes above 180 are moved into the -180..180 range of geo points, e.g. 350 becomes
        // -10.
        if (longitude > 180.0)
            longitude -= 360.0;
        // distanceBetween writes the distance in metres into element 0, and the same array is
        // reused for each site.
        float[] distance = new float[1];
        for (ObservingSite site : UserData.currentUserData().getObservingSites()) {
            ParseGeoPoint point = site.getLocation();
            if (point == null)
                continue;
            Location.distanceBetween(latitude, longitude, point.getLatitude(), point.getLongitude(), distance);
            // The first site in range in list order wins, not the nearest one.
            if (distance[0] <= SAME_SITE_DISTANCE)
                return site;
        }

        String name = null;
        // With no current activity, no settings, or an empty location name, the new site gets the
        // untitled-site label.
        if (SkySafariActivity.currentInstance != null && SkySafariActivity.currentInstance.getSettings() != null)
            name = SkySafariActivity.currentInstance.getSettings().getLocationName();
        if (name == null || name.length() == 0)
            name = SCParse.inst().getStringFromOwner(R.string.setloc_untitledSite);
        ObservingSite site = create();
        site.init(latitude, longitude, name);
        site.setElevation(SkyChart.getElevation());
        // SkyChart's time zone is multiplied by 24 to give hours, so it is held as a fraction of a
        // day; e.g. -0.25 becomes -6.
        site.setTimezone(SkyChart.getTimeZone() * 24.0);
        // The site is added with no callback, so this returns the new site without waiting for the
        // add to finish.
        UserData.currentUserData().addObject(site, null);
        return site;
    }
}
