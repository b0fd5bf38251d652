package com.norvelin.skysafari;

/**
 * Identifies one object of the sky database. file, region and index locate it (data file, region
 * within the file, entry within the region); catnum is its packed catalogue number (see
 * SkyData). Two IDs stand for the same object when these four agree; name and type only
 * describe it.
 *
 * The ID with all four zero (what the no-argument constructor gives) is the null ID: no object.
 * Data files are numbered from 1; file 1, region 0 holds the Sun and the planets, with index and
 * catnum both set to the planet number (0 Sun, 1 Mercury, ... 3 Earth, ... 8 Neptune). The Moon
 * is numbered 301 here (moon 1 of planet 3).
 */
public class SkyObjectID
{
    public long file;
    public long region;
    public long index;
    public long catnum;
    public String name;
    public char type;

    /**
     * Kept with the entries of an old-style (.skylist) observing list: their place in the list's
     * default order, when the object was observed (Julian date, 0 if never) and the notes made.
     */
    public int defaultIndex;
    public double jdObserved;
    public String comment;
    public String location;
    public String equipment;
    public int transparency;
    public int seeing;

    private static final String FILE_KEY = "File";
    private static final String REGION_KEY = "Region";
    private static final String INDEX_KEY = "Index";
    private static final String CATNUM_KEY = "CatalogNumber";
    private static final String NAME_KEY = "Name";
    private static final String TYPE_KEY = "Type";

    private static final long MOON_NUMBER = 301;

    public SkyObjectID() {
    }

    public SkyObjectID(long file, long region, long index, long catnum, String name, char type) {
        this.file = file;
        this.region = region;
        this.index = index;
        this.catnum = catnum;
        this.name = name;
        this.type = type;
    }

    public long getCatnum() {
        return catnum;
    }

    /**
     * Same object: file, region, index and catnum agree. A null argument is never equal.
     */
    public boolean equals(SkyObjectID other) {
        return other != null && file == other.file && region == other.region
                && index == other.index && catnum == other.catnum;
    }

    /**
     * Like equals, except that two null references are equal.
     */
    public static boolean skyObjectIDsEqual(SkyObjectID id1, SkyObjectID id2) {
        if (id1 == null) {
            return id2 == null;
        }
        return id1.equals(id2);
    }

    /**
     * True for the null ID and for a null reference.
     */
    public static boolean isNullSkyObjectID(SkyObjectID id) {
        return id == null || (id.file == 0 && id.region == 0 && id.index == 0 && id.catnum == 0);
    }

    public static boolean isSunSkyObjectID(SkyObjectID id) {
        return isPlanet(id, 0);
    }

    public static boolean isMoonSkyObjectID(SkyObjectID id) {
        return isPlanet(id, MOON_NUMBER);
    }

    /**
     * The set methods overwrite the identity, name and type of id; a null reference is left
     * alone.
     */
    public static void setNullSkyObjectID(SkyObjectID id) {
        set(id, 0, 0, 0, 0, null, SkyObject.TYPE_UNKNOWN);
    }

    public static void setSunSkyObjectID(SkyObjectID id) {
        set(id, 1, 0, 0, 0, "Sun", SkyObject.TYPE_PLANET);
    }

    public static void setMoonSkyObjectID(SkyObjectID id) {
        set(id, 1, 0, MOON_NUMBER, MOON_NUMBER, "Moon", SkyObject.TYPE_MOON);
    }

    public static void setEarthSkyObjectID(SkyObjectID id) {
        set(id, 1, 0, 3, 3, "Earth", SkyObject.TYPE_PLANET);
    }

    private static boolean isPlanet(SkyObjectID id, long number) {
        return id != null && id.file == 1 && id.region == 0 && id.index == number && id.catnum == number;
    }

    private static void set(SkyObjectID id, long file, long region, long index, long catnum, String name, char type) {
        if (id == null) {
            return;
        }
        id.file = file;
        id.region = region;
        id.index = index;
        id.catnum = catnum;
        id.name = name;
        id.type = type;
    }

    /**
     * Reads the ID from a CSettings object written by saveToCSettings. Returns false, leaving the
     * identity as it was, if one of file, region, index or catnum is missing or not a number.
     */
    public boolean readFromCSettings(long cSettings) {
        long[] values = new long[4];
        String[] keys = {FILE_KEY, REGION_KEY, INDEX_KEY, CATNUM_KEY};
        for (int i = 0; i < keys.length; i++) {
            String text = CSettings.getValue(cSettings, keys[i], 0);
            if (text == null) {
                return false;
            }
            try {
                values[i] = Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        file = values[0];
        region = values[1];
        index = values[2];
        catnum = values[3];
        name = CSettings.getValue(cSettings, NAME_KEY, 0);
        type = (char) CSettings.getValue(cSettings, TYPE_KEY, 0, (int) SkyObject.TYPE_UNKNOWN);
        return true;
    }

    /**
     * Returns a new CSettings object holding the ID (the caller owns it), or 0. The numbers are
     * written as decimal text, since catnum needs all 64 bits.
     */
    public long saveToCSettings() {
        long cSettings = CSettings.createCSettings("", "");
        if (cSettings == 0) {
            return 0;
        }
        CSettings.addValue(cSettings, FILE_KEY, Long.toString(file));
        CSettings.addValue(cSettings, REGION_KEY, Long.toString(region));
        CSettings.addValue(cSettings, INDEX_KEY, Long.toString(index));
        CSettings.addValue(cSettings, CATNUM_KEY, Long.toString(catnum));
        if (name != null) {
            CSettings.addValue(cSettings, NAME_KEY, name);
        }
        CSettings.addValue(cSettings, TYPE_KEY, (int) type);
        return cSettings;
    }
}
