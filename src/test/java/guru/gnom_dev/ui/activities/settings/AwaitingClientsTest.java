package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * The waiting list (PlainListActivity, kind 17, the drawer's "awaiting clients"): a client picked
 * in the client search is put on it; its "create meeting" hands her to the calendar, and the
 * booking made for her there takes her off the list when the user agrees. A booking cancelled in
 * the calendar offers its time to the first waiting client.
 */
@RunWith(RobolectricTestRunner.class)
public class AwaitingClientsTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // the user has left the first-run guide (its hints block the screens' menus)
        ShowcaseDA.getInstance().dismissAll();
        // and allowed notifications and exact alarms (a booking's reminders need both)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void idleAfter() throws InterruptedException {
        idle();
        TimedWork.await();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The admin shows the (hidden by default) section; the drawer opens the waiting list. */
    private static ShadowActivity.IntentForResult openFromDrawer(MainActivity main) {
        ShownTexts.pickDrawerItem(main, main.getString(R.string.awaiting_clients));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void clientPutOnTheWaitingListIsBookedFromItAndTakenOff() {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        NavigationMenuItemSetting.setNavItemHidden(NavigationDrawerFragment.SECTION_AWAITING_CLIENTS, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult opened = openFromDrawer(main);
        assertEquals(PlainListActivity.KIND_AWAITING_CLIENTS, opened.intent.getIntExtra("kind", -1));
        ActivityController<PlainListActivity> controller = Robolectric.buildActivity(PlainListActivity.class, opened.intent).setup();
        PlainListActivity list = controller.get();
        idle();

        // "+" opens the client search (the list stops behind it); Anna picked there is listed
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ClientSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        controller.pause().stop().restart();
        shadowOf(list).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("clients", new Parcelable[]{anna}));
        controller.resume();
        idle();
        DraggableRecyclerView<PlainListEntityBase> rows = list.findViewById(R.id.mainScrollView);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(ShownTexts.find(rows, "Anna"));

        // the row's menu: "create meeting" closes the list (stored) and selects her in the calendar
        rows.showContextMenu((PlainListEntityBase) rows.getChildAt(0).getTag(R.string.itemValueTag));
        idle();
        ShownTexts.pickMenuItem(list.getString(R.string.create_meeting));
        assertTrue(list.isFinishing());
        controller.pause().stop().destroy();
        List<AwaitingClientEntity> waiting = AwaitingClientEntity.getAll();
        assertEquals(1, waiting.size());
        assertEquals(anna.id, waiting.get(0).clientId);
        shadowOf(main).receiveResult(opened.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals("Anna", ((TextView) main.findViewById(R.id.client_title)).getText().toString());

        // a tap on tomorrow 10:00 books her; saved, she is taken off the list when the user agrees
        long start = DateUtils.getDayStart(System.currentTimeMillis()) + 86400000L + 10 * 3600000L;
        new CalendarClickAdapter(main).onCreateBookingClick(start, start + 3600000L, 0);
        idle();
        Intent eventIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        EventActivity event = Robolectric.buildActivity(EventActivity.class, eventIntent).setup().get();
        idle();
        event.findViewById(R.id.mainActionButton).performClick();
        idle();
        // no message to her about it, where the message settings offer one
        Dialog message = ShownTexts.latestShowing(d -> d.findViewById(R.id.cancelTextView) != null);
        if (message != null)
            message.findViewById(R.id.cancelTextView).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(event.isFinishing());
        assertEquals(0, AwaitingClientEntity.getAll().size());
        BookingSynchEntity booked = BookingDA.getInstance().getById(
                ((BookingSynchEntity) event.getIntent().getParcelableExtra("booking")).id);
        assertEquals(anna.id, booked.getClientAt(0).id);
        assertEquals(start, booked.startDt);
    }

    @Test
    public void cancellingAFutureBookingOffersItsTimeToTheFirstWaitingClient() {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        new ClientServices().addClientToQueue(Robolectric.buildActivity(Activity.class).setup().get(), anna);
        long start = DateUtils.getDayStart(System.currentTimeMillis()) + 86400000L + 10 * 3600000L;
        BookingSynchEntity booking = SignedInTestData.addBooking("Haircut", start, start + 3600000L);

        // the booking opened from the calendar and deleted there
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        new CalendarClickAdapter(main).onOpenBookingClick(booking);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        EventActivity event = Robolectric.buildActivity(EventActivity.class, opened.intent).setup().get();
        idle();
        shadowOf(event).clickMenuItem(R.id.action_delete);
        idle();
        ((AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(event.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());

        // a second later Anna is offered; "yes" opens a booking for her at the freed time
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Dialog offerDialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && ShownTexts.find(d.getWindow().getDecorView(), "Anna") != null) offerDialog = d;
        assertNotNull(offerDialog);
        offerDialog.findViewById(R.id.positiveButton).performClick();
        idle();
        Intent offer = shadowOf(main).getNextStartedActivityForResult().intent;
        BookingSynchEntity offered = offer.getBundleExtra("bookingBundle").getParcelable("booking");
        assertEquals(anna.id, offered.getClientAt(0).id);
        assertEquals(start, offered.startDt);
        assertEquals(null, offered.id);
    }
}
