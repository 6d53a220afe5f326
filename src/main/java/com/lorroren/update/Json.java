/*
 * Strict JSON for the release manifest and the updater's own records. parse accepts exactly one
 * value with integers only and no repeated keys; write sorts object keys, so the same value always
 * gives the same bytes and recover can compare record hashes.
 */
package com.lorroren.update;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Reads and writes JSON text over a single string, with at as the cursor. value dispatches on the
 * next character to objects, arrays, strings, the three literals or integers, recursing for
 * members, while take, expect, next and space move at forward. Parsed objects are LinkedHashMaps
 * and numbers are Longs; object, list, string, number and keys then check that shape for the
 * record readers. write walks Maps, Lists and scalars back to text.
 */
final class Json {
    /**
     * No leading zeros, fraction or exponent: 1.5 matches only 1, leaving .5 to fail the end check
     * in parse.
     */
    private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]*)");
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    static Object parse(String text) {
        var parser = new Json(text);
        var value = parser.value();
        parser.space();
        // With {} x, space stops at 3 while the length is 5, so trailing text is refused.
        if (parser.at != text.length()) throw parser.error();
        return value;
    }

    static String write(Object value) {
        var out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Expected a JSON object");
        return (Map<String, Object>) value;
    }

    static List<?> list(Object value) {
        if (!(value instanceof List<?> list)) throw new IllegalArgumentException("Expected a JSON array");
        return list;
    }

    static String string(Map<String, Object> map, String key) {
        if (!(map.get(key) instanceof String value)) throw new IllegalArgumentException("Expected text at " + key);
        return value;
    }

    static long number(Map<String, Object> map, String key) {
        // Only Long passes, the type parse gives every number; a map built in code with an Integer
        // must be written and parsed again first.
        if (!(map.get(key) instanceof Long value)) throw new IllegalArgumentException("Expected a number at " + key);
        return value;
    }

    static void keys(Map<String, Object> map, String... names) {
        // Equal key sets mean any missing or extra field is refused.
        if (!map.keySet().equals(Set.of(names))) {
            throw new IllegalArgumentException("Unexpected or missing fields in " + map.keySet());
        }
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map<?, ?> map) {
            // TreeMap orders keys by String order, so {b,a,c} always writes as a, b, c whatever
            // order the source map iterates in.
            var sorted = new TreeMap<String, Object>();
            map.forEach((key, item) -> sorted.put((String) key, item));
            out.append('{');
            for (var entry : sorted.entrySet()) {
                // A preceding { marks the first entry, which takes no comma.
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                write(entry.getKey(), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) out.append(',');
                write(list.get(index), out);
            }
            out.append(']');
        } else if (value instanceof String string) {
            out.append('"');
            for (char c : string.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else if (value == null || value instanceof Long || value instanceof Integer || value instanceof Boolean) {
            // StringBuilder.append prints null, true, false and decimal digits, matching the JSON
            // forms.
            out.append(value);
        } else {
            throw new IllegalArgumentException("Unsupported JSON value");
        }
    }

    private Object value() {
        space();
        if (take('{')) {
            var map = new LinkedHashMap<String, Object>();
            space();
            if (!take('}')) {
                // The do-while demands a member after { or a comma, so a trailing comma reaches
                // string() at } and fails.
                do {
                    space();
                    var key = string();
                    space();
                    expect(':');
                    // Checked after the colon, so {"a":1,"a":2} fails with at just past the second
                    // key's colon.
                    if (map.containsKey(key)) throw error();
                    map.put(key, value());
                    space();
                } while (take(','));
                expect('}');
            }
            return map;
        }
        if (take('[')) {
            var list = new ArrayList<Object>();
            space();
            if (!take(']')) {
                do {
                    list.add(value());
                    space();
                } while (take(','));
                expect(']');
            }
            return list;
        }
        // string() expects the quote itself, so it is only peeked here.
        if (at < text.length() && text.charAt(at) == '"') return string();
        for (var literal : List.of("true", "false", "null")) {
            if (text.startsWith(literal, at)) {
                at += literal.length();
                return literal.equals("null") ? null : Boolean.valueOf(literal);
            }
        }
        // region and lookingAt anchor the match at at without needing it to reach the end; at
        // moves only once parseLong succeeds, and a value beyond the long range such as
        // 9223372036854775808 is refused.
        var number = INTEGER.matcher(text).region(at, text.length());
        if (!number.lookingAt()) throw error();
        try {
            var value = Long.parseLong(number.group());
            at = number.end();
            return value;
        } catch (NumberFormatException outOfRange) {
            throw error();
        }
    }

    private String string() {
        expect('"');
        var out = new StringBuilder();
        // next throws at the end of text, so an unclosed string fails.
        for (char c; (c = next()) != '"';) {
            // Raw control characters are refused; they must arrive escaped.
            if (c < 0x20) throw error();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = next();
            switch (c) {
                case '"', '\\', '/' -> out.append(c);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    // Four hex digits are required; HexFormat throws NumberFormatException, an
                    // IllegalArgumentException, for other characters, and each escape gives one
                    // UTF-16 unit.
                    if (at + 4 > text.length()) throw error();
                    out.append((char) HexFormat.fromHexDigits(text, at, at + 4));
                    at += 4;
                }
                default -> throw error();
            }
        }
        return out.toString();
    }

    private char next() {
        if (at >= text.length()) throw error();
        return text.charAt(at++);
    }

    private boolean take(char c) {
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw error();
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    /**
     * Returned rather than thrown, so callers write throw error() and the compiler sees the branch
     * end.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("Invalid JSON at character " + at);
    }
}
