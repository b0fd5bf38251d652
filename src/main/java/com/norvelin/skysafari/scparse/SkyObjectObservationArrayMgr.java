/*
 * Looks up the user's observation manager in the class-keyed registry of SCParseObjectArrayMgr,
 * names SkyObjectObservation as its class, and widens the query it sends to the server with
 * include keys.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseQuery;

/**
 * The user's observations, fetched with their sessions and the sessions' sites.
 */
public class SkyObjectObservationArrayMgr extends SCParseObjectArrayMgr<SkyObjectObservation> {

    public static SkyObjectObservationArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (SkyObjectObservationArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, SkyObjectObservation.class);
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return SkyObjectObservation.class;
    }

    @Override
    public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
        query.include(SkyObjectObservation.KEY_SESSION);
        // The dotted key reaches one level deeper, through each included session to the site it
        // points to.
        query.include(SkyObjectObservation.KEY_SESSION + "." + ObservingSession.KEY_SITE);
        return query;
    }
}
