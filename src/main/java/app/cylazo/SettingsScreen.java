/*
 * Builds the sync settings screen as one vertical list inside a scroll view, and fill() rebuilds
 * that list from scratch each time. It runs when the screen is built or shown and after every
 * local change. The sync section depends on ses.hub.configured(). Before pairing, it shows a field
 * where a pasted code is parsed and checked for its app id, then handed to the hub as server URL
 * and key. After pairing, it shows sync now, automatic sync and disconnect controls. Remote
 * changes only refresh the status text through updateState(), so the rest of the list is left as
 * it is.
 */
package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

/** تنظيمات المزامنة: رابط السيرفر يُضبط بلصق كود
 * (الكود يحمل الرابط + المفتاح معاً)، إضافة إلى حجم الخط والتحديثات والمساعدة. */
final class SettingsScreen extends Screen {

    /**
     * Container that fill() empties and refills; it stays null until build() runs.
     */
    private LinearLayout box;
    /**
     * Status line that is recreated by each fill(); updateState() writes into whichever instance
     * is current.
     */
    private TextView state;
    /**
     * Set only in the unpaired branch of fill(). paste() and useCode() read it, and they are
     * reachable only from buttons in that same branch.
     */
    private EditText codeE;

    SettingsScreen(MainActivity act) {
        super(act);
    }

    @Override
    String title() {
        return str(R.string.settings);
    }

    @Override
    boolean hasSettings() {
        return false;
    }

    @Override
    View build() {
        // box must be assigned before fill() runs, because fill() adds every view to it.
        ScrollView sv = new ScrollView(act);
        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 28));
        sv.addView(box);
        fill();
        return sv;
    }

    @Override
    void onShow() {
        fill();
    }

    @Override
    void onRemote(Set<String> changed) {
        updateState();
    }

    private void fill() {
        // Clearing first lets fill() be called repeatedly without stacking duplicate sections.
        box.removeAllViews();
        Hub h = ses.hub;

        box.addView(Ui.label(act, str(R.string.set_sync)));
        state = Ui.text(act, "", 14, Ui.TEXT, false);
        box.addView(state);
        updateState();

        // The branch is chosen again on every fill(), so after useCode() or disconnect() the
        // screen switches to whichever state configured() now reports.
        if (!h.configured()) {
            // لا ربط بعد: الكود يلصق هنا
            box.addView(Ui.text(act, str(R.string.set_code_note), 13, Ui.DIM, false),
                    Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 6));
            codeE = Ui.edit(act, str(R.string.set_code_hint), true, 14);
            codeE.setMinLines(3);
            box.addView(codeE, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(Ui.button(act, str(R.string.paste), Ui.BTN, Ui.TEXT, v -> paste()),
                    Ui.lp(0, WRAP_CONTENT, 1f));
            row.addView(Ui.button(act, str(R.string.use_code), Ui.ACCENT, Ui.BG, v -> useCode()),
                    Ui.lpMargin(act, 0, WRAP_CONTENT, 1f, 8, 0, 0, 0));
            box.addView(row, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        } else {
            box.addView(Ui.button(act, str(R.string.sync_now), Ui.ACCENT, Ui.BG, v -> {
                ses.syncNow();
                Ui.toast(act, str(R.string.syncing));
            }), Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));

            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.text(act, str(R.string.set_auto), 15, Ui.TEXT, false),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            row.addView(Ui.chip(act, str(R.string.on), h.auto(), v -> setAuto(true)));
            row.addView(Ui.chip(act, str(R.string.off), !h.auto(), v -> setAuto(false)),
                    Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
            box.addView(row, Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
            box.addView(Ui.text(act, str(R.string.set_auto_note), 12, Ui.DIM, false));

            box.addView(Ui.button(act, str(R.string.disconnect), Ui.BTN, Ui.ERR, v -> disconnect()),
                    Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        }

        // حجم أحرف المحرّر — يعمل بلا مزامنة أيضاً
        box.addView(Ui.label(act, str(R.string.set_size)));
        LinearLayout sizes = new LinearLayout(act);
        sizes.setOrientation(LinearLayout.HORIZONTAL);
        // Each entry pairs with the name at the same index. The chip whose value equals
        // ses.textSize() is drawn selected; for example, a size of 17 highlights the second name.
        int[] sp = {14, 17, 20, 24};
        String[] names = {str(R.string.size_small), str(R.string.size_normal),
                str(R.string.size_large), str(R.string.size_huge)};
        for (int i = 0; i < sp.length; i++) {
            // Copied into a local because the lambda cannot capture the changing loop index i.
            int v = sp[i];
            sizes.addView(Ui.chip(act, names[i], ses.textSize() == v,
                    x -> {
                        ses.setTextSize(v);
                        // Rebuilds the list so the highlight moves to the chip just tapped.
                        fill();
                    }), Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 6, 0));
        }
        box.addView(sizes);
        box.addView(Ui.text(act, str(R.string.set_size_note), 12, Ui.DIM, false));

        // تحديثات يدوية
        box.addView(Ui.label(act, str(R.string.set_update_title)));
        box.addView(Ui.text(act, str(R.string.set_update_note), 12, Ui.DIM, false));
        box.addView(Ui.button(act, UpdateCheck.label(act), Ui.BTN, Ui.TEXT,
                v -> UpdateCheck.manual(act)),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        // المساعدة وحول
        box.addView(Ui.label(act, str(R.string.help_title)));
        box.addView(Ui.button(act, str(R.string.help), Ui.BTN, Ui.TEXT, v -> help()));
        box.addView(Ui.button(act, str(R.string.about), Ui.BTN, Ui.TEXT, v ->
                About.show(act, "✍️", str(R.string.app_title), UpdateCheck.versionLine(act),
                        str(R.string.about_tagline))),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        // الترخيص وشروط الخدمة
        box.addView(Ui.button(act, str(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(act)),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
    }

    private void updateState() {
        // Guards calls from onRemote() that arrive before build() has created the status view.
        if (state == null) return;
        Hub h = ses.hub;
        StringBuilder sb = new StringBuilder(act.statusText());
        if (h.configured()) {
            sb.append("\n").append(str(R.string.set_books_shared, h.folders.size()));
            // آخر مزامنة ناجحة (بالثواني)
            if (h.lastOk() > 0) {
                // lastOk() counts seconds while Date wants milliseconds. For example, 1000 becomes
                // 1000000, and the L literal keeps the product in long arithmetic.
                sb.append("\n").append(str(R.string.set_last, DateFormat
                        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(h.lastOk() * 1000L))));
            }
        }
        state.setText(sb.toString());
        // Keeps the activity's own status display in step with the text shown here.
        act.refreshStatus();
    }

    private void paste() {
        ClipboardManager cm = (ClipboardManager)
                act.getSystemService(Context.CLIPBOARD_SERVICE);
        // Any missing clipboard service, empty clip, or first item without text ends in the same
        // "nothing to paste" toast.
        ClipData d = cm == null ? null : cm.getPrimaryClip();
        if (d == null || d.getItemCount() == 0 || d.getItemAt(0).getText() == null) {
            Ui.toast(act, str(R.string.nothing_to_paste));
            return;
        }
        // الصق داخل الحقل ثم نفّذ الاستخدام
        codeE.setText(d.getItemAt(0).getText());
        // Pasting applies the code at once, so the user does not need a second tap.
        useCode();
    }

    private void useCode() {
        Pairing.Code c = Pairing.parse(codeE.getText().toString());
        // A null result means the text could not be read as a code.
        if (c == null) {
            Ui.toast(act, str(R.string.code_bad));
            return;
        }
        // An empty app field is accepted; a non-empty one must match this app's id, otherwise the
        // code is rejected before the server is changed.
        if (!c.app.isEmpty() && !c.app.equals(Pairing.APP_ID)) {
            Ui.toast(act, str(R.string.code_other_app));
            return;
        }
        ses.hub.setServer(c.url, c.key);
        // كود جديد: امسح رسالة الخطأ القديمة
        ses.lastError = "";
        Ui.toast(act, str(R.string.code_ok));
        ses.syncNow();
        fill();
    }

    private void setAuto(boolean on) {
        ses.hub.setAuto(on);
        // Rebuilds so the selected chip moves between on and off.
        fill();
    }

    /** فصل المزامنة بعد التأكيد: يمسح إعداد السيرفر. */
    private void disconnect() {
        new AlertDialog.Builder(act)
                .setMessage(str(R.string.disconnect_ask))
                .setPositiveButton(R.string.disconnect, (d, w) -> {
                    // Runs only from the positive button; the cancel button has no listener and
                    // just closes the dialog.
                    ses.hub.clearServer();
                    ses.lastError = "";
                    fill();
                    act.refreshStatus();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void help() {
        TextView t = Ui.text(act, str(R.string.help_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(act, 20), Ui.dp(act, 12), Ui.dp(act, 20), Ui.dp(act, 12));
        // Wrapping the text in a scroll view lets long help text scroll inside the dialog.
        ScrollView sv = new ScrollView(act);
        sv.addView(t);
        new AlertDialog.Builder(act)
                .setTitle(R.string.help)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
