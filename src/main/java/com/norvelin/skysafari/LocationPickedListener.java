package com.norvelin.skysafari;

/**
 * Told which location the user picked (or the device's position was found).
 */
public interface LocationPickedListener
{
    void locationPicked(UserLocation location);
}
