package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.SkyChart;
import com.parse.ParseClassName;
import com.parse.SaveCallback;

import java.util.UUID;

/**
 * A night's observing: "name", "startJD" and "endJD" (Julian dates), "comments" and a "site"
 * pointer to an ObservingSite.
 */
@ParseClassName("ObservingSession")
public class ObservingSession extends SCParseObject {
    public static final String KEY_NAME = "name";
    public static final String KEY_START_JD = "startJD";
    public static final String KEY_END_JD = "endJD";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_SITE = "site";

    private String localId;

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingSession.class);
    }

    /**
     * A new session that starts and ends at the chart's date, at the user's site for the chart's
     * location (a new site when there is none).
     */
    public static ObservingSession createObservingSessionNamed(String name) {
        ObservingSession session = new ObservingSession();
        session.initialize();
        session.setName(name);
        double jd = SkyChart.getJulianDate();
        session.setStartJD(jd);
        session.setEndJD(jd);
        session.setSite(ObservingSite.siteForChartLocation());
        return session;
    }

    /**
     * Adds the session to user's sessions and saves it.
     */
    public void addToUserData(SCParseUser user, SaveCallback callback) {
        ObservingSessionArrayMgr.getArrayMgrForUser(user).addLoadedObject(this, callback);
    }

    /**
     * The object id, or for a session not saved yet an id of its own.
     */
    public String getUniqueId() {
        if (getObjectId() != null)
            return getObjectId();
        if (localId == null)
            localId = UUID.randomUUID().toString();
        return localId;
    }

    public String getName() {
        String name = getStringValue(KEY_NAME);
        return name != null ? name : "";
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public double getStartJD() {
        return getDoubleValue(KEY_START_JD);
    }

    public void setStartJD(double jd) {
        put(KEY_START_JD, jd);
    }

    public double getEndJD() {
        return getDoubleValue(KEY_END_JD);
    }

    public void setEndJD(double jd) {
        put(KEY_END_JD, jd);
    }

    public String getComments() {
        String comments = getStringValue(KEY_COMMENTS);
        return comments != null ? comments : "";
    }

    public void setComments(String comments) {
        put(KEY_COMMENTS, comments);
    }

    public ObservingSite getSite() {
        Object site = getIfAvailable(KEY_SITE);
        return site instanceof ObservingSite ? (ObservingSite) site : null;
    }

    public void setSite(ObservingSite site) {
        put(KEY_SITE, site);
    }

    @Override
    public void prepareForDeletion() {
        super.prepareForDeletion();
        remove(KEY_SITE);
    }

    @Override
    public boolean referencesObj(SCParseObject obj) {
        return isSameObject(getIfAvailable(KEY_SITE), obj);
    }
}
