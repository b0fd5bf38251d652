/*
 * Unit tests of SkyObjectID equality and its static sentinel IDs, run without Robolectric. equals
 * and the null-tolerant skyObjectIDsEqual are checked by changing one of the four numbers at a
 * time. The sun, moon and earth IDs are registered through static setters before the is-checks.
 * Those sentinels are static and shared with later tests, so the last test ends by calling
 * setNullSkyObjectID(null).
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SkyObjectID comparison: identity is file, region, index and catnum; the null ID and the Sun,
 * Moon and Earth IDs.
 */
public class SkyObjectIDTest {

    /**
     * Name and type are fixed, because only the four numbers are compared.
     */
    private static SkyObjectID id(long file, long region, long index, long catnum) {
        return new SkyObjectID(file, region, index, catnum, "X", SkyObject.TYPE_UNKNOWN);
    }

    @Test
    public void equalWhenLocationAndCatalogNumberAgree() {
        SkyObjectID a = id(2, 5, 17, 4395513236314004298L);
        // A different name and type with the same four numbers is still equal.
        assertTrue(a.equals(new SkyObjectID(2, 5, 17, 4395513236314004298L, "Other name", SkyObject.TYPE_GALAXY)));
        // Changing any one of the four numbers on its own breaks equality.
        assertFalse(a.equals(id(3, 5, 17, 4395513236314004298L)));
        assertFalse(a.equals(id(2, 6, 17, 4395513236314004298L)));
        assertFalse(a.equals(id(2, 5, 18, 4395513236314004298L)));
        assertFalse(a.equals(id(2, 5, 17, 5620492334958379010L)));
        assertFalse(a.equals(null));
    }

    @Test
    public void skyObjectIDsEqualTakesTwoNullsAsEqual() {
        SkyObjectID a = id(2, 0, 1, 1);
        assertTrue(SkyObjectID.skyObjectIDsEqual(null, null));
        assertFalse(SkyObjectID.skyObjectIDsEqual(null, a));
        assertFalse(SkyObjectID.skyObjectIDsEqual(a, null));
        assertTrue(SkyObjectID.skyObjectIDsEqual(a, id(2, 0, 1, 1)));
        assertFalse(SkyObjectID.skyObjectIDsEqual(a, id(2, 0, 1, 2)));
    }

    @Test
    public void sentinels() {
        assertTrue(SkyObjectID.isNullSkyObjectID(new SkyObjectID()));
        assertTrue(SkyObjectID.isNullSkyObjectID(null));

        SkyObjectID sun = new SkyObjectID();
        // Each setter fills the given fresh instance as that body's ID before any check.
        SkyObjectID.setSunSkyObjectID(sun);
        SkyObjectID moon = new SkyObjectID();
        SkyObjectID.setMoonSkyObjectID(moon);
        SkyObjectID earth = new SkyObjectID();
        SkyObjectID.setEarthSkyObjectID(earth);
        SkyObjectID mercury = new SkyObjectID(1, 0, 1, 1, "Mercury", SkyObject.TYPE_PLANET);

        assertTrue(SkyObjectID.isSunSkyObjectID(sun));
        assertTrue(SkyObjectID.isMoonSkyObjectID(moon));
        // The Earth that ChartView builds by hand.
        assertTrue(earth.equals(new SkyObjectID(1, 0, 3, 3, "Earth", SkyObject.TYPE_PLANET)));
        // null is never the sun or the moon, although it does count as the null ID.
        for (SkyObjectID other : new SkyObjectID[] {moon, earth, mercury, null}) {
            assertFalse(SkyObjectID.isSunSkyObjectID(other));
        }
        for (SkyObjectID other : new SkyObjectID[] {sun, earth, mercury, null}) {
            assertFalse(SkyObjectID.isMoonSkyObjectID(other));
        }
        // null is left out here, because isNullSkyObjectID(null) is true.
        for (SkyObjectID other : new SkyObjectID[] {sun, moon, earth, mercury}) {
            assertFalse(SkyObjectID.isNullSkyObjectID(other));
        }

        // setNullSkyObjectID(sun) turns the sun instance into the null ID, which then equals a
        // fresh SkyObjectID.
        SkyObjectID.setNullSkyObjectID(sun);
        assertTrue(SkyObjectID.isNullSkyObjectID(sun));
        assertTrue(sun.equals(new SkyObjectID()));
        // Ends with a call on null, because the static sentinels are shared with every later test
        // in the run.
        SkyObjectID.setNullSkyObjectID(null);
    }
}
