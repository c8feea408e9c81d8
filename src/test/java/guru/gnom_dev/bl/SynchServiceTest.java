/*
 * Checks the app's table sync against the test server. Data saved locally goes up with
 * synchBookingDataWithServer and comes back to an emptied device that signs in again. A client
 * saved from a stale copy keeps the fields changed since it was opened. Every booking in one sync
 * batch is copied to the phone's calendar, and an error saved during an upload stays for the next
 * send. Each test starts from SignedInTestData.freshProcess; DeviceCalendar keeps its state in
 * static fields, which the test reads while other threads write to them.
 */
package guru.gnom_dev.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gnomserver.GnomServer;
import guru.gnom_dev.FakeProvider;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ErrorSynchEntity;
import guru.gnom_dev.misc.MathUtils;

/**
 * The table sync against the server stand-in: what is saved in the app goes up with the next sync
 * and comes back to a device that starts empty and signs in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchServiceTest {

    /** The phone's calendar with one calendar, "Work": it keeps the events put in and counts the updates. */
    public static class DeviceCalendar extends FakeProvider {
        /**
         * Static so the test can read what the provider stored; the list also serves as the lock,
         * because copies arrive off the test thread.
         */
        static final List<ContentValues> events = new ArrayList<>();
        /**
         * Incremented under the events lock; the test reads it after waitFor's final sleep.
         */
        static int updates;

        @Override
        public boolean onCreate() {
            // Cleared in onCreate so each test that sets up the provider starts with no events and
            // no updates.
            events.clear();
            updates = 0;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Calendar queries get one row, calendar 1 named Work. MatrixCursor needs as many
            // values as columns, so the projection must have exactly four columns (six for
            // instance queries).
            if (uri.toString().startsWith(CalendarContract.Calendars.CONTENT_URI.toString())) {
                cursor.addRow(new Object[]{1L, "Work", "master@example.com", "com.google"});
            } else if (uri.toString().startsWith(CalendarContract.Instances.CONTENT_URI.toString())) {
                synchronized (events) {
                    for (int i = 0; i < events.size(); i++)
                        if (args[2].equals(events.get(i).getAsString(CalendarContract.Events.CUSTOM_APP_URI)))
                            cursor.addRow(new Object[]{String.valueOf(i + 1), 1, "guru.gnom", args[2], events.get(i).getAsString(CalendarContract.Events.TITLE), null});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            synchronized (events) {
                events.add(values);
                // The new row id is the list size after the add, so ids run 1, 2, 3 in insert
                // order.
                return ContentUris.withAppendedId(uri, events.size());
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            synchronized (events) {
                updates++;
            }
            // Always reports one row changed; the values are not stored, so events keep the titles
            // they were inserted with.
            return 1;
        }

        static int count() {
            synchronized (events) {
                return events.size();
            }
        }
    }

    @Before
    public void freshProcess() {
        SignedInTestData.freshProcess();
    }

    @Test
    public void clientAndBookingGoUpAndComeBackAfterDataIsCleared() throws Exception {
        String email = ServerAccounts.register("owner");

        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = MathUtils.getNewUUID();
        booking.title = "Haircut";
        booking.startDt = System.currentTimeMillis() + 86400000L;
        booking.endDt = booking.startDt + 3600000L;
        booking.addClient(client);
        new BookingServices().insertOrUpdate(booking);

        // The sync must report ok, with its error text as the failure message, and the server's
        // clients and bookings rows for this account must then hold the saved data.
        SynchService.SynchResult result = SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication());
        assertTrue(result.getErrorText(), result.isOk());
        assertTrue(GnomServer.getRows(email, "clients").toString().contains("Anna Petrova"));
        assertTrue(GnomServer.getRows(email, "bookings").toString().contains(booking.id));

        // Clearing local data empties the database as a fresh install would; a null from signIn
        // means success, after which the account's rows are back from the server.
        ServerAccounts.clearLocalData();
        assertTrue(ClientsDA.getInstance().getAll().isEmpty());
        assertNull(ServerAccounts.signIn(email, ServerAccounts.PASSWORD));

        List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();
        assertEquals(1, clients.size());
        assertEquals("Anna Petrova", clients.get(0).name);
        BookingSynchEntity back = BookingDA.getInstance().getById(booking.id);
        assertNotNull(back);
        assertEquals("Haircut", back.title);
        assertEquals(booking.startDt, back.startDt);
        // The booking must come back linked to the same client id, so the link survives the round
        // trip.
        assertEquals(client.id, back.getAllClientsList().get(0).id);
    }

    @Test
    public void clientSavedFromAnOldCopyKeepsTheFieldsChangedSinceItWasOpened() throws Exception {
        ServerAccounts.register("owner");
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        // the client card is opened, then the phone is changed elsewhere and synched
        ClientSynchEntity opened = ClientsDA.getInstance().getById(client.id);
        // Three separate reads of one row: opened is the card as first loaded, edited is the copy
        // the user changes, and other carries the change made elsewhere.
        ClientSynchEntity edited = ClientsDA.getInstance().getById(client.id);
        ClientSynchEntity other = ClientsDA.getInstance().getById(client.id);
        other.phone = "+79167654321";
        new ClientServices().insertOrUpdate(other);
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        // only the name is edited in the opened card
        edited.name = "Anna Smirnova";
        // Given the copy as opened and the edited one, saveClient must write the new name yet keep
        // the phone that was synched after the card was opened.
        new ClientServices().saveClient(opened, edited, false);

        ClientSynchEntity saved = ClientsDA.getInstance().getById(client.id);
        assertEquals("Anna Smirnova", saved.name);
        assertEquals("+79167654321", saved.phone);
    }

    /** A sync brings several bookings at once; with the copy to the phone's calendar on, each gets its copy. */
    @Test
    public void everyBookingOfOneSyncBatchIsCopiedToThePhoneCalendar() throws Exception {
        SignedInTestData.signIn();
        // The permissions and DeviceCalendar under CalendarContract.AUTHORITY let the app's
        // calendar calls reach it; the two settings turn the copy on and choose the calendar named
        // Work.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        SettingsServices.setBool("show_google_calendar_events", true);
        SettingsServices.set("gc_target", "Work");

        long start = System.currentTimeMillis() + 86400000L;
        BookingSynchEntity haircut = syncedBooking("Haircut", start);
        BookingSynchEntity coloring = syncedBooking("Coloring", start + 7200000L);
        // Both bookings go in one insertOrUpdate call, as a sync batch does. The copies arrive
        // later, so the test waits for two events and then checks that there are exactly two.
        BookingDA.getInstance().insertOrUpdate(Arrays.asList(haircut, coloring), null);
        waitFor(() -> DeviceCalendar.count() >= 2);
        assertEquals(2, DeviceCalendar.count());

        // the next sync changes the first one and brings a third
        BookingSynchEntity changed = syncedBooking("Haircut and styling", start);
        // Reusing the first booking's id makes this a change to an existing booking, so it must
        // update its copy (updates becomes 1), while the manicure adds a third event.
        changed.id = haircut.id;
        BookingSynchEntity manicure = syncedBooking("Manicure", start + 14400000L);
        BookingDA.getInstance().insertOrUpdate(Arrays.asList(changed, manicure), null);
        waitFor(() -> DeviceCalendar.count() >= 3);
        assertEquals(3, DeviceCalendar.count());
        assertEquals(1, DeviceCalendar.updates);
    }

    private static BookingSynchEntity syncedBooking(String title, long start) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = MathUtils.getNewUUID();
        booking.title = title;
        booking.startDt = start;
        booking.endDt = start + 3600000L;
        return booking;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, then always sleeps 300 ms more so that late
        // extra inserts show in the counts. It never fails by itself; the asserts after it do.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        Thread.sleep(300);
    }

    /** An error saved while the stored ones are being sent is kept for the next send. */
    @Test
    public void errorSavedWhileErrorsAreSentIsKeptForTheNextSend() throws Exception {
        ServerAccounts.register("owner");
        ErrorDA.getInstance().saveError("INFO", "first");
        // Saves a second error inside the upload, after the list to send was already built, so the
        // test can check that it is not removed together with the sent ones.
        String error = new ErrorServices() {
            @Override
            protected String uploadChangesToServer(List<BaseSynchEntity> changes, String apiMethod) throws org.json.JSONException, android.accounts.AuthenticatorException, java.io.IOException {
                ErrorDA.getInstance().saveError("INFO", "second");
                return super.uploadChangesToServer(changes, apiMethod);
            }
        }.synchWithServer();
        assertNull(error);
        List<String> left = new ArrayList<>();
        for (BaseSynchEntity e : ErrorDA.getInstance().getErrors()) left.add(((ErrorSynchEntity) e).message);
        // After the send, the sent error must be gone and the one saved during the upload must
        // remain.
        assertTrue(left.toString(), left.contains("second"));
        assertTrue(left.toString(), !left.contains("first"));
    }
}
