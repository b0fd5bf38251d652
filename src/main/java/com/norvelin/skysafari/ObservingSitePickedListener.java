package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.ObservingSite;

/**
 * Told which observing site the user picked.
 */
public interface ObservingSitePickedListener
{
    void observingSitePicked(ObservingSite site);
}
