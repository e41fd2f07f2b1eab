package app.cylazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The update check. The feed (Cfg's update_feed) is a small JSON document: version_name,
 * version_code and url, the download link. It is read off the main thread.
 */
final class UpdateCheck {
    private UpdateCheck() {}

    /** The notification's small icon; UpdateReceiver sets it. */
    static int SMALL_ICON;

    static final String CHANNEL = "updates";

    static String label(Context c) {
        return "Check for updates";
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** "Version 1.0 (1)", the installed version, or "" when it can't be read. */
    static String versionLine(Context c) {
        PackageInfo p = info(c);
        return p == null ? "" : "Version " + p.versionName + " (" + p.getLongVersionCode() + ")";
    }

    /** From Settings: a newer version offers its link; otherwise a toast tells the outcome. */
    static void manual(Activity a) { check(a, false); }

    /** From About: the installed version and the outcome, in a dialog. */
    static void status(Activity a) { check(a, true); }

    private static void check(Activity a, boolean always) {
        String feed = Cfg.updateFeed();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, Object> f = fetch(feed);
            main.post(() -> show(a, f, always));
        }).start();
    }

    /** The feed, or null when it is not set, can't be reached or names no version. */
    static Map<String, Object> fetch(String feed) {
        if (feed.isEmpty()) return null;
        try {
            URLConnection u = new java.net.URL(feed).openConnection();
            u.setConnectTimeout(10_000);
            u.setReadTimeout(20_000);
            try (InputStream in = u.getInputStream()) {
                Map<String, Object> m = Json.parseMap(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return Json.num(m, "version_code", 0) > 0 ? m : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void show(Activity a, Map<String, Object> f, boolean always) {
        if (a.isFinishing()) return;
        PackageInfo p = info(a);
        long installed = p == null ? 0 : p.getLongVersionCode();
        String msg;
        String url = "";
        if (f == null) {
            msg = "The update feed could not be reached.";
        } else if (Json.num(f, "version_code", 0) > installed) {
            msg = "Version " + Json.str(f, "version_name", "") + " is available.";
            url = Json.str(f, "url", "");
        } else {
            msg = "You have the newest version.";
        }
        if (url.isEmpty() && !always) {
            Ui.toast(a, msg);
            return;
        }
        AlertDialog.Builder d = new AlertDialog.Builder(a).setTitle(label(a))
                .setMessage(always ? versionLine(a) + "\n\n" + msg : msg)
                .setNegativeButton(R.string.close, null);
        final String link = url;
        if (!link.isEmpty()) d.setPositiveButton("Download", (x, w) -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Ui.toast(a, link);
            }
        });
        d.show();
    }

    /** After an update replaced the app: a notification naming the new version. */
    static void afterReplaced(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name) + " was updated")
                .setContentText(versionLine(c))
                .setAutoCancel(true);
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (open != null) n.setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE));
        nm.notify(1, n.build());
    }
}
