/*
 * Drives MainActivity under Robolectric against a Session rooted in a temporary folder, checking
 * the empty start screen, creating and reopening a book, the failure on an unreadable book.json,
 * and the long-press menu that shares, stops sharing and removes a book. The session is built in
 * home() before launch() builds the activity, so books written under ses.booksRoot beforehand
 * appear in the first list. Screen texts are mostly matched through string resources with their
 * format arguments, and dialog clicks are followed by idle() before the next check.
 */
package app.cylazo;

import static app.cylazo.UiTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and the books list, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    /**
     * Each test gets its own folder, so books written in one test never show up in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity act;
    private Session ses;
    private View root;

    @Before
    public void home() throws Exception {
        // The session has to exist before launch(), because one test writes a broken book into
        // ses.booksRoot before the activity is built.
        ses = Session.forTest(RuntimeEnvironment.getApplication(), tmp.newFolder());
    }

    private void launch() {
        // setup() carries the activity through to resumed, and the decor view kept as root is what
        // every text lookup searches.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getWindow().getDecorView();
    }

    /**
     * Resolves through the activity, so it only works after launch().
     */
    private String s(int res, Object... args) { return act.getString(res, args); }

    @Test
    public void startShowsTheBooksListWithHeaderAndStatus() {
        launch();
        need(root, s(R.string.app_title));
        need(root, s(R.string.st_none));
        need(root, s(R.string.books_empty));
        need(root, s(R.string.hint_setup));
        click(root, s(R.string.set_up_sync));
        need(root, s(R.string.settings));
        edit(root, s(R.string.set_code_hint));
        // Back from settings returns to the books list, which is still empty.
        act.onBackPressed();
        idle();
        need(root, s(R.string.books_empty));
    }

    private void newBook(String title) {
        // Opens the new-book dialog, types into the dialog's view (cast as an EditText) and
        // confirms with the positive button.
        click(root, "+ " + s(R.string.new_book));
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(title);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newBookIsCreatedOpenedAndListedWithItsCounts() throws Exception {
        launch();
        newBook("Winter Road");
        // Confirming both creates and opens the book, so the session holds it at once.
        assertNotNull(ses.book);
        need(root, "Winter Road");                       // the book screen's header
        need(root, "1. Chapter 1");
        // The title becomes the folder name under booksRoot, with book.json inside.
        assertTrue(new File(ses.booksRoot, "Winter Road/book.json").isFile());
        act.onBackPressed();
        idle();
        assertNull("leaving the book screen closes the book", ses.book);
        // The list row's subtitle is book_sub formatted with 1, 0, 0 for the fresh book.
        need(root, s(R.string.book_sub, 1, 0, 0));
        click(root, "Winter Road");
        assertEquals("Winter Road", ses.book.title());
    }

    @Test
    public void blankTitleMakesNoBookAndABrokenBookSaysSo() throws Exception {
        // A folder holding malformed JSON is written before launch so the list picks it up at
        // start.
        File broken = new File(ses.booksRoot, "Broken");
        broken.mkdirs();
        Files.write(new File(broken, "book.json").toPath(), "{not json".getBytes());
        launch();
        // A title of spaces opens nothing, and the list still holds only the broken book.
        newBook("   ");
        assertNull(ses.book);
        assertEquals(1, ses.localBooks().size());
        click(root, "Broken");
        // Opening the broken book toasts err_open and leaves no book open.
        assertEquals(s(R.string.err_open), ShadowToast.getTextOfLatestToast());
        assertNull(ses.book);
    }

    @Test
    public void longPressSharesStopsSharingAndRemovesAfterAsking() throws Exception {
        // Created through the session before launch, so the list shows it without the dialog.
        ses.createBook("Saga");
        launch();
        longClick(root, "Saga");
        shadowOf(dialog()).clickOnItem(1);   // share_book
        idle();
        File folder = new File(ses.booksRoot, "Saga");
        // Sharing gives the folder a book id in the hub; with no server set the status stays
        // st_none.
        assertNotNull(ses.hub.bidOfFolder(folder));
        need(root, s(R.string.book_sub, 1, 0, 0) + " · " + s(R.string.shared));
        need(root, s(R.string.st_none));

        longClick(root, "Saga");
        // Once the book is shared, the same menu slot reads stop_sharing.
        assertEquals(s(R.string.stop_sharing), shadowOf(dialog()).getItems()[1]);
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertNull(ses.hub.bidOfFolder(folder));

        longClick(root, "Saga");
        shadowOf(dialog()).clickOnItem(0);   // remove_book
        idle();
        AlertDialog ask = dialog();
        assertEquals(s(R.string.remove_ask, "Saga"), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(folder.exists());
        // Removal moves the book to a "removed" folder beside booksRoot instead of deleting its
        // book.json.
        assertTrue(new File(ses.booksRoot.getParentFile(), "removed/Saga/book.json").isFile());
        need(root, s(R.string.books_empty));
    }
}
