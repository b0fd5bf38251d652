/*
 * Imports old-style .skylist files from the observing lists folder into the user's data as
 * ObservingList objects, and offers helpers to find the highlighted list, check names and save an
 * ObjectList as an observing list. scanForObservingLists sets the static scanningForObservingLists
 * flag, and insertAddedObservingLists then walks the folder's filenames one file at a time. Each
 * file's save callback deletes the file and recurses on the next index, so the import runs
 * asynchronously after the scan call returns. Every path that ends the chain clears the flag so a
 * later scan can start.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;

import java.io.File;
import java.util.ArrayList;

public class ObservingListsMgr {

    public static final String OBSERVING_LISTS_DIR = "Observing Lists";
    /**
     * Only filenames ending in this extension are imported.
     */
    public static final String OBSERVING_LIST_EXT = ".skylist";

    /**
     * True while an import chain is running; checked in scanForObservingLists to allow one chain
     * at a time.
     */
    public static boolean scanningForObservingLists;

    public static ObservingList getHighLightedList() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        // Matches the stored name against getListName of each loaded list; returns null when none
        // matches.
        String listName = prefs.getString("HighlightedListName", "");
        for (ObservingList list : UserData.currentUserData().getObservingLists()) {
            if (list.getListName().equals(listName))
                return list;
        }
        return null;
    }

    private static void insertAddedObservingLists() {
        File observingListsDir = Utility.observingListsDir();
        String[] filenames = observingListsDir.list();
        // File.list returns null when the folder is missing or cannot be read; the chain ends and
        // the flag is cleared.
        if (filenames == null) {
            scanningForObservingLists = false;
            return;
        }
        // Importing needs loaded user data, since lists are added to it.
        if (!UserData.currentUserData().isLoaded()) {
            scanningForObservingLists = false;
            return;
        }

        insertAddedObservingLists(filenames, 0, observingListsDir);
    }

    private static void insertAddedObservingLists(final String[] filenamesToProcess,
                                                  final int startIndex,
                                                  final File observingListsDir) {
        int i;
        String filename;
        String title;

        // Past the end of the array means all files are done.
        if (startIndex >= filenamesToProcess.length) {
            scanningForObservingLists = false;
            return;
        }

        // find the next observing list file
        i = startIndex;
        filename = null;
        // Non-.skylist names are skipped; e.g. ["a.txt", "b.skylist"] from index 0 picks index 1
        // and sets nextIndex to 2.
        for (i=startIndex; i<filenamesToProcess.length; ++i) {
            if (filenamesToProcess[i].endsWith(ObservingListsMgr.OBSERVING_LIST_EXT)) {
                filename = filenamesToProcess[i];
                break;
            }
        }

        if (filename == null) {
            scanningForObservingLists = false;
            return;
        }

        // The list title is the filename without its extension.
        title = Utility.removeExtention(filename);
        final String path = observingListsDir + File.separator + filename;
        final int nextIndex = i+1;  // we'll recurse here at the end

        final OldStyleObservingList oldObservingList =
                ObservingListsMgr.readOldStyleObservingList(path, title);

        final ObservingList list = ObservingList.create();
        list.setTitle(title);

        final int size = oldObservingList.list.size();
        final ArrayList newObservations = new ArrayList<>(size);

        for (int j=0; j<size; ++j) {
            SkyObjectID id = oldObservingList.list.get(j);
            SkyObjectHashMap dataDict = SkyObjectHashMap.createWithSkyObjectID(id);
            // Duplicate entries in the file are added to the list only once.
            boolean found = list.contains(dataDict);
            if (!found) {
                dataDict.addValidationInfo();
                list.addSkyObject(dataDict, false);
            }

            // A nonzero observation date marks the entry as observed, so an observation is built
            // carrying the old comment, location, equipment and ratings.
            if (id.jdObserved != 0.) {
                // then this object was observed, so add observation
                SkyObjectObservation newObservation =
                    SkyObjectObservation.createObservation(dataDict, null,
                            found ? null : list, id.jdObserved);

                String note = String.format(
                    "%s\nLocation:%s\nEquipment:%s\nTransparency:%d\nSeeing:%d",
                    id.comment, id.location, id.equipment,
                    id.transparency, id.seeing);
                newObservation.setComments(note);

                // map the old 1-10 seeing scale onto 1-5
                switch (id.seeing) {
                    case 1:
                    case 2:
                        newObservation.setSeeing(5);
                        break;
                    case 3:
                    case 4:
                        newObservation.setSeeing(4);
                        break;
                    case 5:
                    case 6:
                        newObservation.setSeeing(3);
                        break;
                    case 7:
                    case 8:
                        newObservation.setSeeing(2);
                        break;
                    case 9:
                    case 10:
                        newObservation.setSeeing(1);
                        break;
                    default:
                        newObservation.setSeeing(0);
                        break;
                }

                // add to our list for later saving
                newObservations.add(newObservation);
            }
        }

        // Observations are saved only after the list itself saves, and listeners for both
        // observations and lists are notified.
        UserData.currentUserData().addObject(list, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (newObservations.size() > 0) {
                        UserData.currentUserData().addObjects(newObservations, null);
                    }

                    // and now we can tell the UI
                    UserData.currentUserData().callDataListenersForKey(SkyObjectObservation.getDataUpdateKey());
                    UserData.currentUserData().callDataListenersForKey(ObservingList.getDataUpdateKey());

                    // delete the old-style observing list file, then continue with the next one
                    File file = new File(path);
                    // The next file is processed only after this one is deleted; if the delete
                    // fails, an alert names the file and the chain stops.
                    if (file.delete()) {
                        ObservingListsMgr.insertAddedObservingLists(filenamesToProcess,
                                nextIndex, observingListsDir);
                    } else {
                        String alertTitle = SkySafariActivity.currentInstance.getString(
                                R.string.skysafari_importlisttitle);
                        String alertMsg = String.format(
                                SkySafariActivity.currentInstance.getString(
                                        R.string.skysafari_cantDeleteFileAfterImportMsg),
                                Utility.lastPathComponent(path));
                        Utility.showAlert(SkySafariActivity.currentInstance, alertTitle,
                                alertMsg, null);
                        scanningForObservingLists = false;
                    }

                } else {
                    // A save error is only logged; the chain stops and the flag is cleared.
                    System.out.println(e.getLocalizedMessage());
                    scanningForObservingLists = false;
                }
            }
        });
    }

    /**
     * @return true if the specified name is already in use for an observing list
     */
    public static boolean listNameInUse(String listName) {
        // Exact, case-sensitive comparison against getName of each loaded list.
        for (ObservingList list : UserData.currentUserData().getObservingLists())
            if (list.getName().equals(listName))
                return true;
        return false;
    }

    /**
     * Copies sort type, title and the first count IDs into a new list, persists it, then adds it
     * to the user's data; the indicator is hidden on every path, and only full success shows a
     * confirmation.
     */
    static void makeIntoObservingList(ObjectList objectList) {
        SkySafariActivity.currentInstance.showActivity(true);

        final ObservingList observingList = ObservingList.create();
        observingList.setSortType(objectList.sortType);
        observingList.setTitle(objectList.title);
        int count = objectList.count;
        SkyObjectID ids[] = objectList.skyObjectIDs;
        for (int i = 0; i < count; i++)
            observingList.addSkyObjectID(ids[i], false);

        observingList.persistForUserData(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    UserData.currentUserData().addObject(observingList, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            SkySafariActivity.currentInstance.showActivity(false);
                            if (e == null) {
                                Activity app = SkySafariActivity.currentActivity;
                                Utility.showAlert(app,
                                        app.getString(R.string.objectlist_observinglistcreated_title),
                                        String.format(
                                                app.getString(R.string.objectlist_observinglistcreated),
                                                observingList.getTitle()),
                                        null);
                            }
                        }
                    });
                } else {
                    SkySafariActivity.currentInstance.showActivity(false);
                }
            }
        });
    }

    static OldStyleObservingList readOldStyleObservingList(String path, String title) {
        File file = new File(path);
        OldStyleObservingList oldObservingList;

        // A missing file yields an empty list carrying the given title.
        if (file.exists()) {
            oldObservingList = OldStyleObservingList.readObservingListFromCSettingsFile(file);
        } else {
            oldObservingList = new OldStyleObservingList();
        }
        oldObservingList.title = title;
        oldObservingList.filename = Utility.lastPathComponent(path);

        // if the first two default indexes are both 0, recalc all the
        // default sortIndex's and save the list back
        if (oldObservingList.list.size() > 1 &&
                oldObservingList.list.get(0).defaultIndex == 0 &&
                oldObservingList.list.get(1).defaultIndex == 0) {
            // Lists with fewer than two entries are never reordered or rewritten.
            oldObservingList.updateDefaultOrder();
            OldStyleObservingList.saveObservingListToCSettingsFile(oldObservingList, file);
        }

        return oldObservingList;
    }

    static void scanForObservingLists() {

        // Importing runs only in these editions; a scan already in progress makes this call return
        // at once.
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
                CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
            // only allow one concurrent scan for lists.
            if (scanningForObservingLists)
                return;

            scanningForObservingLists = true;
            insertAddedObservingLists();
        }
    }
}
