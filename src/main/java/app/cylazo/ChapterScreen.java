package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

/** One chapter: its text (saved after a short pause, as NoteScreen does) and its plan. */
final class ChapterScreen extends Screen {
    private final long id;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable flushRun = this::flushText;

    private EditText titleE, textE, partE, targetE, povE, synopsisE, fromE, toE, placeE;
    private TextView countT, statusChip, textChip, planChip;
    private View textBox, planBox;

    private boolean textDirty;

    ChapterScreen(MainActivity a, long id) {
        super(a);
        this.id = id;
    }

    private Map<String, Object> chapter() {
        return ses.book == null ? null : ses.book.chapter(id);
    }

    @Override
    String title() {
        return str(R.string.tab_chapters);
    }

    @Override
    boolean hasSettings() {
        return false;
    }

    private void put(String k, Object v) {
        Map<String, Object> c = chapter();
        // As in NoteScreen: an unchanged value is no edit, and a chapter that is gone takes none.
        if (c == null || v.equals(c.get(k))) return;
        c.put(k, v);
        ses.edited();
    }

    /** A labelled field of the plan, saved on every change. */
    private EditText field(LinearLayout box, int label, String key, boolean multi) {
        box.addView(Ui.label(act, str(label)));
        EditText e = Ui.edit(act, str(label), multi, 16);
        box.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        watch(e, (s) -> put(key, s));
        return e;
    }

    @Override
    View build() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 6));

        LinearLayout modes = new LinearLayout(act);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        textChip = Ui.chip(act, str(R.string.mode_text), true, (v) -> mode(true));
        planChip = Ui.chip(act, str(R.string.mode_plan), false, (v) -> mode(false));
        modes.addView(textChip);
        modes.addView(planChip, Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        root.addView(modes, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 6));

        // Text mode: title, the text and its count.
        LinearLayout text = new LinearLayout(act);
        text.setOrientation(LinearLayout.VERTICAL);
        titleE = Ui.edit(act, str(R.string.chapter_title_hint), false, 18);
        text.addView(titleE, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        watch(titleE, (s) -> put("title", s));
        countT = Ui.text(act, "", 13, Ui.DIM, false);
        text.addView(countT, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 2, 4, 0, 4));
        textE = Ui.edit(act, str(R.string.text_hint), true, ses.textSize());
        textE.setLineSpacing(0, 1.2f);
        text.addView(textE, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        watch(
                textE,
                (s) -> {
                    // Written after 400 ms without typing, as in NoteScreen; the count follows at
                    // once.
                    textDirty = true;
                    ses.waiting = true;
                    count(s);
                    h.removeCallbacks(flushRun);
                    h.postDelayed(flushRun, 400);
                });
        textBox = text;
        root.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Plan mode: the chapter's plan fields.
        LinearLayout plan = new LinearLayout(act);
        plan.setOrientation(LinearLayout.VERTICAL);
        partE = field(plan, R.string.f_part, "part", false);
        plan.addView(Ui.label(act, str(R.string.f_status)));
        statusChip = Ui.chip(act, "", false, (v) -> chooseStatus());
        plan.addView(statusChip, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        plan.addView(Ui.label(act, str(R.string.f_target)));
        targetE = Ui.edit(act, str(R.string.f_target), false, 16);
        targetE.setInputType(InputType.TYPE_CLASS_NUMBER);
        plan.addView(targetE, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        watch(targetE, (s) -> {
            // Blank or unreadable counts as no target.
            long t;
            try { t = Long.parseLong(s.trim()); } catch (NumberFormatException e) { t = 0; }
            put("target", t);
            count(textE.getText().toString());
        });
        povE = field(plan, R.string.f_pov, "pov", false);
        synopsisE = field(plan, R.string.f_synopsis, "synopsis", true);
        fromE = field(plan, R.string.f_from, "when_from", false);
        toE = field(plan, R.string.f_to, "when_to", false);
        placeE = field(plan, R.string.f_place, "place", false);
        ScrollView sv = new ScrollView(act);
        sv.addView(plan);
        planBox = sv;
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        mode(true);
        load(true);
        return root;
    }

    private void mode(boolean text) {
        textBox.setVisibility(text ? View.VISIBLE : View.GONE);
        planBox.setVisibility(text ? View.GONE : View.VISIBLE);
        mark(textChip, text);
        mark(planChip, !text);
    }

    /** The chosen chip looks as Ui.chip draws a chosen one. */
    private void mark(TextView chip, boolean on) {
        chip.setTextColor(on ? Color.BLACK : Ui.TEXT);
        Ui.pressable(chip, on ? Ui.ACCENT : Ui.BTN, 20, act);
    }

    /** "n words", or "n of target words" when the chapter has a target. */
    private void count(String text) {
        Map<String, Object> c = chapter();
        long target = c == null ? 0 : Json.num(c, "target", 0);
        int n = Book.words(text);
        countT.setText(target > 0 ? str(R.string.words_of, n, target) : str(R.string.n_words, n));
    }

    /** Same as NoteScreen.flushText. */
    void flushText() {
        h.removeCallbacks(flushRun);
        if (!textDirty) return;
        textDirty = false;
        if (textE != null) put("text", textE.getText().toString());
    }

    private void load(boolean first) {
        Map<String, Object> c = chapter();
        if (c == null) return;
        loading = true;
        EditText[] es = {titleE, partE, povE, synopsisE, fromE, toE, placeE};
        String[] ks = {"title", "part", "pov", "synopsis", "when_from", "when_to", "place"};
        for (int i = 0; i < es.length; i++) {
            // An unchanged field keeps its cursor.
            if (first || !es[i].getText().toString().equals(Json.str(c, ks[i], ""))) {
                es[i].setText(Json.str(c, ks[i], ""));
            }
        }
        long target = Json.num(c, "target", 0);
        String ts = target > 0 ? String.valueOf(target) : "";
        if (first || !targetE.getText().toString().equals(ts)) targetE.setText(ts);
        String old = textE.getText().toString();
        String nw = Json.str(c, "text", "");
        if (first || !old.equals(nw)) {
            int cur = textE.getSelectionStart();
            textE.setText(nw);
            if (!first && cur >= 0) {
                textE.setSelection(mapCursor(old, nw, cur));
            }
        }
        loading = false;
        statusChip.setText(Json.str(c, "status", ""));
        count(nw);
    }

    private void chooseStatus() {
        final String[] s = Book.STATUS;
        new AlertDialog.Builder(act)
                .setItems(s, (d, i) -> {
                    put("status", s[i]);
                    statusChip.setText(s[i]);
                })
                .show();
    }

    /**
     * The cursor's place in old mapped onto nw: text before the changed part keeps it, text after
     * the changed part moves it by the change in length, and a cursor inside the changed part goes
     * to the end of the new words.
     */
    static int mapCursor(String old, String nw, int cur) {
        int max = Math.min(old.length(), nw.length());
        int pre = 0;
        while (pre < max && old.charAt(pre) == nw.charAt(pre)) pre++;
        int suf = 0;
        while (suf < max - pre
                && old.charAt(old.length() - 1 - suf) == nw.charAt(nw.length() - 1 - suf)) suf++;
        int at;
        if (cur <= pre) at = cur;
        else if (cur >= old.length() - suf) at = cur + nw.length() - old.length();
        else at = nw.length() - suf;
        return Math.max(0, Math.min(at, nw.length()));
    }

    @Override
    void onShow() {
        ses.flush = this::flushText;
        if (chapter() == null) act.pop();
    }

    @Override
    void onHide() {
        flushText();
        if (ses.flush != null) ses.flush = null;
    }

    @Override
    void onRemote(Set<String> changed) {
        if (chapter() == null) {
            // Deleted on the other device.
            Ui.toast(act, str(R.string.chapter_gone));
            act.pop();
            return;
        }
        if (changed.contains("c" + id)) load(false);
    }
}
