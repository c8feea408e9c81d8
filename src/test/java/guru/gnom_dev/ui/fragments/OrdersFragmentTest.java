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

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.MainActivity;

/**
 * Online orders (drawer "online orders" and the main screen's order panel): the orders that came
 * from the company's web page are listed; declining one drops its booking here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        DBTools.dispose();
    }

    @Test
    public void orderIsListedAndDecliningItDropsTheBookingOnTheServer() throws Exception {
        String email = ServerAccounts.register("decline");
        SettingsServices.setBool("use_book_link", true);
        int tomorrow = DateUtils.getDayId(System.currentTimeMillis() + 86400000L);
        String orderId = GnomServer.placeOnlineOrder(email,
                "{\"n\":\"Vera Online\",\"p\":\"+79165550011\",\"d\":\"" + tomorrow + "\",\"t\":\"15:00\",\"u\":60}");
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        OrderSynchEntity order = OrderServices.getUnprocessedOrder();
        String bookingId = order.bookingId;

        // the list the drawer opens
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoListActivity.class);
        intent.putExtra("type", InfoListActivity.TYPE_ORDERS);
        intent.putExtra("id", "0");
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        waitUntil(() -> ShownTexts.find(list.getWindow().getDecorView(), "Vera Online") != null);
        assertNotNull(ShownTexts.find(list.getWindow().getDecorView(), DateUtils.toShortDateTimeString(order.getTicks())));

        // the main screen's order panel: options, "decline" (OrderServices.ACTION_REJECT), confirm
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.unprocessedOrderContainer).findViewById(R.id.unprocessedClientAction).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ListView actions = options.findViewById(R.id.list);
        shadowOf(actions).performItemClick(OrderServices.ACTION_REJECT);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, BookingDA.getInstance().getById(bookingId).getStatus());
        assertEquals(-2, OrderDA.getInstance().getByBookingId(bookingId).get(0).status);
        assertNull(OrderServices.getUnprocessedOrder());

        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        JSONObject serverOrder = new JSONObject(GnomServer.getRows(email, "orders").get(0));
        assertEquals(orderId, serverOrder.getString("id"));
        assertEquals(-2, serverOrder.getInt("s"));
        JSONObject serverBooking = new JSONObject(GnomServer.getRows(email, "bookings").get(0));
        assertEquals(bookingId, serverBooking.getString("id"));
        assertEquals(-1, serverBooking.getInt("s"));
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
