package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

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

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.adapters.ClientEditPagerAdapter;

/**
 * The client card's last-calls page: the phone's call log (read through the system call-log
 * provider, here a small one holding three calls) gives the calls with the client's number, newest
 * first, incoming and outgoing.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLastCallsPageTest {

    /** The system call log, as the phone keeps it: number, date, duration, type. */
    public static class CallLogProvider extends ContentProvider {
        static final long NOW = System.currentTimeMillis();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                    CallLog.Calls.DURATION, CallLog.Calls.TYPE});
            cursor.addRow(new Object[]{"+7 916 000-00-01", NOW - 60000L, 125L, CallLog.Calls.INCOMING_TYPE});
            cursor.addRow(new Object[]{"+79990000000", NOW - 120000L, 30L, CallLog.Calls.INCOMING_TYPE});
            cursor.addRow(new Object[]{"+79160000001", NOW - 86400000L, 61L, CallLog.Calls.OUTGOING_TYPE});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, Robolectric.setupContentProvider(CallLogProvider.class));
    }

    @After
    public void idleAfter() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastCallsPageListsTheClientsCallsFromTheCallLog() throws Exception {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class,
                new Intent().putExtra("client", anna)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = card.findViewById(R.id.pager);
        int page = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (card.getString(R.string.menu_action_list_lastcalls).contentEquals(pager.getAdapter().getPageTitle(i))) page = i;
        pager.setCurrentItem(page, false);

        View pageView = null;
        RecyclerView rows = null;
        for (int i = 0; i < 200 && (rows == null || rows.getAdapter() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pageView = ((ClientEditPagerAdapter) pager.getAdapter()).getItem(page).getView();
            rows = pageView == null ? null : pageView.findViewById(R.id.mainScrollView);
        }
        assertNotNull(rows);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertNotNull(ShownTexts.find(rows, card.getString(R.string.incoming)));
        assertNotNull(ShownTexts.find(rows, card.getString(R.string.outgoing)));
        assertNotNull(ShownTexts.find(rows, "02:05"));
    }
}
