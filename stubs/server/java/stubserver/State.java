// Stand-in for the app's web service (not the real one): the server's in-memory data, loaded from seed.txt.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * All data of the stand-in service: named tables, each a list of rows (column → text). Seeded from seed.txt,
 * changed by the web methods; nothing is written back to disk. Handlers run one at a time (the server
 * synchronizes on this object), so plain collections are used.
 */
public final class State {
    /** Table name → rows. Tables not in the seed are created empty on first use by {@link #table}. */
    public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    /** Loads the seed file (format described at the top of seed.txt). */
    public static State load(Path seed) throws IOException {
        State s = new State();
        s.parse(Files.readAllLines(seed, StandardCharsets.UTF_8));
        return s;
    }

    /** Adds the sections of seed-format lines: "[table]", then a header line "col | col | …", then rows. */
    public void parse(List<String> lines) {
        List<Map<String, String>> rows = null;
        List<String> header = null;
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                rows = table(t.substring(1, t.length() - 1).trim());
                header = null;
            } else if (rows == null) {
                throw new IllegalArgumentException("seed: row before any [table] line: " + line);
            } else if (header == null) {
                header = cells(t);
            } else {
                List<String> c = cells(t);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.size(); i++) row.put(header.get(i), i < c.size() ? c.get(i) : "");
                rows.add(row);
            }
        }
    }

    /** Splits on unescaped "|", trims, and unescapes \| \n \\ . */
    static List<String> cells(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                b.append(n == 'n' ? '\n' : n);
            } else if (c == '|') {
                out.add(b.toString().trim());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        out.add(b.toString().trim());
        return out;
    }

    // ------------------------------------------------------------------ tables

    /** The rows of a table (created empty when absent). */
    public List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** First row whose columns equal the given values (alternating column, value; exact match), or null. */
    public Map<String, String> find(String table, String... colValue) {
        for (Map<String, String> r : table(table)) if (matches(r, colValue)) return r;
        return null;
    }

    /** All rows whose columns equal the given values (no pairs = every row); a new list, rows are live. */
    public List<Map<String, String>> findAll(String table, String... colValue) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : table(table)) if (matches(r, colValue)) out.add(r);
        return out;
    }

    /** First row matching a condition, or null. */
    public Map<String, String> first(String table, Predicate<Map<String, String>> p) {
        for (Map<String, String> r : table(table)) if (p.test(r)) return r;
        return null;
    }

    /** All rows matching a condition. */
    public List<Map<String, String>> where(String table, Predicate<Map<String, String>> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : table(table)) if (p.test(r)) out.add(r);
        return out;
    }

    /** Appends a new row built from alternating column, value arguments and returns it (live). */
    public Map<String, String> insert(String table, String... colValue) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < colValue.length; i += 2) row.put(colValue[i], colValue[i + 1] == null ? "" : colValue[i + 1]);
        table(table).add(row);
        return row;
    }

    /** Removes the rows whose columns equal the given values; returns how many. */
    public int remove(String table, String... colValue) {
        List<Map<String, String>> rows = table(table);
        int before = rows.size();
        rows.removeIf(r -> matches(r, colValue));
        return before - rows.size();
    }

    /** One more than the largest numeric value of the column (1 for an empty table), as text. */
    public String nextId(String table, String column) {
        long max = 0;
        for (Map<String, String> r : table(table)) {
            try { max = Math.max(max, Long.parseLong(v(r, column))); } catch (NumberFormatException ignored) { }
        }
        return Long.toString(max + 1);
    }

    /** A value of the [settings] table (columns key | value), def when absent or empty. */
    public String setting(String key, String def) {
        Map<String, String> r = find("settings", "key", key);
        return r == null || v(r, "value").isEmpty() ? def : v(r, "value");
    }

    public void setSetting(String key, String value) {
        Map<String, String> r = find("settings", "key", key);
        if (r == null) insert("settings", "key", key, "value", value); else r.put("value", value);
    }

    /** A row's column, "" when the row is null or the column absent. */
    public static String v(Map<String, String> row, String column) {
        if (row == null) return "";
        String s = row.get(column);
        return s == null ? "" : s;
    }

    /** A row's column as an int, def when absent or not a number. */
    public static int i(Map<String, String> row, String column, int def) {
        try { return Integer.parseInt(v(row, column).trim()); } catch (NumberFormatException e) { return def; }
    }

    private static boolean matches(Map<String, String> r, String[] colValue) {
        for (int i = 0; i + 1 < colValue.length; i += 2) if (!v(r, colValue[i]).equals(colValue[i + 1])) return false;
        return true;
    }
}
