package com.norvelin.skysafari.scparse;

/**
 * The user's observing lists, in the order the user gave them.
 */
public class ObservingListArrayMgr extends SCParseObjectArrayMgr<ObservingList> {

    public static ObservingListArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingListArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingList.class);
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingList.class;
    }
}
