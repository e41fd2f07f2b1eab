/*
 * Three-way merges for BookSync.take: base is the last agreed record, local this device's, theirs
 * the other device's. A change made on one side only is taken. Where both devices changed the same
 * words, the other device's words are kept and this device's are handed back as conflicts, for the
 * conflict note. Texts merge word by word; the chapter order merges as a list of ids.
 */
package app.cylazo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Merge {
    private Merge() {}

    /** The merged fields, and each clash as {field, this device's words, the words kept}. */
    static final class Fields {
        final Map<String, Object> merged = new LinkedHashMap<>();
        final List<String[]> conflicts = new ArrayList<>();
    }

    static Fields mergeFields(Map<String, Object> base, Map<String, Object> local, Map<String, Object> theirs) {
        Fields out = new Fields();
        Set<String> keys = new LinkedHashSet<>(local.keySet());
        keys.addAll(theirs.keySet());
        for (String k : keys) {
            Object b = base.get(k), l = local.get(k), t = theirs.get(k);
            Object v;
            if (Objects.equals(l, t) || Objects.equals(t, b)) v = l;          // same, or only here
            else if (Objects.equals(l, b)) v = t;                              // only there
            else if (l instanceof String && t instanceof String) {
                // Both changed a text: merge it word by word.
                v = join(merge3(words(b instanceof String ? (String) b : ""),
                        words((String) l), words((String) t), k, out.conflicts));
            } else {
                // Both changed a value without words (a number, a list): theirs stays.
                out.conflicts.add(new String[]{k, l == null ? "" : Json.stringify(l), t == null ? "" : Json.stringify(t)});
                v = t;
            }
            // A field removed on the side that was taken stays removed.
            if (v != null) out.merged.put(k, v);
        }
        return out;
    }

    /**
     * The chapter order: theirs, less the chapters deleted here, with every chapter that was moved
     * or added here (and not moved or deleted there) put after the one it follows here.
     */
    static List<Object> mergeOrder(List<Object> base, List<Object> local, List<Object> theirs) {
        List<Object> out = new ArrayList<>(theirs);
        out.removeIf(id -> base.contains(id) && !local.contains(id));
        Set<Object> movedHere = moved(base, local), movedThere = moved(base, theirs);
        Object after = null;
        for (Object id : local) {
            if (movedHere.contains(id) && !movedThere.contains(id) && (!base.contains(id) || theirs.contains(id))) {
                out.remove(id);
                out.add(after == null ? 0 : out.indexOf(after) + 1, id);
            }
            if (out.contains(id)) after = id;
        }
        return out;
    }

    /** The items of side off its longest common run with base: moved or added there. */
    private static Set<Object> moved(List<Object> base, List<Object> side) {
        Set<Object> out = new LinkedHashSet<>(side);
        for (int i : match(base, side)) if (i >= 0) out.remove(side.get(i));
        return out;
    }

    /** A word with the white space after it; white space at the start stands alone. */
    private static final Pattern TOKEN = Pattern.compile("\\S+\\s*|\\s+");

    private static List<Object> words(String s) {
        List<Object> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        while (m.find()) out.add(m.group());
        return out;
    }

    private static String join(List<Object> words) {
        StringBuilder sb = new StringBuilder();
        for (Object w : words) sb.append(w);
        return sb.toString();
    }

    /**
     * Walks the items that base, a and b all kept; between two of them, the stretch that only one
     * side changed is taken from that side, and a stretch both changed differently keeps b's words
     * and adds {field, a's words, b's words} to conflicts.
     */
    private static List<Object> merge3(List<Object> base, List<Object> a, List<Object> b,
                                       String field, List<String[]> conflicts) {
        int[] ma = match(base, a), mb = match(base, b);
        List<Object> out = new ArrayList<>();
        int n = base.size(), i = 0, x = 0, y = 0;
        while (true) {
            int j = i;
            while (j < n && (ma[j] < 0 || mb[j] < 0)) j++;
            int xe = j < n ? ma[j] : a.size(), ye = j < n ? mb[j] : b.size();
            List<Object> o = base.subList(i, j), ca = a.subList(x, xe), cb = b.subList(y, ye);
            if (ca.equals(o)) out.addAll(cb);
            else if (cb.equals(o) || ca.equals(cb)) out.addAll(ca);
            else {
                out.addAll(cb);
                conflicts.add(new String[]{field, join(ca), join(cb)});
            }
            if (j == n) return out;
            out.add(base.get(j));
            i = j + 1;
            x = xe + 1;
            y = ye + 1;
        }
    }

    /**
     * For each item of base, its place in other along a longest common subsequence, or -1. The
     * common start and end are matched first; a middle too large to compare counts as one change.
     */
    private static int[] match(List<Object> base, List<Object> other) {
        int n = base.size(), m = other.size();
        int[] at = new int[n];
        Arrays.fill(at, -1);
        int p = 0;
        while (p < n && p < m && Objects.equals(base.get(p), other.get(p))) { at[p] = p; p++; }
        int s = 0;
        while (s < n - p && s < m - p && Objects.equals(base.get(n - 1 - s), other.get(m - 1 - s))) {
            at[n - 1 - s] = m - 1 - s;
            s++;
        }
        int bn = n - p - s, om = m - p - s;
        if (bn == 0 || om == 0 || (long) bn * om > 4_000_000L) return at;
        int[][] len = new int[bn + 1][om + 1];
        for (int i = bn - 1; i >= 0; i--)
            for (int j = om - 1; j >= 0; j--)
                len[i][j] = Objects.equals(base.get(p + i), other.get(p + j)) ? len[i + 1][j + 1] + 1
                        : Math.max(len[i + 1][j], len[i][j + 1]);
        for (int i = 0, j = 0; i < bn && j < om; ) {
            if (Objects.equals(base.get(p + i), other.get(p + j))) { at[p + i] = p + j; i++; j++; }
            else if (len[i + 1][j] >= len[i][j + 1]) i++;
            else j++;
        }
        return at;
    }
}
