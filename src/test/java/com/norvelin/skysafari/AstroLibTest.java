/*
 * Checks AstroLib's static conversions, calendar and Julian date arithmetic, coordinate
 * transforms, separations, refraction and distance text against hand-computed values. Most cases
 * pass a value in and compare the result within a tolerance; AACurrentUTC is compared with the
 * system clock. Outputs come back through MutableDouble holders or a DateTime. The default Locale
 * is changed only inside a try whose finally restores it.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/**
 * AstroLib against values worked out by hand (Julian dates from Meeus, Astronomical Algorithms,
 * chapter 7).
 */
public class AstroLibTest {

    /**
     * Absolute tolerance for exact cases. Rounded hand values use looser ones (1e-6 day, 0.01
     * arcminute, 1e-3 second).
     */
    private static final double EPS = 1e-9;
    /** One second as a fraction of a day. */
    private static final double SECOND = 1.0 / 86400.0;

    @Test
    public void unitConversionsAndAngleReduction() {
        assertEquals(Math.PI, AstroLib.DEG_TO_RAD(180.0), EPS);
        assertEquals(90.0, AstroLib.RAD_TO_DEG(AstroLib.HALF_PI), EPS);
        // At 15° per hour, 6 hours is 90°.
        assertEquals(AstroLib.HALF_PI, AstroLib.HOUR_TO_RAD(6.0), EPS);
        assertEquals(AstroLib.DEG_TO_RAD(1.0), AstroLib.ARCMIN_TO_RAD(60.0), EPS);
        assertEquals(AstroLib.DEG_TO_RAD(1.0), AstroLib.ARCSEC_TO_RAD(3600.0), EPS);
        assertEquals(AstroLib.TWO_PI, 4 * AstroLib.HALF_PI, EPS);
        assertTrue(Float.isInfinite(AstroLib.HUGE_VAL()) && AstroLib.HUGE_VAL() > 0);

        // Mod2Pi reduces into [0, 2π): -0.5π + 2π = 1.5π, 5π - 4π = π, and 2π gives 0, so the
        // upper end is excluded.
        assertEquals(1.5 * Math.PI, AstroLib.Mod2Pi(-0.5 * Math.PI), EPS);
        assertEquals(Math.PI, AstroLib.Mod2Pi(5 * Math.PI), EPS);
        assertEquals(0.0, AstroLib.Mod2Pi(AstroLib.TWO_PI), EPS);
        // ModPi folds into a range around zero: 1.5π - 2π = -0.5π and -1.75π + 2π = 0.25π.
        assertEquals(-0.5 * Math.PI, AstroLib.ModPi(1.5 * Math.PI), EPS);
        assertEquals(0.25 * Math.PI, AstroLib.ModPi(-1.75 * Math.PI), EPS);
    }

    @Test
    public void calendarToJulianDate() {
        // J2000.0 is 2000-01-01 12:00 UTC
        assertEquals(2451545.0, AstroLib.AADateTimeToJD(2000, (short) 1, 1, (short) 12, (short) 0, 0, 0), EPS);
        // 07:00 at UTC-5 is 12:00 UTC
        assertEquals(2451545.0, AstroLib.AADateTimeToJD(2000, (short) 1, 1, (short) 7, (short) 0, 0, -5 / 24.0), EPS);
        // Sputnik 1: 1957 October 4.81 (19:26:24) is JD 2436116.31
        assertEquals(2436116.31, AstroLib.AADateTimeToJD(1957, (short) 10, 4, (short) 19, (short) 26, 24, 0), 1e-6);
        // Julian calendar: 333 January 27 at noon is JD 1842713.0
        assertEquals(1842713.0, AstroLib.AADateTimeToJD(333, (short) 1, 27, (short) 12, (short) 0, 0, 0), EPS);
        // The day after 1582-10-04 (Julian) is 1582-10-15 (Gregorian)
        assertEquals(1.0, AstroLib.AADateTimeToJD(1582, (short) 10, 15, (short) 0, (short) 0, 0, 0)
                - AstroLib.AADateTimeToJD(1582, (short) 10, 4, (short) 0, (short) 0, 0, 0), EPS);
    }

    @Test
    public void julianDateToCalendar() {
        assertDateTime(AstroLib.AAJDToDateTime(2451545.0, 0), 2000, 1, 1, 12, 0, 0);
        assertDateTime(AstroLib.AAJDToDateTime(2451545.0, 1 / 24.0), 2000, 1, 1, 13, 0, 0);
        // UTC midnight at UTC-1 is still the previous year
        assertDateTime(AstroLib.AAJDToDateTime(2451544.5, -1 / 24.0), 1999, 12, 31, 23, 0, 0);
        // 19:26:24 is 69984 s, and 69984 / 86400 = 0.81 day.
        assertDateTime(AstroLib.AAJDToDateTime(2436116.31, 0), 1957, 10, 4, 19, 26, 24);
        assertDateTime(AstroLib.AAJDToDateTime(1842713.0, 0), 333, 1, 27, 12, 0, 0);
        // 2024-02-29 23:59:59 survives a round trip
        double jd = AstroLib.AADateTimeToJD(2024, (short) 2, 29, (short) 23, (short) 59, 59, 2 / 24.0);
        assertDateTime(AstroLib.AAJDToDateTime(jd, 2 / 24.0), 2024, 2, 29, 23, 59, 59);
    }

    @Test
    public void julianYearsAndCurrentTime() {
        assertEquals(2000.0, AstroLib.AAJDToJulianYear(2451545.0), EPS);
        // A Julian year is 365.25 days from J2000, so 2050 gives 2451545 + 50 × 365.25 =
        // 2469807.5.
        assertEquals(2469807.5, AstroLib.AAJulianYearToJD(2050.0), EPS);
        assertEquals(1950.0, AstroLib.AAJDToJulianYear(AstroLib.AAJulianYearToJD(1950.0)), EPS);

        // 2440587.5 is the Julian date of 1970-01-01 00:00 UTC, and milliseconds / 86400000 is
        // days. The reading must fall between the two clock reads, with one second of slack.
        double before = 2440587.5 + System.currentTimeMillis() / 86400000.0;
        double now = AstroLib.AACurrentUTC();
        double after = 2440587.5 + System.currentTimeMillis() / 86400000.0;
        assertTrue(now >= before - SECOND && now <= after + SECOND);
    }

    @Test
    public void sphericalAndRectangular() {
        MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
        // Arguments are longitude, latitude and radius: longitude π/2 on the equator at r = 2
        // gives (0, 2, 0).
        AstroLib.AASphericalToXYZ(AstroLib.HALF_PI, 0, 2.0, x, y, z);
        assertEquals(0.0, x.value, EPS);
        assertEquals(2.0, y.value, EPS);
        assertEquals(0.0, z.value, EPS);
        AstroLib.AASphericalToXYZ(1.0, AstroLib.HALF_PI, 3.0, x, y, z);
        // At latitude π/2, z equals r whatever the longitude.
        assertEquals(3.0, z.value, EPS);

        MutableDouble lon = new MutableDouble(), lat = new MutableDouble(), r = new MutableDouble();
        AstroLib.AAXYZToSpherical(0, -1, 0, lon, lat, r);
        // Longitude comes back in [0, 2π): 3π/2, not -π/2.
        assertEquals(1.5 * Math.PI, lon.value, EPS);
        assertEquals(0.0, lat.value, EPS);
        assertEquals(1.0, r.value, EPS);
        // Passing null for the radius holder still fills longitude and latitude.
        AstroLib.AAXYZToSpherical(1, 0, 1, lon, lat, null);
        assertEquals(0.0, lon.value, EPS);
        assertEquals(Math.PI / 4, lat.value, EPS);
    }

    @Test
    public void separations() {
        assertEquals(AstroLib.HALF_PI, AstroLib.Separation(0, 0, AstroLib.HALF_PI, 0), EPS);
        // From a pole to any point on the equator is π/2, whatever the longitudes.
        assertEquals(AstroLib.HALF_PI, AstroLib.Separation(0, AstroLib.HALF_PI, 2.0, 0), EPS);
        assertEquals(Math.PI, AstroLib.Separation(0, 0.3, Math.PI, -0.3), EPS);
        // A one-arcsecond gap is checked to 1e-15, which tests small-angle precision.
        assertEquals(AstroLib.ARCSEC_TO_RAD(1.0), AstroLib.Separation(1.0, 0.5, 1.0, 0.5 + AstroLib.ARCSEC_TO_RAD(1.0)), 1e-15);

        // Only the directions of the vectors count, not their lengths.
        assertEquals(AstroLib.HALF_PI, AstroLib.VectorSeparation(new XYZ(1, 0, 0), new XYZ(0, 2, 0)), EPS);
        assertEquals(Math.PI / 4, AstroLib.VectorSeparation(new XYZ(1, 1, 0), new XYZ(3, 0, 0)), EPS);
        assertEquals(0.0, AstroLib.VectorSeparation(new XYZ(0, 0, 1), new XYZ(0, 0, 5)), EPS);
    }

    @Test
    public void refractionAndDistanceText() {
        // 1010 mbar, 10 C: 34.5' for an apparent altitude of 0, 29.0' for a true one, 1.0' at 45 degrees
        assertEquals(34.48, arcminutes(AstroLib.AARefractionAngle(0, 1010, 10, false)), 0.01);
        assertEquals(28.98, arcminutes(AstroLib.AARefractionAngle(0, 1010, 10, true)), 0.01);
        assertEquals(1.01, arcminutes(AstroLib.AARefractionAngle(AstroLib.DEG_TO_RAD(45), 1010, 10, true)), 0.01);
        // Half the pressure gives half the refraction
        assertEquals(AstroLib.AARefractionAngle(0.1, 1010, 10, true) / 2, AstroLib.AARefractionAngle(0.1, 505, 10, true), EPS);
        // Far below the horizon the result is exactly 0, hence the zero tolerance.
        assertEquals(0.0, AstroLib.AARefractionAngle(AstroLib.DEG_TO_RAD(-5), 1010, 10, true), 0);

        Locale locale = Locale.getDefault();
        // The US locale fixes the grouping comma and the decimal point in the expected strings.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1.000 AU", AstroLib.DistanceString(1.0));
            // 0.001 AU is about 149,597.9 km, which rounds to 149,598.
            assertEquals("149,598 km", AstroLib.DistanceString(0.001));
            // 63241.077 AU is one light year.
            assertEquals("1.00 ly", AstroLib.DistanceString(63241.077));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static double arcminutes(double radians) {
        return AstroLib.RAD_TO_DEG(radians) * 60.0;
    }

    private static void assertDateTime(DateTime dt, int year, int month, int day, int hour, int minute, double second) {
        assertEquals(year, dt.year);
        assertEquals(month, dt.month);
        // The day is compared within a tolerance, so a fractional day must be within EPS of the
        // whole number.
        assertEquals(day, dt.day, EPS);
        assertEquals(hour, dt.hour);
        assertEquals(minute, dt.minute);
        assertEquals(second, dt.second, 1e-3);
    }
}
