package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Map;
import java.util.Set;

/** One name (a character): placeholder, name, genitive and notes, each saved as it changes. */
final class NameScreen extends Screen {
    private final long id;
    private static final String[] KEYS = {"placeholder", "name", "genitive", "notes"};
    private final EditText[] edits = new EditText[KEYS.length];

    NameScreen(MainActivity a, long id) {
        super(a);
        this.id = id;
    }

    private Map<String, Object> character() {
        return ses.book == null ? null : ses.book.find("characters", id);
    }

    @Override
    String title() {
        return str(R.string.tab_names);
    }

    @Override
    boolean hasSettings() {
        return false;
    }

    @Override
    View build() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 24));
        int[] labels = {R.string.f_placeholder, R.string.f_name, R.string.f_genitive, R.string.f_notes};
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            box.addView(Ui.label(act, str(labels[i])));
            EditText e = Ui.edit(act, str(labels[i]), key.equals("notes"), 17);
            box.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            watch(e, (v) -> {
                Map<String, Object> ch = character();
                // Unchanged values and a name that is gone take no edit, as in NoteScreen.
                if (ch == null || v.equals(ch.get(key))) return;
                ch.put(key, v);
                ses.edited();
            });
            edits[i] = e;
        }
        box.addView(Ui.button(act, str(R.string.delete_name), Ui.BTN, Ui.ERR, (v) -> delete()),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        load();
        ScrollView sv = new ScrollView(act);
        sv.addView(box);
        return sv;
    }

    private void load() {
        Map<String, Object> c = character();
        if (c == null) return;
        loading = true;
        for (int i = 0; i < KEYS.length; i++) {
            // An unchanged field keeps its cursor.
            String v = Json.str(c, KEYS[i], "");
            if (!edits[i].getText().toString().equals(v)) edits[i].setText(v);
        }
        loading = false;
    }

    private void delete() {
        Map<String, Object> c = character();
        if (c == null) return;
        new AlertDialog.Builder(act)
                .setMessage(str(R.string.delete_name_ask))
                .setPositiveButton(R.string.delete, (d, w) -> {
                    ses.book.trash("character", c, ses.book.characters());
                    ses.edited();
                    act.pop();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    void onShow() {
        if (character() == null) act.pop();
    }

    @Override
    void onRemote(Set<String> changed) {
        if (character() == null) {
            act.pop(); // deleted on the other device
            return;
        }
        if (changed.contains("h" + id)) load();
    }
}
