/*
 * Turns catalog text into Entry objects in two passes. The first pass groups field values by id in
 * a map of insertion-ordered maps. The second pass checks each id's required fields and builds
 * entries. Entry carries the resolved strings, picks a name for the locale, and forms a
 * package_class key. Ids compare as strings, so "001" and "1" become two separate entries.
 */
package com.qualeren.metalboxlauncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-logic parser for the demo app catalog ({@code assets/demo_apps/catalog.cfg}).
 *
 * <p>Line format: {@code app.<id>.<field>=<value>} where {@code <field>} is one of
 * {@code icon}, {@code name_en}, {@code name_zh}, {@code package}, {@code class}.
 * {@code <id>} is kept as a {@link String} (zero-padded sequences such as
 * {@code 001} are preserved verbatim).
 *
 * <p>Entries are emitted in the order their id first appears. Later lines for the
 * same id and field override earlier ones. Entries missing any of
 * {@code icon}, {@code package}, or {@code class} are dropped. Blank lines and
 * lines starting with {@code #} are skipped.
 *
 * <p>This class has no Android dependencies so it can be unit-tested on a
 * pure JVM.
 */
public final class DemoCatalog {

    /** A single parsed catalog entry. Immutable after construction. */
    public static final class Entry {
        /** Sequence id exactly as declared (e.g. {@code "001"}, {@code "7"}). */
        public final String id;
        /** Icon image filename, relative to {@code assets/demo_apps/}. Non-empty. */
        public final String iconFile;
        /** English display name; may be empty. */
        public final String nameEn;
        /** Chinese display name; may be empty. */
        public final String nameZh;
        /** Application package (e.g. {@code "com.example.notes"}). Non-empty. */
        public final String packageName;
        /** Main activity class name. Non-empty. */
        public final String className;

        /**
         * Only the name fields are normalised, with null becoming ""; the other fields are stored
         * as given, and only parse guarantees they are non-empty.
         */
        public Entry(String id, String iconFile, String nameEn, String nameZh,
                     String packageName, String className) {
            this.id = id;
            this.iconFile = iconFile;
            this.nameEn = nameEn == null ? "" : nameEn;
            this.nameZh = nameZh == null ? "" : nameZh;
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * Returns {@code name_zh} for Chinese locales, {@code name_en} otherwise.
         * Falls back to the other name if the preferred one is empty.
         */
        public String displayName(boolean chinese) {
            if (chinese) {
                // With nameZh "" and nameEn "Notes", a Chinese locale gets "Notes"; if both are
                // empty the result is "".
                return nameZh.isEmpty() ? nameEn : nameZh;
            }
            return nameEn.isEmpty() ? nameZh : nameEn;
        }

        /** Unique key in the form {@code package_class}. */
        public String uid() {
            // For package "com.a" and class "Main", this gives "com.a_Main".
            return packageName + "_" + className;
        }
    }

    /**
     * The key part must match exactly, with a digits-only id and a lower-case field. Everything
     * after the first '=' is the value, so the value may itself contain '='.
     */
    private static final Pattern LINE = Pattern.compile(
            "^app\\.(\\d+)\\.(icon|name_en|name_zh|package|class)=(.*)$");

    /**
     * Private constructor: only the static parse is meant to be used.
     */
    private DemoCatalog() {
    }

    /**
     * Parses {@code catalog.cfg} text into entries in first-appearance order of {@code id}.
     *
     * @param text full file content; {@code null} returns an empty list.
     */
    public static List<Entry> parse(String text) {
        // Preserve insertion order of ids.
        Map<String, Map<String, String>> byId = new LinkedHashMap<>();
        // Null input returns a new empty list before any parsing.
        if (text == null) {
            return new ArrayList<>();
        }
        // A '\r' left over from Windows line endings is removed by the trim below.
        for (String raw : text.split("\n")) {
            // Trimming accepts indented lines, but a space before '=' (as in "app.1.icon = a.png")
            // makes the field group fail, and the line is skipped.
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String id = m.group(1);
            String field = m.group(2);
            // The value is trimmed, so "app.1.icon=  a.png " stores "a.png".
            String value = m.group(3).trim();
            Map<String, String> fields = byId.get(id);
            if (fields == null) {
                fields = new LinkedHashMap<>();
                byId.put(id, fields);
            }
            // A repeated field overwrites the earlier value, but the id keeps its first-appearance
            // position.
            fields.put(field, value);
        }

        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : byId.entrySet()) {
            Map<String, String> f = e.getValue();
            String icon = f.get("icon");
            String pkg = f.get("package");
            String cls = f.get("class");
            // A value that is empty after trimming counts as missing. For example, an id with icon
            // and package but no class is dropped, and later ids still appear.
            if (icon == null || icon.isEmpty()
                    || pkg == null || pkg.isEmpty()
                    || cls == null || cls.isEmpty()) {
                continue;
            }
            // Name fields never given become "".
            out.add(new Entry(e.getKey(), icon,
                    f.containsKey("name_en") ? f.get("name_en") : "",
                    f.containsKey("name_zh") ? f.get("name_zh") : "",
                    pkg, cls));
        }
        return out;
    }
}
