/*
 * Tests GnomInfoProvider through the application's ContentResolver, with URIs built from its
 * AUTHORITY and path constants. For client_info, the helper clientInfo turns the exception the
 * provider throws into "SimpleName:message" text. Any returned cursor fails the test.
 * save_contact_for_phone is checked against PhoneBook, a provider registered under the contacts
 * authority that records inserted rows in static lists. Each test starts from cleared local data.
 * Tests that expect answers sign in and set USAGE_START five days back so PaymentLogic sees a
 * trial period, and the others check the refusals without sign-in.
 */
package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import guru.gnom_dev.FakeProvider;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The info provider as the caller-info app reaches it: by content URI, the answer for client_info
 * coming back as the message of the exception the provider throws; save_contact_for_phone puts a
 * client into the phone book.
 */
@RunWith(RobolectricTestRunner.class)
public class GnomInfoProviderTest {
    private ContentResolver resolver;

    /** The device phone book: the raw contacts (with their account) and their name and phone rows. */
    public static class PhoneBook extends FakeProvider {
        /**
         * Static so the test can read the rows after the resolver's instance wrote them; onCreate
         * clears both lists for each registration.
         */
        static final List<ContentValues> rawContacts = new ArrayList<>();
        static final List<ContentValues> data = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rawContacts.clear();
            data.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts under the RawContacts content URI go to rawContacts, and every other URI
            // goes to data.
            List<ContentValues> table = uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString()) ? rawContacts : data;
            table.add(values);
            // The id is the list size after adding, so the first raw contact gets 1; this is why
            // the test reads rawContacts at saved - 1.
            return ContentUris.withAppendedId(uri, table.size());
        }

        /** The raw contact (1-based) whose phone row holds the number; 0 when none. */
        public static long rawContactOf(String phone) {
            // Matches the number exactly with no normalising, returning the RAW_CONTACT_ID of the
            // first matching data row.
            for (ContentValues row : data)
                if (phone.equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    return row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
            return 0;
        }

        public static String nameOf(long rawContact) {
            // Skips rows without DISPLAY_NAME, such as phone rows of the same raw contact, and
            // returns the first name row found.
            for (ContentValues row : data)
                if (row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == rawContact && row.containsKey(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                    return row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only PhoneLookup filter URIs are looked up, with the phone taken as the last path
            // segment. Any other URI or an unknown number gives an empty cursor, and a match adds
            // one row whose only value is the raw contact id.
            long found = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()) ? rawContactOf(uri.getLastPathSegment()) : 0;
            if (found > 0) cursor.addRow(new Object[]{found});
            return cursor;
        }
    }

    @Before
    public void setUp() {
        ServerAccounts.clearLocalData();
        // Registering under AUTHORITY lets uri(...) below reach this provider through the
        // resolver.
        Robolectric.setupContentProvider(GnomInfoProvider.class, GnomInfoProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + GnomInfoProvider.AUTHORITY + "/" + path);
    }

    private String clientInfo(String phone) {
        try {
            // The phone goes in as the selection argument.
            Cursor cursor = resolver.query(uri(GnomInfoProvider.CLIENT_INFO), null, phone, null, null);
            // fail throws AssertionError, which is an Error, so the catch below does not swallow
            // it.
            fail("expected the answer as an exception, got " + cursor);
            return null;
        } catch (RuntimeException e) {
            // A null message gives "SimpleName:null", while an empty one gives just "SimpleName:"
            // as expected for an unknown number.
            return e.getClass().getSimpleName() + ":" + e.getMessage();
        }
    }

    @Test
    public void clientInfoAnswersTheStoredClient() throws Exception {
        SignedInTestData.signIn();
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Jane Doe";
        client.appeal = "Jane";
        client.phone = "+79160000001";
        client.initWithUID();
        new ClientServices().saveClient(null, client, false);

        // the first days of a new account the provider answers nothing
        assertNull(resolver.query(uri(GnomInfoProvider.CLIENT_INFO), null, "+79160000001", null, null));

        // the account, as its synced settings tell on its fifth day: still in its trial
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        // The trial is computed from USAGE_START, here five days back, so isTrialPeriod is true
        // for the queries that follow.
        PaymentLogic.defineTrialExpirationDate();
        assertTrue(PaymentLogic.isTrialPeriod());

        String answer = clientInfo("+79160000001");
        assertTrue(answer, answer.startsWith("IllegalArgumentException:"));
        // The text after the prefix is the JSON answer, with keys "n", "a" and "id".
        JSONObject json = new JSONObject(answer.substring("IllegalArgumentException:".length()));
        assertEquals("Jane Doe", json.getString("n"));
        assertEquals("Jane", json.getString("a"));
        assertEquals(client.id, json.getString("id"));

        // An unknown number still throws IllegalArgumentException, but with an empty message.
        assertEquals("IllegalArgumentException:", clientInfo("+79169999999"));
    }

    @Test
    public void saveContactPutsTheClientIntoThePhoneBookOfTheChosenAccount() {
        SignedInTestData.signIn();
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        PaymentLogic.defineTrialExpirationDate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registering PhoneBook under ContactsContract.AUTHORITY sends the provider's phone-book
        // reads and writes to the lists above.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("master@example.com", "com.google"));
        // CONTACT_BOOK names the account whose phone book gets the contact, and it matches the
        // account added to AccountManager just above.
        SettingsServices.set(SettingsServices.CONTACT_BOOK, "master@example.com");
        SignedInTestData.addClient("Jane Doe", "+79160000001");

        // asked for by the caller-info app: "save new contacts to the phone book" (off) does not stop it
        Cursor cursor = resolver.query(uri(GnomInfoProvider.SAVE_CONTACT), null, "+79160000001", null, null);
        // The outcome comes back as a boolean "result" in the cursor extras.
        assertTrue(cursor.getExtras().getBoolean("result"));
        long saved = PhoneBook.rawContactOf("+79160000001");
        assertEquals("Jane Doe", PhoneBook.nameOf(saved));
        // saved is a 1-based id, so saved - 1 is the index of its raw contact row.
        assertEquals("com.google", PhoneBook.rawContacts.get((int) saved - 1).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals("master@example.com", PhoneBook.rawContacts.get((int) saved - 1).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
    }

    @Test
    public void clientInfoNeedsASignedInAccount() {
        // No signIn here, and setUp cleared local data, so the provider refuses with
        // IllegalStateException.
        String answer = clientInfo("+79160000001");
        assertTrue(answer, answer.startsWith("IllegalStateException:"));
    }

    @Test
    public void clientEventsAndMessagesNeedASignedInAccount() {
        for (String path : new String[]{GnomInfoProvider.CLIENT_EVENT_LIST, GnomInfoProvider.CLIENT_MSG_LIST}) {
            try {
                // Both paths take the phone and two empty strings as selection arguments; the
                // non-empty message checked below carries the reason.
                Cursor cursor = resolver.query(uri(path), null, null, new String[]{"+79160000001", "", ""}, null);
                fail(path + ": expected the reason as an exception, got " + cursor);
            } catch (IllegalStateException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
            }
        }
    }

    @Test
    public void automationAnswersInTheCursorExtrasAndWrongCallsAreRefused() {
        SignedInTestData.signIn();
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        PaymentLogic.defineTrialExpirationDate();

        // For AUTOMATION the selection names the action and the sort order carries its parameter;
        // the answer is JSON under "result" in the extras.
        Cursor cursor = resolver.query(uri(GnomInfoProvider.AUTOMATION), null, "getData", null, "useTg");
        assertNotNull(cursor);
        assertEquals("{\"v\":false}", cursor.getExtras().getString("result"));
        // an unknown action answers nothing
        assertNull(resolver.query(uri(GnomInfoProvider.AUTOMATION), null, "noSuchAction", null, null));

        try {
            // A path the provider does not know is refused with an IllegalArgumentException whose
            // message starts "Wrong URI".
            resolver.query(uri("no_such_path"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Wrong URI"));
        }
        try {
            // insert is not supported on any path, client_info included.
            resolver.insert(uri(GnomInfoProvider.CLIENT_INFO), new android.content.ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
