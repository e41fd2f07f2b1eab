package app.cylazo;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.function.Consumer;

/**
 * One tab's screen.  The shell asks each screen for its title and a view.
 * A screen builds once; onShow when it gains the front, onHide when it leaves.
 */
abstract class Screen {

    final MainActivity act;
    final Session ses;
    /**
     * Set from build(), which runs once per screen.
     */
    View view;

    Screen(MainActivity act) {
        this.act = act;
        // Taken from the activity at construction, so act.ses must already be set when any Screen
        // is created.
        this.ses = act.ses;
    }

    /** The header title. */
    abstract String title();

    /** Build and bind the view (once). */
    abstract View build();

    /** Whether this screen shows the settings entry. */
    boolean hasSettings() { return true; }

    void onShow() {}

    void onHide() {}

    /** Back-key hook: true when the screen consumed it. */
    boolean onBack() { return false; }

    /** Sync changed these book records (rids) while the book is open. */
    void onRemote(Set<String> changed) {}

    /** While programmatic writes run, so they are not saved as edits. */
    boolean loading;

    /** Hands each change the user makes in e to then. */
    void watch(final EditText e, final Consumer<String> then) {
        e.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!loading) then.accept(s.toString());
                    }
                });
    }

    /** A screen-local string. */
    String str(int res, Object... args) { return act.getString(res, args); }
}
