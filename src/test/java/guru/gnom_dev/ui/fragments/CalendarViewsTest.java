/*
 * Checks the calendar views of the main screen under Robolectric. Bookings are saved through
 * SignedInTestData.addBooking or BookingServices before MainActivity is built. The fragment
 * container is then drawn onto a 1080×1920 canvas, and the text draw calls recorded by the legacy
 * canvas shadow are searched for booking titles. View type and picked day are steered through the
 * DeviceBasedPreferences and ExtendedPreferences keys, ruler clicks, the toolbar menu, the
 * employee dialog and raw touch events. The main looper is drained after each step.
 */
package guru.gnom_dev.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.controls.CalendarDayWidget;
import guru.gnom_dev.ui.controls.CalendarMonthWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bookings saved through the app's services show in each calendar view of the main screen,
 * picking a day in the day view's week ruler moves the day pages to it, and the employee button
 * shows the chosen employee's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {

    /**
     * One hour in milliseconds, used to place bookings relative to the start of a day; 10 * HOUR
     * is 36,000,000 ms after it.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        SignedInTestData.signIn();
    }

    /**
     * Runs tasks already queued on the main looper, so clicks, preference changes and fragment
     * swaps take effect before the checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts the calendar draws (its widgets paint events on the canvas) and shows in views.
     */
    private static List<String> shownTexts(MainActivity activity) {
        // The whole fragment container is drawn into an off-screen bitmap. ShadowLegacyCanvas
        // records each drawText call, so titles painted directly by custom widgets can be read
        // back. Every call uses a new canvas, so only the current state is recorded.
        View root = activity.findViewById(R.id.fragment_container);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * Substring match, so a drawn line that carries the title together with a time still counts.
     */
    private static boolean shows(MainActivity activity, String title) {
        for (String text : shownTexts(activity))
            if (text.contains(title))
                return true;
        return false;
    }

    @Test
    public void bookingShowsInEveryView() {
        // Ten o'clock today: the start of the day plus 10 × HOUR; the booking ends one hour later.
        long start = DateUtils.getTodayStart() + 10 * HOUR;
        SignedInTestData.addBooking("Haircut Anna", start, start + HOUR);
        // A booking that has ended is completed by the app's follow-up of saved bookings
        // (BookingServices.correctBookings, on a thread of its own, so its moment varies); the list
        // shows completed ones with this setting.
        DeviceBasedPreferences.setInt("CalendarShowCompleted", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        int[] types = {MainActivity.CALENDAR_VIEW_DAY, MainActivity.CALENDAR_VIEW_MONTH, MainActivity.CALENDAR_VIEW_WEEK,
                MainActivity.CALENDAR_VIEW_LIST, MainActivity.CALENDAR_VIEW_WEEK_TABLE};
        Class<?>[] fragments = {CalendarDayPagerFragment.class, CalendarMonthFragment.class, CalendarWeekPagerFragment.class,
                CalendarEventListFragment.class, CalendarWeekTablePagerFragment.class};
        // The two arrays run in parallel: choosing types[i] must put fragments[i] into the
        // container.
        for (int i = 0; i < types.length; i++) {
            // What the calendar type menu does.
            DeviceBasedPreferences.setInt("CalendarViewType", types[i]);
            // The idle lets the preference change reach the activity and swap the fragment before
            // it is read.
            idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(fragments[i].getSimpleName() + " does not show the booking", shows(activity, "Haircut Anna"));
        }
        // The week table row carries the time with the title.
        assertTrue(shownTexts(activity).contains(DateUtils.toTimeString(start) + "-" + DateUtils.toTimeString(start + HOUR) + ", Haircut Anna"));
    }

    @Test
    public void pickingDayInRulerMovesDayPages() {
        int today = DateUtils.getTodayId();
        // DatesServices keeps a running index per date id. ensureDateCreated makes today's entry
        // exist, so idx + 2 is two days later, and getDateByIdx turns that index back into ticks.
        DatesServices.ensureDateCreated(today);
        int targetIdx = DatesServices.getDate(today).idx + 2;
        long target = DatesServices.getDateByIdx(targetIdx, 0).getTicks();
        SignedInTestData.addBooking("Color Maria", target + 12 * HOUR, target + 13 * HOUR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The day view opens on today, so a booking two days on is not drawn yet.
        assertFalse(shows(activity, "Color Maria"));

        ViewPager days = activity.findViewById(R.id.calendar_days);
        // The ruler cell is found by the target's day-of-month number inside calendar_weeks.
        View cell = findRulerCell(activity.findViewById(R.id.calendar_weeks), DateUtils.getDayOfMonth(target));
        assertNotNull(cell);
        assertTrue(cell.performClick());
        idle();

        // The pick must move the pager to the target index, store the target day id under
        // CALENDAR_DATE_CHANGED and draw the booking.
        assertEquals(targetIdx, days.getCurrentItem());
        assertEquals(DateUtils.getDayId(target), ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0));
        assertTrue(shows(activity, "Color Maria"));

        // "Today" in the toolbar menu brings the day pages back.
        shadowOf(activity).clickMenuItem(R.id.action_today);
        idle();
        // An extra 200 ms of looper time lets work the menu action posted with a delay run before
        // the page index is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // targetIdx - 2 is today's index as computed above.
        assertEquals(targetIdx - 2, days.getCurrentItem());
    }

    @Test
    public void employeeButtonShowsOnlyTheChosenEmployeesBookings() {
        // a second employee, as the employees list adds one, and a booking today for each
        ChildAccountEntity.ensureHasAdminAccount(SignedInTestData.context());
        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();
        accounts.add(new ChildAccountEntity(1, "Masha"));
        ChildAccountEntity.saveAll(accounts);
        long today = DateUtils.getTodayStart();
        // Each booking is tied to one employee id: 0 for the first account, 1 for the new one.
        book("Haircut Olga", today + 10 * HOUR, 0);
        book("Manicure Irina", today + 12 * HOUR, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Showcase entries are dismissed only once the screen is up, before any clicks.
        ShowcaseDA.getInstance().dismissAll();
        // no choice yet: the current account's calendar
        assertTrue(shows(activity, "Haircut Olga"));
        assertFalse(shows(activity, "Manicure Irina"));

        // the employee button lists the employees; a tap on Masha shows her calendar
        View button = activity.findViewById(R.id.employeeShortcutPanel);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The dialog's list is scanned for the account with id 1. Its row view, position and id
        // are then passed to performItemClick, as a real tap would pass them.
        int masha = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ChildAccountEntity) list.getAdapter().getItem(i)).id == 1)
                masha = i;
        list.performItemClick(list.getAdapter().getView(masha, null, list), masha, masha);
        idle();

        assertTrue(shows(activity, "Manicure Irina"));
        assertFalse(shows(activity, "Haircut Olga"));
    }

    @Test
    public void dayViewDrawsABookingOnce() {
        long start = DateUtils.getTodayStart() + 10 * HOUR;
        SignedInTestData.addBooking("Haircut Anna", start, start + HOUR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Counts draw calls carrying the title; two or more would mean the same booking was
        // painted twice on the day page.
        int drawn = 0;
        for (String text : shownTexts(activity))
            if (text.contains("Haircut Anna"))
                drawn++;
        assertEquals(1, drawn);
    }

    @Test
    public void earlyBookingSavedLaterUncoversItsHours() {
        long today = DateUtils.getTodayStart();
        SignedInTestData.addBooking("Haircut Anna", today + 10 * HOUR, today + 11 * HOUR);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // night hours (setting nightH, 6 by default) are hidden
        assertEquals(6f, todayWidget(main.get()).getHiddenHours(), 0.001);

        // A booking at 4–5 in the morning falls inside the six hidden hours. Pausing and resuming
        // the activity makes it reload, after which only the 4 hours before that booking stay
        // hidden (6 → 4).
        SignedInTestData.addBooking("Early Olga", today + 4 * HOUR, today + 5 * HOUR);
        main.pause().resume();
        idle();
        assertEquals(4f, todayWidget(main.get()).getHiddenHours(), 0.001);
    }

    @Test
    public void tapOnMonthWeekdayNamesPicksNoDay() {
        DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_MONTH);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // shownTexts is called only for its drawing; the returned list is not used.
        shownTexts(activity);
        CalendarMonthWidget month = findView(activity.findViewById(R.id.fragment_container), CalendarMonthWidget.class);
        assertNotNull(month);

        long now = SystemClock.uptimeMillis();
        // A tap in the middle of the widget's width at y = 2, the top strip, with down and up 50
        // ms apart.
        month.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, month.getWidth() / 2f, 2, 0));
        month.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, month.getWidth() / 2f, 2, 0));
        // Half a second of looper time lets any delayed tap handling run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        // Neither the view type nor CALENDAR_DATE_CHANGED may change, which shows the tap picked
        // no day.
        assertEquals(MainActivity.CALENDAR_VIEW_MONTH, DeviceBasedPreferences.getInt("CalendarViewType", 0));
        assertEquals(0, ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0));
    }

    /** The day widget of the day page shown. */
    private static CalendarDayWidget todayWidget(MainActivity activity) {
        ViewPager days = activity.findViewById(R.id.calendar_days);
        // For a fragment pager adapter, instantiateItem returns the fragment already made for that
        // page, so its widget field is the day drawn on screen.
        return ((CalendarDayFragment) days.getAdapter().instantiateItem(days, days.getCurrentItem())).widget;
    }

    /**
     * Depth-first search for the first view of the given type whose width is above zero, so views
     * not laid out are passed over.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view) && view.getWidth() > 0)
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Employee ids are stored wrapped in semicolons, for example ";1;" for employee 1. Each
     * booking gets a random UUID id and lasts exactly one hour.
     */
    private static void book(String title, long start, int employee) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.title = title;
        booking.startDt = start;
        booking.endDt = start + HOUR;
        booking.setEmployeeIds(";" + employee + ";");
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);
    }

    /**
     * The clickable day cell of the ruler whose number shows the day of month (three weeks are
     * laid out, so the number is unique).
     */
    private static View findRulerCell(View view, int dayOfMonth) {
        // Matches only calendar_day_number TextViews whose text equals the number, for example "5"
        // for the fifth.
        if (view instanceof TextView && view.getId() == R.id.calendar_day_number
                && ((TextView) view).getText().toString().equals("" + dayOfMonth)) {
            // From the matching number, climbs to the first ancestor with a click listener, and
            // returns null if none has one.
            View cell = (View) view.getParent();
            while (cell != null && !cell.hasOnClickListeners())
                cell = (View) cell.getParent();
            return cell;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRulerCell(((ViewGroup) view).getChildAt(i), dayOfMonth);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void groupHeaderKeepsItsDay() {
        int today = DateUtils.getTodayId();
        // A header built from a title and a day id must give back that same day id.
        assertEquals(today, new CalendarEventListFragmentItemGroupHeader("Haircut", today).getDayId());
    }
}
