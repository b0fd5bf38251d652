package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.ObservingList;

/**
 * Told which observing list the user picked.
 */
public interface ObservingListPickedListener
{
    void observingListPicked(ObservingList list);
}
