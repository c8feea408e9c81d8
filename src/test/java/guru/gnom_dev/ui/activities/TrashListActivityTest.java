/*
 * Follows a deleted booking and a deleted client from their own screens to the Trash list and
 * back, in Robolectric. setUp resets, signs in and dismisses the first-run hints, so menu items
 * can be clicked. confirmDialog accepts the latest alert, and row lays out the trash list
 * repeatedly until a text appears or disappears, since the list fills from a background task. The
 * single test deletes both items, unhides the Trash section, opens it from the drawer, restores
 * the booking through its read-only editor and then the client through its read-only card, and
 * checks the list after each returned result.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * The drawer's Trash: a booking and a client deleted on their screens are listed there, and each,
 * opened from it, can be restored, which takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashListActivityTest {

    @Before
    public void setUp() {
        // Clearing local data first leaves the trash empty, so only the two items this test
        // deletes can be listed.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // the user has left the first-run guide (its hints block the screens' menus)
        ShowcaseDA.getInstance().dismissAll();
    }

    @After
    public void tearDown() {
        // Runs what the test left posted on the main looper before the next test starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmDialog() {
        idle();
        // Takes the most recently shown dialog and casts it to the androidx AlertDialog; a dialog
        // of another type fails here with a ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms; idling afterwards runs the work the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The list loads on a background task: waits (bounded) until the text is shown or gone. */
    private static TextView row(Activity screen, String text, boolean shown) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.mainScrollView);
        TextView row = null;
        for (int i = 0; i < 200; i++) {
            idle();
            // Each pass measures and lays the list out on a 1080 by 1920 area, so the adapter's
            // current items get bound into child rows that the text search can reach.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            row = ShownTexts.find(list, text);
            // Stops as soon as the text's presence equals shown; otherwise sleeps 50 ms, for at
            // most 200 passes (about ten seconds), and returns the last result for the caller to
            // assert.
            if ((row != null) == shown) break;
            Thread.sleep(50);
        }
        return row;
    }

    @Test
    public void deletedItemsAreListedAndRestored() throws Exception {
        // Tomorrow at 10:00: the day start plus one day of 86400000 ms plus ten hours, lasting one
        // hour.
        long start = DateUtils.getDayStart(System.currentTimeMillis()) + 86400000L + 10 * 3600000L;
        BookingSynchEntity booking = SignedInTestData.addBooking("Trashed haircut", start, start + 3600000L);
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Trashed Client";
        client.phone = "+79160000001";
        new ClientServices().insertOrUpdate(client);

        // delete both on their own screens
        EventActivity event = EventActivityTest.open(BookingDA.getInstance().getById(booking.id));
        // Both screens delete through their menu's delete action, which asks for confirmation;
        // afterwards the record is still readable by id, now with status -1.
        shadowOf(event).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(-1, BookingDA.getInstance().getById(booking.id).getStatus());
        // The card receives the client freshly read from ClientsDA as its extra.
        Intent clientIntent = new Intent().putExtra("client", ClientsDA.getInstance().getById(client.id));
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, clientIntent).setup().get();
        idle();
        shadowOf(card).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(-1, ClientsDA.getInstance().getById(client.id).status);

        // the admin shows the (hidden by default) Trash section; the drawer opens it
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The first main screen was set up before Trash is unhidden; the drawer searched below
        // belongs to a second main screen built after the change.
        NavigationMenuItemSetting.setNavItemHidden(NavigationDrawerFragment.SECTION_TRASH, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView footer = main.getNavigationDrawerFragment().fDrawerListView;
        String trashTitle = main.getString(R.string.trash);
        int position = -1;
        // Each drawer row is built through the adapter and compared by its title text, because the
        // Trash position depends on which sections are shown; with several matches the last index
        // is kept.
        for (int i = 0; i < footer.getAdapter().getCount(); i++) {
            View row = footer.getAdapter().getView(i, null, footer);
            if (trashTitle.equals(((TextView) row.findViewById(R.id.title)).getText().toString()))
                position = i;
        }
        assertTrue("Trash is not in the drawer", position >= 0);
        // performItemClick hands the row view, its position and an id equal to the position to the
        // list's click listener, as a tap would.
        footer.performItemClick(footer.getAdapter().getView(position, null, footer), position, position);
        idle();
        Intent trashIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull(trashIntent);
        TrashListActivity trash = Robolectric.buildActivity(TrashListActivity.class, trashIntent).setup().get();

        // Both rows are awaited before any tap; the booking's row is kept so its parent can be
        // clicked.
        assertNotNull(row(trash, "Trashed Client", true));
        TextView bookingRow = row(trash, "Trashed haircut", true);
        assertNotNull(bookingRow);

        // the booking opens read-only with Restore; restoring saves it back to the calendar
        ((View) bookingRow.getParent()).performClick();
        idle();
        // The trash starts the editor for a result; the same intent builds the editor and later
        // carries its result back.
        ShadowActivity.IntentForResult opened = shadowOf(trash).getNextStartedActivityForResult();
        assertEquals(EventActivity.class.getName(), opened.intent.getComponent().getClassName());
        EventActivity readOnly = Robolectric.buildActivity(EventActivity.class, opened.intent).setup().get();
        idle();
        // Restore is a menu action of the read-only editor; the stored status is checked only
        // after the main action button saves, when it must be 0 and the editor must be finishing.
        shadowOf(readOnly).clickMenuItem(R.id.action_restore);
        idle();
        // restoring opens the booking for editing; saving it puts it back
        readOnly.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(readOnly.isFinishing());
        assertEquals(0, BookingDA.getInstance().getById(booking.id).getStatus());

        // The editor's result is handed to the trash by hand, which makes it load the list again:
        // the booking row must disappear and the client row must stay.
        shadowOf(trash).receiveResult(opened.intent, shadowOf(readOnly).getResultCode(), shadowOf(readOnly).getResultIntent());
        // the list is loaded again: the client stays, the booking is gone
        assertNull(row(trash, "Trashed haircut", false));
        TextView clientRow = row(trash, "Trashed Client", true);
        assertNotNull(clientRow);

        // the client opens read-only with Restore; restoring saves her back and closes the card
        ((View) clientRow.getParent()).performClick();
        idle();
        opened = shadowOf(trash).getNextStartedActivityForResult();
        assertEquals(ClientEditActivity.class.getName(), opened.intent.getComponent().getClassName());
        ClientEditActivity readOnlyCard = Robolectric.buildActivity(ClientEditActivity.class, opened.intent).setup().get();
        idle();
        // Unlike the booking, the card's restore finishes the card without a separate save step,
        // and status 0 is stored by then.
        shadowOf(readOnlyCard).clickMenuItem(R.id.action_restore);
        idle();
        assertTrue(readOnlyCard.isFinishing());
        assertEquals(0, ClientsDA.getInstance().getById(client.id).status);
        shadowOf(trash).receiveResult(opened.intent, shadowOf(readOnlyCard).getResultCode(), shadowOf(readOnlyCard).getResultIntent());
        // After the card's result is delivered, the client row must also be gone from the reloaded
        // list.
        assertNull(row(trash, "Trashed Client", false));
    }
}
