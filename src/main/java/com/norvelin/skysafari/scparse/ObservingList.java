package com.norvelin.skysafari.scparse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.ObservingListsMgr;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.SkyObjectID;
import com.parse.ParseClassName;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An observing list: "title", "skyObjects" (an array of SkyObjectHashMaps in the list's own
 * order), "sortType" (0 = that order, otherwise an engine sort type, see ListSettingsFragment) and
 * "filterType" (0 = all, 1 = observed, 2 = not observed).
 */
@ParseClassName("ObservingList")
public class ObservingList extends SCParseObject {
    public static final String KEY_TITLE = "title";
    public static final String KEY_SKY_OBJECTS = "skyObjects";
    public static final String KEY_SORT_TYPE = "sortType";
    public static final String KEY_FILTER_TYPE = "filterType";

    private Object skyObjectsSource;
    private ArrayList<SkyObjectHashMap> skyObjects;

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingList.class);
    }

    /**
     * The event sent when the lists or the observations in them changed.
     */
    public static String getDataCompleteKey() {
        return "ObservingListDataComplete";
    }

    public static ObservingList create() {
        ObservingList list = new ObservingList();
        list.initialize();
        return list;
    }

    @Override
    public void initialize() {
        super.initialize();
        put(KEY_SKY_OBJECTS, new ArrayList<SkyObjectHashMap>());
        put(KEY_SORT_TYPE, 0);
        put(KEY_FILTER_TYPE, 0);
    }

    public String getTitle() {
        return getStringValue(KEY_TITLE);
    }

    /** A highlighted list stays highlighted under its new name. */
    public void setTitle(String title) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        boolean highlighted = getListName().equals(prefs.getString(SkySafariActivity.HIGHLIGHTED_LIST_NAME_KEY, ""));
        put(KEY_TITLE, title);
        if (highlighted)
            prefs.edit().putString(SkySafariActivity.HIGHLIGHTED_LIST_NAME_KEY, getListName()).commit();
    }

    public String getName() {
        String title = getTitle();
        return title != null ? title : "";
    }

    /**
     * The name under which the list is highlighted: its title as a .skylist file name, as the
     * lists were named when they were files.
     */
    public String getListName() {
        return getName() + ObservingListsMgr.OBSERVING_LIST_EXT;
    }

    public int getSortType() {
        return getIntValue(KEY_SORT_TYPE);
    }

    public void setSortType(int sortType) {
        put(KEY_SORT_TYPE, sortType);
    }

    public int getFilterType() {
        return getIntValue(KEY_FILTER_TYPE);
    }

    public void setFilterType(int filterType) {
        put(KEY_FILTER_TYPE, filterType);
    }

    /**
     * The list's objects in the list's own order.
     */
    @SuppressWarnings("unchecked")
    public List<SkyObjectHashMap> getSkyObjectsList() {
        Object value = getIfAvailable(KEY_SKY_OBJECTS);
        if (skyObjects == null || value != skyObjectsSource) {
            skyObjects = new ArrayList<>();
            if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    if (item instanceof SkyObjectHashMap)
                        skyObjects.add((SkyObjectHashMap) item);
                    else if (item instanceof Map)
                        skyObjects.add(new SkyObjectHashMap((Map<String, ?>) item));
                }
            }
            skyObjectsSource = value;
        }
        return skyObjects;
    }

    private void storeSkyObjects(ArrayList<SkyObjectHashMap> objects) {
        skyObjects = objects;
        skyObjectsSource = objects;
        put(KEY_SKY_OBJECTS, objects);
    }

    public boolean contains(SkyObjectHashMap skyObject) {
        for (SkyObjectHashMap item : getSkyObjectsList()) {
            if (item.isEqualToSkyObject(skyObject))
                return true;
        }
        return false;
    }

    /**
     * Appends skyObject (with its name and position, see SkyObjectHashMap.addValidationInfo), and
     * saves the list when persist is set.
     */
    public void addSkyObject(SkyObjectHashMap skyObject, boolean persist) {
        if (!skyObject.containsKey(SkyObjectHashMap.KEY_RA))
            skyObject.addValidationInfo();
        ArrayList<SkyObjectHashMap> objects = new ArrayList<>(getSkyObjectsList());
        objects.add(skyObject);
        storeSkyObjects(objects);
        if (persist)
            persistForUserData(null);
    }

    public void addSkyObjectID(SkyObjectID id, boolean persist) {
        addSkyObject(SkyObjectHashMap.createWithSkyObjectID(id), persist);
    }

    /**
     * Moves an item within array, a copy of the list's objects that the caller shows; the list
     * takes the new order from repopulateObservingListWithOrderedArray.
     */
    public void moveSkyObjectInArray(int fromIndex, int toIndex, ArrayList<SkyObjectHashMap> array) {
        SkyObjectHashMap item = array.remove(fromIndex);
        array.add(toIndex, item);
    }

    /**
     * Makes orderedArray the list's objects, in that order, and saves the list.
     */
    public void repopulateObservingListWithOrderedArray(ArrayList<SkyObjectHashMap> orderedArray) {
        storeSkyObjects(new ArrayList<>(orderedArray));
        persistForUserData(null);
    }

    /**
     * The objects in the list's sort order: the list's own order for sort type 0, otherwise the
     * engine's sort of the objects it finds, followed by those it does not find.
     */
    public ArrayList<SkyObjectHashMap> getSortedObjects() {
        ArrayList<SkyObjectHashMap> sorted = new ArrayList<>(getSkyObjectsList());
        int sortType = getSortType();
        if (sortType == 0)
            return sorted;

        IdentityHashMap<SkyObjectID, SkyObjectHashMap> byID = new IdentityHashMap<>();
        ArrayList<SkyObjectHashMap> notFound = new ArrayList<>();
        for (SkyObjectHashMap item : sorted) {
            if (item.isValid())
                byID.put(item.getSkyObjectID(), item);
            else
                notFound.add(item);
        }
        SkyObjectID[] ids = byID.keySet().toArray(new SkyObjectID[0]);
        SkyChart.sortSearchResults(ids, ids.length, sortType);
        sorted.clear();
        for (SkyObjectID id : ids) {
            SkyObjectHashMap item = byID.get(id);
            if (item != null)
                sorted.add(item);
        }
        sorted.addAll(notFound);
        return sorted;
    }

    /**
     * The sorted objects that pass the filter type, judged by the user's observations made from
     * this list.
     */
    public ArrayList<SkyObjectHashMap> getSortedAndFilteredObjects() {
        ArrayList<SkyObjectHashMap> sorted = getSortedObjects();
        int filterType = getFilterType();
        if (filterType != 1 && filterType != 2)
            return sorted;
        ArrayList<SkyObjectObservation> observations = UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(this);
        ArrayList<SkyObjectHashMap> filtered = new ArrayList<>();
        for (SkyObjectHashMap item : sorted) {
            boolean observed = findObservationForSkyObjectInObservations(item, observations) != null;
            if (observed == (filterType == 1))
                filtered.add(item);
        }
        return filtered;
    }

    public SkyObjectObservation findObservationForSkyObjectInObservations(SkyObjectHashMap skyObject, ArrayList<SkyObjectObservation> observations) {
        if (observations != null) {
            for (SkyObjectObservation observation : observations) {
                if (observation.getSkyObjectHashMap().isEqualToSkyObject(skyObject))
                    return observation;
            }
        }
        return null;
    }

    public ArrayList<SkyObjectObservation> findObservationsForSkyObjectInObservations(SkyObjectHashMap skyObject, ArrayList<SkyObjectObservation> observations) {
        ArrayList<SkyObjectObservation> found = new ArrayList<>();
        if (observations != null) {
            for (SkyObjectObservation observation : observations) {
                if (observation.getSkyObjectHashMap().isEqualToSkyObject(skyObject))
                    found.add(observation);
            }
        }
        return found;
    }
}
