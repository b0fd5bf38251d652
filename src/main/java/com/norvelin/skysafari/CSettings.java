package com.norvelin.skysafari;

/**
 * Java side of the native settings tree, the store behind .skyset files, the history and other
 * saved lists. Every method is a static native working on handles (long): a CSettings object
 * holds settings by key, and each setting holds values or child CSettings objects in order.
 *
 * A file begins with the version key given to createCSettings(), so that the start of the file
 * tells what it is (e.g. "SkySafariSettingsVersion"). A handle of 0 means none.
 */
public class CSettings
{
    public static native long createCSettings(String versionKey, String version);
    public static native void destroyCSettings(long cSettings);
    /**
     * Returns 0 if the file is missing or cannot be read.
     */
    public static native long readCSettingsFromPath(String path);
    public static native void writeCSettingsToPath(long cSettings, String path, int flags);

    /**
     * The value at index of the setting key, or dflt if there is none. The value is returned in
     * the type of dflt.
     */
    public static native String getValue(long cSettings, String key, int index, String dflt);
    public static native boolean getValue(long cSettings, String key, int index, boolean dflt);
    public static native int getValue(long cSettings, String key, int index, int dflt);
    public static native float getValue(long cSettings, String key, int index, float dflt);
    public static native double getValue(long cSettings, String key, int index, double dflt);
    /**
     * The value at index of the setting key, or null if there is none.
     */
    public static native String getValue(long cSettings, String key, int index);

    /**
     * Appends a value to the setting key, creating the setting if needed.
     */
    public static native void addValue(long cSettings, String key, String value);
    public static native void addValue(long cSettings, String key, boolean value);
    public static native void addValue(long cSettings, String key, int value);
    public static native void addValue(long cSettings, String key, float value);
    public static native void addValue(long cSettings, String key, double value);

    public static native int countObjects(long cSettings, String key);
    public static native long getObject(long cSettings, String key, int index);
    /**
     * Appends the child object to the setting key; the tree then owns the child.
     */
    public static native void addObject(long cSettings, String key, long cChild);

    /**
     * The setting key itself, or 0 if there is none, for setValue() and setObject().
     */
    public static native long getSetting(long cSettings, String key);
    /**
     * Replaces what the setting holds with one value or one child object.
     */
    public static native void setValue(long cSetting, String value);
    public static native void setObject(long cSetting, long cChild);
}
