/*
 * Writes an OldStyleObservingList to a .skylist file and reads it back, checking that object
 * identity fields, list order and per-object observation fields survive the round trip. The
 * written text must start with the version key, which is how the file is recognized as a list when
 * imported. A missing file is read as an empty list rather than raising an error. Each test writes
 * into its own TemporaryFolder.
 */
package com.norvelin.skysafari;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The legacy .skylist file: written and read back through CSettings. */
@RunWith(RobolectricTestRunner.class)
public class OldStyleObservingListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void roundTripKeepsObjectsOrderAndObservations() throws IOException {
        OldStyleObservingList list = new OldStyleObservingList();
        list.list.add(object(7, 224, "M 31"));
        SkyObjectID observed = object(7, 1976, "M 42");
        observed.jdObserved = 2459000.25;
        observed.comment = "Trapezium split";
        observed.location = "Backyard";
        observed.equipment = "8 inch Dobsonian";
        observed.transparency = 4;
        observed.seeing = 3;
        list.list.add(observed);
        list.list.add(object(7, 7000, "North America Nebula"));
        // updateDefaultOrder sets each object's defaultIndex to its position, which the read-back
        // loop expects as 0, 1, 2.
        list.updateDefaultOrder();

        File file = new File(folder.getRoot(), "My List.skylist");
        OldStyleObservingList.saveObservingListToCSettingsFile(list, file);
        // The import check (SkySafariActivity.getFileType) knows a list by the start of the file.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        assertTrue(text.startsWith(OldStyleObservingList.VERSION_KEY));

        OldStyleObservingList read = OldStyleObservingList.readObservingListFromCSettingsFile(file);
        assertEquals("My List.skylist", read.filename);
        assertEquals(3, read.list.size());
        for (int i = 0; i < 3; i++) {
            SkyObjectID expected = list.list.get(i);
            SkyObjectID actual = read.list.get(i);
            assertEquals(expected.catnum, actual.catnum);
            assertEquals(expected.file, actual.file);
            assertEquals(expected.region, actual.region);
            assertEquals(expected.index, actual.index);
            assertEquals(expected.name, actual.name);
            assertEquals(i, actual.defaultIndex);
        }
        SkyObjectID m42 = read.list.get(1);
        assertEquals(2459000.25, m42.jdObserved, 1e-9);
        assertEquals("Trapezium split", m42.comment);
        assertEquals("Backyard", m42.location);
        assertEquals("8 inch Dobsonian", m42.equipment);
        assertEquals(4, m42.transparency);
        assertEquals(3, m42.seeing);
        // An object saved without an observation reads back with jdObserved 0.0.
        assertEquals(0.0, read.list.get(0).jdObserved, 0);
    }

    @Test
    public void missingFileGivesEmptyList() {
        OldStyleObservingList read = OldStyleObservingList.readObservingListFromCSettingsFile(new File(folder.getRoot(), "none.skylist"));
        assertEquals(0, read.list.size());
    }

    /**
     * Builds an ID with region 0 and catnum equal to index, so the round trip checks every
     * identity field with known values.
     */
    private static SkyObjectID object(long file, long index, String name) {
        SkyObjectID id = new SkyObjectID();
        id.file = file;
        id.region = 0;
        id.index = index;
        id.catnum = index;
        id.name = name;
        return id;
    }
}
