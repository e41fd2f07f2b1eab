/*
 * Converts between JSON text and plain Java trees through org.json. parse runs the tokenizer and
 * fromOrg turns objects into LinkedHashMap, arrays into ArrayList, JSON null into null and whole
 * numbers into Long; stringify goes back through toOrg. copy deep-copies such trees, and the typed
 * readers return a fallback when a value has the wrong type.
 */
package app.cylazo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON over org.json. Every parsed object crosses fromOrg() on the way in, so numbers,
 *  nulls and nesting all settle in one shape (Map/List/Long/String/Boolean). */
@SuppressWarnings("unchecked")
final class Json {

    private Json() {}

    /** Parse, normalizing into Map/List/Long/String/Boolean. */
    static Object parse(String s) throws JSONException {
        return fromOrg(new JSONTokener(s).nextValue());
    }

    static Map<String, Object> parseMap(String s) throws JSONException {
        Object o = parse(s);
        if (!(o instanceof Map)) throw new JSONException("not an object");
        return (Map<String, Object>) o;
    }

    /**
     * Recurses through nested objects and arrays, so a whole tree comes back in the Map/List
     * shape.
     */
    static Object fromOrg(Object o) throws JSONException {
        if (o == null || o == JSONObject.NULL) return null;
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Map<String, Object> m = new LinkedHashMap<>();
            // Entries go into a LinkedHashMap in the order the JSONObject yields its keys.
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromOrg(j.get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            List<Object> l = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) l.add(fromOrg(a.get(i)));
            return l;
        }
        if (o instanceof Integer) return ((Integer) o).longValue();
        if (o instanceof Double) {
            double d = (Double) o;
            // A whole double below 9e15 in magnitude becomes a Long, so 3.0 gives 3 and 2.5 stays
            // a Double; that bound is under 2^53, where doubles still hold every integer exactly.
            return (d == Math.rint(d) && Math.abs(d) < 9e15) ? (Object) Long.valueOf((long) d) : d;
        }
        if (o instanceof Long || o instanceof String || o instanceof Boolean) return o;
        // Any other type is kept as its toString text.
        return o.toString();
    }

    /** Map/List tree to org.json values (for stringifying). */
    static Object toOrg(Object o) throws JSONException {
        // Java null becomes JSONObject.NULL, so it is written as null.
        if (o == null) return JSONObject.NULL;
        if (o instanceof Map) {
            JSONObject j = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                j.put(String.valueOf(e.getKey()), toOrg(e.getValue()));
            }
            return j;
        }
        if (o instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) o) a.put(toOrg(x));
            return a;
        }
        return o; // other values pass through unchanged
    }

    /**
     * A JSONException is rethrown unchecked as IllegalStateException.
     */
    static String stringify(Object o) {
        try {
            return toOrg(o).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deep copy of a parsed tree, so a snapshot is independent of the original. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        // Only Maps and Lists are rebuilt; other values are shared with the source.
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                m.put(e.getKey(), copy(e.getValue()));
            }
            return (T) m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o) l.add(copy(x));
            return (T) l;
        }
        return o;
    }

    // ---- Small typed readers used across the layer ----

    static String str(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        return (v instanceof String) ? (String) v : def;
    }

    /**
     * Any Number is truncated by longValue, so 2.9 reads as 2; a non-number gives def.
     */
    static long num(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        return (v instanceof Number) ? ((Number) v).longValue() : def;
    }

    /**
     * Unlike the other readers, this one changes m: a missing or non-list value is replaced by the
     * empty list it returns.
     */
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof List) return (List<Object>) v;
        List<Object> l = new ArrayList<>();
        m.put(k, l); // missing or not a list: store a fresh empty list
        return l;
    }

    static Map<String, Object> asMap(Object o) {
        return (o instanceof Map) ? (Map<String, Object>) o : null;
    }
}
