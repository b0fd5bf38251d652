package com.norvelin.skysafari;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the names of the saved settings files (the .skyset files in Utility.savedSettingsDir(),
 * without their extension). The app's own bracketed files, such as "[CurrentSettings].skyset",
 * are not saved settings and are left out.
 */
public class SavedSettingsMgr {
    public static final String SAVED_SETTINGS_EXT = ".skyset";

    private static final ArrayList<String> savedSettingsNames = new ArrayList<>();
    private static boolean scanned = false;

    /** Re-reads the saved settings folder. */
    public static synchronized void scanForSavedSettings() {
        savedSettingsNames.clear();
        String[] fileNames = Utility.savedSettingsDir().list();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (fileName.endsWith(SAVED_SETTINGS_EXT) && !fileName.startsWith("["))
                    savedSettingsNames.add(Utility.removeExtention(fileName));
            }
        }
        scanned = true;
    }

    /** The names found by the last scan, in a copy. */
    public static synchronized ArrayList<String> getSavedSettingsList() {
        return new ArrayList<>(savedSettingsNames);
    }

    /**
     * True when a saved settings file already has this name (case is ignored, as on the device's
     * storage): one found by the last scan, or one saved since. The folder is scanned first if it
     * never was.
     */
    public static synchronized boolean settingsNameStrInUse(String name) {
        if (!scanned)
            scanForSavedSettings();
        if (new File(Utility.savedSettingsDir(), name + SAVED_SETTINGS_EXT).exists())
            return true;
        for (String savedName : savedSettingsNames) {
            if (savedName.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }
}
