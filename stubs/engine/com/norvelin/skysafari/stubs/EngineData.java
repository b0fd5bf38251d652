package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the missing native sky engine: the object table that the shadows answer from,
 * read from objects.txt (stubs/engine-data). It holds names, types, catalogue positions and
 * magnitudes only, and computes nothing.
 *
 * An object's handle (what the app keeps in SkyObject.cSkyObjectPtr) is HANDLE_BASE plus its
 * row. Catalogue numbers are packed as catalogue code * CATALOG_FACTOR + number, with the codes
 * of CATALOGS (code 0: a plain number, as planets use).
 */
final class EngineData {

    static final long HANDLE_BASE = 0x10000;
    static final int CATALOG_FACTOR = 1000000;
    static final String[] CATALOGS = {"", "M", "C", "NGC", "IC", "HR"};
    static final String[] CATALOG_NAMES = {"", "Messier", "Caldwell", "New General Catalogue", "Index Catalogue", "Bright Star Catalogue"};

    /** One row of objects.txt. ra and dec are in radians, NaN when unknown; so is mag. */
    static final class Obj {
        long handle;
        long file;
        long index;
        long catnum;
        char type;
        String typeName;
        String name;
        List<String> ids = new ArrayList<>();
        double ra = Double.NaN;
        double dec = Double.NaN;
        float mag = Float.NaN;
        /** The body's radius in km (solar system only), NaN when not given. */
        double radiusKm = Double.NaN;
    }

    private static List<Obj> objects;

    private EngineData() {
    }

    static synchronized List<Obj> objects() {
        if (objects == null) {
            objects = Collections.unmodifiableList(load());
        }
        return objects;
    }

    private static List<Obj> load() {
        List<Obj> list = new ArrayList<>();
        for (String line : readLines("/objects.txt")) {
            String[] f = line.split("\\|", -1);
            Obj o = new Obj();
            o.handle = HANDLE_BASE + list.size();
            o.file = Long.parseLong(f[0].trim());
            o.index = Long.parseLong(f[1].trim());
            o.typeName = f[2].trim();
            o.type = typeCode(o.typeName);
            o.name = f[3].trim();
            if (!f[4].trim().equals("-"))
                o.ra = AstroLib.HOUR_TO_RAD(Double.parseDouble(f[4].trim()));
            if (!f[5].trim().equals("-"))
                o.dec = AstroLib.DEG_TO_RAD(Double.parseDouble(f[5].trim()));
            if (!f[6].trim().equals("-"))
                o.mag = Float.parseFloat(f[6].trim());
            for (String id : f[7].split(";"))
                if (!id.trim().isEmpty())
                    o.ids.add(id.trim());
            if (f.length > 8 && !f[8].trim().isEmpty())
                o.radiusKm = Double.parseDouble(f[8].trim());
            o.catnum = o.file == 1 ? o.index : 0;
            for (String id : o.ids) {
                if (o.catnum == 0)
                    o.catnum = pack(id);
            }
            list.add(o);
        }
        return list;
    }

    /** The non-comment lines of a data file on the class path. */
    static List<String> readLines(String resource) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = EngineData.class.getResourceAsStream(resource)) {
            if (in == null)
                throw new IllegalStateException("missing stand-in data " + resource);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /** SkyObject.TYPE_&lt;name&gt;, the type codes being the app's own. */
    private static char typeCode(String name) {
        try {
            return SkyObject.class.getField("TYPE_" + name).getChar(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unknown object type " + name, e);
        }
    }

    // Lookups

    static Obj byHandle(long handle) {
        List<Obj> all = objects();
        long row = handle - HANDLE_BASE;
        return row >= 0 && row < all.size() ? all.get((int) row) : null;
    }

    /** The object an ID stands for: by file and index, else (an ID made elsewhere) by name. */
    static Obj byID(SkyObjectID id) {
        if (id == null || SkyObjectID.isNullSkyObjectID(id))
            return null;
        for (Obj o : objects())
            if (o.file == id.file && o.index == id.index)
                return o;
        for (Obj o : objects())
            if (id.name != null && id.name.equalsIgnoreCase(o.name))
                return o;
        return null;
    }

    static Obj planet(long number) {
        for (Obj o : objects())
            if (o.file == 1 && o.index == number)
                return o;
        return null;
    }

    static SkyObjectID idOf(Obj o) {
        return new SkyObjectID(o.file, 0, o.index, o.catnum, displayName(o), o.type);
    }

    static void copyID(Obj o, SkyObjectID id) {
        SkyObjectID from = idOf(o);
        id.file = from.file;
        id.region = from.region;
        id.index = from.index;
        id.catnum = from.catnum;
        id.name = from.name;
        id.type = from.type;
    }

    /** A new Java wrapper of the given class around the object's handle. */
    static <T extends SkyObject> T wrap(Obj o, Class<T> cls) {
        if (o == null)
            return null;
        try {
            T so = cls.getDeclaredConstructor().newInstance();
            Field ptr = SkyObject.class.getDeclaredField("cSkyObjectPtr");
            ptr.setAccessible(true);
            ptr.setLong(so, o.handle);
            Field buffered = SkyObject.class.getDeclaredField("buffered");
            buffered.setAccessible(true);
            buffered.setBoolean(so, true);
            return so;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isPlanetType(char type) {
        return type >= SkyObject.TYPE_PLANET && type <= SkyObject.TYPE_SATELLITE;
    }

    // Names

    static String displayName(Obj o) {
        return o.name.isEmpty() && !o.ids.isEmpty() ? o.ids.get(0) : o.name;
    }

    /** The first catalogue designation, or null. */
    static String catalogName(Obj o) {
        return o.ids.isEmpty() ? null : o.ids.get(0);
    }

    /** "SPIRAL_GALAXY" as "Spiral Galaxy". */
    static String typeText(Obj o) {
        StringBuilder text = new StringBuilder();
        for (String word : o.typeName.split("_")) {
            if (text.length() > 0)
                text.append(' ');
            text.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return text.toString();
    }

    // Catalogue numbers

    static int catalogCode(String prefix) {
        for (int i = 1; i < CATALOGS.length; i++)
            if (CATALOGS[i].equalsIgnoreCase(prefix))
                return i;
        return -1;
    }

    /** "M 31" as 1 * CATALOG_FACTOR + 31; 0 for a designation of no known catalogue. */
    static long pack(String id) {
        String[] parts = id.split(" ");
        if (parts.length != 2)
            return 0;
        int code = catalogCode(parts[0]);
        try {
            return code > 0 ? (long) code * CATALOG_FACTOR + Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String unpack(long catnum, boolean verbose) {
        int code = (int) (catnum / CATALOG_FACTOR);
        long number = catnum % CATALOG_FACTOR;
        if (code <= 0 || code >= CATALOGS.length)
            return Long.toString(catnum);
        String text = CATALOGS[code] + " " + number;
        return verbose ? text + " (" + CATALOG_NAMES[code] + ")" : text;
    }

    /** Whether the object has an entry in the catalogue of a packed number with entry 0. */
    static boolean inCatalog(Obj o, long catalog) {
        for (String id : o.ids) {
            long packed = pack(id);
            if (packed != 0 && packed / CATALOG_FACTOR == catalog / CATALOG_FACTOR)
                return true;
        }
        return false;
    }

    // Formatting of angles, as the engine's text for a coordinate

    /** Radians as hours, minutes and seconds, e.g. "5h 35m 17.3s". */
    static String formatHours(double radians) {
        double hours = AstroLib.RAD_TO_DEG(AstroLib.Mod2Pi(radians)) / 15.0;
        long tenths = Math.round(hours * 36000.0) % (24 * 36000);
        return String.format(Locale.US, "%dh %02dm %04.1fs", tenths / 36000, tenths / 600 % 60, (tenths % 600) / 10.0);
    }

    /** Radians as signed degrees, minutes and seconds, e.g. "-5\u00b0 23' 28\"". */
    static String formatDegrees(double radians, boolean signed) {
        double degrees = AstroLib.RAD_TO_DEG(radians);
        long seconds = Math.round(Math.abs(degrees) * 3600.0);
        String sign = degrees < 0 && seconds != 0 ? "-" : (signed ? "+" : "");
        return String.format(Locale.US, "%s%d\u00b0 %02d' %02d\"", sign, seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
