package com.norvelin.skysafari;

import java.util.Locale;

/**
 * Astronomical constants and helpers: unit conversions, angle reduction, Julian dates, spherical
 * and rectangular coordinates, angular separation and refraction.
 *
 * Angles are in radians. Julian dates are in days; a time zone is a fraction of a day added to
 * UTC to give local time (for example -5 hours is -5/24).
 */
public class AstroLib
{
    public static final double PI = Math.PI;
    public static final double HALF_PI = Math.PI / 2.0;
    public static final double TWO_PI = Math.PI * 2.0;
    public static final double RAD_PER_ARCSEC = Math.PI / (180.0 * 3600.0);

    /** The Julian date of 1970-01-01 00:00 UTC, where Java's clock starts. */
    private static final double JD_UNIX_EPOCH = 2440587.5;
    /** The Julian date of J2000.0, 2000-01-01 12:00 TT. */
    private static final double JD_J2000 = 2451545.0;
    private static final double DAYS_PER_JULIAN_YEAR = 365.25;
    private static final double MS_PER_DAY = 86400000.0;
    private static final double KM_PER_AU = 149597870.7;
    private static final double AU_PER_LIGHT_YEAR = 63241.077;

    /**
     * Positive infinity, as C's HUGE_VAL: "no limit" for a magnitude or an unset point.
     */
    public static float HUGE_VAL() {
        return Float.POSITIVE_INFINITY;
    }

    public static double DEG_TO_RAD(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    public static double RAD_TO_DEG(double radians) {
        return radians * 180.0 / Math.PI;
    }

    public static double HOUR_TO_RAD(double hours) {
        return hours * Math.PI / 12.0;
    }

    public static double ARCMIN_TO_RAD(double arcminutes) {
        return arcminutes * Math.PI / (180.0 * 60.0);
    }

    public static double ARCSEC_TO_RAD(double arcseconds) {
        return arcseconds * RAD_PER_ARCSEC;
    }

    /**
     * Reduces an angle to the range 0 (included) to 2 pi (excluded).
     */
    public static double Mod2Pi(double angle) {
        double result = angle % TWO_PI;
        if (result < 0.0)
            result += TWO_PI;
        return result < TWO_PI ? result : 0.0;
    }

    /**
     * Reduces an angle to the range -pi (included) to pi (excluded), e.g. for the shorter way
     * between two longitudes.
     */
    public static double ModPi(double angle) {
        return Mod2Pi(angle + PI) - PI;
    }

    /**
     * The Julian date of a local calendar date and time (Gregorian from 1582-10-15, Julian
     * before), converted to UTC with timeZone (days). The day may have a fraction.
     */
    public static double AADateTimeToJD(int year, short month, double day, short hour, short minute, double second, double timeZone) {
        int y = year;
        int m = month;
        if (m <= 2) {
            y -= 1;
            m += 12;
        }
        // The Gregorian correction applies from 1582-10-15; earlier dates are Julian.
        int b = 0;
        if (year > 1582 || (year == 1582 && (month > 10 || (month == 10 && day >= 15)))) {
            int a = Math.floorDiv(y, 100);
            b = 2 - a + Math.floorDiv(a, 4);
        }
        double jd = Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5;
        jd += (hour + (minute + second / 60.0) / 60.0) / 24.0;
        return jd - timeZone;
    }

    /**
     * The local calendar date and time of a Julian date in timeZone (days). The day is a whole
     * number; the time of day is in hour, minute and second (rounded to the millisecond).
     */
    public static DateTime AAJDToDateTime(double jd, double timeZone) {
        // Local days counted from noon, split into whole days and milliseconds of the day.
        long ms = Math.round((jd + timeZone + 0.5) * MS_PER_DAY);
        long z = Math.floorDiv(ms, (long) MS_PER_DAY);
        long msOfDay = Math.floorMod(ms, (long) MS_PER_DAY);

        long a = z;
        if (z >= 2299161) {
            long alpha = (long) Math.floor((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - Math.floorDiv(alpha, 4);
        }
        long b = a + 1524;
        long c = (long) Math.floor((b - 122.1) / 365.25);
        long d = (long) Math.floor(365.25 * c);
        long e = (long) Math.floor((b - d) / 30.6001);

        DateTime dateTime = new DateTime();
        dateTime.day = b - d - (long) Math.floor(30.6001 * e);
        dateTime.month = (int) (e < 14 ? e - 1 : e - 13);
        dateTime.year = (int) (dateTime.month > 2 ? c - 4716 : c - 4715);
        dateTime.hour = (int) (msOfDay / 3600000);
        dateTime.minute = (int) (msOfDay / 60000 % 60);
        dateTime.second = (msOfDay % 60000) / 1000.0;
        return dateTime;
    }

    /**
     * The Julian year (epoch) of a Julian date: J2000.0 is 2451545.0.
     */
    public static double AAJDToJulianYear(double jd) {
        return 2000.0 + (jd - JD_J2000) / DAYS_PER_JULIAN_YEAR;
    }

    public static double AAJulianYearToJD(double julianYear) {
        return JD_J2000 + (julianYear - 2000.0) * DAYS_PER_JULIAN_YEAR;
    }

    /**
     * The current UTC time from the system clock, as a Julian date.
     */
    public static double AACurrentUTC() {
        return JD_UNIX_EPOCH + System.currentTimeMillis() / MS_PER_DAY;
    }

    /**
     * Rectangular coordinates of a point at longitude lon, latitude lat and distance r: x
     * towards lon 0, y towards lon pi/2, z towards the north pole.
     */
    public static void AASphericalToXYZ(double lon, double lat, double r, MutableDouble x, MutableDouble y, MutableDouble z) {
        x.value = r * Math.cos(lat) * Math.cos(lon);
        y.value = r * Math.cos(lat) * Math.sin(lon);
        z.value = r * Math.sin(lat);
    }

    /**
     * The inverse of AASphericalToXYZ: lon from 0 to 2 pi, lat from -pi/2 to pi/2. A null holder
     * is skipped.
     */
    public static void AAXYZToSpherical(double x, double y, double z, MutableDouble lon, MutableDouble lat, MutableDouble r) {
        double rxy = Math.hypot(x, y);
        if (lon != null)
            lon.value = (x == 0.0 && y == 0.0) ? 0.0 : Mod2Pi(Math.atan2(y, x));
        if (lat != null)
            lat.value = (rxy == 0.0 && z == 0.0) ? 0.0 : Math.atan2(z, rxy);
        if (r != null)
            r.value = Math.sqrt(rxy * rxy + z * z);
    }

    /**
     * The angle between two directions given by longitude and latitude, from 0 to pi.
     */
    public static double Separation(double lon1, double lat1, double lon2, double lat2) {
        double dLon = lon2 - lon1;
        double sinX = Math.cos(lat2) * Math.sin(dLon);
        double sinY = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return Math.atan2(Math.hypot(sinX, sinY), cos);
    }

    /**
     * The angle between two vectors, from 0 to pi; their lengths do not matter.
     */
    public static double VectorSeparation(XYZ v1, XYZ v2) {
        double cx = v1.y * v2.z - v1.z * v2.y;
        double cy = v1.z * v2.x - v1.x * v2.z;
        double cz = v1.x * v2.y - v1.y * v2.x;
        double dot = v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
        return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), dot);
    }

    /**
     * Atmospheric refraction at an altitude, in radians, for the pressure (millibars) and
     * temperature (degrees Celsius): add it to a true altitude to get the apparent one. With
     * trueAltitude false the altitude is an apparent one (subtract the result). Saemundsson's and
     * Bennett's formulas; below -1 degree it is 0.
     */
    public static double AARefractionAngle(double altitude, double pressure, double temperature, boolean trueAltitude) {
        double h = RAD_TO_DEG(altitude);
        if (h < -1.0)
            return 0.0;
        double arcminutes;
        if (trueAltitude)
            arcminutes = 1.02 / Math.tan(DEG_TO_RAD(h + 10.3 / (h + 5.11)));
        else
            arcminutes = 1.0 / Math.tan(DEG_TO_RAD(h + 7.31 / (h + 4.4)));
        arcminutes *= (pressure / 1010.0) * (283.0 / (273.0 + temperature));
        return ARCMIN_TO_RAD(arcminutes);
    }

    /**
     * A distance in AU as text: kilometres below 0.01 AU, light years from 10000 AU, otherwise AU.
     */
    public static String DistanceString(double au) {
        if (Math.abs(au) < 0.01)
            return String.format(Locale.getDefault(), "%,.0f km", au * KM_PER_AU);
        if (Math.abs(au) < 10000.0)
            return String.format(Locale.getDefault(), "%.3f AU", au);
        return String.format(Locale.getDefault(), "%.2f ly", au / AU_PER_LIGHT_YEAR);
    }
}
