package com.norvelin.skysafari.scparse;

/**
 * Told about user data events: a class's data update key (see UserData.getDataUpdateKeyForClass),
 * ObservingList.getDataCompleteKey() or UserData.DATA_LOAD_FINISHED.
 */
public interface UserDataListener
{
    void handleDataEvent(String key);
}
