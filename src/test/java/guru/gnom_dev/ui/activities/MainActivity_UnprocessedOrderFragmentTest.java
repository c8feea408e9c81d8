/*
 * Drives the online-booking path in one test. A customer order is placed on the test server for a
 * newly registered account, and the app syncs. The stored order and its pending booking are then
 * checked, and only after that is the main screen built, so it shows the customer's name.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;

/**
 * Online booking: an order a customer places on the company's web page reaches the app by sync,
 * becomes a pending booking, and the main screen shows it as unprocessed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivity_UnprocessedOrderFragmentTest {

    @Before
    public void freshProcess() {
        // Resets state so each test starts as a newly started, signed-in app.
        SignedInTestData.freshProcess();
    }

    @Test
    public void orderPlacedOnlineShowsAsUnprocessedOnTheMainScreen() throws Exception {
        String email = ServerAccounts.register("orders");
        SettingsServices.setBool("use_book_link", true);
        // 86,400,000 ms is one day, so this is the day id of tomorrow; the booking start is later
        // checked against that day at 14:30.
        int tomorrow = DateUtils.getDayId(System.currentTimeMillis() + 86400000L);
        String orderId = GnomServer.placeOnlineOrder(email,
                "{\"n\":\"Vera Online\",\"p\":\"+79165550011\",\"d\":\"" + tomorrow + "\",\"t\":\"14:30\",\"u\":60}");

        // The order reaches the device only through this sync; a failed sync stops the test here
        // rather than at the missing-order checks.
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        OrderSynchEntity order = OrderServices.getUnprocessedOrder();
        assertNotNull(order);
        assertEquals(orderId, order.id);
        assertEquals(1, order.status);
        BookingSynchEntity booking = order.getBooking();
        assertEquals(-10, booking.getStatus());
        // The order's "d" and "t" fields must combine into the booking start: tomorrow's day id at
        // 14 h 30 min, converted by the same utility.
        assertEquals(DateUtils.convertDayIdToTicks(tomorrow, 14, 30), booking.startDt);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued main-thread work so the unprocessed-order card is filled before its text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The name is looked up inside the unprocessed-order container, so a name view elsewhere
        // on the screen does not satisfy the test.
        TextView name = main.findViewById(R.id.unprocessedOrderContainer).findViewById(R.id.unprocessedClientName);
        assertNotNull(name);
        assertTrue(name.getText().toString(), name.getText().toString().contains("Vera Online"));
    }
}
