/*
 * Runs the phone's Session and MainActivity against a SyncStub server over HTTP, with a second Hub
 * in its own temporary folder acting as the PC; servers() builds both before each test and stop()
 * shuts the stub down after it. Sync rounds run off the main thread while ses.busy is set, so
 * awaitRound polls until it clears, and pcCopy makes the PC sync and load the book afresh before
 * each comparison. The tests cover pairing codes, two-way exchange with a conflict note, debounced
 * and on-pause rounds, fetching server books, a wrong key, manual mode and disconnecting.
 */
package app.cylazo;

import static app.cylazo.UiTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sync setup, sync rounds and downloads through the app's own code against the stub sync server over HTTP; the PC is a second Hub. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Stub and both hubs share this key; a different one makes the server refuse with err_key.
     */
    private static final String KEY = "test-sync-key";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SyncStub stub;
    private Session ses;
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private View root;
    private Hub pc;

    @Before
    public void servers() throws Exception {
        stub = new SyncStub(0, KEY);
        ses = Session.forTest(RuntimeEnvironment.getApplication(), tmp.newFolder("phone"));
        File home = tmp.newFolder("pc");
        // The PC hub keeps its config, books and backups under "pc", so the two devices share
        // nothing but the server.
        pc = new Hub(new File(home, "pc_sync.json"), new File(home, "books"), new File(home, "backups"), "PC");
        pc.booksRoot.mkdirs();
        pc.setServer(stub.url(), KEY);
    }

    @After
    public void stop() {
        stub.stop();
    }

    private void launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        root = act.getWindow().getDecorView();
    }

    private String s(int res, Object... args) { return act.getString(res, args); }

    private void awaitRound() {
        // Only waits for a round already under way; when ses.busy is false it returns at once.
        await(() -> !ses.busy);
    }

    /** The book as the PC fetches it now. */
    private Book pcCopy(String bid) throws Exception {
        // The PC first runs a round with no open book, then downloads the book by id and loads it.
        pc.syncNow(null, null);
        return Book.load(pc.download(bid));
    }

    @Test
    public void pairedDevicesExchangeBothWaysAndSameWordsLeaveAConflictNote() throws Exception {
        ses.createBook("Novel");
        launch();
        click(root, s(R.string.set_up_sync));
        // A malformed code gives code_bad; a code made for app "otherapp" gives code_other_app and
        // leaves the hub unconfigured; the stub's own code is accepted and starts a round.
        type(root, s(R.string.set_code_hint), "ISSUSYNC1:not-a-code");
        click(root, s(R.string.use_code));
        assertEquals(s(R.string.code_bad), ShadowToast.getTextOfLatestToast());
        type(root, s(R.string.set_code_hint), Pairing.make(stub.url(), KEY, "otherapp"));
        click(root, s(R.string.use_code));
        assertEquals(s(R.string.code_other_app), ShadowToast.getTextOfLatestToast());
        assertFalse(ses.hub.configured());
        type(root, s(R.string.set_code_hint), stub.code());
        click(root, s(R.string.use_code));
        assertEquals(s(R.string.code_ok), ShadowToast.getTextOfLatestToast());
        awaitRound();
        // With no book open the status after pairing is st_nobook.
        need(root, s(R.string.st_nobook));
        act.onBackPressed();
        idle();

        longClick(root, "Novel");
        shadowOf(dialog()).clickOnItem(1);              // share: a round follows the debounce
        // Sharing asks for a round that starts after DEBOUNCE_MS; waiting 100 ms more makes sure
        // it began before awaitRound.
        idleFor(Session.DEBOUNCE_MS + 100);
        awaitRound();
        need(root, s(R.string.st_ok));
        String bid = ses.hub.bidOfFolder(new File(ses.booksRoot, "Novel"));

        // The PC fetches the book, writes chapter 1 and adds a note.
        Book pcBook = pcCopy(bid);
        File pcFolder = pcBook.folder;
        pcBook.chapter(1).put("text", "PC words");
        pcBook.addNote(1, "Note", "From the PC");
        pcBook.save();
        // Passing the open folder and book makes the PC's round send its edit and note.
        pc.syncNow(pcFolder, pcBook);

        click(root, "Novel");
        ses.syncNow();
        awaitRound();
        assertEquals("PC words", ses.book.chapter(1).get("text"));
        // The notes tab of the open book screen now counts the PC's note.
        need(root, s(R.string.tab_notes) + " 1/1");     // the open screen took the change

        // Both change the same words of chapter 1; the PC's round comes first.
        click(root, "1. Chapter 1");
        type(root, s(R.string.text_hint), "Phone version of the words");
        // The wait lets the phone's text reach its book before the PC's change arrives.
        idleFor(500);
        pcBook = Book.load(pcFolder);
        pcBook.chapter(1).put("text", "PC version of the words");
        pcBook.save();
        pc.syncNow(pcFolder, pcBook);
        pcBook.save();
        ses.hub.backups.mkdirs();                       // another book's twelve copies
        // Twelve copies of another book "Novel-2" lie in the backups folder before the round; 13
        // files afterwards means Novel's round added one copy and left all twelve.
        for (int i = 10; i < 22; i++) new File(ses.hub.backups, "Novel-2-20250101-0000" + i + ".json").createNewFile();
        ses.syncNow();
        awaitRound();
        // The PC's round came first, so its text wins in the open editor, one conflict is toasted,
        // and the phone's words are kept in a note of kind "Conflict".
        assertEquals(s(R.string.toast_conflicts, 1), ShadowToast.getTextOfLatestToast());
        assertEquals("PC version of the words", edit(root, s(R.string.text_hint)).getText().toString());
        Map<String, Object> note = null;
        for (Object o : ses.book.notes()) if ("Conflict".equals(Json.asMap(o).get("kind"))) note = Json.asMap(o);
        assertNotNull(note);
        assertTrue((String) note.get("text"), ((String) note.get("text")).contains("Phone version of the"));
        File[] backups = new File(ses.hub.backups.getPath()).listFiles();
        assertEquals("Novel's copy, and Novel-2's all stay", 13, backups.length);

        // The note reaches the PC.
        pcBook = Book.load(pcFolder);
        // The PC's next round brings the conflict note back to its copy.
        pc.syncNow(pcFolder, pcBook);
        boolean found = false;
        for (Object o : pcBook.notes()) found |= "Conflict".equals(Json.asMap(o).get("kind"));
        assertTrue(found);
    }

    @Test
    public void roundsRunAfterEditsAndOnLeavingTheApp() throws Exception {
        ses.createBook("Diary");
        ses.hub.setServer(stub.url(), KEY);
        // Server and sharing are set through the hub before launch, so no pairing screen is
        // needed.
        String bid = ses.hub.share(new File(ses.booksRoot, "Diary"));
        launch();
        click(root, "Diary");
        click(root, "1. Chapter 1");
        type(root, s(R.string.text_hint), "First lines");
        idleFor(500);
        // Once the text is saved the status reads st_waiting until the debounce ends.
        need(root, s(R.string.st_waiting));
        idleFor(Session.DEBOUNCE_MS);
        awaitRound();
        assertEquals("First lines", pcCopy(bid).chapter(1).get("text"));

        edit(root, s(R.string.text_hint)).setText("First lines, then more");
        ctl.pause();                                    // leaving the app flushes and syncs at once
        awaitRound();
        assertEquals("First lines, then more", pcCopy(bid).chapter(1).get("text"));
    }

    @Test
    public void serverBooksAreListedAndFetchedWithGet() throws Exception {
        // A book made and shared only on the PC must show on the phone as on_server after the
        // phone's round.
        Book b = Book.create(new File(pc.booksRoot, "Atlas"), "Atlas", "", "en");
        b.addNote(0, "Idea", "Maps");
        b.save();
        pc.share(b.folder);
        pc.syncNow(null, null);
        ses.hub.setServer(stub.url(), KEY);
        ses.syncNow();
        launch();
        awaitRound();
        need(root, s(R.string.on_server));
        idleFor(2_100);                                 // past the first tick, which finds no book
        click(root, s(R.string.get));
        need(root, s(R.string.getting));
        ses.syncNow();                                  // asked for during the download
        awaitRound();
        idle();
        // The third book_sub number goes from 1 to 2 when the PC adds a second note, so it follows
        // the note count.
        need(root, s(R.string.book_sub, 1, 0, 1) + " · " + s(R.string.shared));
        assertNull(find(root, s(R.string.on_server)));
        b.addNote(0, "Idea", "Rivers");
        b.save();
        pc.syncNow(b.folder, b);
        idleFor(Session.DEBOUNCE_MS + 100);             // the round asked for runs after the download
        awaitRound();
        need(root, s(R.string.book_sub, 1, 0, 2) + " · " + s(R.string.shared));

        // An id the server does not have is put into the hub's server books; Get on it ends with
        // the err_gone toast.
        ses.hub.serverBooks().put("gone1234", "Ghost");
        act.onSync(new BookSync.Report(), null);        // a round's end refills the list
        click(root, s(R.string.get));
        awaitRound();
        assertEquals(s(R.string.err_gone), ShadowToast.getTextOfLatestToast());

        // After a round against an empty server, the old server's books are no longer offered.
        SyncStub other = new SyncStub(0, KEY);          // a different, empty server
        ses.hub.setServer(other.url(), KEY);
        ses.syncNow();
        awaitRound();
        other.stop();
        assertNull("the old server's books are not offered", find(root, s(R.string.on_server)));
    }

    @Test
    public void wrongKeyShowsErrKeyAutoOffWaitsAndDisconnectForgets() throws Exception {
        ses.createBook("Notes");
        // A wrong key with one shared book makes the manual round end in err_key.
        ses.hub.setServer(stub.url(), "wrong-key-1");
        ses.hub.share(new File(ses.booksRoot, "Notes"));
        launch();
        act.push(new SettingsScreen(act));
        need(root, s(R.string.sync_now)).performClick();
        assertEquals(s(R.string.st_busy), act.statusText());   // until the round's end is run here
        awaitRound();
        assertEquals(s(R.string.st_error, s(R.string.err_key)), act.statusText());
        // Settings shows the error with the count of shared books below it.
        need(root, s(R.string.st_error, s(R.string.err_key)) + "\n" + s(R.string.set_books_shared, 1));

        ses.hub.setServer(stub.url(), KEY);
        // With the right key restored and the error cleared, turning automatic sync off is all
        // that stops rounds.
        ses.lastError = "";
        click(root, s(R.string.off));
        assertFalse(ses.hub.auto());
        act.onBackPressed();
        idle();
        click(root, "Notes");
        click(root, "1. Chapter 1");
        type(root, s(R.string.chapter_title_hint), "Start");
        // With automatic sync off an edit shows st_manual, and no round starts after the debounce.
        assertEquals(s(R.string.st_manual), act.statusText());
        idleFor(Session.DEBOUNCE_MS + 100);
        assertFalse("no round with automatic sync off", ses.busy);

        act.push(new SettingsScreen(act));
        // Disconnecting asks first, then forgets the server: the hub is unconfigured, the status
        // is st_none and the code field is back.
        click(root, s(R.string.disconnect));
        assertEquals(s(R.string.disconnect_ask), shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ses.hub.configured());
        need(root, s(R.string.st_none));
        edit(root, s(R.string.set_code_hint));
    }
}
