/*
 * Keeps one UserData per SCParseUser in a static map, creating it on first request, and routes
 * every read and change to the SCParseObjectArrayMgr that the user has for each class in
 * USER_CLASSES. A load starts one server fetch per class at once and counts the replies down in a
 * shared counter. The last reply installs the results in class order, raises the events and
 * answers every waiting callback. Events go out only while the instance's user is still the
 * current user, so a load or save that ends after a login change updates that user's managers
 * without telling anyone.
 */
package com.norvelin.skysafari.scparse;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One user's data: the array managers of the user's classes, their loading from the Parse
 * server, and the events that tell the app about changes. Listeners are shared by all users, so
 * they keep hearing the current user's events after a login.
 */
public class UserData {
    /**
     * Raised after the per-class update keys, and only when every class loaded without error.
     */
    public static final String DATA_LOAD_FINISHED = "UserDataLoadFinished";

    /**
     * The user's classes in load order: equipment before the FOV indicators that point to it,
     * sites before sessions, lists and sessions before observations.
     */
    private static final List<Class<? extends SCParseObject>> USER_CLASSES = Arrays.asList(
            Equipment.class, FOVIndicator.class, ObservingSite.class, ObservingSession.class,
            ObservingList.class, SkyObjectObservation.class);

    /**
     * Keyed by the user object; an instance stays here for each user ever requested, so its loaded
     * and loading flags persist across logins.
     */
    private static final HashMap<SCParseUser, UserData> userDatas = new HashMap<>();
    /**
     * Event key to listeners in registration order; static, so every UserData raises events to the
     * same lists.
     */
    private static final HashMap<String, ArrayList<UserDataListener>> listeners = new HashMap<>();

    private final SCParseUser user;
    /**
     * Set only by a load that ended without error; a failed reload leaves an earlier true value as
     * it was.
     */
    private boolean loaded;
    /**
     * True from the first fetch until finishLoad; calls in between only queue their callbacks.
     */
    private boolean loading;
    /**
     * Callbacks of every call that joined the running load, answered together and then cleared.
     */
    private final ArrayList<CountCallback> loadCallbacks = new ArrayList<>();

    private UserData(SCParseUser user) {
        this.user = user;
    }

    public static UserData currentUserData() {
        // When currentUser() is null, the map's null key holds one instance for no user.
        return forUser(SCParseUser.currentUser());
    }

    static UserData forUser(SCParseUser user) {
        UserData userData = userDatas.get(user);
        if (userData == null) {
            userData = new UserData(user);
            userDatas.put(user, userData);
        }
        return userData;
    }

    public static String getDataUpdateKeyForClass(Class<? extends SCParseObject> objectClass) {
        // For example, ObservingList gives "ObservingListDataUpdate";
        // SkyObjectObservation.getDataUpdateKey uses this same rule.
        return objectClass.getSimpleName() + "DataUpdate";
    }

    // ---------------------------------------------------------------------------------------
    // Loading

    /**
     * Reloads all of the current user's data from the server, then tells the listeners (each
     * class's update key, ObservingList.getDataCompleteKey(), then DATA_LOAD_FINISHED) and
     * calls callback with the number of objects loaded. With onlyIfNotLoaded, data that is
     * already loaded is not loaded again. A call while a load runs waits for that load.
     */
    public static void loadCurrentUserData(boolean onlyIfNotLoaded, CountCallback callback) {
        currentUserData().load(onlyIfNotLoaded, callback);
    }

    private void load(boolean onlyIfNotLoaded, CountCallback callback) {
        if (onlyIfNotLoaded && loaded) {
            // Answers at once with the count the managers already hold and no error, without
            // contacting the server.
            if (callback != null)
                callback.done(getLoadedCount(), null);
            return;
        }
        // Queued before the loading check, so a caller that joins a running load is answered when
        // that load ends.
        if (callback != null)
            loadCallbacks.add(callback);
        // Only the first call fetches; a call with onlyIfNotLoaded false during a load joins it
        // and does not start a second fetch.
        if (loading)
            return;
        loading = true;

        // State shared by the six fetch callbacks: the lists of the classes that succeeded, the
        // first error seen, and the number of replies still due.
        final HashMap<Class<?>, List<? extends SCParseObject>> results = new HashMap<>();
        final ParseException[] firstError = {null};
        // Starts at 6 and each reply decrements it, so finishLoad runs once, on the last reply,
        // whatever order the replies arrive in.
        final int[] remaining = {USER_CLASSES.size()};
        for (Class<? extends SCParseObject> objectClass : USER_CLASSES)
            loadArrayMgr(arrayMgr(objectClass), objectClass, results, firstError, remaining);
    }

    /**
     * Generic so that T binds to the manager's element type and its FindCallback matches.
     */
    private <T extends SCParseObject> void loadArrayMgr(SCParseObjectArrayMgr<T> mgr, final Class<?> objectClass,
            final HashMap<Class<?>, List<? extends SCParseObject>> results, final ParseException[] firstError, final int[] remaining) {
        mgr.loadFromServer(new FindCallback<T>() {
            @Override
            public void done(List<T> objects, ParseException e) {
                // A failed class keeps only the first error and leaves no entry in results.
                if (e != null) {
                    if (firstError[0] == null)
                        firstError[0] = e;
                } else {
                    results.put(objectClass, objects);
                }
                // Counted for failures too, so one failed class does not stop the load from
                // finishing.
                remaining[0]--;
                if (remaining[0] == 0)
                    finishLoad(results, firstError[0]);
            }
        });
    }

    private void finishLoad(HashMap<Class<?>, List<? extends SCParseObject>> results, ParseException error) {
        // Cleared first, so a callback or listener below that calls load again starts a fresh
        // fetch instead of queuing on this finished one.
        loading = false;
        // Installs in USER_CLASSES order, equipment before FOV indicators and so on; a class whose
        // fetch failed keeps what its manager held before.
        for (Class<? extends SCParseObject> objectClass : USER_CLASSES) {
            if (results.containsKey(objectClass))
                arrayMgr(objectClass).installFetchedObjects(results.get(objectClass));
        }
        SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to load the data of " + (user != null ? user.toLogName() : "no user"), error);
        if (error == null)
            loaded = true;

        // Events only while this instance's user is current; a load finishing after a login switch
        // installs its data silently.
        if (isCurrent()) {
            for (Class<? extends SCParseObject> objectClass : USER_CLASSES) {
                if (results.containsKey(objectClass))
                    callDataListenersForKey(getDataUpdateKeyForClass(objectClass));
            }
            // Raised even when the load failed, unlike DATA_LOAD_FINISHED.
            callDataListenersForKey(ObservingList.getDataCompleteKey());
            if (error == null)
                callDataListenersForKey(DATA_LOAD_FINISHED);
        }

        // Copied and cleared before calling out, so a callback that queues a new load is kept for
        // that load rather than lost to clear().
        ArrayList<CountCallback> callbacks = new ArrayList<>(loadCallbacks);
        loadCallbacks.clear();
        // Counted after installation: 3 equipment items and nothing else gives 3; after a failure
        // it includes objects left from earlier loads.
        int count = getLoadedCount();
        for (CountCallback callback : callbacks)
            callback.done(count, error);
    }

    private int getLoadedCount() {
        // Sums what the managers hold for each class, not what one particular fetch returned.
        int count = 0;
        for (Class<? extends SCParseObject> objectClass : USER_CLASSES)
            count += arrayMgr(objectClass).getLoadedObjects().size();
        return count;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private boolean isCurrent() {
        // Compares identity: the same SCParseUser object, not merely the same account.
        return user == SCParseUser.currentUser();
    }

    private SCParseObjectArrayMgr<?> arrayMgr(Class<? extends SCParseObject> objectClass) {
        // Asks the registry on each call; nothing is cached in UserData.
        return SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, objectClass);
    }

    // ---------------------------------------------------------------------------------------
    // Typed views (the managers' own lists)

    public EquipmentArrayMgr getEquipmentArrayMgr() {
        return EquipmentArrayMgr.getArrayMgrForUser(user);
    }

    public ArrayList<FOVIndicator> getFOVIndicators() {
        // Returns the manager's own list, not a copy, so changing it changes the manager's state.
        return FOVIndicatorArrayMgr.getArrayMgrForUser(user).loadedObjects;
    }

    public ArrayList<ObservingList> getObservingLists() {
        return ObservingListArrayMgr.getArrayMgrForUser(user).loadedObjects;
    }

    public ArrayList<ObservingSession> getObservingSessions() {
        return ObservingSessionArrayMgr.getArrayMgrForUser(user).loadedObjects;
    }

    public ArrayList<ObservingSite> getObservingSites() {
        return ObservingSiteArrayMgr.getArrayMgrForUser(user).loadedObjects;
    }

    public SkyObjectObservationArrayMgr getSkyObjectObservationArrayMgr() {
        return SkyObjectObservationArrayMgr.getArrayMgrForUser(user);
    }

    public ArrayList<SkyObjectObservation> getSkyObjectObservations() {
        return getSkyObjectObservationArrayMgr().loadedObjects;
    }

    // ---------------------------------------------------------------------------------------
    // Changes, routed to the manager of the object's class

    public void addObject(SCParseObject obj, SaveCallback callback) {
        // The manager is chosen by obj's runtime class.
        arrayMgr(obj.getClass()).addLoadedSCParseObject(obj, callback);
    }

    /**
     * Appends the objects to their lists and saves them together. A failed save takes them out
     * again.
     */
    public void addObjects(final ArrayList<? extends SCParseObject> objs, final SaveCallback callback) {
        // Copied so later changes to the caller's list do not alter what is saved or rolled back.
        final ArrayList<SCParseObject> added = new ArrayList<>(objs);
        // Objects appear in their lists before the server answers.
        for (SCParseObject obj : added)
            appendToArrayMgr(arrayMgr(obj.getClass()), obj);
        SCParseObject.saveAllForUser(user, added, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to save " + added.size() + " objects", e);
                // Distinct classes of the saved objects, so each class's update event is raised
                // once even when several objects share it.
                ArrayList<Class<? extends SCParseObject>> classes = new ArrayList<>();
                for (SCParseObject obj : added) {
                    // On failure every object is taken out again and no event is raised; only the
                    // callback hears of it.
                    if (e != null)
                        arrayMgr(obj.getClass()).getLoadedObjects().remove(obj);
                    else if (!classes.contains(obj.getClass()))
                        classes.add(obj.getClass());
                }
                for (Class<? extends SCParseObject> objectClass : classes)
                    objectsChanged(objectClass);
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SCParseObject> void appendToArrayMgr(SCParseObjectArrayMgr<T> mgr, SCParseObject obj) {
        // Unchecked cast; it holds because the manager was chosen by obj's own runtime class.
        mgr.appendLoadedObject((T) obj);
    }

    /**
     * Inserts list at index in the observing lists and saves it.
     */
    public void insertObject(ObservingList list, int index, SaveCallback callback) {
        // Only observing lists can be placed at a position; other classes are appended.
        ObservingListArrayMgr.getArrayMgrForUser(user).insertLoadedObject(list, index, callback);
    }

    public void removeObject(SCParseObject obj, DeleteCallback callback) {
        arrayMgr(obj.getClass()).removeLoadedSCParseObject(obj, callback);
    }

    /**
     * After obj is deleted: the user's other objects stop pointing to it, and are saved.
     */
    void removeReferencesTo(SCParseObject obj) {
        ArrayList<SCParseObject> changed = new ArrayList<>();
        for (Class<? extends SCParseObject> objectClass : USER_CLASSES) {
            for (SCParseObject loaded : arrayMgr(objectClass).getLoadedObjects()) {
                // Skips obj itself; each other object that points to it is both unlinked and
                // saved.
                if (loaded != obj && loaded.referencesObj(obj)) {
                    loaded.removeReferencesTo(obj);
                    changed.add(loaded);
                }
            }
        }
        // No server call when nothing pointed to obj.
        if (changed.isEmpty())
            return;
        final int count = changed.size();
        // The local unlinking stays even if this save fails; the failure is only reported.
        SCParseObject.saveAllForUser(user, changed, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to unlink " + count + " objects", e);
            }
        });
    }

    /**
     * Saves the loaded objects that have unsaved edits.
     */
    void saveDirtyObjects() {
        ArrayList<SCParseObject> dirty = new ArrayList<>();
        // Gathered across all classes so one save call covers them.
        for (Class<? extends SCParseObject> objectClass : USER_CLASSES)
            dirty.addAll(arrayMgr(objectClass).getDirtyObjects());
        if (dirty.isEmpty())
            return;
        final int count = dirty.size();
        // No events or callbacks follow; the outcome only goes to errorHandleFailure.
        SCParseObject.saveAllForUser(user, dirty, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to save " + count + " edited objects", e);
            }
        });
    }

    /**
     * Tells the listeners that objects of objectClass were added or removed.
     */
    void objectsChanged(Class<? extends SCParseObject> objectClass) {
        // Silent for a user that is no longer current.
        if (!isCurrent())
            return;
        callDataListenersForKey(getDataUpdateKeyForClass(objectClass));
        // Lists and observations also raise the observing-list complete key, as finishLoad does
        // after a load.
        if (objectClass == ObservingList.class || objectClass == SkyObjectObservation.class)
            callDataListenersForKey(ObservingList.getDataCompleteKey());
    }

    /**
     * Forgets whether the sky objects in lists and observations could be found, so that the next
     * check asks the engine again (after the solar system data changed).
     */
    public void clearSkyObjectValidations() {
        // Clears a static cache shared by all users, not only this user's objects.
        SkyObjectHashMap.clearValidations();
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void addFetchedDataListenerForKey(UserDataListener listener, String key) {
        ArrayList<UserDataListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<>();
            listeners.put(key, keyListeners);
        }
        // Adding the same listener twice under one key registers it once.
        if (!keyListeners.contains(listener))
            keyListeners.add(listener);
    }

    public void removeFetchedDataListenerForKey(UserDataListener listener, String key) {
        ArrayList<UserDataListener> keyListeners = listeners.get(key);
        // Removing an unregistered listener or an unknown key does nothing.
        if (keyListeners != null)
            keyListeners.remove(listener);
    }

    public void callDataListenersForKey(String key) {
        ArrayList<UserDataListener> keyListeners = listeners.get(key);
        if (keyListeners == null)
            return;
        // Iterates over a copy, so a listener that adds or removes listeners during the event does
        // not disturb this loop; such changes take effect from the next event.
        for (UserDataListener listener : new ArrayList<>(keyListeners))
            listener.handleDataEvent(key);
    }
}
