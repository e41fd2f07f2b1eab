package app.cylazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live app state, outliving Activities: the open book, the books root,
 * the sync engine and its schedule.
 *
 * Edits go in memory and save shortly after the last keystroke; sync rounds
 * run on their own executor and finish on the main thread.
 */
final class Session {

    /** Sync schedule: edits → sync after a quiet pause (debounce), or at the
     *  latest 30 s after the burst's first edit; a 30 s timer while in front. */
    static final long DEBOUNCE_MS = 4_000;
    /**
     * With edits every 2 s from t=0, the 4 s debounce would never fire. This cap makes the last
     * wait min(4000, 30000−28000)=2000, so the sync runs at 30 s.
     */
    static final long BURST_MS = 30_000;
    static final long TICK_MS = 30_000;
    static final long SAVE_MS = 1_500;

    interface Listener {
        /** Sync state changed or a round ended.  report is null on errors and
         *  plain state changes. */
        void onSync(BookSync.Report report, String errorKey);
    }

    /** One root listing row. */
    static final class Info {
        File folder;
        String title = "";
        boolean shared;
        int chapters, words, notes;
    }

    /** An action the open Screen registers to flush its controls into the Book. */
    Runnable flush;
    /** Settings, shares and the sync engine over the root. */
    final Hub hub;
    /** The books root under the app's files dir. */
    final File booksRoot;
    final SharedPreferences prefs;
    final Context app;

    /** The open book, null when none. */
    Book book;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    boolean waiting;                          // edits not yet synced
    boolean busy;                             // a sync round is in flight
    private boolean again;                    // a round was asked for meanwhile → round again
    boolean foreground;
    String lastError = "";
    /**
     * 0 means no burst is open; syncRun and syncNow reset it.
     */
    private long burstStart;                  // uptimeMillis of the burst's first edit
    private boolean tickOn;
    /**
     * An entry is reused only while book.json keeps the same modification time and length.
     */
    private final Map<String, Object[]> infoCache = new LinkedHashMap<>(); // path → {stamp, Info}
    private static Session inst;

    static synchronized Session get(Context c) {
        // Holds the application context, so the static instance keeps no Activity alive.
        if (inst == null) inst = new Session(c.getApplicationContext());
        return inst;
    }

    /** A fresh instance rooted at the given home folder (replaces the shared one). */
    static synchronized Session forTest(Context c, File home) {
        inst = new Session(c.getApplicationContext(), home);
        return inst;
    }

    /** With a home folder, files and no-backup data live under it; otherwise
     *  in the app's own folders. */
    private Session(Context app, File home) {
        this.app = app;
        File files = home != null ? new File(home, "files") : app.getFilesDir();
        File noBackup = home != null ? new File(home, "nobackup") : app.getNoBackupFilesDir();
        File root = new File(files, "books");
        booksRoot = root;
        root.mkdirs();
        // Sync state and backups live in the no-backup folder, apart from the books.
        hub = new Hub(new File(noBackup, "phone_sync.json"),
                root, new File(noBackup, "backups"), "Phone");
        prefs = app.getSharedPreferences("cylazo", Context.MODE_PRIVATE);
    }

    private Session(Context app) {
        this(app, null);
    }

    void addListener(Listener l) { listeners.add(l); }

    void removeListener(Listener l) { listeners.remove(l); }

    /** The books under the root with counts from each book.json.  File stamps
     *  cache the per-book scan. */
    List<Info> localBooks() {
        List<Info> out = new ArrayList<>();
        File[] dirs = booksRoot.listFiles();
        if (dirs == null) return out;
        Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File dir : dirs) {
            File jf = new File(dir, "book.json");
            // Folders without a book.json are not listed.
            if (!jf.isFile()) continue;
            String stamp = jf.lastModified() + ":" + jf.length();
            Object[] hit = infoCache.get(dir.getPath());
            Info i;
            if (hit != null && stamp.equals(hit[0])) {
                i = (Info) hit[1];
            } else {
                i = new Info();
                try {
                    // The open book is read from memory, so its unsaved edits are counted without
                    // a reload.
                    Book b = book != null && book.folder.equals(dir) ? book : Book.load(dir);
                    i.title = b.title();
                    i.chapters = b.chapters().size();
                    i.notes = b.notes().size();
                    for (Object c : b.chapters())
                        i.words += Book.words(Json.str(Json.asMap(c), "text", ""));
                } catch (Exception e) {
                    // An unreadable book still lists under its folder name with zero counts. It is
                    // cached, so it is not retried until the file changes.
                    i.title = dir.getName();
                }
                infoCache.put(dir.getPath(), new Object[]{stamp, i});
            }
            // Set even on cache hits, because sharing can change without book.json changing.
            i.folder = dir;
            i.shared = hub.bidOfFolder(dir) != null;
            out.add(i);
        }
        return out;
    }

    /** Create an empty book under the root and save it. */
    Book createBook(String title) throws IOException {
        File folder = Hub.uniqueFolder(booksRoot, title);
        Book b = Book.create(folder, title, "", "en");
        b.save();
        return b;
    }

    /** Open a book (closing the current one first). */
    void openBook(File folder) throws Exception {
        closeBook();
        book = Book.load(folder);
    }

    void closeBook() {
        if (book == null) return;
        // Flush, then save, then queue, so the queued folder holds the last keystrokes.
        runFlush();
        saveNow();
        // Queue the closed book for the next sync round
        hub.queue(book.folder);
        book = null;
        // The flush action belongs to the closed book's screen.
        flush = null;
        if (hub.configured() && hub.auto())
            kickSync();
    }

    /** Move a book out of the books root into a "removed" folder beside it,
     *  unsharing it first.  Returns the moved folder. */
    File removeBook(File folder) throws IOException {
        // Closed first, so the book is saved before its folder moves.
        if (book != null && book.folder.equals(folder)) closeBook();
        hub.unshare(folder);
        // A sibling of the books root, so localBooks() stops listing the book.
        File parking = new File(booksRoot.getParentFile(), "removed");
        parking.mkdirs();
        File dest = Hub.uniqueFolder(parking, folder.getName());
        // When the rename fails, the book has already been unshared.
        if (!folder.renameTo(dest))
            throw new IOException("cannot move " + folder);
        return dest;
    }

    /** Flush the open screen's controls into the Book (no-op if none). */
    void runFlush() {
        // Read once, so a concurrent clear cannot leave a null to run.
        Runnable f = flush;
        if (f != null) f.run();
    }

    /** Save now if dirty. */
    void saveNow() {
        main.removeCallbacks(saveRun);
        if (book != null && book.dirty) {
            try {
                book.save();
            } catch (IOException e) {
                lastError = "save";
                notifyAll(null, lastError);
            }
        }
    }

    /** Mark edited: save soon after typing pauses; if synced shares exist, run
     *  the burst schedule.  Called from editor watchers. */
    void edited() {
        if (book == null) return;
        book.touch();
        waiting = true;
        main.removeCallbacks(saveRun);
        // Each keystroke pushes the save back, so it lands 1.5 s after the last one.
        main.postDelayed(saveRun, SAVE_MS);
        if (hub.configured() && hub.auto() && !hub.folders.isEmpty())
            kickSync();
        notifyState();
    }

    /** Debounce: 4 s after the last edit, but sync within 30 s of the
     *  burst's first edit. */
    void kickSync() {
        long now = SystemClock.uptimeMillis();
        if (burstStart == 0) burstStart = now;
        // A negative wait means the burst is already older than 30 s, so the sync runs at once.
        long wait = Math.min(DEBOUNCE_MS, burstStart + BURST_MS - now);
        if (wait < 0) wait = 0;
        main.removeCallbacks(syncRun);
        main.postDelayed(syncRun, wait);
    }

    /** The shell tells us when the app is in front/behind so the timer
     *  runs only while visible. */
    void onFront() {
        foreground = true;
        if (!tickOn) {
            tickOn = true;
            // The first tick comes 2 s after coming to front, then every TICK_MS.
            main.postDelayed(tick, 2_000);
        }
    }

    void onBack() {
        foreground = false;
        // A tick that is already posted stops too, because it checks tickOn.
        tickOn = false;
        main.removeCallbacks(tick);
        runFlush();
        saveNow();
        if (hub.configured() && hub.auto() && !hub.folders.isEmpty()) {
            // Sync right away instead of waiting for a pending debounce
            main.removeCallbacks(syncRun);
            startRound(false);
        }
    }

    /** Manual sync: runs even when automatic sync is off. */
    void syncNow() {
        main.removeCallbacks(syncRun);
        // A manual sync ends the burst, so the next edit starts a fresh 30 s window.
        burstStart = 0;
        startRound(true);
    }

    private final Runnable syncRun = new Runnable() {
        @Override public void run() {
            burstStart = 0;
            startRound(false);
        }
    };

    private final Runnable saveRun = new Runnable() {
        @Override public void run() { saveNow(); }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!tickOn) return;
            // A busy round is skipped here rather than marked to run again. The tick still
            // reposts.
            if (hub.configured() && hub.auto() && !hub.folders.isEmpty() && !busy)
                startRound(false);
            main.postDelayed(this, TICK_MS);
        }
    };

    /**
     * One round, with the network part off the main thread, on whatever is
     * flushed right now: later edits go to the next round.  Rounds continue
     * while there is more to send, up to six in a row.
     */
    private void startRound(boolean manual) {
        // Listeners still refresh when there is nothing to sync. A manual round runs without a
        // shared book too, so that the server's books get listed.
        if (!hub.configured() || (!manual && hub.folders.isEmpty())) { notifyState(); return; }
        // The request is remembered. After the chain or a download ends, it turns into a debounced
        // kickSync.
        if (busy) { again = true; return; }
        if (!manual && !hub.auto()) return;
        // Flushed and saved before prepare, so the job carries the current state.
        runFlush();
        saveNow();
        // The book and folder are captured, so the round finishes against them even if another
        // book is opened meanwhile.
        final Book b = book;
        final Hub.Job job = hub.prepare(b == null ? null : b.folder, b, null);
        busy = true;
        notifyState();
        final File folder = (b == null ? null : b.folder);
        // One thread, so exchanges and downloads never overlap and run in order.
        net.execute(() -> {
            Map<String, Object> ans = null;
            String err = null;
            try { ans = hub.exchange(job); }
            catch (Net.Fail f) { err = f.code; }
            catch (Exception e) { err = "net"; }
            final Map<String, Object> answer = ans;
            final String error = err;
            main.post(() -> finishRound(job, answer, error, b, folder));
        });
    }

    private void finishRound(Hub.Job job, Map<String, Object> answer, String error,
                             Book b, File folder) {
        busy = false;
        if (error != null) {
            lastError = error;
            hub.fail(error);
            rounds = 0;
            notifyAll(null, error);
            return;
        }
        // Edits typed during the exchange reach the Book before the answer is merged in.
        if (b != null) runFlush();
        BookSync.Report rep = hub.process(job, answer, folder, b);
        lastError = "";
        if (b != null && (b.dirty || !rep.changed.isEmpty() || rep.conflicts > 0)) {
            try { b.save(); } catch (IOException e) { rep.errors.add("save: " + e.getMessage()); }
        }
        // Skipped when the round's book is no longer the open one.
        if (b == null || b == book) infoCache.clear(); // the book counts may have changed
        waiting = hub.moreToSend(folder, b);
        notifyAll(rep, null);
        // Another round while there is more to send, at most six in a row
        if (waiting && ++rounds < Hub.MAX_ROUNDS)
            startRound(false);
        else {
            rounds = 0;
            if (again) { again = false; kickSync(); }
        }
    }

    private int rounds;

    private void notifyAll(BookSync.Report rep, String errKey) {
        for (Listener l : listeners) l.onSync(rep, errKey);
    }

    private void notifyState() { for (Listener l : listeners) l.onSync(null, null); }

    /** The download callback: the folder, or an error key. */
    interface Done { void done(File folder, String errKey); }

    /** Download a server book off the UI thread and hand back the folder. */
    void download(String bid, Done done) {
        // Shares busy with sync rounds, so a download and a round exclude each other. The refusal
        // is reported at once, on the caller's thread.
        if (busy) { done.done(null, "busy"); return; }
        busy = true;
        notifyState();
        net.execute(() -> {
            File f = null;
            String err = null;
            try { f = hub.download(bid); }
            catch (Net.Fail fail) { err = fail.code; }
            catch (Exception e) { err = "net"; }
            final File folder = f;
            final String error = err;
            main.post(() -> {
                busy = false;
                // The download added a folder, so every cached listing row is dropped.
                infoCache.clear();
                notifyState();
                done.done(folder, error);
                // A round asked for during the download runs now, as after a round.
                if (again) { again = false; kickSync(); }
            });
        });
    }

    /** The error key, "" for none. */
    static String errorKey(String key) { return key == null ? "" : key; }

    /**
     * Stored under "tsize", with 17 when unset.
     */
    int textSize() { return prefs.getInt("tsize", 17); }

    void setTextSize(int sp) { prefs.edit().putInt("tsize", sp).apply(); }
}
