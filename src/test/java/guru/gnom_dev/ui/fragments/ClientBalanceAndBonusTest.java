/*
 * Robolectric tests that save completed bookings through BookingServices and check what they write
 * to the client's balance and bonus totals, and what the balance and bonus history lists opened
 * from the client card show. Before each test, ServerAccounts.clearLocalData runs and then
 * SignedInTestData.signIn. Each test then turns on the balance or bonus setting it needs and
 * builds its bookings with doneBooking, which mirrors the booking screen's save. undo re-saves the
 * stored booking with status 0 so the reversed entries can be checked. openList and waitForRows
 * launch the list activity and poll the main looper until its background load hides the progress
 * bar.
 */
package guru.gnom_dev.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BonusSchema;
import guru.gnom_dev.entities_pack.BonusSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.InfoListActivity;

/**
 * A client's balance and bonuses: what a completed booking with a payment writes to them (the
 * rules of ClientBalanceServices.savePayments and BonusServices), and the client's balance and
 * bonus history lists as the client card opens them (ClientServices.showBalanceRecords /
 * showBonusHistoryRecords -> InfoListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientBalanceAndBonusTest {

    /**
     * One hour in milliseconds, used to place bookings relative to the current time.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void signIn() {
        // Cleared before signing in, so balance entries and bonuses left by an earlier test don't
        // add to this test's sums.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    @After
    public void idleAfter() {
        // Runs the UI tasks this test left queued, such as dialogs or list updates, before the
        // next test sets up.
        idle();
    }

    private static void idle() {
        // Runs only the tasks due on the Robolectric main looper and does not wait for background
        // threads, so callers that need a background result loop with a sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A meeting yesterday for the client, as the booking screen saves it with its cost typed in. */
    private static BookingSynchEntity doneBooking(ClientSynchEntity client, double income, Double paid) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        // Starts 26 hours ago, so the one-hour booking ended 25 hours ago and lies in the past, as
        // a done booking would.
        long start = System.currentTimeMillis() - 26 * HOUR;
        booking.setStartDt(start);
        booking.endDt = start + HOUR;
        booking.addClient(client);
        booking.setIncome(income);
        // Earnings are computed before the payment is set and before the save, and only when
        // bonuses are on; with them off the booking carries no bonus data.
        if (BonusServices.useBonuses())
            BonusServices.calculateEventBonuses(booking);
        // A null payment means nothing is paid on the booking, as in the overpayment test where
        // the balance has to cover it. A payment is always booked to the first client.
        if (paid != null)
            booking.trySetPaid(booking.getClientAt(0), paid, false);
        booking.setStatus(BookingSynchEntity.STATUS_DONE);
        // The previous state is passed as null, so the service sees a new booking saved directly
        // as done and writes its balance entries and bonuses.
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);
        return booking;
    }

    /** Takes the booking back from "done", saved with its stored state as the booking screen does. */
    private static void undo(BookingSynchEntity booking) {
        // The booking is read back from storage, so the undo starts from what the done save
        // actually stored rather than from the test's in-memory object.
        BookingSynchEntity old = BookingDA.getInstance().getById(booking.id);
        // The copy is changed, not the stored object, so old keeps the done status and the service
        // can compare the two states.
        BookingSynchEntity undone = (BookingSynchEntity) old.fullCopy();
        // Status 0 takes the booking out of done; the tests expect this to reverse the entries the
        // done save wrote.
        undone.setStatus(0);
        new BookingServices().saveBooking(SignedInTestData.context(), undone, old, null, true, false, 0);
    }

    /** Opens the list as the client card's balance/bonus row does and waits for its rows. */
    private static RecyclerView openList(Activity card, String clientId, boolean bonuses) {
        // The card's handlers only start InfoListActivity. Robolectric doesn't launch started
        // activities, so the test reads the started intent and builds the activity from it.
        if (bonuses)
            ClientServices.showBonusHistoryRecords(card, ClientsDA.getInstance().getClientById(clientId));
        else
            ClientServices.showBalanceRecords(card, ClientsDA.getInstance().getClientById(clientId));
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(InfoListActivity.class.getName(), intent.getComponent().getClassName());
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        return waitForRows(list);
    }

    private static RecyclerView waitForRows(InfoListActivity list) {
        // the list shows its progress bar until the background load has handed its rows over
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        View progress = list.findViewById(R.id.progressBar);
        // Polls up to 200 times, 50 ms apart (about 10 s), and idles the looper after each sleep
        // so the background load can post its rows. A timeout is not reported here; the adapter
        // check below fails instead.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            sleep();
            idle();
        }
        assertNotNull(rows.getAdapter());
        // A RecyclerView that is never laid out creates no row views, so ShownTexts could not find
        // the texts in its rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Turns the checked exception into a test failure, so callers don't have to declare
            // it.
            throw new AssertionError(e);
        }
    }

    @Test
    public void partPaymentLeavesADebtListedInTheBalanceHistoryAndATopUpClearsIt() {
        // The extended balance type is set before the client and booking are created, so the done
        // save writes balance entries.
        SettingsServices.setInt(SettingsServices.PREF_USE_CLIENT_BALANCE, ClientBalanceServices.TYPE_EXTENDED);
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        // a 200 booking done with 50 paid: +50 paid, -200 executed, a debt of 150 on the booking
        BookingSynchEntity booking = doneBooking(anna, 200, 50.0);
        // The balance is +50 paid - 200 executed = -150.
        assertEquals(-150, ClientBalanceServices.getClientBalance(anna.id, null), 0.001);
        BookingSynchEntity stored = BookingDA.getInstance().getById(booking.id);
        // payStatus stays 0 while a debt remains; the overpayment test shows 1 once the cost is
        // fully covered.
        assertEquals(0, stored.payStatus);

        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rows = openList(card, anna.id, false);
        InfoListActivity list = (InfoListActivity) rows.getContext();
        // Two rows: the +50 payment and the -200 execution entry.
        assertEquals(2, rows.getAdapter().getItemCount());
        // The list title carries the current balance; the title is passed as the message so a
        // failure shows it.
        assertTrue(list.getTitle().toString(), list.getTitle().toString().contains("-150"));
        assertNotNull(ShownTexts.find(rows, "-200"));

        // the list's "+" adds a top-up of 150 with a comment: the balance is back at 0
        list.findViewById(R.id.mainActionButton).performClick();
        // Lets the click's dialog be shown before getLatestDialog reads it.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sumEditText)).setText("150");
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText("cash");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // waitForRows returns at once if the progress bar is hidden; otherwise it waits for the
        // reload after the top-up.
        rows = waitForRows(list);
        // The third row is the top-up: 50 + 150 - 200 = 0.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(0, ClientBalanceServices.getClientBalance(anna.id, null), 0.001);
        assertNotNull(ShownTexts.find(rows, "cash"));
    }

    @Test
    public void overpaymentStaysOnTheBalanceAndPaysTheNextBooking() {
        SettingsServices.setInt(SettingsServices.PREF_USE_CLIENT_BALANCE, ClientBalanceServices.TYPE_EXTENDED);
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        BookingSynchEntity first = doneBooking(anna, 200, 300.0);
        // 300 paid on a cost of 200 marks the booking as paid (1) and leaves +100 on the balance.
        assertEquals(1, BookingDA.getInstance().getById(first.id).payStatus);
        assertEquals(100, ClientBalanceServices.getClientBalance(anna.id, null), 0.001);

        // the next booking of 100, nothing paid: the balance covers it
        BookingSynchEntity second = doneBooking(ClientsDA.getInstance().getClientById(anna.id), 100, null);
        // Nothing was paid, yet payStatus is 1 because the balance of 100 covers the cost of 100,
        // which takes the balance to 100 - 100 = 0.
        assertEquals(1, BookingDA.getInstance().getById(second.id).payStatus);
        assertEquals(0, ClientBalanceServices.getClientBalance(anna.id, null), 0.001);

        // un-doing the second booking takes back only its -100 execution entry
        undo(second);
        // Only the -100 execution entry is reversed, so the first booking's overpayment of 100 is
        // back on the balance.
        assertEquals(100, ClientBalanceServices.getClientBalance(anna.id, null), 0.001);
    }

    @Test
    public void doneBookingEarnsBonusesForTheClientAndTheOneWhoReferredHer() {
        // Bonuses are switched on before the schema is saved and the booking is made.
        SettingsServices.setBool("use_bonus", true);
        BonusSchema schema = new BonusSchema();
        schema.setAddValue(5);
        // Together with setAddValue(5), this gives the rates the test checks: 5% for the client
        // and 2% for the level-1 referrer.
        schema.setAddValueForLevel(1, 2);
        schema.save();
        ClientSynchEntity boris = SignedInTestData.addClient("Boris", "+79160000002");
        // Built by hand instead of with addClient, so leadClientId can point to Boris before the
        // first save.
        ClientSynchEntity anna = new ClientSynchEntity();
        anna.initWithUID();
        anna.name = "Anna";
        anna.appeal = "Anna";
        anna.phone = "+79160000001";
        anna.leadClientId = boris.id;
        new ClientServices().saveClient(null, anna, false);

        BookingSynchEntity booking = doneBooking(anna, 2000, 2000.0);
        // 5% of 2000 for Anna, 2% of 2000 for Boris who brought her
        assertEquals(100, ClientsDA.getInstance().getClientById(anna.id).getBonuses(), 0.001);
        assertEquals(40, ClientsDA.getInstance().getClientById(boris.id).getBonuses(), 0.001);

        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rows = openList(card, anna.id, true);
        // One row: Anna's single earning. Boris's 40 belongs to his own list.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(((Activity) rows.getContext()).getTitle().toString().contains("100"));

        // the booking taken back from "done" cancels both
        undo(booking);
        assertEquals(0, ClientsDA.getInstance().getClientById(anna.id).getBonuses(), 0.001);
        assertEquals(0, ClientsDA.getInstance().getClientById(boris.id).getBonuses(), 0.001);
        // After the undo, no active bonus record is left for Anna.
        List<BonusSynchEntity> active = BonusDA.getInstance().getActiveByClientId(anna.id);
        assertEquals(0, active.size());
    }

    @Test
    public void bonusesSpentByTheSecondClientOfABookingAreTakenFromHer() {
        SettingsServices.setBool("use_bonus", true);
        BonusSchema schema = new BonusSchema();
        schema.setAddValue(5);
        // No level rate is set here, so only the client's own 5% applies.
        schema.save();
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        ClientSynchEntity boris = SignedInTestData.addClient("Boris", "+79160000002");
        // Boris earns 5% of 2000
        doneBooking(boris, 2000, 2000.0);
        // Boris earns 2000 * 5% = 100 from this booking.
        assertEquals(100, ClientsDA.getInstance().getClientById(boris.id).getBonuses(), 0.001);

        // a meeting for Anna and Boris, Boris pays 50 of it with bonuses
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        // Starts 25 hours ago, one hour after the earlier booking, so the two don't overlap.
        long start = System.currentTimeMillis() - 25 * HOUR;
        booking.setStartDt(start);
        booking.endDt = start + HOUR;
        booking.addClient(ClientsDA.getInstance().getClientById(anna.id));
        booking.addClient(ClientsDA.getInstance().getClientById(boris.id));
        booking.setIncome(400);
        // Earnings are calculated before the bonus spend is set, in the same order doneBooking
        // uses.
        BonusServices.calculateEventBonuses(booking);
        // Index 1 is Boris, the second client added, so the spend must be charged to him and not
        // to the first client.
        booking.setBonusUsed(booking.getClientAt(1), 50);
        booking.setStatus(BookingSynchEntity.STATUS_DONE);
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);

        // The 100 earned earlier minus the 50 spent.
        assertEquals(50, ClientsDA.getInstance().getClientById(boris.id).getBonuses(), 0.001);
    }

    @Test
    public void bonusUsedByOneClientOfAGroupMeetingKeepsTheOtherClientsIncome() {
        SettingsServices.setBool("use_bonus", true);
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        ClientSynchEntity boris = SignedInTestData.addClient("Boris", "+79160000002");
        // This booking is never saved; the test checks only the in-memory income arithmetic.
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.addClient(anna);
        booking.addClient(boris);
        // 100 each, as the booking screen stores the per-client costs
        HashMap<String, BookingSynchEntity.ClientData> costs = new HashMap<>();
        costs.put(anna.id, new BookingSynchEntity.ClientData(0, 100, 1));
        costs.put(boris.id, new BookingSynchEntity.ClientData(0, 100, 1));
        booking.setClientCosts(costs);
        // Income is the sum of the per-client costs: 100 + 100.
        assertEquals(200, booking.getIncome(), 0.001);

        // Anna pays 30 of her 100 with bonuses: the meeting brings 170
        booking.setBonusUsed(anna, 30);
        // 200 - 30 = 170, while Boris's share stays 100: the spend lowers only Anna's part.
        assertEquals(170, booking.getIncome(), 0.001);
        assertEquals(100, booking.getIncomeByClient(boris.id), 0.001);

        // taking the bonus back restores the full 200
        booking.resetUsedBonus(anna.id);
        // The bonus is reset by client id, and income goes back to 100 + 100.
        assertEquals(200, booking.getIncome(), 0.001);
    }
}
