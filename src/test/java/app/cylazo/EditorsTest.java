/*
 * Drives the book screen, chapter editor, notes and names editor of MainActivity under
 * Robolectric; before each test the book "Tale" is created in a temporary session and opened from
 * the list. Changes are checked in the open Book through ses.book and, after backing out of the
 * book screen, in Tale/book.json read back through saved. Text typed into the editors is written
 * after a pause, so tests wait with idleFor(500) before reading it from the book. mapCursor is
 * also tested directly with small strings.
 */
package app.cylazo;

import static app.cylazo.UiTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The book screen, the chapter editor, notes and the names editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity act;
    private Session ses;
    private View root;

    @Before
    public void openBook() throws Exception {
        // The session exists before the activity is built so that "Tale" is in the first list and
        // can be clicked.
        ses = Session.forTest(RuntimeEnvironment.getApplication(), tmp.newFolder());
        ses.createBook("Tale");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getWindow().getDecorView();
        click(root, "Tale");
    }

    private String s(int res, Object... args) { return act.getString(res, args); }

    /**
     * Reads book.json from disk and returns the i-th record of the named list as a map; it sees
     * only what the last save wrote, so callers leave the book screen first.
     */
    private Map<String, Object> saved(String list, int i) throws Exception {
        Map<String, Object> d = Json.parseMap(new String(Files.readAllBytes(
                new File(ses.booksRoot, "Tale/book.json").toPath()), StandardCharsets.UTF_8));
        return Json.asMap(Json.list(d, list).get(i));
    }

    private void ok() {
        // Confirms whatever dialog is showing, then lets the posted work run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chapterTextAndPlanReachBookJsonAndAreCounted() throws Exception {
        click(root, "1. Chapter 1");
        type(root, s(R.string.chapter_title_hint), "Opening");
        EditText title = edit(root, s(R.string.chapter_title_hint));
        // A field taller than its line lets the check below tell a caret drawn at the top from one
        // centred vertically.
        title.setMinHeight(120);                        // taller than its one line
        title.requestFocus();
        title.setSelection(3);
        idle();
        // The Canvas subclass records the top and bottom of the last rectangle drawn, taken as the
        // caret bar; its midpoint must lie within 1 pixel of half the field's height.
        float[] bar = new float[2];
        ((FixedCursorEditText) title).onDraw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { bar[0] = t; bar[1] = b; }
        });
        assertEquals("the caret bar sits on the centred line", title.getHeight() / 2f, (bar[0] + bar[1]) / 2, 1);
        type(root, s(R.string.text_hint), "One two three");
        // The word count follows typing at once: "One two three" gives 3.
        need(root, s(R.string.n_words, 3));
        idleFor(500);                                   // the text is written after a pause
        assertEquals("One two three", ses.book.chapter(1).get("text"));
        click(root, s(R.string.mode_plan));
        type(root, s(R.string.f_part), "Part one");
        // Tapping the status "Planned" opens a list; item 2 is the status that later shows as
        // "Drafting".
        click(root, "Planned");
        shadowOf(dialog()).clickOnItem(2);
        type(root, s(R.string.f_target), "10");
        type(root, s(R.string.f_pov), "Anna");
        type(root, s(R.string.f_synopsis), "She leaves.");
        type(root, s(R.string.f_from), "May");
        type(root, s(R.string.f_to), "June");
        type(root, s(R.string.f_place), "Oslo");
        click(root, s(R.string.mode_text));
        // Back in text mode the count reads 3 of the target 10.
        need(root, s(R.string.words_of, 3, 10));
        act.onBackPressed();
        idle();
        need(root, "1. Opening");
        // The chapter row shows status, word count and target together, and the title typed
        // earlier.
        need(root, "Drafting · " + s(R.string.n_words, 3) + " / 10");
        act.onBackPressed();                            // closes and saves the book
        idle();
        Map<String, Object> c = saved("chapters", 0);
        assertEquals("Opening", c.get("title"));
        assertEquals("One two three", c.get("text"));
        assertEquals("Part one", c.get("part"));
        assertEquals("Drafting", c.get("status"));
        // Numbers come back from the JSON as Long, so the target is compared as 10L.
        assertEquals(10L, c.get("target"));
        assertEquals("Anna", c.get("pov"));
        assertEquals("She leaves.", c.get("synopsis"));
        assertEquals("May", c.get("when_from"));
        assertEquals("June", c.get("when_to"));
        assertEquals("Oslo", c.get("place"));
    }

    @Test
    public void mapCursorKeepsThePlaceAcrossAnEditElsewhere() {
        // mapCursor(old, new, pos) carries a cursor position from old text to new. With "xx " put
        // in front, position 4 moves by 3 to 7; with "XY " inserted at 4, position 5 lies past the
        // change and also moves by 3 to 8; when "def" becomes "xyz", position 5 falls inside the
        // change and lands at 7, its end; empty new text gives 0.
        assertEquals(3, ChapterScreen.mapCursor("abc def", "abc def ghi", 3));      // edit after
        assertEquals(7, ChapterScreen.mapCursor("abc def", "xx abc def", 4));       // edit before
        assertEquals(8, ChapterScreen.mapCursor("abc def", "abc XY def", 5));       // after the change
        assertEquals(7, ChapterScreen.mapCursor("abc def", "abc xyz", 5));          // inside the change
        assertEquals(0, ChapterScreen.mapCursor("abc def", "", 5));
    }

    @Test
    public void remoteEditReloadsKeepingTheCursorAndADeletedChapterCloses() {
        click(root, "1. Chapter 1");
        EditText text = edit(root, s(R.string.text_hint));
        text.setText("hello world");
        idleFor(500);
        text.setSelection(6);                           // before "world"
        // The chapter is changed directly in the Book, and a Report naming "c1" is passed to
        // onSync, so the open editor reloads its text.
        ses.book.chapter(1).put("text", "Say hello world");
        BookSync.Report rep = new BookSync.Report();
        rep.changed.add("c1");
        act.onSync(rep, null);
        assertEquals("Say hello world", text.getText().toString());
        // Prepending "Say " (4 characters) moves the cursor from 6 to 10, still just before
        // "world".
        assertEquals(10, text.getSelectionStart());

        // Once the chapter is trashed, the same report closes the editor with chapter_gone.
        ses.book.trash("chapter", ses.book.chapter(1), ses.book.chapters());
        act.onSync(rep, null);
        idle();
        assertEquals(s(R.string.chapter_gone), ShadowToast.getTextOfLatestToast());
        need(root, s(R.string.book_details));           // back on the book screen
    }

    @Test
    public void chapterMenuMovesInsertsAndDeletesAfterAsking() throws Exception {
        // The new chapter opens in the editor, so back returns to the book screen with two
        // chapters.
        click(root, "+ " + s(R.string.new_chapter));    // opens chapter 2
        act.onBackPressed();
        idle();
        longClick(root, "1. Chapter 1");
        shadowOf(dialog()).clickOnItem(1);              // move down
        idle();
        need(root, "2. Chapter 1");
        longClick(root, "2. Chapter 1");
        shadowOf(dialog()).clickOnItem(0);              // move up
        idle();
        longClick(root, "1. Chapter 1");
        // Insert after puts a new "Chapter 3" at position 2, so the list reads Chapter 1, Chapter
        // 3, Chapter 2.
        shadowOf(dialog()).clickOnItem(2);              // insert after
        idle();
        need(root, "2. Chapter 3");
        longClick(root, "2. Chapter 3");
        shadowOf(dialog()).clickOnItem(3);              // delete
        idle();
        assertEquals(s(R.string.delete_chapter_ask, "Chapter 3"), shadowOf(dialog()).getMessage());
        ok();
        // Deleting moves the chapter into the book's trash list with type "chapter"; two remain
        // and Chapter 2 is second again.
        assertEquals(2, ses.book.chapters().size());
        assertEquals("chapter", Json.asMap(ses.book.list("trash").get(0)).get("type"));
        need(root, "2. Chapter 2");

        // The details dialog edits title and author; the title shows in the header and the author
        // is kept in the book's data map.
        click(root, s(R.string.book_details));
        View form = shadowOf(dialog()).getView();
        edit(form, s(R.string.book_title_hint)).setText("Long Tale");
        edit(form, s(R.string.author_hint)).setText("Ada");
        ok();
        need(root, "Long Tale");
        assertEquals("Ada", ses.book.d.get("author"));
    }

    @Test
    public void noteTakesTitleTextKindStatusChapterAndIsDeletedAfterAsking() throws Exception {
        // The notes tab label carries counts, "0/0" for a book without notes.
        click(root, s(R.string.tab_notes) + " 0/0");
        click(root, "+ " + s(R.string.new_note));
        type(root, s(R.string.note_title_hint), "Idea for the end");
        type(root, s(R.string.text_hint), "They meet again.");
        idleFor(500);
        click(root, "Note");
        shadowOf(dialog()).clickOnItem(2);              // Idea
        // Tapping the status "Open" sets Done in one step, without a list.
        click(root, "Open");                            // to Done
        click(root, s(R.string.no_chapter));
        shadowOf(dialog()).clickOnItem(1);              // chapter 1
        idle();
        Map<String, Object> n = ses.book.note(2);
        assertEquals("Idea for the end", n.get("title"));
        assertEquals("They meet again.", n.get("text"));
        assertEquals("Idea", n.get("kind"));
        assertEquals("Done", n.get("status"));
        // The chapter link is stored as a Long.
        assertEquals(1L, n.get("chapter"));
        click(root, s(R.string.delete_note));
        ok();
        assertTrue(ses.book.notes().isEmpty());
        need(root, "+ " + s(R.string.new_note));
    }

    @Test
    public void nameIsEditedAndDeletedAfterAsking() throws Exception {
        // The names tab label carries the number of names, here 0.
        click(root, s(R.string.tab_names) + " 0");
        click(root, "+ " + s(R.string.new_name));
        need(root, s(R.string.tab_names));
        type(root, s(R.string.f_placeholder), "HERO");
        type(root, s(R.string.f_name), "Anna");
        type(root, s(R.string.f_genitive), "Annas");
        type(root, s(R.string.f_notes), "Tall, quiet.");
        // The fields reach the character record without waiting, so they are read back right after
        // typing.
        Map<String, Object> c = ses.book.characters().isEmpty() ? null : Json.asMap(ses.book.characters().get(0));
        assertEquals("HERO", c.get("placeholder"));
        assertEquals("Anna", c.get("name"));
        assertEquals("Annas", c.get("genitive"));
        assertEquals("Tall, quiet.", c.get("notes"));
        act.onBackPressed();
        idle();
        // On the names list the row shows the name after an arrow.
        need(root, "→ Anna");
        click(root, "HERO");
        click(root, s(R.string.delete_name));
        assertEquals(s(R.string.delete_name_ask), shadowOf(dialog()).getMessage());
        ok();
        assertTrue(ses.book.characters().isEmpty());
        assertEquals("character", Json.asMap(ses.book.list("trash").get(0)).get("type"));
        // Leaving the book saves it, so the trash entry is in book.json as well.
        act.onBackPressed();
        idle();
        assertEquals("character", Json.asMap(Json.list(Json.parseMap(new String(Files.readAllBytes(
                new File(ses.booksRoot, "Tale/book.json").toPath()), StandardCharsets.UTF_8)), "trash").get(0)).get("type"));
    }
}
