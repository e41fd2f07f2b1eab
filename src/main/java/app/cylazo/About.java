/*
 * Builds and shows the About dialog entirely in code, with no layout file. show() stacks labels,
 * links, separators and a box of donation buttons into one vertical column, wraps it in a
 * ScrollView and puts that into an AlertDialog. The static helpers create each styled view, and
 * t() picks the visible texts by the device language. Pay, License and UpdateCheck are called only
 * from click handlers, so nothing outside this class runs until the user taps.
 */
package app.cylazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** The About panel and the donation buttons. */
public final class About {
    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private About() {}

    // Donation links, opened in whatever app handles them.
    private static final String REVOLUT_URL = "https://revolut.me/nilshagen";
    private static final String PAYPAL_URL = "https://paypal.me/nilshagen";
    private static final String WISE_URL = "https://wise.com/pay/me/nilshagen";


    // The manual, opened in the browser.
    private static final String DOC_URL = "https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing";
    // Panel texts per language: English, Swedish, Russian.
    private static final String[][] TEXT = {
            { "Created by  Nils \"Birch\" Hagen",
              "View documentation",
              "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
              "Close",
              "No app can open the link.",
              "Swish is not installed on this phone.",
              "Vipps is not installed on this phone.",
              "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
              "Terms of use (full text)",
              "Check for updates",
              "Could not open the app." },
            { "Skapad av  Nils \"Birch\" Hagen",
              "Visa dokumentation",
              "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
              "St\u00e4ng",
              "Ingen app kan \u00f6ppna l\u00e4nken.",
              "Swish \u00e4r inte installerat p\u00e5 den h\u00e4r telefonen.",
              "Vipps \u00e4r inte installerat p\u00e5 den h\u00e4r telefonen.",
              "Vipps \u00f6ppnades. Klistra in numret som mottagare (h\u00e5ll l\u00e4nge i nummerf\u00e4ltet > Klistra in).",
              "Anv\u00e4ndarvillkor (hela texten)",
              "S\u00f6k efter uppdateringar",
              "Kunde inte \u00f6ppna appen." },
            { "\u0410\u0432\u0442\u043e\u0440:  Nils \"Birch\" Hagen",
              "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u044e",
              "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
              "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
              "\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f \u0441\u0441\u044b\u043b\u043a\u0438.",
              "Swish \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.",
              "Vipps \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.",
              "Vipps \u043e\u0442\u043a\u0440\u044b\u0442. \u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u043a\u0430\u043a \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f (\u0434\u043e\u043b\u0433\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u0432 \u043f\u043e\u043b\u0435 \u043d\u043e\u043c\u0435\u0440\u0430 > \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c).",
              "\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f (\u043f\u043e\u043b\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442)",
              "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
              "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435." }
    };

    /**
     * The row is chosen from the device language on every call: "sv" gives row 1, "ru" gives row
     * 2, and any other language gives row 0. On a Swedish device, t(3) returns row 1, entry 3, the
     * close label. Each index is used against every row, so all rows must keep the same eleven
     * entries in the same order.
     */
    private static String t(int i) {
        String l = Locale.getDefault().getLanguage();
        return TEXT["sv".equals(l) ? 1 : "ru".equals(l) ? 2 : 0][i];
    }

    /**
     * Converts dp to whole pixels by scaling with the screen density and rounding. At density
     * 2.75, 44dp becomes round(121.0) = 121 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity a, CharSequence text, float sp, int color, boolean bold, boolean italic) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        // Maps the two flags to one of the four Typeface styles. Passing the view's current
        // typeface keeps its font family and changes only the style.
        int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        v.setTypeface(v.getTypeface(), style);
        return v;
    }

    /**
     * Builds an underlined, accent-coloured label that opens the URL with ACTION_VIEW. When no
     * installed app can handle the URL, startActivity throws ActivityNotFoundException, and the
     * handler shows the t(4) toast instead of letting the panel crash.
     */
    private static TextView link(final Activity a, String text, final String url) {
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Touch target: at least ~44dp high, so it is actually possible to hit
        // with a finger - the text is only this tall otherwise.
        v.setMinHeight(dp(a, 44));
        // Horizontal padding widens the tap area beyond the text, just as the minimum height
        // extends it vertically.
        v.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, t(4), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    /** A link that does something else than open a URL, but looks like the others. */
    private static TextView action(final Activity a, String text, final Runnable what) {
        // Uses the same styling, size and touch target as link(), so both kinds look alike in the
        // panel. The only difference is that a click runs the given Runnable on the UI thread.
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.setMinHeight(dp(a, 44));
        v.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                what.run();
            }
        });
        return v;
    }

    /**
     * A horizontal rule one dp high, inset 20dp on each side. Math.max keeps it at least 1 px tall
     * when rounding would give 0, which happens at densities below 0.5.
     */
    private static View separator(Activity a, int topDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topDp), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Gives a child the full column width with 16dp side margins; only the top and bottom margins
     * vary per call.
     */
    private static LinearLayout.LayoutParams margin(Activity a, int topDp, int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, topDp), dp(a, 16), dp(a, bottomDp));
        return lp;
    }

    /** Panel colours. */
    private static final int BG = Color.parseColor("#1E1E2E");
    /**
     * These constants are set when the class is initialised, before any method can run, so it does
     * not matter that they are declared after the helpers that use them.
     */
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP = Color.parseColor("#3A3A4E");
    private static final int BOX = Color.parseColor("#252535");

    /** Shows the About panel. Texts come from TEXT by the device language; the
     *  terms of use are English only. */
    public static void show(final Activity a, String emoji, final String name, String version, String tagline) {
        // Children appear on screen in the order they are added to this column, top to bottom.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Dark background with rounded corners.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(a, 16));
        col.setBackground(bg);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        TextView e = label(a, emoji, 40, ACCENT, false, false);
        col.addView(e, margin(a, 4, 0));
        TextView n = label(a, name, 24, ACCENT, true, false);
        col.addView(n, margin(a, 0, 0));
        // When version is empty the line shows only the tagline; otherwise the version goes on a
        // second line below it.
        TextView tag = label(a, version.isEmpty() ? tagline : tagline + "\n" + version, 13, DIM, false, true);
        col.addView(tag, margin(a, 2, 12));

        col.addView(separator(a, 0));

        TextView intro = label(a, t(0), 15, FG, true, false);
        col.addView(intro, margin(a, 14, 0));

        col.addView(link(a, "\ud83d\udcc4  " + t(1), DOC_URL), margin(a, 6, 2));

        col.addView(separator(a, 10));

        // The name fills the %s in t(2). Locale.US is passed so the formatting does not depend on
        // the device's locale settings.
        TextView gift = label(a, "\u2615  " + String.format(Locale.US, t(2), name), 13, DIM, false, true);
        col.addView(gift, margin(a, 12, 6));

        // The donation links, in a box of their own.
        LinearLayout gifts = new LinearLayout(a);
        gifts.setOrientation(LinearLayout.VERTICAL);
        gifts.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(BOX);
        gb.setCornerRadius(dp(a, 10));
        gifts.setBackground(gb);
        gifts.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // A button for each of the two app-based payment methods is added only when Pay reports
        // that method available. The three web links below are always added.
        if (Pay.swishAvailable()) {
            gifts.addView(action(a, "Swish", new Runnable() {
                public void run() {
                    // The result code is read as follows: 0 means the app opened and nothing is
                    // shown, 1 shows the t(5) "not installed" message, and any other value shows
                    // the t(10) failure message.
                    int r = Pay.openSwish(a, name);
                    // 1: Swish is not installed; any other non-zero: it could not be opened.
                    if (r != 0) {
                        Toast.makeText(a, t(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
                    }
                }
            }));
        }
        if (Pay.vippsAvailable()) {
            gifts.addView(action(a, "Vipps", new Runnable() {
                public void run() {
                    // Unlike the other app button, every outcome here shows a long toast. Code 0
                    // gives the t(7) paste instructions, code 1 gives t(6), and any other code
                    // gives t(10).
                    int r = Pay.openVipps(a);
                    // 0: Vipps opened, so tell the user where to paste the number.
                    Toast.makeText(a, t(r == 0 ? 7 : r == 1 ? 6 : 10), Toast.LENGTH_LONG).show();
                }
            }));
        }
        gifts.addView(link(a, "Revolut", REVOLUT_URL));
        gifts.addView(link(a, "PayPal", PAYPAL_URL));
        gifts.addView(link(a, "Wise", WISE_URL));

        // The box has no top margin because the gift text above already has a 6dp bottom margin.
        col.addView(gifts, margin(a, 0, 8));

        col.addView(separator(a, 6));

        // The terms of use, with the contact address for a commercial license.
        col.addView(label(a, String.format(Locale.US, TERMS, a.getString(R.string.contact_email)), 11, DIM, false, false),
                margin(a, 10, 0));

        // The full terms and the update check.
        col.addView(action(a, t(8), new Runnable() {
            // Opens the full terms through License, with this activity as its context.
            public void run() { License.show(a); }
        }), margin(a, 2, 0));
        col.addView(action(a, t(9), new Runnable() {
            // Runs the update check through UpdateCheck, with this activity as its context.
            public void run() { UpdateCheck.status(a); }
        }), margin(a, 0, 8));

        // ScrollView, so that the panel can scroll on a small screen.
        ScrollView sc = new ScrollView(a);
        // Only the column goes into the ScrollView, which can hold just one direct child. Views
        // added to the column later still appear inside it.
        sc.addView(col);
        // create() builds the dialog without showing it. That lets the window background be
        // changed first, and it gives the close listener a final reference to capture.
        final AlertDialog dialog = new AlertDialog.Builder(a).setView(sc).create();
        // A close button of its own, drawn as a rounded label.
        TextView close = label(a, t(3), 15, FG, true, false);
        // The 44dp minimum height and 120dp minimum width keep the button easy to hit even with a
        // short label.
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(SEP);
        cb.setCornerRadius(dp(a, 10));
        close.setBackground(cb);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { dialog.dismiss(); }
        });
        // Centred at the bottom of the panel.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER_HORIZONTAL;
        clp.topMargin = dp(a, 4);
        // The close button is added after the dialog exists because its listener needs the dialog.
        // Since the column is already inside the dialog's view, it still appears at the bottom.
        col.addView(close, clp);

        // Transparent window background, so the panel's rounded corners show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Showing the dialog last ensures the transparent background and the full column are in
        // place before it first appears.
        dialog.show();
    }

    /**
     * Holds one %s, which show() fills with the contact_email string resource. Unlike TEXT, it has
     * no per-language rows, so it appears in English on every device.
     */
    private static final String TERMS = "This software is provided free of charge for personal, non-commercial use only. "
            + "Commercial use \u2014 including use within a business, resale, or bundling with a paid product \u2014 "
            + "requires a separate license. Contact %s to purchase a commercial license.";

}
