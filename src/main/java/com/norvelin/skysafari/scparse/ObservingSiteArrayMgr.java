/*
 * Fetches the single registry-kept manager of a user's ObservingSite list, where a null user means
 * the current one.
 */
package com.norvelin.skysafari.scparse;

/**
 * The user's observing sites.
 */
public class ObservingSiteArrayMgr extends SCParseObjectArrayMgr<ObservingSite> {

    public static ObservingSiteArrayMgr getArrayMgrForUser(SCParseUser user) {
        // The cast holds because the registry builds an ObservingSiteArrayMgr for
        // ObservingSite.class.
        return (ObservingSiteArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSite.class);
    }

    public static ObservingSiteArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        // The server query in loadFromServer uses this class.
        return ObservingSite.class;
    }
}
