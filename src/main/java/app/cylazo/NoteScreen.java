/*
 * Edits one note, looked up by id in the session's book: title, text, kind, status, chapter and
 * deletion. The title field and the chips write straight into the note map through put, which
 * marks the session edited only when a value actually changes. The text area is debounced: each
 * change restarts a 400 ms timer, and flushText writes the text when it fires. onShow installs
 * flushText as the session's flush hook and onHide flushes and then removes it. load copies the
 * map into the views and keeps the caret in place when text changes underneath it, including after
 * remote updates that touch this note.
 */
package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Notes carry real text, so the text area saves after a short pause (see ChapterScreen). */
final class NoteScreen extends Screen {
    private final long id;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the post that is still pending.
     */
    private final Runnable flushRun = this::flushText;

    private EditText titleE, textE;
    private TextView kindChip, statusChip, chapterChip;

    /**
     * Set on every text change; cleared by flushText and by delete.
     */
    private boolean textDirty;

    NoteScreen(MainActivity a, long id) {
        super(a);
        this.id = id;
    }

    /**
     * null when no book is open. onShow and onRemote close the screen when this returns null.
     */
    private Map<String, Object> note() {
        return ses.book == null ? null : ses.book.note(id);
    }

    @Override
    String title() {
        return str(R.string.tab_notes);
    }

    @Override
    boolean hasSettings() {
        return false;
    }

    /**
     * Skips the write when the note is gone or the value is unchanged, so picking the current kind
     * again does not mark the session edited. v must not be null.
     */
    private void put(String k, Object v) {
        Map<String, Object> n = note();
        if (n == null || v.equals(n.get(k))) return;
        n.put(k, v);
        ses.edited();
    }

    @Override
    View build() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 6));

        titleE = Ui.edit(act, str(R.string.note_title_hint), false, 18);
        root.addView(titleE, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        watch(titleE, (s) -> put("title", s));

        LinearLayout bar = new LinearLayout(act);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        kindChip = Ui.chip(act, "", false, (v) -> chooseKind());
        statusChip = Ui.chip(act, "", false, (v) -> toggleStatus());
        chapterChip = Ui.chip(act, "", false, (v) -> chooseChapter());
        bar.addView(kindChip);
        bar.addView(statusChip, Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        bar.addView(chapterChip, Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        root.addView(bar, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 6));

        textE = Ui.edit(act, str(R.string.text_hint), true, ses.textSize());
        textE.setLineSpacing(0, 1.2f);
        root.addView(textE, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Each change marks the text dirty, sets ses.waiting and restarts the timer, so continuous
        // typing writes only once, 400 ms after the last change.
        watch(
                textE,
                (s) -> {
                    textDirty = true;
                    ses.waiting = true;
                    h.removeCallbacks(flushRun);
                    h.postDelayed(flushRun, 400);
                });

        root.addView(
                Ui.button(
                        act,
                        str(R.string.delete_note),
                        Ui.BTN,
                        Ui.ERR,
                        (v) -> delete()),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        // Runs after every view has been created, because load writes to all of them.
        load(true);
        return root;
    }

    /**
     * Cancels any pending timer first, so an explicit flush is not followed by a second one; does
     * nothing when the text is unchanged.
     */
    void flushText() {
        h.removeCallbacks(flushRun);
        if (!textDirty) return;
        textDirty = false;
        if (textE != null) put("text", textE.getText().toString());
    }

    private void load(boolean first) {
        Map<String, Object> n = note();
        if (n == null) return;
        loading = true;
        // The title is reset only on the first load or when it differs, so an equal value does not
        // disturb the field.
        if (first || !titleE.getText().toString().equals(Json.str(n, "title", ""))) {
            titleE.setText(Json.str(n, "title", ""));
        }
        String old = textE.getText().toString();
        String nw = Json.str(n, "text", "");
        // When the text is replaced on a later load, the caret is carried from the old text to the
        // new one through ChapterScreen.mapCursor. A start of -1 means there is no selection, so
        // nothing is restored.
        if (first || !old.equals(nw)) {
            int cur = textE.getSelectionStart();
            textE.setText(nw);
            if (!first && cur >= 0) {
                textE.setSelection(ChapterScreen.mapCursor(old, nw, cur));
            }
        }
        loading = false;
        kindChip.setText(Json.str(n, "kind", ""));
        // A note marked "Done" gets the dim text color; any other status uses the normal color.
        boolean done = "Done".equals(Json.str(n, "status", ""));
        statusChip.setText(Json.str(n, "status", "")); // "Open"/"Done"
        statusChip.setTextColor(done ? Ui.DIM : Ui.TEXT);
        // A missing chapter is read as 0; an empty label shows the "no chapter" string.
        String ch = ses.book.chapterLabel(Json.num(n, "chapter", 0L));
        chapterChip.setText(ch.isEmpty() ? str(R.string.no_chapter) : ch);
    }

    private void chooseKind() {
        final String[] k = Book.NOTE_KINDS;
        new AlertDialog.Builder(act)
                .setItems(
                        k,
                        (d, i) -> {
                            put("kind", k[i]);
                            kindChip.setText(k[i]);
                        })
                .show();
    }

    private void toggleStatus() {
        Map<String, Object> n = note();
        if (n == null) return;
        // Any status other than "Done", including an empty one, becomes "Done".
        String next = "Done".equals(Json.str(n, "status", "")) ? "Open" : "Done";
        put("status", next);
        load(false);
    }

    private void chooseChapter() {
        List<Object> chs = ses.book.chapters();
        // Slot 0 holds "no chapter", so dialog index i maps to chapter i - 1. With three chapters
        // there are four entries; tapping index 2 stores the id of chs.get(1), and tapping index 0
        // stores 0.
        String[] names = new String[chs.size() + 1];
        names[0] = str(R.string.no_chapter);
        for (int i = 0; i < chs.size(); i++) {
            names[i + 1] = (i + 1) + ". " + Json.str(Json.asMap(chs.get(i)), "title", "");
        }
        new AlertDialog.Builder(act)
                .setItems(
                        names,
                        (d, i) -> {
                            put("chapter", i == 0 ? 0L : Json.num(Json.asMap(chs.get(i - 1)), "id", 0L));
                            load(false);
                        })
                .show();
    }

    private void delete() {
        Map<String, Object> n = note();
        if (n == null) return;
        new AlertDialog.Builder(act)
                .setMessage(str(R.string.delete_note_ask))
                .setPositiveButton(
                        R.string.delete,
                        (d, w) -> {
                            // Cancels the pending text write and clears the dirty flag before
                            // trashing, so no debounced put runs after the note has been moved
                            // away.
                            h.removeCallbacks(flushRun);
                            textDirty = false;
                            ses.book.trash("note", n, ses.book.notes());
                            ses.edited();
                            act.pop();
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    void onShow() {
        // If the note no longer exists, the screen closes as soon as it is shown.
        ses.flush = this::flushText;
        if (note() == null) act.pop();
    }

    @Override
    void onHide() {
        flushText();
        if (ses.flush != null) ses.flush = null;
    }

    @Override
    void onRemote(Set<String> changed) {
        if (note() == null) {
            act.pop(); // deleted on the other device
            return;
        }
        // Reloads only when the changed keys include "n" plus this id, e.g. "n7" for id 7.
        if (changed.contains("n" + id)) load(false);
    }
}
