/*
 * Robolectric tests of online orders run against GnomServer. Each test registers an account,
 * places an order on the server for it, and pulls the order onto the device with SynchService as
 * an order and its booking. The first test finds the order through the drawer's orders list,
 * declines it from the main screen's order panel, and syncs again to check both statuses on the
 * server. The second turns on auto-accept in settings before placing the order and checks that the
 * synced order arrives accepted. After each test the main looper is drained and TimedWork.await is
 * called.
 */
package guru.gnom_dev.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceOnlineBookingActivity;

/**
 * Online orders (drawer "online orders" and the main screen's order panel): the orders that came
 * from the company's web page are listed; declining one drops its booking here and on the server;
 * with auto-accept on, they arrive accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

    // The database stays open: the next test's application would open it again before that test
    // ends the work left over (ServerAccounts.register), and a timer of this test holding the DA
    // lock would then wait for the helper that the opening holds, while the opening waits for the lock.
    @After
    public void tearDown() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        TimedWork.await();
    }

    /** Taps a switch of the online booking settings (Settings -> online booking), by its title. */
    private static void switchOnlineBookingSetting(int title) {
        // The settings screen is built fresh on each call and the switch is found by its shown
        // title text, so a changed title string stops the lookup.
        PreferenceOnlineBookingActivity settings = Robolectric.buildActivity(PreferenceOnlineBookingActivity.class).setup().get();
        ShownTexts.find(settings.findViewById(R.id.mainLayout), settings.getString(title)).performClick();
        // Runs the work the switch's click posts, so the setting is applied before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orderIsListedAndDecliningItDropsTheBookingOnTheServer() throws Exception {
        // register returns the account's email, which every GnomServer call below uses.
        String email = ServerAccounts.register("decline");
        SettingsServices.setBool("use_book_link", true);
        // The controller is kept so the main screen can be paused and resumed later.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // another device of the account took the orders; from the main screen, this one is
        // chosen on the settings
        SettingsServices.set("onln_book_device", "other-device");
        switchOnlineBookingSetting(R.string.prefs_process_orders_this_device);
        // The day id of the same time tomorrow (86400000 ms = 24 hours), so the order lies in the
        // future.
        int tomorrow = DateUtils.getDayId(System.currentTimeMillis() + 86400000L);
        String orderId = GnomServer.placeOnlineOrder(email,
                "{\"n\":\"Vera Online\",\"p\":\"+79165550011\",\"d\":\"" + tomorrow + "\",\"t\":\"15:00\",\"u\":60}");
        // This sync brings the order down. The booking id is taken from the synced order, because
        // the server made the booking.
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        OrderSynchEntity order = OrderServices.getUnprocessedOrder();
        String bookingId = order.bookingId;

        // the drawer's orders item opens their list
        ListView drawer = main.getNavigationDrawerFragment().mDrawerListView;
        int item = 0;
        // Builds each row's view through the adapter to read its title and stops at the orders
        // title. If no row matches, item ends equal to the count and the assertion below fails.
        while (item < drawer.getAdapter().getCount() && !((TextView) drawer.getAdapter().getView(item, null, drawer)
                .findViewById(R.id.title)).getText().toString().equals(main.getString(R.string.online_booking_list)))
            item++;
        assertTrue("no orders item in the drawer", item < drawer.getAdapter().getCount());
        // Passes the position as both the position and the row id.
        drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The list's kind comes from the "type" extra; -1 means the extra is missing.
        assertEquals(InfoListActivity.TYPE_ORDERS, intent.getIntExtra("type", -1));
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        // The list loads in the background, so the test polls until the order's client name
        // appears.
        waitUntil(() -> ShownTexts.find(list.getWindow().getDecorView(), "Vera Online") != null);
        assertNotNull(ShownTexts.find(list.getWindow().getDecorView(), DateUtils.toShortDateTimeString(order.getTicks())));

        // back on the main screen, its order panel: options, "decline" (OrderServices.ACTION_REJECT), confirm
        mainScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.unprocessedOrderContainer).findViewById(R.id.unprocessedClientAction).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ListView actions = options.findViewById(R.id.list);
        // The option's position in the list equals OrderServices.ACTION_REJECT.
        shadowOf(actions).performItemClick(OrderServices.ACTION_REJECT);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the decline, the booking has status -1 and the order -2, and no unprocessed order
        // remains.
        assertEquals(-1, BookingDA.getInstance().getById(bookingId).getStatus());
        assertEquals(-2, OrderDA.getInstance().getByBookingId(bookingId).get(0).status);
        assertNull(OrderServices.getUnprocessedOrder());

        // The second sync sends the decline. Reading the first row of each table works because the
        // account holds one order and one booking.
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        JSONObject serverOrder = new JSONObject(GnomServer.getRows(email, "orders").get(0));
        assertEquals(orderId, serverOrder.getString("id"));
        assertEquals(-2, serverOrder.getInt("s"));
        JSONObject serverBooking = new JSONObject(GnomServer.getRows(email, "bookings").get(0));
        assertEquals(bookingId, serverBooking.getString("id"));
        assertEquals(-1, serverBooking.getInt("s"));
    }

    @Test
    public void withAutoAcceptOnANewOrderArrivesAccepted() throws Exception {
        String email = ServerAccounts.register("auto");
        SettingsServices.setBool("use_book_link", true);
        // Auto-accept is switched on before the order is placed, so it applies when the sync
        // brings the order in.
        switchOnlineBookingSetting(R.string.online_booking_auto_accept);
        int tomorrow = DateUtils.getDayId(System.currentTimeMillis() + 86400000L);
        String orderId = GnomServer.placeOnlineOrder(email,
                "{\"n\":\"Vera Online\",\"p\":\"+79165550011\",\"d\":\"" + tomorrow + "\",\"t\":\"16:00\",\"u\":60}");
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        assertNull(OrderServices.getUnprocessedOrder());
        OrderSynchEntity order = OrderDA.getInstance().getOrders(new String[]{orderId}).get(0);
        // The order arrives with status 2, its booking has status 0, and nothing waits in the
        // unprocessed panel.
        assertEquals(2, order.status);
        assertEquals(0, BookingDA.getInstance().getById(order.bookingId).getStatus());
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper after each
        // sleep. The final assertion makes a timeout fail the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
