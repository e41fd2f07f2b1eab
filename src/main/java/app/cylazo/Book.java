package app.cylazo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/** A book on disk: a folder with a book.json in it.
 *  Fields we do not use yet are carried along, not dropped. */
final class Book {
    final File folder;

    /** The parsed book.json. */
    Map<String, Object> d;

    /** Unsaved changes exist. */
    boolean dirty;

    /**
     * d stays null until create or load sets it.
     */
    Book(File folder) { this.folder = folder; }

    File file() { return new File(folder, "book.json"); }

    /** The data of a fresh book. */
    static Map<String, Object> newData(String title, String author, String language) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("version", 1L);
        b.put("title", title);
        b.put("author", author);
        b.put("language", language);
        b.put("created", nowStamp());
        b.put("next_id", 1L);
        b.put("chapters", new ArrayList<>());
        b.put("notes", new ArrayList<>());
        b.put("characters", new ArrayList<>());
        b.put("trash", new ArrayList<>());
        b.put("watch", new ArrayList<>());
        b.put("places", new ArrayList<>());
        b.put("places_ignore", new ArrayList<>());
        b.put("settings", defaultSettings());
        return b;
    }

    /** The default settings. */
    static Map<String, Object> defaultSettings() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("min_len", 4L);
        s.put("min_count", 5L);
        s.put("per1000", 3L);
        s.put("hide_common", true);
        s.put("echo_on", true);
        s.put("echo_dist", 40L);
        s.put("echo_min_len", 5L);
        s.put("hl_over", true);
        s.put("hl_echo", true);
        s.put("hl_dates", true);
        s.put("use_names", true);
        s.put("ignore", new ArrayList<>());
        return s;
    }

    /** A new book in memory with its first chapter; it is not saved yet. */
    static Book create(File folder, String title, String author, String language) {
        Book b = new Book(folder);
        b.d = newData(title, author, language);
        // In a fresh book this first chapter gets id 1 and leaves next_id at 2. addChapter marks
        // the book dirty, so the new book counts as unsaved.
        b.addChapter(0, "Chapter 1");
        return b;
    }

    /**
     * Keys already in the file are never overwritten. A file without "created" gets the load time,
     * a missing author becomes "", and a missing language becomes "sv".
     */
    static Book load(File folder) throws IOException, JSONException {
        Book b = new Book(folder);
        String text = new String(Files.readAllBytes(b.file().toPath()), StandardCharsets.UTF_8);
        // A leading byte-order mark is dropped before parsing.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        b.d = Json.parseMap(text);
        // Top-level fields the file lacks get their defaults.
        Map<String, Object> skeleton = newData(Json.str(b.d, "title", "Untitled"), "", "sv");
        for (Map.Entry<String, Object> e : skeleton.entrySet()) {
            if (!b.d.containsKey(e.getKey())) {
                b.d.put(e.getKey(), e.getValue());
            }
        }
        // Settings are filled up from the defaults, key for key: stored values win,
        // and keys we do not know are kept.
        Map<String, Object> settings = defaultSettings();
        Map<String, Object> stored = Json.asMap(b.d.get("settings"));
        // When the stored settings come back as null, the defaults alone are used.
        if (stored != null) settings.putAll(stored);
        b.d.put("settings", settings);
        for (String listName : new String[]{"chapters", "notes", "characters", "trash"}) {
            Json.list(b.d, listName);
        }
        return b;
    }

    /** Writes the book to disk atomically: a temp file next to it, flushed, then
     *  renamed over. A crash in the middle never leaves a half-written book.json. */
    void save() throws IOException {
        // d is written to a temp file and synced before it replaces book.json. If the write or the
        // move throws, dirty stays true and book.json keeps its old content.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        File tmp = new File(folder, "book.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(Json.stringify(d).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
        dirty = false;
    }

    /** Saves the book and takes a copy to the backups folder, keeping the twelve
     *  newest copies. Returns the copy, or null if saving or copying failed. */
    File backup(File backupsDir) {
        // Nothing is copied if save() fails, and only IOException is turned into null.
        try {
            save();
            if (!backupsDir.isDirectory() && !backupsDir.mkdirs()) return null;
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File copy = new File(backupsDir, folder.getName() + "-" + stamp + ".json");
            // Two backups in the same second get the same name, so the later copy replaces the
            // earlier one.
            Files.copy(file().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only this book's copies are counted. Its names have the form
            // folder-yyyyMMdd-HHmmss.json, so another book named folder-more is not matched, and
            // the fixed-width stamp makes a name sort match time order, so the oldest sort first.
            File[] mine = backupsDir.listFiles((dir, n) -> n.startsWith(folder.getName() + "-")
                    && n.substring(folder.getName().length() + 1).matches("\\d{8}-\\d{6}\\.json"));
            if (mine != null && mine.length > 12) {
                Arrays.sort(mine);
                // With 14 copies, the first 2 are deleted. A failed delete is ignored.
                for (int i = 0; i < mine.length - 12; i++) mine[i].delete();
            }
            return copy;
        } catch (IOException e) {
            return null;
        }
    }

    /** Timestamps in the format "yyyy-MM-dd HH:mm:ss". */
    static String nowStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    String title() { return Json.str(d, "title", "Untitled"); }

    List<Object> chapters() { return list("chapters"); }
    List<Object> notes() { return list("notes"); }
    List<Object> characters() { return list("characters"); }

    Map<String, Object> find(String listName, long id) {
        for (Object o : list(listName)) {
            Map<String, Object> m = Json.asMap(o);
            // An entry without an id reads as -1 and never matches a positive id.
            if (m != null && Json.num(m, "id", -1) == id) return m;
        }
        return null;
    }

    Map<String, Object> chapter(long id) { return find("chapters", id); }
    Map<String, Object> note(long id) { return find("notes", id); }

    /** Position of a chapter in the book, or -1. */
    int chapterIndex(long id) {
        List<Object> chapters = chapters();
        for (int i = 0; i < chapters.size(); i++) {
            if (Json.num(Json.asMap(chapters.get(i)), "id", -1) == id) return i;
        }
        return -1;
    }

    /** Display label for a chapter: its position in the book and its title,
     *  e.g. "1. Title", or "" if there is no such chapter. */
    String chapterLabel(long id) {
        int i = chapterIndex(id);
        // The position is 1-based, so the chapter at index 0 with title "Opening" gives "1.
        // Opening".
        return i >= 0 ? (i + 1) + ". " + Json.str(Json.asMap(chapters().get(i)), "title", "") : "";
    }

    /**
     * Returns the current value and stores the next one. With next_id 7 it returns 7 and stores 8;
     * a missing next_id starts at 1. Because ids start at 1, addChapter can use 0 to mean "no
     * chapter".
     */
    long nid() {
        long id = Json.num(d, "next_id", 1);
        d.put("next_id", id + 1);
        return id;
    }

    /** Marks the book as changed - call after any modification. */
    void touch() { dirty = true; }

    /** A new chapter, inserted after the given one, or at the end. */
    Map<String, Object> addChapter(long afterId, String title) {
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("id", nid());
        ch.put("title", title);
        ch.put("part", "");
        ch.put("status", "Planned");
        ch.put("target", 0L);
        ch.put("pov", "");
        ch.put("synopsis", "");
        ch.put("text", "");
        ch.put("when_from", "");
        ch.put("when_to", "");
        ch.put("place", "");
        // An afterId of 0, or an id that is not found, appends the chapter. With [A, B, C] and
        // afterId set to B's id, B is at index 1, so the new chapter goes in at index 2.
        int at = afterId == 0 ? -1 : chapterIndex(afterId);
        if (at < 0) {
            chapters().add(ch);
        } else {
            chapters().add(at + 1, ch);
        }
        touch();
        return ch;
    }

    /** A new working note. */
    Map<String, Object> addNote(long chapter, String kind, String text) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", nid());
        n.put("kind", kind);
        n.put("title", text);
        n.put("text", "");
        n.put("status", "Open");
        n.put("chapter", chapter);
        n.put("created", nowStamp());
        notes().add(n);
        touch();
        return n;
    }

    /** A new cast member. */
    Map<String, Object> addCharacter(String placeholder, String name) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", nid());
        c.put("placeholder", placeholder);
        c.put("name", name);
        c.put("genitive", "");
        c.put("notes", "");
        characters().add(c);
        touch();
        return c;
    }

    /** Soft delete: moves the item into the trash list with its type and the
     *  time of deletion. */
    void trash(String type, Map<String, Object> item, List<Object> listOfItem) {
        // List.remove compares maps by content, so it removes the first equal entry. If item is
        // not in the list, nothing is removed, but the trash record is still added.
        listOfItem.remove(item);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("type", type);
        rec.put("deleted", nowStamp());
        rec.put("item", item);
        list("trash").add(rec);
        touch();
    }

    List<Object> list(String listName) { return Json.list(d, listName); }

    /** A word: letters, digits and underscores, possibly joined by apostrophes or hyphens. */
    private static final Pattern WORD = Pattern.compile(
            "[\\p{L}\\p{N}_]+(?:['\u2019-][\\p{L}\\p{N}_]+)*");

    /**
     * Null counts as 0 words. "don't stop-motion now" counts 3, while "well- done" counts 2,
     * because a joiner needs a word character on both sides.
     */
    static int words(String text) {
        int n = 0;
        Matcher m = WORD.matcher(text == null ? "" : text);
        while (m.find()) n++;
        return n;
    }

    /** The kinds of working note. */
    static final String[] NOTE_KINDS = {"Thread", "Note", "Idea", "Question", "Research", "Conflict"};

    /** The statuses of a note. */
    static final String[] NOTE_STATUS = {"Open", "Done"};

    /** The statuses of a chapter. */
    static final String[] STATUS = {"Idea", "Planned", "Drafting", "Draft done", "Revising", "Final"};
}
