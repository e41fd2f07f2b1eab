package app.cylazo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finding, clicking and typing into the views the screens build, and waiting for the main looper. */
final class UiTestKit {
    private UiTestKit() {}

    /** The first shown TextView below root whose text is exactly text. */
    static TextView find(View root, String text) {
        return find(root, t -> text.equals(t.getText().toString()));
    }

    private static TextView find(View root, java.util.function.Predicate<TextView> is) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && is.test((TextView) root)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), is);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The shown field whose hint is hint. */
    static EditText edit(View root, String hint) {
        TextView t = find(root, v -> v instanceof EditText && v.getHint() != null && hint.equals(v.getHint().toString()));
        assertNotNull("no field " + hint, t);
        return (EditText) t;
    }

    static TextView need(View root, String text) {
        TextView t = find(root, text);
        assertNotNull("no view shows " + text, t);
        return t;
    }

    /** Clicks the view showing text, or its nearest clickable parent (a card). */
    static void click(View root, String text) {
        View v = need(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void longClick(View root, String text) {
        View v = need(root, text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    static void type(View root, String hint, String text) {
        edit(root, hint).setText(text);
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until done holds (work on other threads posts back to it). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
