/*
 * Returns the per-user manager for observing sessions and adds the site key to its queries, so
 * each fetched session brings its ObservingSite with it.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseQuery;

/**
 * The user's observing sessions, fetched with their sites.
 */
public class ObservingSessionArrayMgr extends SCParseObjectArrayMgr<ObservingSession> {

    public static ObservingSessionArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingSessionArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSession.class);
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingSession.class;
    }

    @Override
    public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
        query.include(ObservingSession.KEY_SITE);
        return query;
    }
}
