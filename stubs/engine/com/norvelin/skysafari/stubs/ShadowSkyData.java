/*
 * Robolectric shadow of SkyData that answers from EngineData's object table. A catalogue number is
 * packed as the catalogue's code times EngineData.CATALOG_FACTOR plus the number, and the part
 * argument is dropped. The nth double or variable star is the nth table object whose type char
 * lies in a range.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.SkyData;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the missing native sky engine: SkyData's catalogue numbers (packed as EngineData
 * does), the double and variable star lists (the table's stars of those types) and the name
 * language, which is kept but changes no name.
 */
@Implements(SkyData.class)
public class ShadowSkyData {

    private static int skyLanguage;

    private static int pack(String catalog, int number) {
        return EngineData.catalogCode(catalog) * EngineData.CATALOG_FACTOR + number;
    }

    @Implementation
    protected static int MESSIER_NUM(int number) {
        return pack("M", number);
    }

    @Implementation
    protected static int CALDWELL_NUM(int number) {
        return pack("C", number);
    }

    @Implementation
    protected static int NGC_NUM(int number, int part) {
        return pack("NGC", number);
    }

    @Implementation
    protected static int IC_NUM(int number, int part) {
        return pack("IC", number);
    }

    @Implementation
    protected static String catalogNumberToString(long catalogNumber, boolean verbose) {
        return EngineData.unpack(catalogNumber, verbose);
    }

    @Implementation
    protected static boolean getDoubleStar(int index, SkyObjectID objectID) {
        return nthStar(index, objectID, SkyObject.TYPE_DOUBLE_STAR, SkyObject.TYPE_BIN_VAR_STAR);
    }

    @Implementation
    protected static boolean getVariableStar(int index, SkyObjectID objectID) {
        return nthStar(index, objectID, SkyObject.TYPE_DBL_VAR_STAR, SkyObject.TYPE_VARIABLE_STAR);
    }

    private static boolean nthStar(int index, SkyObjectID objectID, char minType, char maxType) {
        int n = 0;
        for (EngineData.Obj o : EngineData.objects()) {
            if (o.type >= minType && o.type <= maxType && n++ == index) {
                EngineData.copyID(o, objectID);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static SkyObjectID getPlanetID(long cPlanetPtr) {
        EngineData.Obj o = EngineData.byHandle(cPlanetPtr);
        return o == null ? null : EngineData.idOf(o);
    }

    @Implementation
    protected static int getSkyLanguage() {
        return skyLanguage;
    }

    @Implementation
    protected static void setSkyLanguage(int language) {
        skyLanguage = language;
    }
}
