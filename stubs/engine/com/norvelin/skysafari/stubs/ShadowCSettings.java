/*
 * Keeps CSettings trees in memory under Robolectric: each Node or Setting gets a numeric handle
 * from handle() on first use, kept in two maps so lookups run both ways, and each implemented
 * method resolves its handle through node() or setting() and does nothing, or returns a default, 0
 * or null, when the handle is unknown. Values are stored as strings, so the typed addValue methods
 * format numbers and write booleans as "1" and "0", while the typed getValue methods parse them
 * back and fall back to the given default on a missing or unparseable value. destroyCSettings
 * drops the handles of a tree, its settings and its child objects without changing the nodes
 * themselves. writeCSettingsToPath and readCSettingsFromPath turn a tree into the indented
 * key=value and key { } text and back, escaping backslashes and line breaks; a failed write raises
 * no error, and a failed read returns 0.
 */
package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.CSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the missing native sky engine: CSettings trees kept in memory, written to and read
 * from files in a plain text form of the stand-in's own. Each line is "key=value" (a backslash
 * escapes a backslash, a line feed or a return in the value), or "key {" opening a child object
 * that a line "}" closes; indentation is ignored. The version key of createCSettings() is the
 * first line, so a .skyset or .skylist file begins with it.
 */
@Implements(CSettings.class)
public class ShadowCSettings {

    /** A CSettings object: its settings in order, one per key. */
    static final class Node {
        final List<Setting> settings = new ArrayList<>();

        Setting get(String key) {
            for (Setting s : settings)
                if (s.key.equals(key))
                    return s;
            return null;
        }

        Setting getOrAdd(String key) {
            Setting s = get(key);
            if (s == null) {
                s = new Setting(key);
                settings.add(s);
            }
            return s;
        }
    }

    /** A setting: its values (String) and child objects (Node), in order. */
    static final class Setting {
        final String key;
        final List<Object> items = new ArrayList<>();

        Setting(String key) {
            this.key = key;
        }

        String value(int index) {
            int n = 0;
            for (Object item : items)
                if (item instanceof String && n++ == index)
                    return (String) item;
            return null;
        }

        List<Node> objects() {
            List<Node> nodes = new ArrayList<>();
            for (Object item : items)
                if (item instanceof Node)
                    nodes.add((Node) item);
            return nodes;
        }
    }

    private static final Map<Long, Object> byHandle = new HashMap<>();
    private static final Map<Object, Long> handles = new IdentityHashMap<>();
    private static long nextHandle = 1;

    static synchronized long handle(Object nodeOrSetting) {
        Long h = handles.get(nodeOrSetting);
        if (h == null) {
            h = nextHandle++;
            handles.put(nodeOrSetting, h);
            byHandle.put(h, nodeOrSetting);
        }
        return h;
    }

    static synchronized Node node(long cSettings) {
        Object o = byHandle.get(cSettings);
        return o instanceof Node ? (Node) o : null;
    }

    private static synchronized Setting setting(long cSetting) {
        Object o = byHandle.get(cSetting);
        return o instanceof Setting ? (Setting) o : null;
    }

    private static synchronized void forget(Node node) {
        for (Setting s : node.settings) {
            Long h = handles.remove(s);
            if (h != null)
                byHandle.remove(h);
            for (Node child : s.objects())
                forget(child);
        }
        Long h = handles.remove(node);
        if (h != null)
            byHandle.remove(h);
    }

    /** The value at index of key in the object, or null. */
    static String value(long cSettings, String key, int index) {
        Node node = node(cSettings);
        Setting s = node == null ? null : node.get(key);
        return s == null ? null : s.value(index);
    }

    /** Appends a value to key in the object. */
    static void add(long cSettings, String key, String value) {
        Node node = node(cSettings);
        if (node != null && key != null)
            node.getOrAdd(key).items.add(value == null ? "" : value);
    }

    @Implementation
    protected static long createCSettings(String versionKey, String version) {
        long cSettings = handle(new Node());
        if (versionKey != null && !versionKey.isEmpty())
            add(cSettings, versionKey, version);
        return cSettings;
    }

    @Implementation
    protected static void destroyCSettings(long cSettings) {
        Node node = node(cSettings);
        if (node != null)
            forget(node);
    }

    @Implementation
    protected static String getValue(long cSettings, String key, int index) {
        return value(cSettings, key, index);
    }

    @Implementation
    protected static String getValue(long cSettings, String key, int index, String dflt) {
        String v = value(cSettings, key, index);
        return v == null ? dflt : v;
    }

    @Implementation
    protected static boolean getValue(long cSettings, String key, int index, boolean dflt) {
        String v = value(cSettings, key, index);
        if (v == null)
            return dflt;
        if (v.trim().equalsIgnoreCase("true"))
            return true;
        if (v.trim().equalsIgnoreCase("false"))
            return false;
        try {
            return Double.parseDouble(v.trim()) != 0.0;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    @Implementation
    protected static int getValue(long cSettings, String key, int index, int dflt) {
        String v = value(cSettings, key, index);
        if (v == null)
            return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return dflt;
            }
        }
    }

    @Implementation
    protected static float getValue(long cSettings, String key, int index, float dflt) {
        return (float) getValue(cSettings, key, index, (double) dflt);
    }

    @Implementation
    protected static double getValue(long cSettings, String key, int index, double dflt) {
        String v = value(cSettings, key, index);
        if (v == null)
            return dflt;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    @Implementation
    protected static void addValue(long cSettings, String key, String value) {
        add(cSettings, key, value);
    }

    @Implementation
    protected static void addValue(long cSettings, String key, boolean value) {
        add(cSettings, key, value ? "1" : "0");
    }

    @Implementation
    protected static void addValue(long cSettings, String key, int value) {
        add(cSettings, key, Integer.toString(value));
    }

    @Implementation
    protected static void addValue(long cSettings, String key, float value) {
        add(cSettings, key, Float.toString(value));
    }

    @Implementation
    protected static void addValue(long cSettings, String key, double value) {
        add(cSettings, key, Double.toString(value));
    }

    @Implementation
    protected static int countObjects(long cSettings, String key) {
        Node node = node(cSettings);
        Setting s = node == null ? null : node.get(key);
        return s == null ? 0 : s.objects().size();
    }

    @Implementation
    protected static long getObject(long cSettings, String key, int index) {
        Node node = node(cSettings);
        Setting s = node == null ? null : node.get(key);
        List<Node> objects = s == null ? null : s.objects();
        return objects == null || index < 0 || index >= objects.size() ? 0 : handle(objects.get(index));
    }

    @Implementation
    protected static void addObject(long cSettings, String key, long cChild) {
        Node node = node(cSettings);
        Node child = node(cChild);
        if (node != null && child != null && key != null)
            node.getOrAdd(key).items.add(child);
    }

    @Implementation
    protected static long getSetting(long cSettings, String key) {
        Node node = node(cSettings);
        Setting s = node == null ? null : node.get(key);
        return s == null ? 0 : handle(s);
    }

    @Implementation
    protected static void setValue(long cSetting, String value) {
        Setting s = setting(cSetting);
        if (s != null) {
            s.items.clear();
            s.items.add(value == null ? "" : value);
        }
    }

    @Implementation
    protected static void setObject(long cSetting, long cChild) {
        Setting s = setting(cSetting);
        Node child = node(cChild);
        if (s != null && child != null) {
            s.items.clear();
            s.items.add(child);
        }
    }

    @Implementation
    protected static void writeCSettingsToPath(long cSettings, String path, int flags) {
        Node node = node(cSettings);
        if (node == null || path == null)
            return;
        try (Writer out = Files.newBufferedWriter(new File(path).toPath(), StandardCharsets.UTF_8)) {
            write(out, node, "");
        } catch (IOException e) {
            // As the engine: a file that cannot be written is left as it was.
        }
    }

    private static void write(Writer out, Node node, String indent) throws IOException {
        for (Setting s : node.settings) {
            for (Object item : s.items) {
                if (item instanceof Node) {
                    out.write(indent + s.key + " {\n");
                    write(out, (Node) item, indent + "    ");
                    out.write(indent + "}\n");
                } else {
                    out.write(indent + s.key + "=" + escape((String) item) + "\n");
                }
            }
        }
    }

    @Implementation
    protected static long readCSettingsFromPath(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile())
            return 0;
        Node root = new Node();
        Deque<Node> open = new ArrayDeque<>();
        open.push(root);
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.stripLeading();
                int eq = line.indexOf('=');
                if (eq > 0) {
                    open.peek().getOrAdd(line.substring(0, eq)).items.add(unescape(line.substring(eq + 1)));
                } else if (line.endsWith(" {")) {
                    Node child = new Node();
                    open.peek().getOrAdd(line.substring(0, line.length() - 2)).items.add(child);
                    open.push(child);
                } else if (line.trim().equals("}") && open.size() > 1) {
                    open.pop();
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return handle(root);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }
}
