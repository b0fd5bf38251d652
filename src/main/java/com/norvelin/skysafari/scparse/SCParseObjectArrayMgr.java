package com.norvelin.skysafari.scparse;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ordered list of one user's objects of one class, as loaded from the Parse server. There is
 * one manager per (user, class), kept in a static registry. The order is stored in each object's
 * "orderIndex", so adds, inserts and moves survive a reload.
 */
public abstract class SCParseObjectArrayMgr<T extends SCParseObject> {
    private static final int PAGE_SIZE = 1000;

    private static final HashMap<SCParseUser, HashMap<Class<?>, SCParseObjectArrayMgr<?>>> arrayMgrs = new HashMap<>();

    SCParseUser user;
    final ArrayList<T> loadedObjects = new ArrayList<>();

    /**
     * The manager of user's objects of objectClass; a null user means the current user.
     */
    public static SCParseObjectArrayMgr<?> getArrayMgrForUserForClass(SCParseUser user, Class<? extends SCParseObject> objectClass) {
        if (user == null)
            user = SCParseUser.currentUser();
        HashMap<Class<?>, SCParseObjectArrayMgr<?>> userMgrs = arrayMgrs.get(user);
        if (userMgrs == null) {
            userMgrs = new HashMap<>();
            arrayMgrs.put(user, userMgrs);
        }
        SCParseObjectArrayMgr<?> mgr = userMgrs.get(objectClass);
        if (mgr == null) {
            mgr = newArrayMgrForClass(objectClass);
            mgr.user = user;
            userMgrs.put(objectClass, mgr);
        }
        return mgr;
    }

    private static SCParseObjectArrayMgr<?> newArrayMgrForClass(Class<? extends SCParseObject> objectClass) {
        if (objectClass == FOVIndicator.class)
            return new FOVIndicatorArrayMgr();
        if (objectClass == Equipment.class)
            return new EquipmentArrayMgr();
        if (objectClass == ObservingList.class)
            return new ObservingListArrayMgr();
        if (objectClass == ObservingSession.class)
            return new ObservingSessionArrayMgr();
        if (objectClass == ObservingSite.class)
            return new ObservingSiteArrayMgr();
        if (objectClass == SkyObjectObservation.class)
            return new SkyObjectObservationArrayMgr();
        throw new IllegalArgumentException("no user list for " + objectClass.getName());
    }

    /**
     * The loaded object with obj's id and class, or null.
     */
    static SCParseObject findLoadedInstance(SCParseObject obj) {
        String objectId = obj.getObjectId();
        if (objectId == null)
            return null;
        for (HashMap<Class<?>, SCParseObjectArrayMgr<?>> userMgrs : arrayMgrs.values()) {
            SCParseObjectArrayMgr<?> mgr = userMgrs.get(obj.getClass());
            if (mgr != null) {
                SCParseObject found = mgr.findLoadedObjectWithId(objectId);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    T findLoadedObjectWithId(String objectId) {
        for (T obj : loadedObjects) {
            if (objectId.equals(obj.getObjectId()))
                return obj;
        }
        return null;
    }

    public List<T> getLoadedObjects() {
        return loadedObjects;
    }

    public abstract Class<? extends SCParseObject> getSCParseObjectClass();

    /**
     * Adds the pointers that the load should fetch with the objects.
     */
    public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
        return query;
    }

    public boolean hasNonTrivialData() {
        return getLoadedObjects().size() > 0;
    }

    /**
     * Queries the server for the user's objects that are not deleted, in their stored order. A
     * user that is not on the server yet has none. Deleted objects are left out here rather than
     * in the query, which on PostgreSQL fails while no object of the class has "deleted" yet.
     */
    @SuppressWarnings("unchecked")
    void loadFromServer(final FindCallback<T> callback) {
        if (user == null || user.getObjectId() == null) {
            callback.done(new ArrayList<T>(), null);
            return;
        }
        ParseQuery<T> query = ParseQuery.getQuery((Class<T>) getSCParseObjectClass());
        query.whereEqualTo(SCParseObject.KEY_USER, user);
        query.addAscendingOrder(SCParseObject.KEY_ORDER_INDEX);
        query.addAscendingOrder("createdAt");
        query.addAscendingOrder("objectId");
        query.setLimit(PAGE_SIZE);
        addIncludeKeysToQuery(query);
        findPage(query, new ArrayList<T>(), callback);
    }

    private void findPage(final ParseQuery<T> query, final List<T> found, final FindCallback<T> callback) {
        query.setSkip(found.size());
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> objects, ParseException e) {
                if (e != null) {
                    callback.done(null, e);
                    return;
                }
                found.addAll(objects);
                if (objects.size() == PAGE_SIZE) {
                    findPage(query, found, callback);
                    return;
                }
                ArrayList<T> notDeleted = new ArrayList<>();
                for (T obj : found) {
                    if (!obj.getDeleted())
                        notDeleted.add(obj);
                }
                callback.done(notDeleted, null);
            }
        });
    }

    /**
     * Replaces the loaded objects with objs. A loaded object with unsaved edits is kept in place of
     * its fetched copy, and objects not yet on the server stay at the end.
     */
    public void installLoadedObjects(List<T> objs) {
        ArrayList<T> installed = new ArrayList<>();
        if (objs != null) {
            for (T obj : objs) {
                T loaded = findLoadedObjectWithId(obj.getObjectId());
                installed.add(loaded != null && loaded.isDirty() ? loaded : obj);
            }
        }
        for (T obj : loadedObjects) {
            if (obj.getObjectId() == null && !installed.contains(obj))
                installed.add(obj);
        }
        loadedObjects.clear();
        loadedObjects.addAll(installed);
    }

    @SuppressWarnings("unchecked")
    void installFetchedObjects(List<? extends SCParseObject> objs) {
        installLoadedObjects((List<T>) objs);
    }

    /**
     * Appends obj, giving it the next order index.
     */
    void appendLoadedObject(T obj) {
        int next = 0;
        for (T loaded : loadedObjects)
            next = Math.max(next, loaded.getOrderIndex() + 1);
        obj.put(SCParseObject.KEY_ORDER_INDEX, next);
        loadedObjects.add(obj);
    }

    /**
     * Appends obj and saves it. A failed save takes it out again.
     */
    public void addLoadedObject(final T obj, final SaveCallback callback) {
        appendLoadedObject(obj);
        obj.saveForUser(user, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null)
                    loadedObjects.remove(obj);
                else
                    UserData.forUser(user).objectsChanged(getSCParseObjectClass());
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void addLoadedSCParseObject(SCParseObject obj, SaveCallback callback) {
        addLoadedObject((T) obj, callback);
    }

    /**
     * Inserts obj at index and saves it with the new order. A failed save takes it out again.
     */
    void insertLoadedObject(final T obj, int index, final SaveCallback callback) {
        loadedObjects.add(index, obj);
        saveOrder(obj);
        obj.saveForUser(user, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null)
                    loadedObjects.remove(obj);
                else
                    UserData.forUser(user).objectsChanged(getSCParseObjectClass());
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    public void moveLoadedObject(int fromIndex, int toIndex) {
        T obj = loadedObjects.remove(fromIndex);
        loadedObjects.add(toIndex, obj);
        saveOrder(null);
    }

    /**
     * Renumbers the order indexes to the list order and saves the objects whose index changed,
     * except skip (saved by the caller).
     */
    private void saveOrder(T skip) {
        final ArrayList<T> changed = new ArrayList<>();
        for (int i = 0; i < loadedObjects.size(); i++) {
            T obj = loadedObjects.get(i);
            if (obj.getOrderIndex() != i) {
                obj.put(SCParseObject.KEY_ORDER_INDEX, i);
                if (obj != skip)
                    changed.add(obj);
            }
        }
        if (changed.isEmpty())
            return;
        SCParseObject.saveAllForUser(user, changed, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to save the order of " + changed.size() + " objects", e);
            }
        });
    }

    /**
     * Marks obj deleted and saves that. Once saved, obj leaves the list and the user's other
     * objects stop pointing to it; a failed save reverts obj.
     */
    public void removeLoadedObject(final T obj, final DeleteCallback callback) {
        obj.put(SCParseObject.KEY_DELETED, true);
        obj.prepareForDeletion();
        obj.saveForUser(user, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Unlinked while obj is still loaded, so that pointers to it resolve to it.
                    UserData userData = UserData.forUser(user);
                    userData.removeReferencesTo(obj);
                    loadedObjects.remove(obj);
                    userData.objectsChanged(getSCParseObjectClass());
                } else {
                    obj.revert();
                }
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void removeLoadedSCParseObject(SCParseObject obj, DeleteCallback callback) {
        removeLoadedObject((T) obj, callback);
    }

    /**
     * The loaded objects that point to obj.
     */
    public ArrayList<T> getReferencingObjectsInLoadedObjects(SCParseObject obj) {
        ArrayList<T> referencing = new ArrayList<>();
        for (T loaded : loadedObjects) {
            if (loaded.referencesObj(obj))
                referencing.add(loaded);
        }
        return referencing;
    }

    /**
     * Loaded objects with unsaved edits.
     */
    ArrayList<T> getDirtyObjects() {
        ArrayList<T> dirty = new ArrayList<>();
        for (T obj : loadedObjects) {
            if (obj.getObjectId() != null && obj.isDirty())
                dirty.add(obj);
        }
        return dirty;
    }
}
