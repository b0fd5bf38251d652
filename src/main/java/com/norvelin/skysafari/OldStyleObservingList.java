package com.norvelin.skysafari;

import java.io.File;
import java.util.ArrayList;

/**
 * An observing list as older versions kept it: a .skylist file in the documents folder's
 * "Observing Lists" folder, now only read to import it into the user's Parse ObservingLists
 * (ObservingListsMgr). The file is a CSettings tree that begins with
 * "SkySafariObservingListVersion" and holds one "SkyObject" child per entry: the object's identity
 * (SkyObjectID's own CSettings form) plus the entry's list order and observation notes.
 */
public class OldStyleObservingList {
    public static final String VERSION_KEY = "SkySafariObservingListVersion";
    public static final String VERSION = "1.0";
    static final String SKY_OBJECT_KEY = "SkyObject";

    static final String DEFAULT_INDEX_KEY = "DefaultIndex";
    static final String JD_OBSERVED_KEY = "DateObserved";
    static final String COMMENT_KEY = "Comment";
    static final String LOCATION_KEY = "Location";
    static final String EQUIPMENT_KEY = "Equipment";
    static final String TRANSPARENCY_KEY = "Transparency";
    static final String SEEING_KEY = "Seeing";

    public String title;
    /** The file's name (no folder). */
    public String filename;
    public ArrayList<SkyObjectID> list = new ArrayList<>();

    /**
     * Reads a .skylist file. A file that cannot be read, or has no list version, gives an empty
     * list; entries that cannot be read are skipped.
     */
    public static OldStyleObservingList readObservingListFromCSettingsFile(File file) {
        OldStyleObservingList observingList = new OldStyleObservingList();
        observingList.filename = file.getName();

        long cSettings = CSettings.readCSettingsFromPath(file.getAbsolutePath());
        if (cSettings == 0)
            return observingList;
        if (CSettings.getValue(cSettings, VERSION_KEY, 0) != null) {
            int count = CSettings.countObjects(cSettings, SKY_OBJECT_KEY);
            for (int i = 0; i < count; i++) {
                long cObject = CSettings.getObject(cSettings, SKY_OBJECT_KEY, i);
                if (cObject == 0)
                    continue;
                SkyObjectID id = new SkyObjectID();
                if (!id.readFromCSettings(cObject))
                    continue;
                id.defaultIndex = CSettings.getValue(cObject, DEFAULT_INDEX_KEY, 0, 0);
                id.jdObserved = CSettings.getValue(cObject, JD_OBSERVED_KEY, 0, 0.0);
                id.comment = CSettings.getValue(cObject, COMMENT_KEY, 0, "");
                id.location = CSettings.getValue(cObject, LOCATION_KEY, 0, "");
                id.equipment = CSettings.getValue(cObject, EQUIPMENT_KEY, 0, "");
                id.transparency = CSettings.getValue(cObject, TRANSPARENCY_KEY, 0, 0);
                id.seeing = CSettings.getValue(cObject, SEEING_KEY, 0, 0);
                observingList.list.add(id);
            }
        }
        CSettings.destroyCSettings(cSettings);
        return observingList;
    }

    /** Writes the list to file in the form readObservingListFromCSettingsFile reads. */
    public static void saveObservingListToCSettingsFile(OldStyleObservingList observingList, File file) {
        long cSettings = CSettings.createCSettings(VERSION_KEY, VERSION);
        if (cSettings == 0)
            return;
        for (SkyObjectID id : observingList.list) {
            long cObject = id.saveToCSettings();
            if (cObject == 0)
                continue;
            CSettings.addValue(cObject, DEFAULT_INDEX_KEY, id.defaultIndex);
            CSettings.addValue(cObject, JD_OBSERVED_KEY, id.jdObserved);
            CSettings.addValue(cObject, COMMENT_KEY, id.comment == null ? "" : id.comment);
            CSettings.addValue(cObject, LOCATION_KEY, id.location == null ? "" : id.location);
            CSettings.addValue(cObject, EQUIPMENT_KEY, id.equipment == null ? "" : id.equipment);
            CSettings.addValue(cObject, TRANSPARENCY_KEY, id.transparency);
            CSettings.addValue(cObject, SEEING_KEY, id.seeing);
            CSettings.addObject(cSettings, SKY_OBJECT_KEY, cObject);
        }
        CSettings.writeCSettingsToPath(cSettings, file.getAbsolutePath(), 0);
        CSettings.destroyCSettings(cSettings);
        Utility.setLastModifiedTime(file, System.currentTimeMillis());
    }

    /** Numbers the entries in their current order (0, 1, 2 ...), the list's default order. */
    public void updateDefaultOrder() {
        for (int i = 0; i < list.size(); i++)
            list.get(i).defaultIndex = i;
    }
}
