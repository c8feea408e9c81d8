/*
 * Checks the client card's last-calls page and the clients list's add-from-last-calls chooser
 * against a call-log content provider that is registered under the CallLog authority before each
 * test. The provider answers every query with the same three rows, shaped to whatever projection
 * the app asks for, so the app's own filtering and ordering decide what is shown. Each test signs
 * in on cleared local data, drives an activity through Robolectric, and idles the main looper
 * until the page or dialog appears. After each test the looper is idled again to run what is still
 * queued.
 */
package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import guru.gnom_dev.FakeProvider;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.adapters.ClientEditPagerAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * The client card's last-calls page: the phone's call log (read through the system call-log
 * provider, here a small one holding three calls) gives the calls with the client's number, newest
 * first, incoming and outgoing. Clients → "add from last calls" lists the callers, with or without a
 * phone-book name, and adds the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLastCallsPageTest {

    /** The system call log, as the phone keeps it: number, date, duration, type, the phone-book name. */
    public static class CallLogProvider extends FakeProvider {
        /**
         * Taken once when the class loads, so every row's date is relative to the same instant:
         * one minute, two minutes and one day (86,400,000 ms) before it.
         */
        static final long NOW = System.currentTimeMillis();
        static final List<String> COLUMNS = Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME);
        /**
         * The first and third rows hold the same digits, formatted differently, and share a cached
         * name; the second has no cached name. The page test's client number matches both the
         * first and third rows and it expects two rows. Durations are in seconds: 125 is the
         * "02:05" the page test looks for.
         */
        static final Object[][] CALLS = {
                {"+7 916 000-00-01", NOW - 60000L, 125L, CallLog.Calls.INCOMING_TYPE, "Anna"},
                {"+79990000000", NOW - 120000L, 30L, CallLog.Calls.INCOMING_TYPE, null},
                {"+79160000001", NOW - 86400000L, 61L, CallLog.Calls.OUTGOING_TYPE, "Anna"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are exactly the requested projection. Selection, args and
            // sortOrder are not used, so every query returns all three rows in array order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] call : CALLS) {
                Object[] row = new Object[projection.length];
                // Each requested column must be one of COLUMNS; otherwise indexOf gives -1 and the
                // array access throws. Example: projection [TYPE, NUMBER] yields the row [call[3],
                // call[0]].
                for (int i = 0; i < projection.length; i++) row[i] = call[COLUMNS.indexOf(projection[i])];
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void signIn() {
        // Local data is cleared before sign-in, so the single stored client the chooser test
        // counts is the one it added.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // The permission is granted before the provider is bound, so the app's call-log reads are
        // not refused. The provider is then bound to CallLog.AUTHORITY, so resolver queries on
        // call-log URIs reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, Robolectric.setupContentProvider(CallLogProvider.class));
    }

    @After
    public void idleAfter() {
        // Runs any main-looper work left queued by the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastCallsPageListsTheClientsCallsFromTheCallLog() throws Exception {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class,
                new Intent().putExtra("client", anna)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = card.findViewById(R.id.pager);
        // The page is found by its title string rather than by a fixed position. It stays -1 if no
        // title matches.
        int page = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (card.getString(R.string.menu_action_list_lastcalls).contentEquals(pager.getAdapter().getPageTitle(i))) page = i;
        pager.setCurrentItem(page, false);

        View pageView = null;
        RecyclerView rows = null;
        // Polls up to 200 times at 50 ms, about ten seconds, until the RecyclerView has an
        // adapter. Each pass idles the main looper and fetches the fragment's view again, because
        // that view is null until the fragment has been created.
        for (int i = 0; i < 200 && (rows == null || rows.getAdapter() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pageView = ((ClientEditPagerAdapter) pager.getAdapter()).getItem(page).getView();
            rows = pageView == null ? null : pageView.findViewById(R.id.mainScrollView);
        }
        assertNotNull(rows);
        // Two rows: the incoming and the outgoing call with the client's number. The +79990000000
        // call is not listed.
        assertEquals(2, rows.getAdapter().getItemCount());
        // Measuring and laying out the list makes the RecyclerView create and bind its row views;
        // without this, the text search would find no children.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertNotNull(ShownTexts.find(rows, card.getString(R.string.incoming)));
        assertNotNull(ShownTexts.find(rows, card.getString(R.string.outgoing)));
        // 125 seconds shown as minutes:seconds is 02:05.
        assertNotNull(ShownTexts.find(rows, "02:05"));
    }

    @Test
    public void addFromLastCallsListsNamedAndUnnamedCallersAndAddsTheChosenOne() {
        // This flow also needs READ_PHONE_STATE, on top of the call-log permission granted in
        // signIn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(SignedInTestData.context(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_BROWSE);
        ClientSearchActivity clients = Robolectric.buildActivity(ClientSearchActivity.class, intent).setup().get();
        shadowOf(clients).clickMenuItem(R.id.add_from_last_calls);
        AlertDialog[] chooser = new AlertDialog[1];
        // The lambda cannot assign a local variable, so the found dialog is stored in a
        // one-element array. waitFor polls for up to about ten seconds.
        ClientSearchActivityTest.waitFor(() -> (chooser[0] = (AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog)) != null);

        ListView items = chooser[0].getListView();
        // Item 1 shows the caller's cached name. Item 2 belongs to the call with no cached name,
        // so it shows the bare number.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Anna", items.getAdapter().getItem(1).toString());
        assertEquals("+79990000000", items.getAdapter().getItem(2).toString());
        // Selects item 2, and the positive button then confirms the choice. The idle lets the
        // resulting save run before the database is read.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        chooser[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<ClientSynchEntity> stored = ClientsDA.getInstance().getAll();
        assertEquals(1, stored.size());
        assertEquals("+79990000000", stored.get(0).getSinglePhone());
    }
}
