/*
 * Tests the discount schedule. Day discounts are stored through DatesServices, and the schedule
 * screen's month calendar is driven with synthetic touches. The periods screen edits one day's
 * time ranges, and EventActivity saves bookings whose income shows which discount applied. The
 * calendar widget lays out its own cells, so the tests draw it, find a day's index in the same
 * month date list the widget shows, and send down and up events at that cell's computed position.
 * The schedule stores its days only when it stops, so each test stops its controller before
 * checking storage. A last test checks that the widget leaves its caller's date list intact when
 * it is detached.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.controls.CalendarMonthForDatesWidget;

/**
 * A time-of-day discount set for a day on the discount schedule (long press on the day, a new
 * period, its discount chosen, saved) prices a booking inside the period, and only there.
 */
@RunWith(RobolectricTestRunner.class)
public class DayTimeDiscountsTest {

    /**
     * One hour in milliseconds; day starts plus multiples of it give the cell and booking times.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        ShowcaseDA.getInstance().dismissAll();
        // The user allowed notifications and exact alarms (a booking's reminders need both).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void periodDiscountPricesBookingsInsideItOnly() {
        // The discount list as its editor (PlainListActivity, kind 30) stores it.
        DayDiscountEntity regular = new DayDiscountEntity(0, "Regular");
        // Two discounts are stored directly: the first with no value and the second worth 20,
        // which later sits at position 1 in the chooser.
        DayDiscountEntity morning = new DayDiscountEntity(1, "Morning");
        morning.value = 20;
        DayDiscountEntity.MaxId = 2;
        DatesServices.saveAllDayPriceFactors(Arrays.asList(regular, morning));

        // Settings > services > "discount schedule".
        PreferenceServicesActivity services = Robolectric.buildActivity(PreferenceServicesActivity.class).setup().get();
        View row = ShownTexts.findExact(services.getWindow().getDecorView(), services.getString(R.string.discount_schedule));
        while (row.findViewById(R.id.button) == null) row = (View) row.getParent();
        // The schedule opens from the button inside the preference row, found by climbing from the
        // title until an ancestor contains it.
        row.findViewById(R.id.button).performClick();
        idle();
        Intent scheduleIntent = shadowOf(services).getNextStartedActivity();
        assertEquals(PreferenceDiscountScheduleActivity.class.getName(), scheduleIntent.getComponent().getClassName());
        ActivityController<PreferenceDiscountScheduleActivity> scheduleController =
                Robolectric.buildActivity(PreferenceDiscountScheduleActivity.class, scheduleIntent).setup();
        PreferenceDiscountScheduleActivity schedule = scheduleController.get();
        idle();

        // Long press on tomorrow's cell (on the next month's page when tomorrow starts it).
        long tomorrow = DateUtils.getDayStart(System.currentTimeMillis()) + 24 * HOUR;
        ViewPager pager = schedule.findViewById(R.id.pagerMonths);
        // Page 0 shows the current month and page 1 the next. When tomorrow is the 1st, its cell
        // is on page 1.
        int page = DateUtils.getMonth(tomorrow) == DateUtils.getMonth(System.currentTimeMillis()) ? 0 : 1;
        pager.setCurrentItem(page);
        idle();
        CalendarMonthForDatesWidget calendar = pager.findViewWithTag("pageNo" + page).findViewById(R.id.calendar);
        // The widget lays its cells out when it is drawn.
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        // This is the date list the widget shows, for the employee the intent names, so tomorrow's
        // index in it gives its cell: the column is the index mod 7, the row the index div 7.
        List<DateSynchEntity> cells = DatesServices.getDatesForMonthCalendar(new int[]{scheduleIntent.getIntExtra("employeeId", -1)},
                DateUtils.getYear(tomorrow), DateUtils.getMonth(tomorrow), true, false);
        int cell = -1;
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).getTicks() == tomorrow) cell = i;
        float ruler = schedule.getResources().getDimensionPixelSize(R.dimen.calendar_week_ruler_height);
        // x is the centre of the cell's column, and y skips the weekday ruler and lands 70% down
        // the row. For example, with 42 cells index 10 gives column 3 and row 1, so x is 3.5
        // column widths and y is the ruler plus 1.7 of 6 row heights.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        float y = ruler + (cell / 7 + 0.7f) * (calendar.getHeight() - ruler) / (cells.size() / 7);
        long downTime = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper runs past the long-press timeout while the finger is still down, so the
        // widget fires its long press before the up event arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        calendar.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent periodsIntent = shadowOf(schedule).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceDayTimeDiscountsActivity.class.getName(), periodsIntent.getComponent().getClassName());

        // The periods screen: "+" adds 10:00-12:00, its price button picks "Morning", then save.
        PreferenceDayTimeDiscountsActivity periods = Robolectric.buildActivity(PreferenceDayTimeDiscountsActivity.class, periodsIntent).setup().get();
        idle();
        periods.findViewById(R.id.addButton).performClick();
        idle();
        periods.findViewById(R.id.actionButton).performClick();
        idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Clicking position 1 picks the second stored discount; the price button must then show
        // its value as -20%.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        assertEquals("-20%", ((TextView) periods.findViewById(R.id.actionButton)).getText().toString());
        periods.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(periods).getResultCode());
        // The periods result is passed to the schedule by hand. The schedule then holds the edited
        // day, but storage only sees it once the screen stops.
        shadowOf(schedule).receiveResult(periodsIntent, Activity.RESULT_OK, shadowOf(periods).getResultIntent());
        idle();
        // Leaving the schedule screen stores the edited days.
        scheduleController.pause().stop();
        idle();

        // A 1000 service booked inside the period costs 20% less; at its end (12:00) the full price.
        SettingsServices.setBool("prefs_serv_type", true);
        SignedInTestData.addHaircutService();
        // 10:30 falls inside 10:00-12:00, so 1000 less 20% gives 800. A booking at 12:00, the
        // period's end, gets the full 1000, so the end itself is outside the period.
        assertEquals(800.0, savedIncome(tomorrow + 10 * HOUR + 30 * 60000L), 0.001);
        assertEquals(1000.0, savedIncome(tomorrow + 12 * HOUR), 0.001);
    }

    @Test
    public void daysCopiedButNotConfirmedAreNotStoredWhenTheScreenStops() throws InterruptedException {
        int employee = ChildAccountEntity.getCurrentAccountId();
        // tomorrow gets a day discount; the day after, in the same month, gets its copy
        long source = DateUtils.getDayStart(System.currentTimeMillis()) + 24 * HOUR;
        // If the day after tomorrow is in the next month, both days move on by one so that source
        // and target share a month and one calendar page. For example, when tomorrow is the 31st,
        // the source becomes the 1st and the target the 2nd.
        if (DateUtils.getMonth(source + 24 * HOUR) != DateUtils.getMonth(source)) source += 24 * HOUR;
        long target = source + 24 * HOUR;
        List<DateSynchEntity> cells = DatesServices.getDatesForMonthCalendar(new int[]{employee},
                DateUtils.getYear(target), DateUtils.getMonth(target), true, false);
        DateSynchEntity discounted = DatesDA.getInstance().getDate(DateUtils.getDayId(source), employee);
        // The source day gets discount id 1. The target must still have 0 at the end, because the
        // copy is never confirmed.
        discounted.setDayDiscountId(1);
        DatesDA.getInstance().insertOrUpdate(discounted);

        Intent open = new Intent(SignedInTestData.context(), PreferenceDiscountScheduleActivity.class).putExtra("employeeId", employee);
        ActivityController<PreferenceDiscountScheduleActivity> controller = Robolectric.buildActivity(PreferenceDiscountScheduleActivity.class, open).setup();
        PreferenceDiscountScheduleActivity schedule = controller.get();
        idle();
        ViewPager pager = schedule.findViewById(R.id.pagerMonths);
        int page = DateUtils.getMonth(target) == DateUtils.getMonth(System.currentTimeMillis()) ? 0 : 1;
        pager.setCurrentItem(page);
        idle();
        // copy mode: a tap on the source, a tap on the day to copy it to, and no confirmation
        shadowOf(schedule).clickMenuItem(R.id.action_copy);
        idle();
        float ruler = schedule.getResources().getDimensionPixelSize(R.dimen.calendar_week_ruler_height);
        // Each day is tapped with the same cell arithmetic as the long press, but as a plain 50 ms
        // press.
        for (long day : new long[]{source, target}) {
            // the copy panel shown after the first tap changes the calendar's size and page views
            CalendarMonthForDatesWidget calendar = pager.findViewWithTag("pageNo" + page).findViewById(R.id.calendar);
            calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
            int cell = -1;
            for (int i = 0; i < cells.size(); i++) if (cells.get(i).getTicks() == day) cell = i;
            float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
            float y = ruler + (cell / 7 + 0.7f) * (calendar.getHeight() - ruler) / (cells.size() / 7);
            long downTime = SystemClock.uptimeMillis();
            calendar.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
            calendar.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Running the looper for 500 ms lets the tap's handling and any delayed work finish.
            // The real sleep below then keeps the next down from counting as a double tap.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            // the widget counts downs less than 300 ms apart (wall clock) as a double tap
            Thread.sleep(350);
        }
        // Stopping the screen is when edits are stored, and the unconfirmed copy must not be among
        // them.
        controller.pause().stop();
        idle();

        assertEquals(0, DatesDA.getInstance().getDate(DateUtils.getDayId(target), employee).getDayDiscountId());
    }

    /** The income EventActivity stores for a new booking at start with the service chosen. */
    private static double savedIncome(long start) {
        // Each call makes a new client whose name and phone come from the start time, so the two
        // bookings do not share a client.
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Anna " + start;
        client.phone = "+7916" + (start / 60000 % 10000000);
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(start);
        booking.endDt = start + HOUR;
        booking.addClient(client);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // openForEvent only starts the activity from the host. The intent it started is then used
        // to build the EventActivity under test.
        EventActivity.openForEvent(host, booking, new java.util.HashMap<>());
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        idle();
        activity.findViewById(R.id.serviceLayout).performClick();
        idle();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The service chooser's answer is faked as a JSON array that selects the haircut service
        // by its id.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("selectedJSON", "[{\"id\":\"svc-cut\",\"c\":1}]"));
        idle();
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        // Finds the saved booking by its start time and returns its income; fails the test if
        // nothing was stored at that time.
        for (BookingSynchEntity b : BookingDA.getInstance().getAll())
            if (b.getStartDt() == start) return b.getIncome();
        throw new AssertionError("no booking saved at " + start);
    }

    @Test
    public void monthCalendarKeepsTheDatesItWasGivenWhenDetached() {
        // Attaching the widget and then detaching it must leave the two entries in the list passed
        // to setDataSource, since the caller still owns that list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarMonthForDatesWidget calendar = new CalendarMonthForDatesWidget(activity);
        List<DateSynchEntity> dates = new java.util.ArrayList<>(Arrays.asList(new DateSynchEntity(), new DateSynchEntity()));
        calendar.setDataSource(DateUtils.getTodayId() / 100, dates);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(calendar);
        content.removeView(calendar);
        assertEquals(2, dates.size());
    }
}
