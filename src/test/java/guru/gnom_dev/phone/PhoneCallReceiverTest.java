/*
 * Tests how the manifest's receiver handles PHONE_STATE broadcasts and how PhoneCallService shows
 * the caller card. setUp clears local data, registers an account and grants phone-state and
 * overlay permission. callState sets the shadow TelephonyManager state, broadcasts the state and
 * number, and idles the main looper so the receiver runs before it returns. The tests check the
 * stored last number, whether PhoneCallService is started, and the single overlay window built by
 * starting that service by hand. They cover a known caller, a hidden number after an answered
 * call, and a repeated ringing broadcast without a number.
 */
package guru.gnom_dev.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;

/**
 * A phone call as the system reports it (PHONE_STATE broadcast to the manifest's receiver): the
 * caller card over the call screen names the stored client.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ServerAccounts.clearLocalData();
        ServerAccounts.register("caller");
        app = RuntimeEnvironment.getApplication();
        // The user allowed phone state and drawing over other apps.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Pending timed work is awaited before GnomServer.stop, so it does not run against a
        // stopped server.
        TimedWork.await();
        GnomServer.stop();
    }

    private void callState(String state, String number, int callState) {
        // The call state is set before the broadcast so TelephonyManager reports the same state as
        // the intent extras.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the receiver before
        // the checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingCallShowsTheClientsCard() {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        // Clears services started earlier so getNextStartedService below returns only what the
        // call started.
        shadowOf(app).clearStartedServices();

        callState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567", TelephonyManager.CALL_STATE_RINGING);
        // The ringing number is stored under PREFERENCE_LAST_NUMBER.
        assertEquals("+79161234567", ExtendedPreferences.get(PhoneCallService.PREFERENCE_LAST_NUMBER, null));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PhoneCallService.class.getName(), started.getComponent().getClassName());

        // The card is put up at once (no looper run: its wave animation repeats for ever).
        PhoneCallService service = Robolectric.buildService(PhoneCallService.class, started).create().get();
        // onStartCommand is called directly with flags 0 and start id 1, so the card is added
        // without the looper running.
        service.onStartCommand(started, 0, 1);
        // The shadow window manager lists the views added as windows, and the card is expected as
        // the only one.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, windows.size());
        TextView name = windows.get(0).findViewById(R.id.nameTextView);
        assertEquals("Anna Petrova", name.getText().toString());
    }

    @Test
    public void hiddenNumberCallIsNotTakenForThePreviousCaller() {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        // Anna calls and is answered
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567", TelephonyManager.CALL_STATE_RINGING);
        // Off-hook and idle arrive without a number, ending the first call before the
        // hidden-number call rings.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null, TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null, TelephonyManager.CALL_STATE_IDLE);
        shadowOf(app).clearStartedServices();

        // the next caller hides the number
        callState(TelephonyManager.EXTRA_STATE_RINGING, null, TelephonyManager.CALL_STATE_RINGING);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        PhoneCallService service = Robolectric.buildService(PhoneCallService.class, started).create().get();
        // The service still starts for a hidden number, but its card must not show the previous
        // caller's details.
        service.onStartCommand(started, 0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, windows.size());
        // no client card for an unknown caller
        assertTrue(windows.get(0).findViewById(R.id.infoLinearLayout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void repeatedBroadcastWithoutNumberIsIgnored() {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+79990000000", TelephonyManager.CALL_STATE_RINGING);
        shadowOf(app).clearStartedServices();
        // The system sends the same state again without the number: nothing new happens.
        callState(TelephonyManager.EXTRA_STATE_RINGING, null, TelephonyManager.CALL_STATE_RINGING);
        // A second ringing broadcast without a number starts no service and leaves the stored
        // number unchanged.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("+79990000000", ExtendedPreferences.get(PhoneCallService.PREFERENCE_LAST_NUMBER, null));
    }
}
