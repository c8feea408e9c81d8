package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

/**
 * The info provider as the caller-info app reaches it: by content URI, the answer for client_info
 * coming back as the message of the exception the provider throws.
 */
@RunWith(RobolectricTestRunner.class)
public class GnomInfoProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ServerAccounts.clearLocalData();
        Robolectric.setupContentProvider(GnomInfoProvider.class, GnomInfoProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + GnomInfoProvider.AUTHORITY + "/" + path);
    }

    private String clientInfo(String phone) {
        try {
            Cursor cursor = resolver.query(uri(GnomInfoProvider.CLIENT_INFO), null, phone, null, null);
            fail("expected the answer as an exception, got " + cursor);
            return null;
        } catch (RuntimeException e) {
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
        PaymentLogic.defineTrialExpirationDate();
        assertTrue(PaymentLogic.isTrialPeriod());

        String answer = clientInfo("+79160000001");
        assertTrue(answer, answer.startsWith("IllegalArgumentException:"));
        JSONObject json = new JSONObject(answer.substring("IllegalArgumentException:".length()));
        assertEquals("Jane Doe", json.getString("n"));
        assertEquals("Jane", json.getString("a"));
        assertEquals(client.id, json.getString("id"));

        assertEquals("IllegalArgumentException:", clientInfo("+79169999999"));
    }

    @Test
    public void clientInfoNeedsASignedInAccount() {
        String answer = clientInfo("+79160000001");
        assertTrue(answer, answer.startsWith("IllegalStateException:"));
    }

    @Test
    public void automationAnswersInTheCursorExtrasAndWrongCallsAreRefused() {
        SignedInTestData.signIn();
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        PaymentLogic.defineTrialExpirationDate();

        Cursor cursor = resolver.query(uri(GnomInfoProvider.AUTOMATION), null, "getData", null, "useTg");
        assertNotNull(cursor);
        assertEquals("{\"v\":false}", cursor.getExtras().getString("result"));
        // an unknown action answers nothing
        assertNull(resolver.query(uri(GnomInfoProvider.AUTOMATION), null, "noSuchAction", null, null));

        try {
            resolver.query(uri("no_such_path"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Wrong URI"));
        }
        try {
            resolver.insert(uri(GnomInfoProvider.CLIENT_INFO), new android.content.ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
