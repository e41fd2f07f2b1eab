/*
 * Turns a book map into per-record maps keyed by rid and writes incoming records back onto the
 * book. bookRecords builds the whole set, fieldsOf rebuilds a single record, and apply writes one
 * record back: book-level keys directly, chapter order via applyOrder, list items through the
 * Book's find and trash. label names a rid for display, numbering chapters by their current
 * position.
 */
package app.cylazo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The record model: the book field keys, list keys, labels, the field
 * defaults and the apply primitive used by sync.
 * Records are plain maps ("rid" keys: c<id>/n<id>/h<id>, b, o, x).
 */
final class Recs {

    private Recs() {}

    /**
     * Keys of the 'b' record; fields always emits all three, using "" for any missing, while apply
     * copies only those the record carries.
     */
    static final String[] B_KEYS = {"title", "author", "language"};
    /**
     * Keys of the 'x' record, emitted only when present in the book and written back through
     * Json.copy.
     */
    static final String[] X_KEYS = {"watch", "places", "places_ignore", "settings"};

    /* type char → list key / trash type word */

    static String listOf(char type) {
        // Any type other than 'c' or 'n' falls to "characters", so 'h' and any unexpected char end
        // up here.
        return type == 'c' ? "chapters" : type == 'n' ? "notes" : "characters";
    }

    static String trashKind(char type) {
        return type == 'c' ? "chapter" : type == 'n' ? "note" : "character";
    }

    static boolean isItem(String rid) {
        // An empty rid throws here, since charAt(0) needs at least one char.
        char t = rid.charAt(0);
        return t == 'c' || t == 'n' || t == 'h';
    }

    /* the field defaults of each item type */

    private static Map<String, Object> defaults(char type) {
        // Fills only keys still missing after apply has replaced an item's fields; a chapter
        // record with just a title gets status "Planned", target 0 and "" elsewhere.
        Map<String, Object> f = new LinkedHashMap<>();
        if (type == 'c') {
            f.put("title", "");
            f.put("part", "");
            f.put("status", "Planned");
            f.put("target", 0L);
            f.put("pov", "");
            f.put("synopsis", "");
            f.put("text", "");
            f.put("when_from", "");
            f.put("when_to", "");
            f.put("place", "");
        } else if (type == 'n') {
            f.put("kind", "Note");
            f.put("title", "");
            f.put("text", "");
            f.put("status", "Open");
            f.put("chapter", 0L);
            f.put("created", "");
        } else {
            f.put("placeholder", "");
            f.put("name", "");
            f.put("genitive", "");
            f.put("notes", "");
        }
        return f;
    }

    /* the chapter order as the 'o' record carries it */

    static List<Object> order(Map<String, Object> d) {
        // Chapter ids in list order; a chapter lacking an id contributes the -1 default.
        List<Object> o = new ArrayList<>();
        for (Object c : Json.list(d, "chapters"))
            o.add(Json.num(Json.asMap(c), "id", -1L));
        return o;
    }

    /** The book as a record map (b, o, x, c…, n…, h…). */
    static Map<String, Map<String, Object>> bookRecords(Map<String, Object> d) {
        // Insertion order puts b, o and x first, then chapters, notes and characters; each rid is
        // the type char plus the id, so chapter 7 becomes "c7".
        Map<String, Map<String, Object>> recs = new LinkedHashMap<>();
        recs.put("b", fields(d, 'b'));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("order", order(d));
        recs.put("o", o);
        recs.put("x", fields(d, 'x'));
        for (char t : new char[]{'c', 'n', 'h'})
            for (Object it : Json.list(d, listOf(t))) {
                Map<String, Object> m = Json.asMap(it);
                // Entries that are not maps get no record.
                if (m != null)
                    recs.put(t + String.valueOf(Json.num(m, "id", -1L)), item(m));
            }
        return recs;
    }

    /** A record's fields minus the id. */
    private static Map<String, Object> item(Map<String, Object> m) {
        // Keeps every other key with the same value objects the book holds.
        Map<String, Object> f = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet())
            if (!e.getKey().equals("id")) f.put(e.getKey(), e.getValue());
        return f;
    }

    /* the book-level fields ('b': every key, "" when missing) or the extras ('x': present keys only) */

    private static Map<String, Object> fields(Map<String, Object> d, char which) {
        Map<String, Object> f = new LinkedHashMap<>();
        if (which == 'b') {
            for (String k : B_KEYS)
                f.put(k, d.containsKey(k) ? d.get(k) : "");
        } else {
            for (String k : X_KEYS)
                if (d.containsKey(k))
                    f.put(k, d.get(k));
        }
        return f;
    }

    /** The record map for one rid, or null when absent. */
    static Map<String, Object> fieldsOf(Map<String, Object> d, String rid) {
        char type = rid.charAt(0);
        if (type == 'b') return fields(d, 'b');
        if (type == 'x') return fields(d, 'x');
        if (type == 'o') {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("order", order(d));
            return o;
        }
        // Item rids need a numeric suffix after the type char, or parseLong throws.
        long id = Long.parseLong(rid.substring(1));
        for (Object it : Json.list(d, listOf(type))) {
            Map<String, Object> m = Json.asMap(it);
            if (m != null && Json.num(m, "id", -1L) == id)
                return item(m);
        }
        return null;
    }

    /** Reorder the book's chapters to this id list; ids missing from the list
     *  go last in their existing relative order. */
    static void applyOrder(Map<String, Object> d, List<Object> order) {
        // For chapters [1,2,3] and order [3,9,3,1]: 9 is unknown and skipped, the second 3 fails
        // named.add, giving [3,1]; then 2 is appended, so the result is [3,1,2].
        List<Object> chs = Json.list(d, "chapters");
        Map<Long, Object> byId = new LinkedHashMap<>();
        for (Object c : chs)
            byId.put(Json.num(Json.asMap(c), "id", -1L), c);
        List<Object> out = new ArrayList<>();
        Set<Long> named = new HashSet<>();
        for (Object o : order)
            if (o instanceof Number && byId.containsKey(((Number) o).longValue())
                    && named.add(((Number) o).longValue()))
                out.add(byId.get(((Number) o).longValue()));
        for (Object c : chs)
            if (!named.contains(Json.num(Json.asMap(c), "id", -1L)))
                out.add(c);
        // Refilling the same list object changes the book's chapters in place instead of replacing
        // the list.
        chs.clear();
        chs.addAll(out);
    }

    /**
     * Apply one record to the book.  Book-level fields are taken from the
     * record; list items get the record's whole fields; null deletes (moves
     * to trash).  Reviving an id drops its trash entries and adds the item last.
     */
    static void apply(Book book, String rid, Map<String, Object> f) {
        Map<String, Object> d = book.d;
        char type = rid.charAt(0);
        // A null 'b', 'x' or 'o' record changes nothing; only items can be deleted.
        if (type == 'b') {
            if (f != null)
                for (String k : B_KEYS)
                    if (f.containsKey(k))
                        d.put(k, f.get(k));
        } else if (type == 'x') {
            if (f != null)
                for (String k : X_KEYS)
                    if (f.containsKey(k))
                        d.put(k, Json.copy(f.get(k)));
        } else if (type == 'o') {
            // Non-numeric entries are dropped before reordering, so applyOrder only sees longs.
            if (f != null && f.get("order") instanceof List) {
                List<Object> ids = new ArrayList<>();
                for (Object o : (List<?>) f.get("order"))
                    if (o instanceof Number)
                        ids.add(((Number) o).longValue());
                applyOrder(d, ids);
            }
        } else {
            long id = Long.parseLong(rid.substring(1));
            List<Object> items = Json.list(d, listOf(type));
            Map<String, Object> it = book.find(listOf(type), id);
            // Deleting an id that is not in the list is a no-op.
            if (f == null) {
                if (it != null)
                    book.trash(trashKind(type), it, items);
            } else {
                if (it == null) {
                    List<Object> trash = Json.list(d, "trash");
                    // Walking backwards keeps remove(i) from shifting entries not yet checked;
                    // every matching trash entry goes, not just the newest.
                    for (int i = trash.size() - 1; i >= 0; --i) {
                        Map<String, Object> t = Json.asMap(trash.get(i));
                        Map<String, Object> orig =
                            t == null ? null : Json.asMap(t.get("item"));
                        if (t != null && trashKind(type).equals(t.get("type"))
                                && orig != null && Json.num(orig, "id", -1L) == id)
                            trash.remove(i);
                    }
                    // A revived or new item is appended after the existing ones, carrying only its
                    // id until the loops below fill it.
                    it = new LinkedHashMap<>();
                    it.put("id", id);
                    items.add(it);
                }
                // The record wins: fields it doesn't carry are dropped
                for (String k : new ArrayList<>(it.keySet()))
                    if (!k.equals("id") && !f.containsKey(k))
                        it.remove(k);
                // Stores Json.copy of each value instead of the record's own objects.
                for (Map.Entry<String, Object> e : f.entrySet())
                    it.put(e.getKey(), Json.copy(e.getValue()));
                // Runs after the record's values are in, so a carried value, even "", is never
                // overwritten by a default.
                for (Map.Entry<String, Object> e : defaults(type).entrySet())
                    if (!it.containsKey(e.getKey()))
                        it.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The human label of a record. */
    static String label(Map<String, Object> d, String rid) {
        char type = rid.charAt(0);
        Map<String, Object> f = fieldsOf(d, rid);
        if (type == 'c') {
            long id = Long.parseLong(rid.substring(1));
            // seq is the chapter's 1-based position, or stays -1 when the id is not listed, which
            // drops the number; chapters [4,7,9] and rid "c7" give "chapter 2. " plus the title.
            int seq = -1;
            int n = 0;
            for (Object c : Json.list(d, "chapters"))
                if (Json.num(Json.asMap(c), "id", -1L) == id) seq = ++n;
                else ++n;
            return "chapter " + (seq > 0 ? seq + ". " : "") + (f == null ? "" : Json.str(f, "title", ""));
        }
        if (type == 'n')
            return "note \"" + (f == null ? "" : Json.str(f, "title", "")) + "\"";
        if (type == 'h') {
            // The placeholder is preferred, with the name used only when the placeholder is empty.
            String nm = f == null ? "" : Json.str(f, "placeholder", "");
            if (nm.isEmpty() && f != null)
                nm = Json.str(f, "name", "");
            return "character \"" + nm + "\"";
        }
        // Any other type, 'x' among them, is labelled as the word watch and places.
        return type == 'b' ? "the book's title" : type == 'o' ? "the chapter order"
                                                              : "the word watch and places";
    }
}
