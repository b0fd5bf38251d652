package com.norvelin.skysafari;

/**
 * Java side of the native catalogue data: catalogue numbers, the built-in double and variable
 * star lists, and the language of object names. Every method is a static native.
 */
public class SkyData
{
    /**
     * Pack a catalogue entry into the number that SkyDatabase.setFindCatalogNumber() and
     * SkyObjectID.catnum use. Entry 0 stands for the whole catalogue.
     */
    public static native int MESSIER_NUM(int number);
    public static native int CALDWELL_NUM(int number);
    public static native int NGC_NUM(int number, int part);
    public static native int IC_NUM(int number, int part);

    /**
     * For example "M 31"; verbose adds the catalogue's full name.
     */
    public static native String catalogNumberToString(long catalogNumber, boolean verbose);

    /**
     * Fill objectID with entry index of the built-in list; false if there is none.
     */
    public static native boolean getDoubleStar(int index, SkyObjectID objectID);
    public static native boolean getVariableStar(int index, SkyObjectID objectID);

    public static native SkyObjectID getPlanetID(long cPlanetPtr);

    public static native int getSkyLanguage();
    public static native void setSkyLanguage(int language);
}
