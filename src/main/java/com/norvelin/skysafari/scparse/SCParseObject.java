package com.norvelin.skysafari.scparse;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's own Parse classes. Each object belongs to one user: it carries a pointer to
 * that user under "user" and an ACL that only the user can read and write, both set when it is
 * first saved. "orderIndex" keeps its place in its user's list (SCParseObjectArrayMgr), and a
 * deletion only sets "deleted" (the loads leave such objects out).
 */
public abstract class SCParseObject extends ParseObject {
    public static final String KEY_USER = "user";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_ORDER_INDEX = "orderIndex";

    /**
     * Sets the defaults of a new object; the create methods call it once.
     */
    public void initialize() {
    }

    /**
     * A null value removes the key, so that it reads as null again.
     */
    @Override
    public void put(String key, Object value) {
        if (value == null)
            remove(key);
        else
            super.put(key, value);
    }

    /**
     * A pointer to an object that the current user's lists hold returns that loaded instance, so
     * that the same object is always the same Java object, with its latest local edits.
     */
    @Override
    public Object get(String key) {
        Object value = super.get(key);
        if (value instanceof SCParseObject) {
            SCParseObject loaded = SCParseObjectArrayMgr.findLoadedInstance((SCParseObject) value);
            if (loaded != null)
                return loaded;
        }
        return value;
    }

    /**
     * The value of key, or null when the key is unset, is JSON null, or has not been fetched.
     */
    Object getIfAvailable(String key) {
        if (!isDataAvailable(key))
            return null;
        Object value = get(key);
        return value == JSONObject.NULL ? null : value;
    }

    public boolean propertyByKeyIsNull(String key) {
        return getIfAvailable(key) == null;
    }

    String getStringValue(String key) {
        Object value = getIfAvailable(key);
        return value instanceof String ? (String) value : null;
    }

    double getDoubleValue(String key) {
        Object value = getIfAvailable(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    int getIntValue(String key) {
        Object value = getIfAvailable(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * True once removeLoadedObject has marked the object deleted.
     */
    public boolean getDeleted() {
        return Boolean.TRUE.equals(getIfAvailable(KEY_DELETED));
    }

    int getOrderIndex() {
        Object value = getIfAvailable(KEY_ORDER_INDEX);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    public String toLogName() {
        return getClassName() + "(" + (getObjectId() != null ? getObjectId() : "new") + ")";
    }

    /**
     * A second line of text describing the object in lists.
     */
    public String getDetailText() {
        return "";
    }

    /**
     * Drops what a deleted object should no longer hold; runs before the deletion is saved.
     */
    public void prepareForDeletion() {
    }

    /**
     * True when this object points to obj.
     */
    public boolean referencesObj(SCParseObject obj) {
        return false;
    }

    /**
     * Removes every key that points to obj.
     */
    void removeReferencesTo(SCParseObject obj) {
        for (String key : new ArrayList<>(keySet())) {
            if (isSameObject(getIfAvailable(key), obj))
                remove(key);
        }
    }

    /**
     * True when value is obj, or a copy of it with the same object id.
     */
    static boolean isSameObject(Object value, ParseObject obj) {
        if (value == null || obj == null)
            return false;
        if (value == obj)
            return true;
        return value instanceof ParseObject && obj.getObjectId() != null
                && obj.getObjectId().equals(((ParseObject) value).getObjectId());
    }

    /**
     * Saves the object for its user (the current user for a new object).
     */
    public void persistForUserData(SaveCallback callback) {
        Object owner = getIfAvailable(KEY_USER);
        SCParseUser user = owner instanceof SCParseUser ? (SCParseUser) owner : SCParseUser.currentUser();
        saveForUser(user, callback);
    }

    /**
     * Saves the object once the user is on the server, setting the owner and ACL first if this is
     * a new object.
     */
    void saveForUser(final SCParseUser user, final SaveCallback callback) {
        final List<SCParseObject> objects = new ArrayList<>();
        objects.add(this);
        saveAllForUser(user, objects, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to save " + toLogName(), e);
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    /**
     * Saves objects together once the user is on the server.
     */
    static void saveAllForUser(final SCParseUser user, final List<? extends SCParseObject> objects, final SaveCallback callback) {
        if (user == null) {
            callback.done(new ParseException(ParseException.OTHER_CAUSE, "no Parse user"));
            return;
        }
        user.whenSaved(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    callback.done(e);
                    return;
                }
                for (SCParseObject object : objects)
                    object.setOwner(user);
                ParseObject.saveAllInBackground(objects, callback);
            }
        });
    }

    private void setOwner(SCParseUser user) {
        if (!has(KEY_USER))
            put(KEY_USER, user);
        if (getACL() == null)
            setACL(new ParseACL(user));
    }
}
