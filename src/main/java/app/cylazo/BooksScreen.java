package app.cylazo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Set;

/** The first screen: the books here, the server's books not yet here, and a new book. */
final class BooksScreen extends Screen {
    private LinearLayout list;

    BooksScreen(MainActivity act) { super(act); }

    @Override String title() { return str(R.string.app_title); }

    @Override View build() {
        ScrollView sv = new ScrollView(act);
        list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(act, 12), Ui.dp(act, 4), Ui.dp(act, 12), Ui.dp(act, 24));
        sv.addView(list);
        return sv;
    }

    @Override void onShow() { fill(); }

    /** A round may have changed the counts or the server's list. */
    @Override void onRemote(Set<String> changed) { fill(); }

    private void fill() {
        list.removeAllViews();
        List<Session.Info> books = ses.localBooks();
        if (books.isEmpty()) list.addView(Ui.text(act, str(R.string.books_empty), 14, Ui.DIM, false));
        for (Session.Info i : books) {
            String sub = str(R.string.book_sub, i.chapters, i.words, i.notes)
                    + (i.shared ? " · " + str(R.string.shared) : "");
            LinearLayout card = Ui.card(act, i.title, sub, Ui.TEXT, v -> open(i.folder));
            card.setOnLongClickListener(v -> { bookMenu(i); return true; });
            list.addView(card);
        }
        list.addView(Ui.button(act, "+ " + str(R.string.new_book), Ui.ACCENT, Ui.BG, v -> newBook()),
                Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));

        if (ses.hub.configured()) {
            List<String[]> server = ses.hub.available();
            if (!server.isEmpty()) list.addView(Ui.label(act, str(R.string.on_server)));
            for (String[] b : server) {
                LinearLayout row = Ui.card(act, b[1], null, Ui.TEXT, null);
                TextView get = Ui.button(act, str(R.string.get), Ui.BTN, Ui.TEXT, null);
                get.setOnClickListener(v -> {
                    get.setText(str(R.string.getting));
                    ses.download(b[0], (folder, err) -> {
                        if (err != null) Ui.toast(act, act.errText(err));
                        fill();
                    });
                });
                row.addView(get, Ui.lpMargin(act, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
                list.addView(row);
            }
        } else {
            list.addView(Ui.text(act, str(R.string.hint_setup), 13, Ui.DIM, false),
                    Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 16, 0, 0));
            list.addView(Ui.button(act, str(R.string.set_up_sync), Ui.BTN, Ui.TEXT,
                    v -> act.push(new SettingsScreen(act))),
                    Ui.lpMargin(act, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        }
    }

    private void open(File folder) {
        try {
            ses.openBook(folder);
        } catch (Exception e) {
            Ui.toast(act, str(R.string.err_open));
            return;
        }
        act.push(new BookScreen(act));
    }

    private void newBook() {
        EditText titleEdit = Ui.edit(act, str(R.string.book_title_hint), false, 17);
        new AlertDialog.Builder(act).setTitle(R.string.new_book).setView(titleEdit)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String t = titleEdit.getText().toString().trim();
                    // A blank title makes no book.
                    if (t.isEmpty()) return;
                    try {
                        open(ses.createBook(t).folder);
                    } catch (Exception e) {
                        Ui.toast(act, act.errText("save"));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void bookMenu(Session.Info i) {
        String[] items = {str(R.string.remove_book), str(i.shared ? R.string.stop_sharing : R.string.share_book)};
        new AlertDialog.Builder(act).setTitle(i.title).setItems(items, (d, which) -> {
            if (which == 0) {
                new AlertDialog.Builder(act).setMessage(str(R.string.remove_ask, i.title))
                        .setPositiveButton(R.string.remove_book, (dd, ww) -> {
                            try {
                                ses.removeBook(i.folder);
                            } catch (Exception e) {
                                Ui.toast(act, act.errText("save"));
                            }
                            fill();
                        }).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            if (i.shared) {
                ses.hub.unshare(i.folder);
            } else {
                try {
                    ses.hub.share(i.folder);
                } catch (Exception e) {
                    Ui.toast(act, act.errText("save"));
                }
                // The next round offers the book to the server.
                if (ses.hub.configured() && ses.hub.auto()) ses.kickSync();
            }
            fill();
            act.refreshStatus();
        }).show();
    }
}
