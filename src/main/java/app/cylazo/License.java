/*
 * Reads the bundled LICENSE.txt asset as UTF-8, puts the contact string in place of {CONTACT}, and
 * shows the result in a scrolling dark dialog.
 */
package app.cylazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The terms of use, loaded from the bundled LICENSE.txt asset. */
final class License {

    private License() {
    }

    /** The licence text ({CONTACT} filled in), or "" when the file is missing. */
    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            return "";
        }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20 dp in pixels: at density 2.0 that is 40 px at the sides and 20 px above and below.
        int pad = Math.round(a.getResources().getDisplayMetrics().density * 20);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
