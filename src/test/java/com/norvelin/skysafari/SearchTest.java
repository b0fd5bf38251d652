package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A search by name, as SearchFragment runs it, finds the object, and its name comes back
 * through SkyObject once it is selected.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void findsAnObjectByNameAndGetsItsNameBack() {
        SkyDatabase.setFindDuplicates(true);
        SkyDatabase.clearAllFilters();
        SkyObjectID[] found = new SkyObjectID[100];

        assertEquals(1, SkyDatabase.findSkyObjects("Mars", found, found.length));
        SkyChart.setSelectedObject(found[0]);
        SkyObject selected = SkyChart.getSelectedObject();
        assertEquals("Mars", selected.getName(selected.cSkyObjectPtr));

        assertEquals(1, SkyDatabase.findSkyObjects("m 31", found, found.length));
        SkyObject galaxy = SkyDatabase.getSkyObject(found[0]);
        assertEquals("Andromeda Galaxy", galaxy.getName(galaxy.cSkyObjectPtr));
        assertEquals("M 31", SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), found[0], SkyObject.kObjectNameStyleCatalogOnly));
    }
}
