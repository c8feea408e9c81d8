package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import jp.wasabeef.richeditor.RichEditor;

/**
 * Free time slots (drawer "time slots"): the working hours of the coming days minus the bookings,
 * cut into pieces of the chosen length, as text to send to a client and as buttons that book.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSlotsActivityTest {

    private static final long HOUR = 3600000L;

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slotsLeaveOutBookedTimeAndATapBooksTheSlot() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        long tomorrow = nextWorkingDayOnly();
        SignedInTestData.addBooking("Haircut Olga", tomorrow + 11 * HOUR, tomorrow + 13 * HOUR);

        TimeSlotsActivity activity = open();
        String html = waitForHtml(activity, null);
        // the default working day 8:00-18:00 without 11:00-13:00
        assertTrue(html, html.contains(slots(tomorrow, 8, 9, 10, 13, 14, 15, 16, 17)));
        assertFalse(html, html.contains(DateUtils.toTimeString(tomorrow + 11 * HOUR)));
        assertFalse(html, html.contains(DateUtils.toTimeString(tomorrow + 12 * HOUR)));

        // the slot buttons: the fourth one (13:00) opens a new booking at that time
        RecyclerView days = activity.findViewById(R.id.slotsView);
        RecyclerView daySlots = days.getChildAt(0).findViewById(R.id.slotsList);
        daySlots.getChildAt(3).findViewById(R.id.timeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        Bundle bundle = event.getBundleExtra("bookingBundle");
        bundle.setClassLoader(BookingSynchEntity.class.getClassLoader());
        BookingSynchEntity booking = bundle.getParcelable("booking");
        assertEquals(tomorrow + 13 * HOUR, booking.startDt);
        assertEquals(";0;", booking.employeeIds);
    }

    @Test
    public void employeesChosenTogetherGetOnlyTheirCommonFreeTime() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // a second employee, as the employees list adds one
        ChildAccountEntity.ensureHasAdminAccount(SignedInTestData.context());
        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();
        accounts.add(new ChildAccountEntity(1, "Masha"));
        ChildAccountEntity.saveAll(accounts);
        long tomorrow = nextWorkingDayOnly();
        // the calendar, showing the new employee's column, makes the employee's working days
        assertNotNull(DatesServices.getDateByIdx(DatesServices.getDate(DateUtils.getDayId(tomorrow)).idx, 1));
        book("Haircut Olga", tomorrow + 11 * HOUR, tomorrow + 13 * HOUR, 0);
        book("Manicure Irina", tomorrow + 14 * HOUR, tomorrow + 16 * HOUR, 1);

        TimeSlotsActivity activity = open();
        String mine = waitForHtml(activity, null);
        assertTrue(mine, mine.contains(slots(tomorrow, 8, 9, 10, 13, 14, 15, 16, 17)));

        // the employee row opens the chooser with the current choice: me, "or"
        View employeeRow = activity.findViewById(R.id.containerEmployee);
        assertEquals(View.VISIBLE, employeeRow.getVisibility());
        employeeRow.performClick();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChooseEmployeesActivity.class.getName(), choose.getComponent().getClassName());
        ChooseEmployeesActivity chooser = Robolectric.buildActivity(ChooseEmployeesActivity.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.employeesListView);
        CompoundButton all = chooser.findViewById(R.id.conditionSwitch);
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        assertFalse(all.isChecked());
        // both, and both must be free
        list.setItemChecked(1, true);
        all.setChecked(true);
        chooser.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        String both = waitForHtml(activity, mine);
        assertTrue(both, both.contains(slots(tomorrow, 8, 9, 10, 13, 16, 17)));
        assertFalse(both, both.contains(DateUtils.toTimeString(tomorrow + 14 * HOUR)));
    }

    /** Shows the next working day only (the default schedule works Mon-Fri), one-hour slots; gives its start. */
    private static long nextWorkingDayOnly() {
        int shift = 1;
        while (DateUtils.mkCalendar(DateUtils.getTodayStart() + shift * 24 * HOUR + HOUR).get(Calendar.DAY_OF_WEEK) % 7 < 2)
            shift++;
        ExtendedPreferences.setInt("TIME_SLOTS_START_SHIFT", shift);
        ExtendedPreferences.setInt("TIME_SLOTS_DAY_COUNT", 1);
        ExtendedPreferences.setInt("TIME_SLOTS_DURATION", 60);
        return DateUtils.getDayStart(DateUtils.getTodayStart() + shift * 24 * HOUR + HOUR);
    }

    private static void book(String title, long start, long end, int employee) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.title = title;
        booking.startDt = start;
        booking.endDt = end;
        booking.setEmployeeIds(";" + employee + ";");
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);
    }

    private static String slots(long day, int... hours) {
        StringBuilder text = new StringBuilder();
        for (int hour : hours)
            text.append(text.length() == 0 ? "" : ", ").append(DateUtils.toTimeString(day + hour * HOUR));
        return text.append("<br>").toString();
    }

    /**
     * Opens the screen as the drawer does (no extras). Its slot grid is sized after the first
     * layout, as on a device, where the first frame comes before the background query returns.
     */
    private static TimeSlotsActivity open() {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            TimeSlotsActivity activity = Robolectric.buildActivity(TimeSlotsActivity.class, new Intent()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Runnable r : queued) r.run();
            return activity;
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** The text the screen has put into its editor once it differs from previous. */
    private static String waitForHtml(TimeSlotsActivity activity, String previous) throws InterruptedException {
        RichEditor editor = activity.findViewById(R.id.editor);
        for (int i = 0; i < 200 && (editor.getHtml() == null || editor.getHtml().equals(previous)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(editor.getHtml());
        return editor.getHtml();
    }
}
