/*
 * Checks the phone-book import screen against a fake contacts provider that answers Phone data
 * queries with two fixed rows. Setup clears data, signs in, grants READ_CONTACTS and registers the
 * fake under the contacts authority. openWithJaneAsClient saves one of the two contacts as a
 * client first, then opens the screen and polls until both rows are laid out. The tests read each
 * row's title and switch through a recursive search for row views by id, then press save and count
 * the stored clients. The second test rebinds a row holder at another position to check the switch
 * follows the contact and not the recycled view.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import guru.gnom_dev.FakeProvider;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

/**
 * Import from the phone book, as the contacts settings open it: the device contacts are listed,
 * those already clients are switched on, and the ones switched on are saved as new clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsImportPhoneBookActivityTest {

    /**
     * The device phone book: the Phone data rows the import reads.
     */
    public static class PhoneBook extends FakeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes its columns from the caller's projection, so the screen gets
            // exactly the columns it asked for. URIs other than Phone data get an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            // startsWith also matches sub-paths and query strings added to the Phone content URI.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                addRow(cursor, projection, "1", "Bob Smith", "+79160000002");
                addRow(cursor, projection, "2", "Jane Doe", "+79160000001");
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String[] projection, String id, String name, String number) {
            // Any projected column other than contact id, display name and number is left null in
            // the row.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (ContactsContract.CommonDataKinds.Phone.CONTACT_ID.equals(projection[i])) row[i] = id;
                else if (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i])) row[i] = name;
                else if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i])) row[i] = number;
            }
            cursor.addRow(row);
        }
    }

    @Before
    public void setUp() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the fake under ContactsContract.AUTHORITY sends the screen's contact queries
        // through the content resolver to PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Depth-first walk that collects every view with the given id, the starting view included, so
     * RecyclerView rows are found once they are laid out.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static List<View> rows(ClientsImportPhoneBookActivity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.itemLayout, found);
        return found;
    }

    /** Jane (in the phone book) saved as a client, then the import screen with its two rows loaded. */
    private static ClientsImportPhoneBookActivity openWithJaneAsClient() {
        ClientSynchEntity jane = new ClientSynchEntity();
        jane.name = "Jane Doe";
        jane.appeal = "Jane";
        jane.phone = "+79160000001";
        jane.initWithUID();
        // The client is saved before the screen opens, so when the rows load, her phone book entry
        // is already an existing client.
        new ClientServices().saveClient(null, jane, false);

        ClientsImportPhoneBookActivity activity = Robolectric.buildActivity(ClientsImportPhoneBookActivity.class).setup().get();
        // Rows load asynchronously, so this polls: up to 200 rounds of running the main looper and
        // then waiting, stopping once two rows are found. If they never appear, the method returns
        // anyway and the caller's row count check fails.
        for (int i = 0; i < 200 && rows(activity).size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }
        return activity;
    }

    @Test
    public void contactsSwitchedOnAreSavedAsClients() {
        ClientsImportPhoneBookActivity activity = openWithJaneAsClient();
        List<View> rows = rows(activity);
        assertEquals(2, rows.size());
        SwitchCompat bob = null;
        for (View row : rows) {
            String title = ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
            SwitchCompat sw = row.findViewById(R.id.visibleImage);
            if (title.equals("Jane Doe")) {
                // already a client: switched on and locked
                assertTrue(sw.isChecked());
                assertFalse(sw.isClickable());
            } else {
                assertEquals("Bob Smith", title);
                assertFalse(sw.isChecked());
                bob = sw;
            }
        }
        assertNotNull(bob);
        // Clicking the switch toggles it on, which marks this contact for import.
        bob.performClick();
        assertTrue(bob.isChecked());

        activity.findViewById(R.id.mainSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Two clients in all: the existing one was not added again and only the switched-on
        // contact was saved.
        assertEquals(2, ClientsDA.getInstance().getAll().size());
        List<ClientSynchEntity> found = ClientsDA.getInstance().getClientsByRawName("Bob Smith");
        assertEquals(1, found.size());
        assertEquals("+79160000002", found.get(0).getPhone());
    }

    @Test
    public void clientContactShownOnAReusedRowIsNotImportedAgain() {
        ClientsImportPhoneBookActivity activity = openWithJaneAsClient();
        RecyclerView.ViewHolder bobRow = null;
        int janePosition = -1;
        for (View row : rows(activity)) {
            // getChildViewHolder accepts only direct children of the RecyclerView, so the walk
            // climbs from the row layout to the ancestor whose parent is the list.
            View item = row;
            while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
            RecyclerView.ViewHolder holder = ((RecyclerView) item.getParent()).getChildViewHolder(item);
            if (((TextView) row.findViewById(R.id.titleTextView)).getText().toString().equals("Jane Doe"))
                janePosition = holder.getBindingAdapterPosition();
            else bobRow = holder;
        }
        // Bob's row (switched off) is reused for Jane, who is already a client
        ((RecyclerView) bobRow.itemView.getParent()).getAdapter().bindViewHolder(bobRow, janePosition);
        // Binding the holder last used for the switched-off contact at the existing client's
        // position must turn its switch on.
        assertTrue(((SwitchCompat) bobRow.itemView.findViewById(R.id.visibleImage)).isChecked());

        activity.findViewById(R.id.mainSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Jane is not saved over from the phone book copy: her client card stays as it was
        assertEquals(1, ClientsDA.getInstance().getAll().size());
        // The appeal is set only on the stored client and never comes from the phone book, so
        // finding it unchanged shows the record was not replaced by the phone book copy.
        assertEquals("Jane", ClientsDA.getInstance().getAll().get(0).appeal);
    }
}
