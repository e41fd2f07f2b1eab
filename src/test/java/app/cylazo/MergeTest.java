/*
 * Unit checks of Merge's three-way rules: mergeFields takes the common base record, this side's
 * and the other side's, and mergeOrder does the same for lists of ids. A change made on only one
 * side is taken; text is merged word by word, so changes to different words both stay. When both
 * sides change the same words or value, the third argument's version wins and each clash is listed
 * in conflicts.
 */
package app.cylazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Merge's rules, as BookSync.take uses them. */
public class MergeTest {

    private static Map<String, Object> rec(Object... kv) {
        // Pairs the arguments as key, value, key, value; an odd count or a non-String key throws.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> ids(long... v) {
        // Boxes each id as a Long so the lists compare equal to what mergeOrder returns.
        List<Object> l = new ArrayList<>();
        for (long x : v) l.add(x);
        return l;
    }

    @Test
    public void changesMadeOnOneSideAreTaken() {
        Merge.Fields f = Merge.mergeFields(rec("title", "A", "text", "x", "target", 0L),
                rec("title", "B", "text", "x", "target", 0L),
                rec("title", "A", "text", "y", "target", 5L));
        assertEquals(rec("title", "B", "text", "y", "target", 5L), f.merged);
        assertTrue(f.conflicts.isEmpty());
    }

    @Test
    public void differentWordsOfOneTextBothStay() {
        // "cat" to "dog" on one side and "mat" to "rug" on the other touch different words, so
        // both changes stay.
        Merge.Fields f = Merge.mergeFields(rec("text", "the cat sat on the mat"),
                rec("text", "the dog sat on the mat"), rec("text", "the cat sat on the rug"));
        assertEquals("the dog sat on the rug", f.merged.get("text"));
        assertTrue(f.conflicts.isEmpty());
    }

    @Test
    public void theSameWordsChangedOnBothKeepTheirsAndReportMine() {
        Merge.Fields f = Merge.mergeFields(rec("text", "one two three", "target", 1L),
                rec("text", "one TWO three", "target", 2L), rec("text", "one 2 three", "target", 3L));
        assertEquals(rec("text", "one 2 three", "target", 3L), f.merged);
        assertEquals(2, f.conflicts.size());
        // Each conflict is field name, this side's value, the other's; text values hold the
        // changed words with their trailing space.
        assertArrayEquals(new String[]{"text", "TWO ", "2 "}, f.conflicts.get(0));
        assertArrayEquals(new String[]{"target", "2", "3"}, f.conflicts.get(1));
    }

    @Test
    public void orderKeepsMovesAdditionsAndDeletionsOfBothSides() {
        // Here: 1 moved after 2, 5 added after 4. There: 3 deleted, 4 moved first.
        assertEquals(ids(4, 5, 2, 1), Merge.mergeOrder(ids(1, 2, 3, 4), ids(2, 1, 3, 4, 5), ids(4, 1, 2)));
        // Both moved 1: the other device's place stays.
        assertEquals(ids(2, 3, 1), Merge.mergeOrder(ids(1, 2, 3), ids(2, 1, 3), ids(2, 3, 1)));
        // Deleted here, untouched there.
        assertEquals(ids(1, 3), Merge.mergeOrder(ids(1, 2, 3), ids(1, 3), ids(1, 2, 3)));
    }
}
