/*
 * Keeps the sync client's state: a config map stored as JSON in cfgFile, the installed books found
 * under booksRoot keyed by book id, one cached BookSync engine per book, and the set of book ids
 * still to be checked for outgoing records. A round runs prepare, then exchange, then process:
 * prepare gathers each book's sequence and pending records into a Job, exchange posts its body,
 * and process splits the answer by the "bid:" key prefix and hands each slice to that book's
 * engine. syncNow repeats rounds while moreToSend finds work. The open book is passed into each
 * call, and process never saves it; download pulls one server book into a new folder.
 */
package app.cylazo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Server bookkeeping.
 * An open book is passed in, not kept live.
 */
final class Hub {

    /**
     * Folder whose subfolders scan() examines for books; download also creates new book folders
     * here.
     */
    final File booksRoot;
    /**
     * Passed to Book.backup by the snapshot runnable that process hands to each engine.
     */
    final File backups;
    /**
     * Sent as "dev" in every request body, from both prepare and download.
     */
    final String device;
    /** Installed books: book_id -> folder. */
    final Map<String, File> folders = new LinkedHashMap<>();

    private final File cfgFile;
    /**
     * Written to cfgFile as JSON by saveCfg; the constructor fills defaults that the file's own
     * values then override.
     */
    final Map<String, Object> cfg = new LinkedHashMap<>();
    /**
     * One loaded engine per book id, created lazily by engine() and pruned by scan() to installed
     * books.
     */
    private final Map<String, BookSync> engines = new LinkedHashMap<>();
    /** Books that still have to be checked for records to send. */
    private final Set<String> again = new HashSet<>();

    /** Report of the last sync. */
    BookSync.Report lastReport = new BookSync.Report();

    /**
     * Takes the server URL, the key and a UTF-8 JSON body and returns the parsed answer; exchange
     * and download both go through the post field, so replacing it redirects every request.
     */
    interface Post {
        Map<String, Object> post(String url, String key, byte[] json) throws IOException;
    }

    /** The request function; replaceable. */
    Post post = Net::post;

    /**
     * Defaults go in first and the file's map is merged over them with putAll, so keys the file
     * lacks keep their defaults; a missing or unparsable file leaves only the defaults.
     */
    Hub(File cfgFile, File booksRoot, File backups, String device) {
        this.cfgFile = cfgFile;
        this.booksRoot = booksRoot;
        this.backups = backups;
        this.device = device;
        cfg.put("url", "");
        cfg.put("key", "");
        cfg.put("auto", true);
        cfg.put("meta_since", 0L);
        cfg.put("server_books", new LinkedHashMap<String, Object>());
        cfg.put("last_ok", 0L);
        cfg.put("last_error", "");
        try {
            Map<String, Object> loaded = Json.parseMap(
                    new String(Files.readAllBytes(cfgFile.toPath()), StandardCharsets.UTF_8));
            cfg.putAll(loaded);
        } catch (Exception ignored) {
        }
        // Json.asMap gives null for a non-map, and process and available call methods on what
        // serverBooks() returns, so any other stored value is replaced by an empty map.
        if (!(cfg.get("server_books") instanceof Map)) {
            cfg.put("server_books", new LinkedHashMap<String, Object>());
        }
        scan();
        // First look at every book: whatever the previous run left unsaved gets sent.
        again.addAll(folders.keySet());
    }

    /**
     * Creates the parent folder if needed and writes through BookSync.atomic; an IOException is
     * dropped, so cfg in memory can be ahead of the file.
     */
    void saveCfg() {
        try {
            File dir = cfgFile.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            BookSync.atomic(cfgFile, cfg);
        } catch (IOException ignored) {
        }
    }

    // ---- The server app ----

    boolean configured() {
        return !str("url").isEmpty() && !str("key").isEmpty();
    }

    String str(String k) {
        return Json.str(cfg, k, "");
    }

    boolean auto() {
        // A missing key or any non-Boolean value counts as on.
        return !(cfg.get("auto") instanceof Boolean) || (Boolean) cfg.get("auto");
    }

    void setAuto(boolean on) {
        cfg.put("auto", on);
        saveCfg();
    }

    void setServer(String url, String key) {
        cfg.put("url", Net.baseUrl(url));
        cfg.put("key", key.trim());
        cfg.put("meta_since", 0L); // a new server is an empty server
        cfg.put("server_books", new LinkedHashMap<String, Object>()); // its books come with the next round
        cfg.put("last_error", "");
        saveCfg();
    }

    /** Forget this server on purpose — the books themselves stay untouched. */
    void clearServer() {
        // Unlike setServer, server_books is left as it is.
        cfg.put("url", "");
        cfg.put("key", "");
        cfg.put("meta_since", 0L);
        cfg.put("last_error", "");
        saveCfg();
    }

    /** What the server said we may download: book_id -> title. */
    Map<String, Object> serverBooks() {
        // Returns the map held in cfg itself, so puts and removes on it change cfg and reach the
        // file at the next saveCfg.
        return Json.asMap(cfg.get("server_books"));
    }

    // ---- The books ----

    /** Find every installed book by what sits inside it. */
    void scan() {
        // Rebuilt from scratch each time; with names sorted first, a book id reported by two
        // folders ends up mapped to the later name, because put overwrites.
        folders.clear();
        // listFiles gives null when booksRoot is missing or unreadable, which leaves no books.
        File[] names = booksRoot.listFiles();
        if (names != null) {
            Arrays.sort(names);
            for (File p : names) {
                if (!p.isDirectory() || !BookSync.exists(p)) continue;
                String bid = BookSync.bidOf(p);
                if (!bid.isEmpty()) folders.put(bid, p);
            }
        }
        // Keep the engines of books that are still installed.
        engines.keySet().retainAll(folders.keySet());
    }

    /**
     * A cached engine is returned as is; otherwise an installed book's engine is loaded and
     * cached. A load failure returns null and caches nothing, so the next call tries again.
     */
    BookSync engine(String bid) {
        BookSync e = engines.get(bid);
        if (e == null && folders.containsKey(bid)) {
            try {
                e = new BookSync(folders.get(bid)).load();
            } catch (Exception bad) {
                return null;
            }
            engines.put(bid, e);
        }
        return e;
    }

    /**
     * Matches by absolute path with a linear walk over folders; an unknown or null folder gives
     * null.
     */
    String bidOfFolder(File folder) {
        if (folder == null) return null;
        for (Map.Entry<String, File> e : folders.entrySet()) {
            if (e.getValue().getAbsoluteFile().equals(folder.getAbsoluteFile())) return e.getKey();
        }
        return null;
    }

    /** Offer a local book to the server; returns its book_id. */
    String share(File folder) throws IOException {
        // An already installed folder keeps its id. Otherwise 8-character ids from lowercase
        // letters and digits are drawn until one is neither a server book nor an installed book,
        // and BookSync.create gets 0 as its second argument, where download passes a random
        // number.
        String bid = bidOfFolder(folder);
        if (bid != null) return bid;
        do {
            bid = BookSync.token(8, "abcdefghijklmnopqrstuvwxyz0123456789");
        } while (serverBooks().containsKey(bid) || folders.containsKey(bid));
        new BookSync(folder).create(bid, 0L);
        scan();
        again.add(bid); // the next sync offers it
        return bid;
    }

    /**
     * Removes the folder's two sync files and rescans, so folders and engines reflect what
     * remains; the book's own files are not touched.
     */
    void unshare(File folder) {
        new File(folder, "sync.json").delete();
        new File(folder, "sync_base.json").delete();
        scan();
    }

    /**
     * Folders that are not installed are ignored.
     */
    void queue(File folder) {
        String bid = bidOfFolder(folder);
        if (bid != null) again.add(bid);
    }

    boolean sameFolder(String bid, File openFolder) {
        return openFolder != null && folders.containsKey(bid)
                && folders.get(bid).getAbsoluteFile().equals(openFolder.getAbsoluteFile());
    }

    // ---- Talking to the server ----

    static final class Job {
        /**
         * url and key are copied from cfg when prepare runs, so exchange reads nothing from cfg.
         */
        byte[] body = new byte[0];
        String url = "";
        String key = "";
        /**
         * Total number of records across all books in pushes.
         */
        int nPush;
        /**
         * Per book id, the records collected from that book, with their ids not yet prefixed.
         */
        final Map<String, List<Map<String, Object>>> pushes = new LinkedHashMap<>();
        /**
         * Every book id listed in the request's books map, in order; process walks exactly these.
         */
        final List<String> asked = new ArrayList<>();
        /** Books read from disk here, not handed in. */
        final Map<String, Book> opened = new LinkedHashMap<>();
    }

    /** Collect what must leave and build the request. */
    Job prepare(File openFolder, Book openBook, List<String> extraAsked) {
        // Only books whose engine loads take part. For each, the book is taken from the caller
        // when it is the open one, otherwise read from disk when queued or never synced, and its
        // pending records are collected.
        Job job = new Job();
        Map<String, Object> books = new LinkedHashMap<>();
        for (String bid : new ArrayList<>(folders.keySet())) {
            BookSync e = engine(bid);
            if (e == null) continue;
            // Each listed book carries its engine's since() value in the books map.
            books.put(bid, e.since());

            // Only books that are open, queued or never synced are read.
            Book book = null;
            if (openBook != null && sameFolder(bid, openFolder)) {
                book = openBook;
            } else if (again.contains(bid) || e.last() == 0) {
                try {
                    book = Book.load(folders.get(bid));
                    job.opened.put(bid, book);
                } catch (Exception ignored) {
                }
            }
            if (book == null) continue;
            List<Map<String, Object>> p = e.collect(book);
            if (!p.isEmpty()) {
                job.pushes.put(bid, p);
                job.nPush += p.size();
                // Saved before it leaves.
                try {
                    // A failed save is ignored and the records are still sent.
                    e.save();
                } catch (IOException ignored) {
                }
            }
        }
        if (extraAsked != null) {
            // Extra ids are asked from sequence 0 and never override an installed book's own
            // value; syncNow passes null here.
            for (String bid : extraAsked) if (!books.containsKey(bid)) books.put(bid, 0L);
        }
        job.asked.addAll(books.keySet());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("books", books);
        body.put("meta_since", Json.num(cfg, "meta_since", 0));
        body.put("dev", device);
        List<Object> push = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : job.pushes.entrySet()) {
            for (Map<String, Object> p : e.getValue()) {
                Map<String, Object> q = new LinkedHashMap<>(p);
                // For example, record "12" of book "k3" leaves as "k3:12"; process cuts the prefix
                // again with only().
                q.put("id", e.getKey() + ":" + p.get("id")); // carry the book across the wire
                push.add(q);
            }
        }
        body.put("push", push);
        job.body = Json.stringify(body).getBytes(StandardCharsets.UTF_8);
        job.url = str("url");
        job.key = str("key");
        return job;
    }

    /** Send what prepare() collected; touches nothing of the app's. */
    Map<String, Object> exchange(Job job) throws IOException {
        return post.post(job.url, job.key, job.body);
    }

    /**
     * Keeps entries whose key starts with pre, cutting the prefix when strip is set: with pre
     * "ab:", key "ab:b" becomes "b" and "ab:17" becomes "17". Non-map input gives an empty map.
     */
    private static Map<String, Object> only(Object all, String pre, boolean strip) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> m = Json.asMap(all);
        if (m == null) return out;
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().startsWith(pre)) {
                String k = e.getKey();
                if (strip) k = k.substring(pre.length());
                out.put(k, e.getValue());
            }
        }
        return out;
    }

    /** Write an answer into the books. */
    BookSync.Report process(Job job, Map<String, Object> answer, File openFolder, Book openBook) {
        BookSync.Report rep = new BookSync.Report();
        Map<String, Object> recs = Json.asMap(answer.get("recs"));
        if (recs != null) {
            for (Map.Entry<String, Object> e : recs.entrySet()) {
                // Keys ending in ":b" carry book metadata: a nonzero d drops the book from
                // server_books, otherwise its title, or "Untitled" when empty, is stored.
                if (!e.getKey().endsWith(":b")) continue;
                // For example, key "abc:b" of length 5 gives the book id "abc".
                String bid = e.getKey().substring(0, e.getKey().length() - 2);
                Map<String, Object> rec = Json.asMap(e.getValue());
                if (rec == null) continue;
                if (Json.num(rec, "d", 0) != 0L) {
                    serverBooks().remove(bid);
                    continue;
                }
                Map<String, Object> f = Json.asMap(rec.get("f"));
                String t = (f == null) ? "" : Json.str(f, "title", "");
                serverBooks().put(bid, t.isEmpty() ? "Untitled" : t);
            }
        }

        // A missing seq reads as 0 and is still stored as each book's since and as meta_since.
        long seq = Json.num(answer, "seq", 0);
        for (String bid : job.asked) {
            BookSync e = engine(bid);
            if (e == null) continue;
            String pre = bid + ":";
            Map<String, Object> ans = new LinkedHashMap<>();
            ans.put("ok", only(answer.get("ok"), pre, true));
            ans.put("recs", only(answer.get("recs"), pre, true));
            ans.put("conflicts", only(answer.get("conflicts"), pre, true));

            boolean isOpen = (openBook != null && sameFolder(bid, openFolder));
            Book book = isOpen ? openBook : job.opened.get(bid);
            // only() always returns a map, so these checks never see null; a book not yet in
            // memory is loaded only when its slice holds records or conflicts.
            boolean news = !Json.asMap(ans.get("recs")).isEmpty()
                    || !Json.asMap(ans.get("conflicts")).isEmpty();
            if (book == null && news) {
                try {
                    book = Book.load(folders.get(bid));
                } catch (Exception bad) {
                    // The book's since is not advanced, so the next request asks it again from the
                    // same point.
                    rep.errors.add(bid + ": " + bad);
                    continue;
                }
            }
            try {
                if (book == null) {
                    e.setSince(seq); // nothing to apply; only advance the sequence
                    e.save();
                    continue;
                }
                Book b = book;
                // Gives the engine a runnable that backs this book up into backups.
                Runnable snap = () -> b.backup(backups);
                BookSync.Report r = e.process(book,
                        job.pushes.containsKey(bid) ? job.pushes.get(bid) : new ArrayList<>(),
                        ans, snap);
                // since advances only when the engine reported no errors; markSynced runs either
                // way.
                if (r.errors.isEmpty()) e.setSince(seq);
                e.markSynced();
                // Only books read from disk are saved here, and only when they changed or got
                // conflicts; the open book is left to its caller.
                if (!isOpen && (!r.changed.isEmpty() || r.conflicts > 0)) book.save();
                // A book that still differs from its engine's state stays queued for another
                // round.
                if (e.differs(book)) again.add(bid);
                else again.remove(bid);
                e.save();
                // The open book's full report is returned; for other books only their errors pass
                // up.
                if (isOpen) rep.add(r);
                else rep.errors.addAll(r.errors);
            } catch (IOException bad) {
                rep.errors.add("could not save " + bid + ": " + bad.getMessage());
            }
        }

        // Set after all books, even when some of them reported errors.
        cfg.put("meta_since", seq);
        cfg.put("last_ok", System.currentTimeMillis() / 1000L);
        cfg.put("last_error", "");
        saveCfg();
        return rep;
    }

    /** Is a book still waiting to be sent? */
    boolean moreToSend(File openFolder, Book openBook) {
        // Queued books other than the open one count at once; the open book counts only when its
        // engine says it differs, whether queued or not.
        if (!again.isEmpty()) {
            for (String bid : again) if (!sameFolder(bid, openFolder)) return true;
        }
        if (openBook != null && openFolder != null) {
            String bid = bidOfFolder(openFolder);
            BookSync e = (bid == null) ? null : engine(bid);
            return e != null && e.differs(openBook);
        }
        return false;
    }

    /**
     * Caps syncNow, so books that keep differing cannot make it loop without end.
     */
    static final int MAX_ROUNDS = 6;

    /** One full round-trip, repeatedly, until nothing new remains. */
    BookSync.Report syncNow(File openFolder, Book openBook) throws IOException {
        // Reports of all rounds are summed; an exception from exchange ends the loop and leaves
        // lastReport as it was.
        BookSync.Report total = new BookSync.Report();
        for (int i = 0; i < MAX_ROUNDS; i++) {
            Job job = prepare(openFolder, openBook, null);
            Map<String, Object> ans = exchange(job);
            total.add(process(job, ans, openFolder, openBook));
            if (!moreToSend(openFolder, openBook)) break; // nothing left
        }
        lastReport = total;
        return total;
    }

    // ---- Downloading from the server ----

    /** Server books that are not installed here: {book_id, title}. */
    List<String[]> available() {
        // Lists server books not installed here, sorted by lowercased title.
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : serverBooks().entrySet()) {
            if (!folders.containsKey(e.getKey())) {
                out.add(new String[]{e.getKey(), String.valueOf(e.getValue())});
            }
        }
        Collections.sort(out, (a, b) -> a[1].toLowerCase(Locale.ROOT)
                .compareTo(b[1].toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Fetch one book and write its folder; returns the folder. */
    File download(String bid) throws IOException {
        // Asks for this one book from sequence 0 with nothing pushed.
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> books = new LinkedHashMap<>();
        books.put(bid, 0L);
        body.put("books", books);
        body.put("meta_since", Json.num(cfg, "meta_since", 0));
        body.put("dev", device);
        body.put("push", new ArrayList<>());
        Map<String, Object> ans = post.post(str("url"), str("key"),
                Json.stringify(body).getBytes(StandardCharsets.UTF_8));

        Map<String, Object> map = only(ans.get("recs"), bid + ":", true);
        Map<String, Object> meta = Json.asMap(map.get("b"));
        // A missing or deleted book record ends the download with Net.Fail "gone" before any
        // folder is made.
        if (meta == null || Json.num(meta, "d", 0) != 0L) throw new Net.Fail("gone", null);
        Map<String, Object> mf = Json.asMap(meta.get("f"));
        String title = (mf == null) ? "" : Json.str(mf, "title", "");
        if (title.isEmpty()) title = "Untitled";

        File folder = uniqueFolder(booksRoot, title); // never touch a local folder
        Book book = new Book(folder);
        book.d = Book.newData(title, "", "en");
        // dev falls in 1 to 8999, and next_id starts at 1,000,000,000 × dev + 1: dev 42 gives
        // 42,000,000,001.
        long dev = 1 + new SecureRandom().nextInt(8999);
        book.d.put("next_id", 1_000_000_000L * dev + 1);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);

        BookSync st = new BookSync(folder).create(bid, dev);
        List<String> ids = new ArrayList<>(map.keySet());
        // Boolean.compare puts false before true, and the sort is stable, so the other records
        // keep their order.
        Collections.sort(ids, (a, b) -> Boolean.compare(a.equals("o"), b.equals("o"))); // "o" last
        for (String rid : ids) {
            Map<String, Object> rec = Json.asMap(map.get(rid));
            if (rec == null) continue;
            // f is a deep copy of the record's fields, empty when absent, or null for a deleted
            // record, which is then only recorded as a base.
            Map<String, Object> f = (Json.num(rec, "d", 0) != 0L) ? null
                    : Json.copy(Json.asMap(rec.get("f")) != null ? Json.asMap(rec.get("f")) : new LinkedHashMap<>());
            if (f != null) Recs.apply(book, rid, f);
            st.putBase(rid, Json.num(rec, "rev", 0), f);
        }
        st.setSince(Json.num(ans, "seq", 0));
        book.save();
        st.save();
        // Rescans so the new folder appears in folders and in the result of available().
        scan();
        return folder;
    }

    /** A folder that does not touch an existing one. */
    static File uniqueFolder(File root, String title) {
        // Characters not allowed in file names and control characters become "_": "A/B: C" gives
        // "A_B_ C".
        String name = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.isEmpty()) name = "Book";
        if (name.length() > 60) name = name.substring(0, 60).trim();
        File f = new File(root, name);
        int i = 2;
        // Tries "Book", then "Book (2)", "Book (3)" and so on until a name is free.
        while (f.exists()) {
            f = new File(root, name + " (" + i + ")");
            i++;
        }
        return f;
    }

    /** none | nobook | ok | pending | error */
    String state(int pending) {
        // Checked in this order, so a stored error outranks pending work.
        if (!configured()) return "none";
        if (folders.isEmpty()) return "nobook";
        if (!str("last_error").isEmpty()) return "error";
        return pending > 0 ? "pending" : "ok";
    }

    long lastOk() {
        return Json.num(cfg, "last_ok", 0);
    }

    void fail(String code) {
        cfg.put("last_error", code);
        saveCfg();
    }
}
