// Part of the stand-in for the bank's server (see BankServer): a tiny JSON reader and writer, because
// org.json is not there on a plain JVM. Objects are LinkedHashMaps (key order kept), arrays Lists,
// numbers BigDecimals, plus String, Boolean and null.
package bankserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Parses one JSON value; throws IllegalArgumentException on bad input or trailing text. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object value = p.value();
        p.skipSpace();
        if (p.pos != text.length()) {
            throw p.error("trailing text");
        }
        return value;
    }

    /** The object at key, or null when absent or not an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object map, String key) {
        Object v = map instanceof Map ? ((Map<String, Object>) map).get(key) : null;
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** The value at key as text (numbers and booleans too), or null when absent, null or a container. */
    static String string(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null || v instanceof Map || v instanceof List ? null : v.toString();
    }

    static Map<String, Object> newObject() {
        return new LinkedHashMap<String, Object>();
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(o, sb);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            quote(value.toString(), sb);
        }
    }

    // Everything outside printable ASCII goes out as \\uXXXX, so the text is plain ASCII.
    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = newObject();
            skipSpace();
            if (accept('}')) {
                return map;
            }
            do {
                skipSpace();
                String key = stringValue();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
            } while (accept(','));
            expect('}');
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            skipSpace();
            if (accept(']')) {
                return list;
            }
            do {
                list.add(value());
                skipSpace();
            } while (accept(','));
            expect(']');
            return list;
        }
        if (c == '"') {
            return stringValue();
        }
        if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        int start = pos;
        // The scan takes any run of these characters and lets BigDecimal judge it, so forms such
        // as "+1" or "01" are read as numbers, unlike the JSON standard, which rejects a leading
        // plus or a leading zero.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        try {
            return new BigDecimal(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error("bad value");
        }
    }

    private String stringValue() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw control characters, such as a literal newline, are kept as they come, though the
            // JSON standard requires them to be escaped inside a string.
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("bad escape");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("bad escape");
                    }
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character is taken as itself, so a backslash before x gives x,
                // where the JSON standard allows only the listed escapes and rejects the rest.
                default: sb.append(e); // \" \\ \/
            }
        }
    }

    private boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }
}
