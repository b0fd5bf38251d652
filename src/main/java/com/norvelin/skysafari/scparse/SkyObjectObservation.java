package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

import java.util.Map;

/**
 * One observation of a sky object: "skyObject" (a SkyObjectHashMap), "beginJD" (Julian date),
 * "comments", "seeing" (1 worst to 5 best, 0 unknown) and pointers to its "session"
 * (ObservingSession) and to the "observingList" it was made from.
 */
@ParseClassName("SkyObjectObservation")
public class SkyObjectObservation extends SCParseObject {
    public static final String KEY_SKY_OBJECT = "skyObject";
    public static final String KEY_BEGIN_JD = "beginJD";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_SEEING = "seeing";
    public static final String KEY_SESSION = "session";
    public static final String KEY_OBSERVING_LIST = "observingList";

    private Object skyObjectSource;
    private SkyObjectHashMap skyObject;

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(SkyObjectObservation.class);
    }

    /**
     * A new observation of skyObject at jd; session and list may be null.
     */
    public static SkyObjectObservation createObservation(SkyObjectHashMap skyObject, ObservingSession session, ObservingList list, double jd) {
        SkyObjectObservation observation = new SkyObjectObservation();
        observation.initialize();
        observation.put(KEY_SKY_OBJECT, skyObject);
        observation.setSession(session);
        observation.put(KEY_OBSERVING_LIST, list);
        observation.put(KEY_BEGIN_JD, jd);
        return observation;
    }

    /**
     * The observed object; an empty one when it has not been fetched.
     */
    public SkyObjectHashMap getSkyObjectHashMap() {
        Object value = getIfAvailable(KEY_SKY_OBJECT);
        if (value != skyObjectSource || skyObject == null) {
            skyObjectSource = value;
            if (value instanceof SkyObjectHashMap)
                skyObject = (SkyObjectHashMap) value;
            else if (value instanceof Map)
                skyObject = new SkyObjectHashMap((Map<String, ?>) value);
            else
                skyObject = new SkyObjectHashMap();
        }
        return skyObject;
    }

    public boolean getSkyObjectIsValid() {
        return getSkyObjectHashMap().isValid();
    }

    public double getBeginJD() {
        return getDoubleValue(KEY_BEGIN_JD);
    }

    public String getComments() {
        String comments = getStringValue(KEY_COMMENTS);
        return comments != null ? comments : "";
    }

    public void setComments(String comments) {
        put(KEY_COMMENTS, comments);
    }

    public int getSeeing() {
        return getIntValue(KEY_SEEING);
    }

    public void setSeeing(int seeing) {
        put(KEY_SEEING, seeing);
    }

    public ObservingSession getSession() {
        Object session = getIfAvailable(KEY_SESSION);
        return session instanceof ObservingSession ? (ObservingSession) session : null;
    }

    public void setSession(ObservingSession session) {
        put(KEY_SESSION, session);
    }

    @Override
    public void prepareForDeletion() {
        super.prepareForDeletion();
        remove(KEY_SESSION);
        remove(KEY_OBSERVING_LIST);
    }

    /**
     * True for the observation's session and for the list it was made from.
     */
    @Override
    public boolean referencesObj(SCParseObject obj) {
        return isSameObject(getIfAvailable(KEY_SESSION), obj) || isSameObject(getIfAvailable(KEY_OBSERVING_LIST), obj);
    }
}
