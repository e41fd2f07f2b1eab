package app.cylazo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Open the installed Swish or Vipps/MobilePay app. */
final class Pay {
    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";

    /**
     * Checked in this order; the first installed package is used.
     */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    /** Digits starting with 46, or "". */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        // Keeps digits only. "0046…" drops the two zeros, and a single leading 0 becomes 46. For
        // example, "070-123 45 67" becomes "0701234567" and then "46701234567", while "+46 70…" is
        // already "4670…".
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        }
        String s = d.toString();
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Accepts 46 followed by 8 to 10 digits, that is 10 to 12 digits in total; anything else
        // gives "".
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** "+" and the digits of swishNumber, or "". */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw); // same digit rules
        return n.isEmpty() ? "" : "+" + n;
    }

    /** letters digits space . , - _ ! ? : ( ), trimmed, at most 50. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The limit is checked before each append, so at most 50 allowed characters are kept;
        // dropped characters do not count. Trimming afterwards can shorten the result further.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The number is digits only, so only the message needs URI encoding; msg is left out when
        // empty.
        return "https://app.swish.nu/1/p/sw/?sw="
                + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Builds JSON by hand with payee and message marked non-editable; the whole object is then
        // URI-encoded as the data parameter.
        String json =
                "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                        + (msg.isEmpty()
                                ? ""
                                : ",\"message\":{\"value\":\""
                                        + msg.replace("\\", "").replace("\"", "")
                                        + "\",\"editable\":false}")
                        + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** Returns 0 when opened, 1 when Swish is not installed, 2 on failure. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // An invalid configured number returns 2 before installation is checked.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // Try the https link first, then the swish:// data scheme.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String u : tries) {
            try {
                // setPackage restricts the view intent to the Swish app, so no other handler of
                // the link is chosen.
                a.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try the next form
            }
        }
        return 2;
    }

    /**
     * Copies the number (flagged sensitive) and launches the app.
     * Returns 0 when opened, 1 when no app is installed, 2 on failure.
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) {
                pkg = p;
                break;
            }
        }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // An installed package with no launcher activity counts as a failure.
        if (launch == null) return 2;
        // The number is copied before the launch, so it is on the clipboard even if startActivity
        // fails.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm =
                (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive flag exists only from API 33 (TIRAMISU); on earlier versions the clip is
        // copied without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
