/*
 * Robolectric shadow of SkyObject that looks each handle or SkyObjectID up in EngineData's table,
 * where an unknown handle gives null or TYPE_UNKNOWN. nameForObject orders the common and
 * catalogue names by the style it is given. It falls back to the other name only for the two
 * "then" styles.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.Planet;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the missing native sky engine: a SkyObject's name, type and catalogue direction,
 * from the object table of EngineData.
 */
@Implements(SkyObject.class)
public class ShadowSkyObject {

    @Implementation
    protected String getName(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null ? null : EngineData.displayName(o);
    }

    @Implementation
    protected char getType(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null ? SkyObject.TYPE_UNKNOWN : o.type;
    }

    @Implementation
    protected String getTypeName(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o == null ? null : EngineData.typeText(o);
    }

    /**
     * The unit vector towards the catalogue RA/Dec (J2000); the solar system, which has no fixed
     * position in the table, is left at the origin.
     */
    @Implementation
    protected void getDirection(long cSkyObjectPtr, MutableDouble x, MutableDouble y, MutableDouble z) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        boolean known = o != null && !Double.isNaN(o.ra) && !Double.isNaN(o.dec);
        x.value = known ? Math.cos(o.dec) * Math.cos(o.ra) : 0.0;
        y.value = known ? Math.cos(o.dec) * Math.sin(o.ra) : 0.0;
        z.value = known ? Math.sin(o.dec) : 0.0;
    }

    @Implementation
    protected static String nameForObject(long cSkyChartPtr, SkyObjectID internalId, int objectNameStyle) {
        EngineData.Obj o = EngineData.byID(internalId);
        if (o == null && internalId != null && internalId.name == null && SkyObjectID.isNullSkyObjectID(internalId))
            return "";   // nothing selected: the engine names it with an empty string
        if (o == null)
            return internalId == null ? null : internalId.name;
        String common = o.name.isEmpty() ? null : o.name;
        String catalog = EngineData.catalogName(o);
        boolean catalogFirst = objectNameStyle == SkyObject.kObjectNameStyleCatalogThenCommon
                || objectNameStyle == SkyObject.kObjectNameStyleCatalogOnly;
        String first = catalogFirst ? catalog : common;
        String second = catalogFirst ? common : catalog;
        if (first == null && (objectNameStyle == SkyObject.kObjectNameStyleCatalogThenCommon
                || objectNameStyle == SkyObject.kObjectNameStyleCommonThenCatalog))
            first = second;
        return first == null ? "" : first;
    }

    @Implementation
    protected static Planet GetPlanetPtr(long cSkyObjectPtr) {
        EngineData.Obj o = EngineData.byHandle(cSkyObjectPtr);
        return o != null && EngineData.isPlanetType(o.type) ? EngineData.wrap(o, Planet.class) : null;
    }
}
