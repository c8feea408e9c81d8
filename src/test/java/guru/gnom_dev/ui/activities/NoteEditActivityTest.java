package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.entities_pack.NoteSynchEntity;

/**
 * A new note, as the client card's "add note" opens the editor: typed, saved with its save button,
 * stored, then listed by the notes list.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditActivityTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    @Test
    public void newNoteIsStoredAndListed() {
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = editor.findViewById(R.id.titleEditText);
        title.setText("Order paint");
        editor.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());

        List<NoteSynchEntity> notes = NoteDA.getInstance().getAll();
        assertEquals(1, notes.size());
        assertEquals("Order paint", notes.get(0).title);

        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        assertEquals(1, rows.getAdapter().getItemCount());
        TextView first = rows.getChildAt(0).findViewById(android.R.id.text1);
        assertNotNull(first);
        assertEquals("Order paint", first.getText().toString());
    }
}
