package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.Planet;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyObject;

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

    /** From the observer: the home offset distance for the body orbited; 0 (not computed) for the others. */
    @Implementation
    protected double getDistance(long skyObjectInPtr) {
        SkyObject home = SkyChart.getHomeObject();
        return home != null && home.getcSkyObjectPtr() == skyObjectInPtr ? SkyChart.getHomeOffsetDistance() : 0.0;
    }

    @Implementation
    protected long getNumber(long skyObjectInPtr) {
        EngineData.Obj o = EngineData.byHandle(skyObjectInPtr);
        return o == null ? 0 : o.index;
    }
}
