/*
 * Drives Settings, About, help, text size and UpdateCheck under Robolectric, each test starting on
 * the settings screen opened from the list's set_up_sync button. The update feed and payment
 * numbers are set through system properties named "cylazo." plus a key; feed writes a JSON feed to
 * a temporary file and points cylazo.update_feed at its file URI, and clearSettings removes all
 * three after each test so none leaks into the next. The update check fetches on a background
 * thread and posts its outcome to the main thread, so tests poll with await for the dialog or
 * toast.
 */
package app.cylazo;

import static app.cylazo.UiTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, About, the terms of use and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity act;
    private Session ses;
    private View root;

    @Before
    public void openSettings() throws Exception {
        ses = Session.forTest(RuntimeEnvironment.getApplication(), tmp.newFolder());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getWindow().getDecorView();
        click(root, s(R.string.set_up_sync));
    }

    @After
    public void clearSettings() {
        for (String k : new String[]{"update_feed", "swish", "vipps"}) System.clearProperty("cylazo." + k);
    }

    private String s(int res, Object... args) { return act.getString(res, args); }

    private void feed(long code) throws Exception {
        // Writes version_name "1." plus the code, version_code as given and a fixed url, so
        // feed(2) names "1.2"; the installed version code is 1, so 2 counts as newer and 1 does
        // not.
        File f = tmp.newFile();
        Files.write(f.toPath(), ("{\"version_name\": \"1." + code + "\", \"version_code\": " + code
                + ", \"url\": \"https://cylazo.app/get.apk\"}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("cylazo.update_feed", f.toURI().toString());
    }

    private AlertDialog awaitDialog(String text) {
        // Waits until a dialog shows with the text in its message, since it appears only after the
        // fetch finishes.
        await(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getMessage()).contains(text));
        return dialog();
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String started() {
        // Reads the data of the next started intent; getNextStartedActivity also takes it off
        // Robolectric's queue.
        return shadowOf(act).getNextStartedActivity().getDataString();
    }

    @Test
    public void updateCheckOffersANewerVersionAndSaysUpToDateOrUnreachable() throws Exception {
        feed(2);
        click(root, UpdateCheck.label(act));
        // Code 2 beats the installed 1, so the dialog offers Download, whose click starts a view
        // intent for the feed's url.
        awaitDialog("Version 1.2 is available.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://cylazo.app/get.apk", started());
        feed(1);
        click(root, UpdateCheck.label(act));
        // Code 1 equals the installed one, so from Settings the outcome is only a toast.
        awaitToast("You have the newest version.");
        // A file URI to a missing file fails to open, so fetch returns null and the toast says the
        // feed could not be reached.
        System.setProperty("cylazo.update_feed", new File(tmp.getRoot(), "missing.json").toURI().toString());
        click(root, UpdateCheck.label(act));
        awaitToast("The update feed could not be reached.");
    }

    @Test
    public void packageReplacedPostsANotificationNamingTheVersion() {
        // The package-replaced broadcast must end in exactly one notification using ic_notify as
        // its icon and the version line as its text.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("app.cylazo"));
        idle();
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals(UpdateCheck.versionLine(act), n.extras.getString(Notification.EXTRA_TEXT));
        // The installed app is version name 1.0, version code 1.
        assertEquals("Version 1.0 (1)", UpdateCheck.versionLine(act));
    }

    @Test
    public void aboutShowsVersionLinksPayTermsAndChecksForUpdates() throws Exception {
        System.setProperty("cylazo.swish", "070-123 45 67");
        System.setProperty("cylazo.vipps", "12345");          // too short: no button
        click(root, s(R.string.about));
        View panel = shadowOf(dialog()).getView();
        // About shows the tagline with the version line below it.
        need(panel, s(R.string.about_tagline) + "\n" + UpdateCheck.versionLine(act));
        assertNull(find(panel, "Vipps"));
        click(panel, "Revolut");
        assertTrue(started().startsWith("https://revolut.me/"));
        click(panel, "Swish");
        // Without the Swish app installed, its button toasts instead of starting anything.
        assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        click(panel, "Terms of use (full text)");
        // The terms dialog's first child holds the text, with the {CONTACT} placeholder replaced
        // by the contact_email string.
        String terms = ((TextView) ((android.view.ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).getText().toString();
        assertTrue(terms.contains(s(R.string.contact_email)));
        assertFalse(terms.contains("{CONTACT}"));
        feed(2);
        click(panel, "Check for updates");
        // From About the check passes always as true, so the dialog shows the version line, a
        // blank line and then the outcome.
        awaitDialog(UpdateCheck.versionLine(act) + "\n\nVersion 1.2 is available.");
    }

    @Test
    public void aboutHidesBothPayButtonsWithoutNumbers() {
        click(root, s(R.string.about));
        View panel = shadowOf(dialog()).getView();
        // With no Swish or Vipps numbers set both buttons are hidden while Wise stays.
        need(panel, "Wise");
        assertNull(find(panel, "Swish"));
        assertNull(find(panel, "Vipps"));
    }

    @Test
    public void helpOpensAndTextSizeChangesTheEditors() throws Exception {
        click(root, s(R.string.help));
        need(shadowOf(dialog()).getView(), s(R.string.help_text));
        click(root, s(R.string.size_large));
        // size_large sets the session's text size to 20.
        assertEquals(20, ses.textSize());
        ses.createBook("Sized");
        act.onBackPressed();
        idle();
        act.onSync(new BookSync.Report(), null);        // refills the list
        click(root, "Sized");
        click(root, "1. Chapter 1");
        // The size is in sp, so the editor's pixel size is 20 times scaledDensity, allowed to
        // differ by 0.5.
        float px = 20 * act.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(px, edit(root, s(R.string.text_hint)).getTextSize(), 0.5f);
    }
}
