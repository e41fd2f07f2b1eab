/*
 * Shows the open book as a row of three tab chips above a scrolling list, and rebuilds both when
 * the screen is shown, when another device changes data, or after any edit made here. fill() is
 * the single refresh path: it relabels the chips with live counts, then hands off to one of three
 * list builders chosen by the tab field. Every edit writes straight into the session's book and is
 * followed by ses.edited() before a refill or a push to a detail screen. fill() uses the tabs,
 * list and sv views that build() creates, so build() has to have run first.
 */
package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/** The open book: three tabs — chapters, notes, names. */
final class BookScreen extends Screen {
    /**
     * Only the chip click handlers change this, so the chosen tab survives every refill.
     */
    private int tab;                 // 0 chapters, 1 notes, 2 characters
    private LinearLayout list;
    /**
     * Kept as a field so fill() can read the scroll offset before a rebuild and restore it
     * afterwards.
     */
    private android.widget.ScrollView sv;
    private LinearLayout tabs;

    BookScreen(MainActivity act) { super(act); }
    /**
     * Reads the session each time, so every caller sees whatever book ses holds at that moment,
     * possibly null.
     */
    private Book book() { return ses.book; }

    /**
     * With no book the title is empty rather than failing.
     */
    @Override String title() { return book() == null ? "" : book().title(); }

    @Override View build() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);

        tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(android.view.Gravity.CENTER);
        tabs.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 4));
        root.addView(tabs, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        sv = new android.widget.ScrollView(act);
        list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(act, 12), Ui.dp(act, 4), Ui.dp(act, 12), Ui.dp(act, 24));
        sv.addView(list);
        // Height 0 with weight 1 lets the scroll view take all the height left under the tab row.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return root;
    }

    @Override void onShow() {
        act.retitle();
        fill();
    }

    @Override void onRemote(java.util.Set<String> changed) {
        // The other device may have saved work into this book: reload what is on screen.
        act.retitle();
        // The changed set is not consulted; the whole current tab is rebuilt whatever records
        // arrived.
        fill();
    }

    private void fill() {
        // Without a book nothing is drawn and the previous views stay as they were.
        if (book() == null) return;
        tabs.removeAllViews();
        String[] names = {str(R.string.tab_chapters), str(R.string.tab_notes), str(R.string.tab_names)};
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Each label carries a count; for notes it is open over total, so 5 notes with 2
            // marked Done show 3/5 after the label.
            String s = names[i] + " " + (i == 0 ? book().chapters().size()
                    : i == 1 ? openNotes() + "/" + book().notes().size() : book().characters().size());
            // n copies the loop index because the click lambda needs an effectively final value;
            // clicking stores it as the tab and refills.
            tabs.addView(Ui.chip(act, s, tab == i, v -> { tab = n; fill(); }),
                    Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 4, 0));
        }
        // Keep the scroll position across a refill.
        int y = sv.getScrollY();
        list.removeAllViews();
        if (tab == 0) fillChapters();
        else if (tab == 1) fillNotes();
        else fillNames();
        // The restore is posted so it runs after the new children are laid out; scrolling at once
        // would be limited by the just-emptied list.
        sv.post(() -> sv.scrollTo(0, y));
    }

    /**
     * Counts notes whose status is not exactly "Done"; a note with no status counts as open.
     */
    private int openNotes() {
        int n = 0;
        for (Object o : book().notes()) {
            if (!"Done".equals(Json.str(Json.asMap(o), "status", ""))) n++;
        }
        return n;
    }

    private void fillChapters() {
        List<Object> chs = book().chapters();
        int total = 0;
        // The header total sums Book.words over every chapter's text and is recomputed on each
        // refill.
        for (Object o : chs) total += Book.words(Json.str(Json.asMap(o), "text", ""));
        list.addView(Ui.text(act, str(R.string.words_total, total), 13, Ui.DIM, false));
        for (int i = 0; i < chs.size(); i++) {
            Map<String, Object> c = Json.asMap(chs.get(i));
            int wc = Book.words(Json.str(c, "text", ""));
            long target = Json.num(c, "target", 0);
            // With status "Draft", 1200 words and target 2000 the subtitle is the status, the word
            // count, then " / 2000"; a target of 0 or less drops the slash part.
            String sub = Json.str(c, "status", "") + " · " + str(R.string.n_words, wc)
                    + (target > 0 ? " / " + target : "");
            LinearLayout card = Ui.card(act, (i + 1) + ". " + Json.str(c, "title", ""), sub, Ui.TEXT,
                    v -> act.push(new ChapterScreen(act, Json.num(c, "id", 0))));
            // Returning true consumes the long press so the card's click does not also fire.
            card.setOnLongClickListener(v -> { chapterMenu(c); return true; });
            list.addView(card);
        }
        list.addView(Ui.button(act, "+ " + str(R.string.new_chapter), Ui.ACCENT, Ui.BG, v -> {
            // The title uses the count plus one, so with 3 chapters the new one gets number 4; the
            // first argument is the chapter id to insert after, as chapterMenu uses it, and 0
            // here.
            Map<String, Object> c = book().addChapter(0, str(R.string.chapter_n, book().chapters().size() + 1));
            ses.edited();
            act.push(new ChapterScreen(act, Json.num(c, "id", 0)));
        }), Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        list.addView(Ui.button(act, str(R.string.book_details), Ui.BTN, Ui.TEXT, v -> details()),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
    }

    private void chapterMenu(Map<String, Object> c) {
        String[] items = {str(R.string.move_up), str(R.string.move_down),
                str(R.string.insert_after), str(R.string.delete_chapter)};
        new android.app.AlertDialog.Builder(act).setTitle(Json.str(c, "title", ""))
                .setItems(items, (d, which) -> {
                    List<Object> chs = book().chapters();
                    // The position is looked up when an item is picked; if the chapter is no
                    // longer in the list, i is -1 and both move branches do nothing.
                    int i = chs.indexOf(c);
                    // A move is remove-then-insert: at index 2, "up" removes it and reinserts at
                    // 1; the bounds checks stop moves past either end.
                    if (which == 0 && i > 0) { chs.remove(i); chs.add(i - 1, c); }
                    else if (which == 1 && i >= 0 && i < chs.size() - 1) { chs.remove(i); chs.add(i + 1, c); }
                    else if (which == 2) book().addChapter(Json.num(c, "id", 0), str(R.string.chapter_n, chs.size() + 1));
                    else if (which == 3) {
                        // Deletion asks first; the return skips the edited-and-refill below, which
                        // the confirm handler does itself only when the user agrees.
                        new android.app.AlertDialog.Builder(act).setMessage(str(R.string.delete_chapter_ask, Json.str(c, "title", "")))
                                .setPositiveButton(R.string.delete, (dd, ww) -> { book().trash("chapter", c, book().chapters()); ses.edited(); fill(); })
                                .setNegativeButton(R.string.cancel, null).show();
                        return;
                    }
                    ses.edited();
                    fill();
                }).show();
    }

    private void details() {
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), 0);
        EditText titleEdit = Ui.edit(act, str(R.string.book_title_hint), false, 17);
        EditText authorEdit = Ui.edit(act, str(R.string.author_hint), false, 17);
        titleEdit.setText(Json.str(book().d, "title", ""));
        authorEdit.setText(Json.str(book().d, "author", ""));
        form.addView(titleEdit);
        form.addView(authorEdit, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        new android.app.AlertDialog.Builder(act).setTitle(R.string.book_details).setView(form)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String nt = titleEdit.getText().toString().trim();
                    // A blank title is ignored so the book keeps its old one, while the author is
                    // stored even when empty.
                    if (!nt.isEmpty()) book().d.put("title", nt);
                    book().d.put("author", authorEdit.getText().toString().trim());
                    ses.edited();
                    // Only the title bar is refreshed; the list shows neither field, so no refill
                    // is needed.
                    act.retitle();
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void fillNotes() {
        List<Object> ns = book().notes();
        // Walks the list backwards so the last stored note appears first.
        for (int i = ns.size() - 1; i >= 0; i--) {
            Map<String, Object> n = Json.asMap(ns.get(i));
            boolean done = "Done".equals(Json.str(n, "status", ""));
            boolean conflict = "Conflict".equals(Json.str(n, "kind", ""));
            // An empty label means the note has no chapter, and the subtitle then omits that part.
            String ch = book().chapterLabel(Json.num(n, "chapter", 0));
            String sub = Json.str(n, "kind", "") + " · " + Json.str(n, "status", "")
                    + (ch.isEmpty() ? "" : " · " + ch);
            // Colour priority: a Done note is dimmed even when its kind is Conflict; only open
            // conflicts show in the error colour.
            list.addView(Ui.card(act, (done ? "✓ " : "") + Json.str(n, "title", ""), sub,
                    done ? Ui.DIM : conflict ? Ui.ERR : Ui.TEXT,
                    v -> act.push(new NoteScreen(act, Json.num(n, "id", 0)))));
        }
        list.addView(Ui.button(act, "+ " + str(R.string.new_note), Ui.ACCENT, Ui.BG, v -> {
            // A new note is of kind "Note" and tied to no chapter (0).
            Map<String, Object> n = book().addNote(0, "Note", str(R.string.new_note));
            ses.edited();
            act.push(new NoteScreen(act, Json.num(n, "id", 0)));
        }), Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
    }

    private void fillNames() {
        for (Object o : book().characters()) {
            Map<String, Object> c = Json.asMap(o);
            String name = Json.str(c, "name", ""), ph = Json.str(c, "placeholder", "");
            // When a placeholder is set it is the card title and the real name follows an arrow as
            // subtitle; otherwise the name stands alone with no subtitle.
            list.addView(Ui.card(act, ph.isEmpty() ? name : ph,
                    ph.isEmpty() || name.isEmpty() ? "" : "→ " + name, Ui.TEXT,
                    v -> act.push(new NameScreen(act, Json.num(c, "id", 0)))));
        }
        list.addView(Ui.button(act, "+ " + str(R.string.new_name), Ui.ACCENT, Ui.BG, v -> {
            // Starts with empty name and placeholder; the user fills them in on the name screen
            // just pushed.
            Map<String, Object> c = book().addCharacter("", "");
            ses.edited();
            act.push(new NameScreen(act, Json.num(c, "id", 0)));
        }), Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        list.addView(Ui.text(act, str(R.string.names_note), 12, Ui.DIM, false));
    }

}
