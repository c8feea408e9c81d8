/*
 * Drives the main screen, the booking editor and the tasks list in Robolectric against a local
 * store that is cleared and signed in before each test. addTask taps a start button, builds the
 * editor from the intent the host recorded, saves a title and finds the saved booking's id in
 * BookingDA by that title. first and row locate a task's row in the view tree by its title text.
 * awaitStatus polls the store while pumping the main looper until the stored status matches. The
 * two tests use these helpers to add tasks, mark one done, delete one, and tick a missed booking
 * done.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.events.MenuItemChangeEvent;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.fragments.EventPlainListFragment;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Tasks from the main screen: the strip under the calendar and the "+" of the list's "Today"
 * section start new tasks; the drawer's "Tasks" screen lists them, its check mark marks a task
 * done and its menu deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

    @Before
    public void signIn() {
        // Local data is cleared first, so the title search in addTask can only match bookings
        // stored by this test; signing in then runs on the empty store.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // the user allowed notifications (EventActivity asks for them before it saves)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void awaitSaves() throws InterruptedException {
        // Saves may still run after a test body ends; waiting on TimedWork here keeps that
        // background work from reaching into the next test's freshly cleared store.
        TimedWork.await();
    }

    private static void idle() {
        // Advances the paused main looper by three seconds of its clock, so posted and delayed UI
        // work due within that time runs; anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Saves the task that a tap on {@code button} opened in EventActivity under the title. */
    private static String addTask(Activity host, View button, String title) {
        // performClick returns true only when a click listener handled the tap, so a start button
        // without a listener fails here.
        assertTrue(button.performClick());
        idle();
        // The started activity is not launched by Robolectric; the intent the host recorded is
        // taken from its shadow and used to build and set up the editor by hand.
        EventActivity task = Robolectric.buildActivity(EventActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) task.findViewById(R.id.titleEditText)).setText(title);
        task.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The editor finishes only after its save goes through, so a refused save fails here
        // before the store is searched.
        assertTrue(task.isFinishing());
        // Scans every stored booking for an exact title match and returns the first one getAll
        // yields, so titles within one test must differ to pick the intended booking.
        for (BookingSynchEntity saved : BookingDA.getInstance().getAll())
            if (title.equals(saved.title)) return saved.id;
        throw new AssertionError(title + " not saved");
    }

    /** The first view under {@code view} that matches (depth first). */
    private static View first(View view, Predicate<View> which) {
        // Pre-order depth-first search: the view is tested before its children, and children in
        // index order, so the topmost, leftmost match wins; null when nothing matches.
        if (which.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), which);
                if (found != null) return found;
            }
        return null;
    }

    /** The row (its itemLayout) of a task listed under {@code list}, or null. */
    private static View row(View list, String title) {
        // Matches a title view whose text contains the title, so a longer title with the same
        // words would match too; the row is that view's ancestor with the itemLayout id.
        View shown = first(list, v -> v.getId() == R.id.titleTextView && ((TextView) v).getText().toString().contains(title));
        return shown == null ? null : GUIUtils.getParentById(shown, R.id.itemLayout);
    }

    private static void awaitStatus(String id, int status) {
        // Re-reads the booking from BookingDA on each check, so a status written by background
        // work is seen.
        IntSupplier stored = () -> BookingDA.getInstance().getById(id).getStatus();
        // At most 100 tries of a 50 ms real sleep plus a main-looper idle, about five seconds in
        // all: the sleep lets background threads progress, the idle runs what they post back to
        // the UI.
        for (int i = 0; i < 100 && stored.getAsInt() != status; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop makes a timeout report both the expected and the last stored
        // status.
        assertEquals(status, stored.getAsInt());
    }

    @Test
    public void twoTasksAddedFromTheMainScreenAreListedOneDoneOneDeleted() {
        // setup takes the activity through create, start, resume and making it visible, so its
        // fragments exist before their views are searched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        TextView strip = main.findViewById(R.id.nonScheduledEventTextView);
        assertEquals(main.getString(R.string.add_your_tasks_hint), strip.getText().toString());
        String towels = addTask(main, strip, "Buy towels");
        // The main screen is paused and resumed as when the editor closes over it, then idled,
        // before the next start button is looked up.
        controller.pause().resume();
        idle();
        // the "+" of the list's "Today" section
        View todayAdd = first(main.findViewById(R.id.fragment_tasks), v -> v.getId() == R.id.addButton && Integer.valueOf(-2).equals(v.getTag()));
        // The button is chosen by its id together with the tag -2 set on it; isShown also requires
        // every ancestor to be visible.
        assertTrue(todayAdd.isShown());
        String supplier = addTask(main, todayAdd, "Call the supplier");
        controller.pause().resume();
        idle();

        // The drawer choice is delivered straight to the main screen as a menu event; the
        // TaskListActivity it starts is then built from the recorded intent.
        main.onMenuItemChanged(new MenuItemChangeEvent(NavigationDrawerFragment.SECTION_TASKS));
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        View list = tasks.findViewById(R.id.mainScrollView);
        View towelsRow = row(list, "Buy towels");
        View supplierRow = row(list, "Call the supplier");
        // row returns null for a missing title, so an absent row fails here.
        assertTrue(towelsRow.isShown());
        assertTrue(supplierRow.isShown());
        // new tasks are open, not done
        assertEquals(0, BookingDA.getInstance().getById(towels).getStatus());
        assertEquals(0, BookingDA.getInstance().getById(supplier).getStatus());

        // The check mark on the towels row marks it done; the store is updated asynchronously,
        // hence the polling.
        towelsRow.findViewById(R.id.checkedImageView).performClick();
        awaitStatus(towels, BookingSynchEntity.STATUS_DONE);

        // A long press on the row's event area opens its menu, from which ShownTexts picks the
        // item whose label is the delete string.
        supplierRow.findViewById(R.id.eventLayout).performLongClick();
        idle();
        ShownTexts.pickMenuItem(tasks.getString(R.string.delete));
        // A deleted booking is kept in the store with status -1, which is why getById still finds
        // it.
        awaitStatus(supplier, -1);
        idle();
        // The same list view is searched again after idling: the deleted row is gone while the
        // other row stays shown.
        assertNull(row(list, "Call the supplier"));
        assertTrue(row(list, "Buy towels").isShown());
    }

    /** A booking of yesterday, still open, stored through the app's services; its id. */
    private static String addMissed(String title) {
        // The prefs_serv_autodone setting is turned off before the booking is stored, and the
        // booking is then expected to stay open until ticked.
        SettingsServices.setBool("prefs_serv_autodone", false);
        // Yesterday at 10:00: today's start minus 86400000 ms (one day) plus ten hours of 3600000
        // ms; the booking ends one hour later.
        long yesterday = DateUtils.getTodayStart() - 86400000L + 10 * 3600000L;
        return SignedInTestData.addBooking(title, yesterday, yesterday + 3600000L).id;
    }

    /** The missed list, as the tasks screen's "missed" menu opens it. */
    private static TaskListActivity openMissedList() {
        // The missed list is opened directly with the type extra set to SELECT_TYPE_MISSED, the
        // value the tasks screen's menu passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class)
                .putExtra("type", EventPlainListFragment.SELECT_TYPE_MISSED);
        TaskListActivity missed = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        idle();
        return missed;
    }

    @Test
    public void missedBookingTickedInTheMissedListIsStoredDone() {
        String id = addMissed("Call back Olga");
        TaskListActivity missed = openMissedList();
        // Finds the missed booking's row by title, taps its check mark, then polls the store for
        // the done status.
        row(missed.findViewById(R.id.mainScrollView), "Call back Olga").findViewById(R.id.checkedImageView).performClick();
        awaitStatus(id, BookingSynchEntity.STATUS_DONE);
    }
}
