package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.Planet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the missing native sky engine: a Planet's name and number (its index in the solar
 * system file of EngineData's table: 0 the Sun, 3 the Earth, 301 the Moon).
 */
@Implements(Planet.class)
public class ShadowPlanet extends ShadowSkyObject {

    @Override
    @Implementation
    protected String getName(long skyObjectInPtr) {
        return super.getName(skyObjectInPtr);
    }

    @Implementation
    protected long getNumber(long skyObjectInPtr) {
        EngineData.Obj o = EngineData.byHandle(skyObjectInPtr);
        return o == null ? 0 : o.index;
    }
}
