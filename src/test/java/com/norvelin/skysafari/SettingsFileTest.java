/*
 * Writes settings through the long handles that Settings and CSettings create to a file in a
 * temporary folder, reads the file back and checks that each value returns with its type. The
 * first test covers typed single values, the header line and a description rewritten after the
 * first write. The second test covers a list of nested objects, each rebuilt as a SkyObjectID.
 * Every handle follows the same order: create it, fill it or read from it, then destroy it, and no
 * handle is used after it is destroyed.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings written through CSettings to a .skyset file, as the app saves them, come back from the
 * file; the file starts with the header that the import recognises.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {

    /**
     * Each test gets a fresh directory that is removed after it, so both tests can use fixed file
     * names without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedSettingsComeBackFromTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "Test.skyset");
        // The version key is given when the handle is created, and the startsWith check below
        // depends on that key being the first text written to the file.
        long cSettings = Settings.createCSettings(Settings.SAVED_SETTINGS_VERSION_KEY, Settings.SAVED_SETTINGS_VERSION);
        Settings.addValue(cSettings, Settings.SAVED_SETTINGS_NAME_KEY, "Test");
        Settings.addValue(cSettings, Settings.SAVED_SETTINGS_DESCRIPTION_KEY, "Before");
        Settings.addValue(cSettings, "Realtime", true);
        Settings.addValue(cSettings, "FieldOfView", 12.5f);
        Settings.addValue(cSettings, "Latitude", -33.8688);
        Settings.addValue(cSettings, "ColorStyle", 2);
        Settings.writeCSettingsToPath(cSettings, file.getAbsolutePath(), 0);
        Settings.destroyCSettings(cSettings);

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith(Settings.SAVED_SETTINGS_VERSION_KEY));

        // The description is written into the file after it already holds the other values; the
        // read that follows shows those values are still there.
        Settings.saveDescriptionToFile(file, "Messier marathon\nfirst night");
        assertEquals("Messier marathon\nfirst night", Settings.readDescriptionFromFile(file));

        long read = CSettings.readCSettingsFromPath(file.getAbsolutePath());
        assertEquals(Settings.SAVED_SETTINGS_VERSION, CSettings.getValue(read, Settings.SAVED_SETTINGS_VERSION_KEY, 0));
        assertEquals("Test", Settings.getValue(read, Settings.SAVED_SETTINGS_NAME_KEY, 0, ""));
        assertTrue(Settings.getValue(read, "Realtime", 0, false));
        // A delta of zero requires the float to come back bit for bit, and the same holds for the
        // double below.
        assertEquals(12.5f, Settings.getValue(read, "FieldOfView", 0, 0.0f), 0.0f);
        assertEquals(-33.8688, Settings.getValue(read, "Latitude", 0, 0.0), 0.0);
        assertEquals(2, Settings.getValue(read, "ColorStyle", 0, 0));
        // A key that was never added gives the caller's default from the typed getter, and null
        // from the untyped CSettings getter.
        assertEquals(-1, Settings.getValue(read, "Missing", 0, -1));
        assertNull(CSettings.getValue(read, "Missing", 0));
        CSettings.destroyCSettings(read);
    }

    @Test
    public void objectsInAListComeBackFromTheFile() {
        File file = new File(tmp.getRoot(), "History.txt");
        SkyObjectID mars = new SkyObjectID(1, 0, 4, 4, "Mars", SkyObject.TYPE_PLANET);
        // Object lists use the history version key as their header, unlike the saved-settings
        // version key in the test above.
        long cSettings = CSettings.createCSettings(ObjectListMgr.HISTORY_VERSION_KEY, "3.0");
        CSettings.addObject(cSettings, "SkyObject", mars.saveToCSettings());
        CSettings.writeCSettingsToPath(cSettings, file.getAbsolutePath(), 1);
        CSettings.destroyCSettings(cSettings);

        long read = CSettings.readCSettingsFromPath(file.getAbsolutePath());
        assertEquals(1, CSettings.countObjects(read, "SkyObject"));
        SkyObjectID id = new SkyObjectID();
        // The stored object's handle is read back into an empty SkyObjectID, and the call returns
        // true when that succeeds.
        assertTrue(id.readFromCSettings(CSettings.getObject(read, "SkyObject", 0)));
        assertTrue(id.equals(mars));
        assertEquals("Mars", id.name);
        // Only one object was added, so asking for index 1 yields a zero handle rather than an
        // error.
        assertEquals(0, CSettings.getObject(read, "SkyObject", 1));
        CSettings.destroyCSettings(read);
    }
}
