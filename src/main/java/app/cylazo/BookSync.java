/*
 * Keeps per-book sync bookkeeping in two device-local JSON files beside the book: sync.json for
 * the bookmark state and sync_base.json for the last agreed version of every record. A round runs
 * collect(), which diffs live records against their bases and tags each push with a random pid
 * remembered under inflight, then process() with the answer, which turns accepted pushes into new
 * bases and folds incoming records in through take(). take() picks per record: skip stale
 * revisions, absorb echoes of our own pushes, fast-forward when the local copy is unchanged, or
 * merge and leave a conflict note. Nothing reaches disk until save(), which writes only the files
 * marked dirty.
 */
package app.cylazo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync state for one book folder: the bookmarks ("since") and the base of every record, which is
 * what a three-way merge compares against.
 */
final class BookSync {

    final java.io.File folder;
    private final java.io.File pState;   // sync.json: our bookmarks (device-local)
    private final java.io.File pBase;    // sync_base.json: the base records (device-local)

    BookSync(java.io.File folder) {
        this.folder = folder;
        pState = new java.io.File(folder, "sync.json");
        pBase = new java.io.File(folder, "sync_base.json");
    }

    /**
     * A folder counts as synced exactly when its sync.json is a regular file; the base file is not
     * checked.
     */
    static boolean exists(java.io.File folder) { return new java.io.File(folder, "sync.json").isFile(); }

    /** The book id without loading it, for matching on screen. */
    static String bidOf(java.io.File folder) {
        // Any failure to read or parse gives an empty string instead of an exception.
        try { return Json.str(Json.parseMap(read(new java.io.File(folder, "sync.json"))), "bid", ""); }
        catch (Exception e) { return ""; }
    }

    // -------- state --------

    private static String read(java.io.File f) throws java.io.IOException {
        String t = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Strips a leading byte order mark so parsing starts at the JSON itself.
        if (t.startsWith("\uFEFF")) t = t.substring(1);
        return t;
    }

    /** Written fully and flushed before it replaces the old one: a crash leaves the last valid file. */
    static void atomic(java.io.File path, Object v) throws java.io.IOException {
        // The temp file sits beside the target, so the move stays within one directory; a leftover
        // .tmp from an earlier crash is simply overwritten.
        java.io.File tmp = new java.io.File(path.getPath() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(Json.stringify(v).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Forces the bytes to storage before the rename, so the renamed file never points at
            // data that was not yet written.
            out.getFD().sync();
        }
        java.nio.file.Files.move(tmp.toPath(), path.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    Map<String, Object> s;   // sync.json: bid, since, last, dev, inflight
    private Map<String, Object> base; // rid → {"rev", "f"|null}
    /**
     * One flag per file; save() clears a flag only after that file's write succeeds, so a failed
     * write leaves it set and the next save tries again.
     */
    private boolean baseDirty, stateDirty;

    /**
     * Fills in defaults for keys missing from sync.json so the accessors never meet a gap; a
     * missing or unreadable file throws, and the base file is left for base() to load lazily.
     */
    BookSync load() throws Exception {
        s = Json.parseMap(read(pState));
        if (!s.containsKey("since")) s.put("since", 0L);
        if (!s.containsKey("dev")) s.put("dev", 0L);
        // Anything other than a map under inflight is replaced by an empty one.
        if (!(s.get("inflight") instanceof Map)) s.put("inflight", new LinkedHashMap<String, Object>());
        if (!s.containsKey("last")) s.put("last", 0L);
        return this;
    }

    /** Creates a fresh sync state and writes it out. */
    BookSync create(String bid, long dev) throws java.io.IOException {
        s = new LinkedHashMap<>();
        s.put("v", 1L); s.put("bid", bid); s.put("dev", dev); s.put("since", 0L);
        s.put("inflight", new LinkedHashMap<String, Object>());
        s.put("last", 0L);
        base = new LinkedHashMap<>();
        // Both flags are set so save() writes both files, including an empty base.
        baseDirty = true; stateDirty = true;
        save();
        return this;
    }

    String bid() { return Json.str(s, "bid", ""); }
    long since() { return Json.num(s, "since", 0); }
    long last() { return Json.num(s, "last", 0); }

    Map<String, Object> base() {
        // Loaded on first use; a missing or unparsable base file becomes an empty base, which
        // makes every live record look new to collect().
        if (base == null) {
            try { base = Json.parseMap(read(pBase)); }
            catch (Exception e) { base = new LinkedHashMap<>(); }
        }
        return base;
    }

    Map<String, Object> st(String id) { return Json.asMap(base().get(id)); }
    /**
     * Passing null for f records that the record was deleted at that revision; collect() and
     * differs() then treat the base entry as holding no fields.
     */
    void putBase(String id, long rev, Map<String, Object> f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rev", rev); m.put("f", f);
        base().put(id, m); baseDirty = true;
    }
    void markBaseDirty() { baseDirty = true; }

    void save() throws java.io.IOException {
        if (baseDirty) { atomic(pBase, base()); baseDirty = false; }
        if (stateDirty) { atomic(pState, s); stateDirty = false; }
    }

    /**
     * Marks the state dirty only when the value really changes, avoiding a needless write.
     */
    void setSince(long v) { if (since() != v) { s.put("since", v); stateDirty = true; } }
    /**
     * Stores whole seconds since the epoch, not milliseconds.
     */
    void markSynced() { s.put("last", System.currentTimeMillis() / 1000); stateDirty = true; }
    Map<String, Object> inflight() { return Json.asMap(s.get("inflight")); }

    // -------- push preparation --------

    int pending;

    /** What differs from the base is what gets pushed; each push carries its own marker. */
    List<Map<String, Object>> collect(Book book) {
        List<Map<String, Object>> pushes = new ArrayList<>();
        Map<String, Map<String, Object>> cur = Recs.bookRecords(book.d);
        for (Map.Entry<String, Map<String, Object>> en : cur.entrySet()) {
            Map<String, Object> st = st(en.getKey());
            // Unchanged records are skipped; a record with no base entry, or whose base is a
            // deletion, is pushed in full.
            if (st != null && st.get("f") != null && st.get("f").equals(en.getValue())) continue;
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("id", en.getKey());
            // A base revision of 0 tells the receiver this device has never seen the record.
            push.put("base", st != null ? Json.num(st, "rev", 0) : 0L);
            // d is 0 for a live record carrying fields and 1 for a deletion carrying none.
            push.put("d", 0L);
            push.put("f", Json.copy(en.getValue()));
            pushes.add(push);
        }
        // Ids whose base still holds fields but which are gone from the book were deleted here and
        // go out as deletions.
        for (Map.Entry<String, Object> en : base().entrySet()) {
            Map<String, Object> st = Json.asMap(en.getValue());
            if (!cur.containsKey(en.getKey()) && st != null && st.get("f") != null) {
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("id", en.getKey());
                push.put("base", Json.num(st, "rev", 0));
                push.put("d", 1L);
                pushes.add(push);
            }
        }
        for (Map<String, Object> p : pushes) {
            String pid = token(11, B64);
            p.put("pid", pid);
            String rid = (String) p.get("id");
            List<Object> old = new ArrayList<>();
            // Keeps at most four pids per record, oldest dropped first: a fifth push of the same
            // record drops the first pid, and an answer echoing any kept pid is recognised as our
            // own.
            if (inflight().get(rid) instanceof List) old.addAll((List<?>) inflight().get(rid));
            old.add(pid);
            while (old.size() > 4) old.remove(0);
            inflight().put(rid, old);
        }
        if (!pushes.isEmpty()) stateDirty = true;
        // Remembers how many pushes this collect produced.
        pending = pushes.size();
        return pushes;
    }

    /** Whether the live book differs from the bases, i.e. whether there is anything to push. */
    boolean differs(Book book) {
        // Applies the same two tests as collect() but builds no pushes and leaves inflight
        // untouched.
        Map<String, Map<String, Object>> cur = Recs.bookRecords(book.d);
        for (Map.Entry<String, Map<String, Object>> en : cur.entrySet()) {
            Map<String, Object> st = st(en.getKey());
            if (st != null && st.get("f") != null && st.get("f").equals(en.getValue())) continue;
            return true;
        }
        for (Map.Entry<String, Object> en : base().entrySet()) {
            Map<String, Object> st = Json.asMap(en.getValue());
            if (!cur.containsKey(en.getKey()) && st != null && st.get("f") != null) return true;
        }
        return false;
    }

    /** The outcome of folding one exchange, for the human. */
    static final class Report {
        final java.util.Set<String> changed = new java.util.HashSet<>();
        int conflicts, deleted, merged;
        final List<String> errors = new ArrayList<>();
        /**
         * Sums counts and concatenates errors so several exchanges can be reported as one.
         */
        void add(Report o) {
            changed.addAll(o.changed); merged += o.merged; conflicts += o.conflicts;
            deleted += o.deleted; errors.addAll(o.errors);
        }
    }

    // -------- folding --------

    /**
     * Take everything that came down into the book. {@code beforeMerge} runs at most once, and only
     * if a merge really has to write words into this device's record.
     */
    Report process(Book book, List<Map<String, Object>> pushes, Map<String, Object> answer, Runnable beforeMerge) {
        Report rep = new Report();
        // Maps each accepted record id to what the answer says about it, including its new rev.
        Map<String, Object> ok = Json.asMap(answer.get("ok"));
        // Our own pushes that were accepted: record what was sent as the new base (so the next
        // exchange does not send them again), and clear the trace.
        for (Map<String, Object> p : pushes) {
            Map<String, Object> got = ok != null ? Json.asMap(ok.get(p.get("id"))) : null;
            if (got == null) continue;
            boolean del = Json.num(p, "d", 0) != 0;
            // An accepted deletion gets a null base, so the record is neither pushed again nor
            // treated as live.
            putBase((String) p.get("id"), Json.num(got, "rev", 0), del ? null : Json.asMap(p.get("f")));
            if (inflight().remove(p.get("id")) != null) stateDirty = true;
        }
        // Incoming records from both "recs" and "conflicts".
        Map<String, Map<String, Object>> theirs = new LinkedHashMap<>();
        // conflicts is read after recs, so an id present in both keeps the conflicts version.
        for (String src : new String[]{"recs", "conflicts"}) {
            Map<String, Object> m = Json.asMap(answer.get(src));
            if (m != null) for (Map.Entry<String, Object> en : m.entrySet()) {
                Map<String, Object> rec = Json.asMap(en.getValue());
                if (rec != null) theirs.put(en.getKey(), rec);
            }
        }
        // A one-element array lets the lambda clear its slot, so beforeMerge runs at most once
        // however many records need a merge.
        Runnable[] once = {beforeMerge};
        Runnable snapOnce = () -> { Runnable r = once[0]; once[0] = null; if (r != null) r.run(); };
        List<String> ids = new ArrayList<>(theirs.keySet());
        // the order record ("o") last
        ids.sort((a, b) -> Boolean.compare(a.equals("o"), b.equals("o")));
        // A record that throws is noted in the report and the remaining records are still folded.
        for (String rid : ids) try { take(book, rid, theirs.get(rid), rep, snapOnce); }
        catch (Exception e) { rep.errors.add(rid + ": " + e); }
        return rep;
    }

    /** Adopt one incoming record; its own echo is only absorbed, never applied again. */
    private void take(Book book, String rid, Map<String, Object> rec, Report rep, Runnable beforeMerge) {
        Map<String, Object> st = st(rid);
        long rev = Json.num(rec, "rev", 0);
        // A revision not newer than the base is stale or already folded: with base rev 7, an
        // incoming rev 7 returns at once.
        if (rev <= (st != null ? Json.num(st, "rev", 0) : 0)) return;
        // rf is null for a deletion; a missing f becomes an empty map, and the copy keeps the book
        // from sharing maps with the answer.
        Map<String, Object> rf = Json.num(rec, "d", 0) != 0 ? null
                : Json.copy(rec.get("f") instanceof Map ? Json.asMap(rec.get("f")) : new LinkedHashMap<>());
        Object pid = rec.get("pid");
        Object mine = inflight().get(rid);
        // The record carries a pid this device sent, so it is our own push coming back: only the
        // base and trace are updated.
        if (pid != null && mine instanceof List && ((List<?>) mine).contains(pid)) {
            putBase(rid, rev, rf);
            inflight().remove(rid);
            stateDirty = true;
            return;
        }
        Map<String, Object> local = Recs.fieldsOf(book.d, rid);
        Map<String, Object> bf = st != null ? Json.asMap(st.get("f")) : null;
        // Every path below ends in putBase, so the base file will need writing.
        baseDirty = true;
        if (rf == null) {
            // A deletion is applied only when the local record is unchanged since the base.
            if (local != null && bf != null && local.equals(bf)) {
                Recs.apply(book, rid, null);
                rep.changed.add(rid);
                rep.deleted++;
            }
            putBase(rid, rev, null);
            return;
        }
        // No local copy means there is nothing to merge, so the incoming fields are adopted.
        if (local == null) {
            Recs.apply(book, rid, rf);
            rep.changed.add(rid);
        } else if (!local.equals(rf)) {
            // Local is unchanged since the base, so the incoming version simply replaces it.
            if (bf != null && local.equals(bf)) {
                Recs.apply(book, rid, rf);
                rep.changed.add(rid);
            } else {
                beforeMerge.run();   // the one place a merge writes into the book
                Map<String, Object> baseF = bf != null ? bf : new LinkedHashMap<>();
                Map<String, Object> merged;
                List<String[]> conf = new ArrayList<>();
                // The order record is merged as one list; every other record is merged field by
                // field.
                if (rid.equals("o")) {
                    merged = new LinkedHashMap<>();
                    merged.put("order", Merge.mergeOrder(listOf(baseF.get("order")),
                            listOf(local.get("order")), listOf(rf.get("order"))));
                } else {
                    Merge.Fields mr = Merge.mergeFields(baseF, local, rf);
                    merged = mr.merged;
                    if (!rid.equals("x")) conf = mr.conflicts;   // no conflict note for "x"
                }
                // The book is rewritten only if the merge changed something, but the record still
                // counts as merged.
                if (!merged.equals(local)) Recs.apply(book, rid, merged);
                rep.changed.add(rid);
                rep.merged++;
                if (!conf.isEmpty()) {
                    conflictNote(book, rid, conf, rec);
                    rep.conflicts++;
                }
            }
        }
        // The incoming fields become the base even after a merge, so when the merged result
        // differs from them the next collect() pushes it.
        putBase(rid, rev, rf);
    }

    /**
     * Any value that is not a list is treated as an empty list.
     */
    private static List<Object> listOf(Object v) { return v instanceof List ? (List<Object>) v : new ArrayList<>(); }

    private void conflictNote(Book book, String rid, List<String[]> conf, Map<String, Object> rec) {
        String by = Json.str(rec, "by", "");
        // Turns the "by" value into wording for the note; any value other than "PC" or "Phone"
        // reads as "the other device".
        String who = by.equals("PC") ? "the PC" : by.equals("Phone") ? "the phone" : "the other device";
        String label = Recs.label(book.d, rid);
        StringBuilder sb = new StringBuilder()
                .append("Both devices changed the same words in ").append(label)
                .append(". The words from ").append(who).append(" were kept in the book; YOUR words are below, ")
                .append("so you can put them back where they belong. Then set this note to Done.");
        // Each conflict entry gives the field name, then this device's words, then the words that
        // were kept.
        for (String[] c : conf) {
            sb.append("\n\n===== ").append(c[0]).append(": YOUR words =====\n").append(c[1])
                    .append("\n===== ").append(c[0]).append(": the words that were kept (from ").append(who).append(") =====\n").append(c[2]);
        }
        // Links the note to a chapter: for an id starting with 'c' the digits after it are the
        // chapter id, for 'n' the record's own chapter field is used, otherwise 0.
        long cid = 0;
        if (rid.charAt(0) == 'c') cid = Long.parseLong(rid.substring(1));
        else if (rid.charAt(0) == 'n') {
            Map<String, Object> f = Recs.fieldsOf(book.d, rid);
            cid = f != null ? Json.num(f, "chapter", 0) : 0;
        }
        // The note title takes at most 60 characters of the label, so a 75-character label is cut
        // to its first 60.
        Map<String, Object> n = book.addNote(cid, "Conflict", "Sync conflict: " + (label.length() > 60 ? label.substring(0, 60) : label));
        n.put("text", sb.toString());
    }

    // -------- helpers --------

    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final java.security.SecureRandom RND = new java.security.SecureRandom();

    /**
     * Builds an n-character string, each character drawn independently from the alphabet by the
     * shared SecureRandom.
     */
    static String token(int n, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return sb.toString();
    }
}
