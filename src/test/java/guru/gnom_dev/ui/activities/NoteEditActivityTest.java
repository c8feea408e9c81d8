/*
 * Exercises the note screens under Robolectric. Notes are created through the editor activity,
 * read back from the note store, and checked in the notes list, including its sort order, its
 * search box and the select mode reached from a booking. Helpers drive the UI by hand: saveNote
 * fills and saves an editor and forwards its result, and touch sends raw down and up events so
 * taps and long presses reach list rows. Each test starts from cleared local data and a fresh
 * sign-in, and ends by waiting on TimedWork.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.events.MenuItemChangeEvent;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Notes: the drawer's notes list adds notes through the editor and shows when each was saved; a
 * booking's "search note" finds a note by a word of its text and links it to the booking.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditActivityTest {

    @Before
    public void signIn() {
        // Clearing first leaves the store holding only the notes the test saves, which the get(0)
        // reads in the later tests depend on.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    @After
    public void awaitSaves() throws InterruptedException {
        // Blocks until the timed work started during the test is done, so a pending save cannot
        // run into the next test's cleared data.
        TimedWork.await();
    }

    /**
     * Robolectric's paused main looper holds posted work until this runs, so every UI step below
     * is followed by a call to it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the note's title in the editor that {@code open} starts, saves it and returns the result to the opener, if any. */
    private static void saveNote(Activity opener, Intent open, String title) {
        // setup() takes the editor through create, start and resume, so its views exist for the
        // lookups that follow.
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, open).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.titleEditText)).setText(title);
        editor.findViewById(R.id.btnSave).performClick();
        idle();
        // The editor finishing is the sign that the save went through; had the save not gone
        // through, the test fails here.
        assertTrue(editor.isFinishing());
        // With no opener the result is simply dropped, and the note is read straight from the
        // store instead, as several tests do.
        if (opener != null)
            shadowOf(opener).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** A tap on the row, or a press held past the long-press timeout. */
    private static void touch(RecyclerView list, View row, boolean hold) {
        // Both events share this down time, as one gesture must.
        long t = SystemClock.uptimeMillis();
        // The row's centre in the list's own coordinates, so the list routes both events to that
        // row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up time is 50 ms after the current clock, which already includes any hold.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void notesAddedInTheDrawersListShowWhenTheyWereSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Picking the notes section makes the main screen start the notes list, which is then
        // built from that very intent.
        main.onMenuItemChanged(new MenuItemChangeEvent(NavigationDrawerFragment.SECTION_NOTES));
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // Both bounds are later divided by 1000 with flooring, matching a value kept in whole
        // seconds: a bound of 5,400 ms and a save at 5,999 ms both give 5.
        long before = System.currentTimeMillis();
        for (String title : new String[]{"Order paint", "Call the landlord"}) {
            assertTrue(shadowOf(list).clickMenuItem(R.id.action_new));
            // The new-note item starts the editor for a result; saveNote hands that result back so
            // the list adds the row.
            saveNote(list, shadowOf(list).getNextStartedActivityForResult().intent, title);
        }
        long after = System.currentTimeMillis();

        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        // One row per saved note and none from elsewhere, since local data was cleared before the
        // test.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String title = ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
            NoteSynchEntity stored = null;
            // Rows are matched to stored notes by title; if two titles were equal, the last one
            // found would be used.
            for (NoteSynchEntity note : NoteDA.getInstance().getAll())
                if (note.title.equals(title)) stored = note;
            assertNotNull(title, stored);
            // stored in seconds, at the save
            assertTrue(stored.edited >= before / 1000 && stored.edited <= after / 1000);
            // The row's second line is the stored seconds turned back into milliseconds and
            // formatted: an edited value of 5 becomes 5000 ms.
            assertEquals(DateUtils.toShortDateTimeString(stored.edited * 1000L),
                    ((TextView) rows.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        }
    }

    /** A synced note never edited comes without "e" (edited 0); the list puts it by when it was created. */
    @Test
    public void aSyncedNoteNeverEditedIsListedByItsCreationTime() throws Exception {
        // Seconds, the unit the "m" and "e" values are given in here, as the first test shows for
        // the edited time.
        long now = System.currentTimeMillis() / 1000;
        NoteSynchEntity old = new NoteSynchEntity(), fresh = new NoteSynchEntity();
        // This note was created 7200 s ago and last edited 3600 s ago.
        old.loadFromJSON(new org.json.JSONObject().put("id", "n-old").put("t", "Edited an hour ago").put("m", now - 7200).put("e", now - 3600));
        // Without "e" its edited value stays 0, so it is placed by its "m" of 60 s ago. That is
        // newer than the other note's edit 3600 s ago, which puts it in row 0.
        fresh.loadFromJSON(new org.json.JSONObject().put("id", "n-new").put("t", "Created a minute ago").put("m", now - 60));
        NoteDA.getInstance().insertOrUpdate(java.util.Arrays.asList(old, fresh), true);

        // Built straight from an intent with no extras, not reached through the drawer.
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class, new Intent(SignedInTestData.context(), NotesListActivity.class)).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        assertEquals(2, rows.getChildCount());
        assertEquals("Created a minute ago", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void bookingsSearchNoteFindsANoteByAWordAndLinksIt() {
        // Saved with no opener, so they go straight to the store, and the list below finds both.
        saveNote(null, new Intent(), "Order paint");
        saveNote(null, new Intent(), "Buy blue towels");

        BookingSynchEntity booking = new BookingSynchEntity();
        // A one-hour booking tomorrow from 10 to 11, built with the event-screen test's helpers.
        booking.setStartDt(EventActivityTest.tomorrowAt(10));
        booking.endDt = EventActivityTest.tomorrowAt(11);
        EventActivity event = EventActivityTest.open(booking);
        event.findViewById(R.id.searchNoteButton).performClick();
        idle();
        // The search button starts the notes list for a result; its request is kept so the pick
        // can be delivered back on it later.
        ShadowActivity.IntentForResult search = shadowOf(event).getNextStartedActivityForResult();
        assertEquals(NotesListActivity.class.getName(), search.intent.getComponent().getClassName());
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class, search.intent).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        assertEquals(2, rows.getChildCount());

        SearchView searchView = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        // setQuery with submit false still filters as the text changes; "towel" is part of a word
        // in only one title, so one row remains.
        searchView.setQuery("towel", false);
        idle();
        assertEquals(1, rows.getChildCount());
        assertNotNull(ShownTexts.find(rows, "Buy blue towels"));

        // a long tap opens the found note, a tap picks it
        touch(rows, rows.getChildAt(0), true);
        // The long tap started the editor for the found note, passing the note as the "entity"
        // extra, while the list stays open.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("Buy blue towels", ((NoteSynchEntity) opened.getParcelableExtra("entity")).title);
        assertFalse(list.isFinishing());
        // A short tap picks the note, and the list finishes with RESULT_OK.
        touch(rows, rows.getChildAt(0), false);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The pick is delivered on the booking screen's original request, which is what links the
        // note to the booking.
        shadowOf(event).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertNotNull(ShownTexts.find(event.findViewById(R.id.notesContainer), "Buy blue towels"));
    }

    @Test
    public void notesSearchFindsANoteByAQuotedName() {
        saveNote(null, new Intent(), "Invoice for \"Romashka\" LLC");
        saveNote(null, new Intent(), "Buy blue towels");
        // the list as a booking's "search note" opens it
        Intent search = new Intent(SignedInTestData.context(), NotesListActivity.class).putExtra("mode", NotesListActivity.MODE_SELECT);
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class, search).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        assertEquals(2, rows.getChildCount());

        SearchView searchView = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        // The query keeps its quote marks, so the filter must treat them as plain characters for
        // the quoted title to match.
        searchView.setQuery("\"Romashka\"", false);
        idle();
        assertEquals(1, rows.getChildCount());
        assertNotNull(ShownTexts.find(rows, "Invoice for \"Romashka\" LLC"));
    }

    @Test
    public void aNoteWithATickedBoxWithoutANameIsSaved() {
        // A plain intent, so the editor opens on a new, empty note.
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, new Intent()).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.titleEditText)).setText("Shopping");
        // the editor page reports its text, a box without a name, and then the boxes' states
        WebView page = editor.findViewById(R.id.editor);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "re-callback://" + Uri.encode("<input type=\"checkbox\"> Buy milk"));
        idle();
        // After the HTML the editor evaluates script for the boxes' states; answering that
        // callback with one ticked box completes the page's report before the save.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("[true]");
        editor.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // The only stored note, since local data was cleared before the test.
        NoteSynchEntity stored = NoteDA.getInstance().getAll().get(0);
        assertTrue(stored.body, stored.body.contains("Buy milk"));
    }

    /** A picture's Drive id, set once it is uploaded, is stored with the note it belongs to. */
    @Test
    public void aNotesAttachmentUpdatedAfterUploadIsStoredWithTheNote() {
        saveNote(null, new Intent(), "Receipt");
        NoteSynchEntity note = NoteDA.getInstance().getAll().get(0);
        // The attachment starts with an empty Drive id, as it has before it is uploaded.
        note.setAttachmentsList(java.util.Collections.singletonList(new androidx.core.util.Pair<>("receipt.jpg", "")));
        note.setAttachmentDriveId("receipt.jpg", "drive-1");
        // The changed attachment list must be written back; reading the note again from the store
        // below checks that it was stored, not only changed in memory.
        note.updateAttachments();
        // Pair.toString prints both parts inside braces, so the Drive id shows next to the file
        // name.
        assertEquals("[Pair{receipt.jpg drive-1}]", NoteDA.getInstance().getById(note.id).getAttachmentsList().toString());
    }
}
