/*
 * One Robolectric test of the month widget. It signs in, adds a booking on another day of this
 * month, and waits for the month header. It then reads the day cells from BigMonthWidgetService
 * and checks that the day's counter is 1. Finally it sends two identical day-click broadcasts and
 * follows StartGnomActivity to MainActivity, checking the stored calendar date and the page the
 * day pager shows.
 */
package guru.gnom_dev.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.StartGnomActivity;

/**
 * The month home-screen widget: the month's days with their booking counts, and a day tapped
 * twice (select, then open) opens the main screen at that day.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthWidgetTest {

    private static final long HOUR = 3600000L;

    @Test
    public void dayCountsAndDayTapOpensMainScreenAtThatDay() throws Exception {
        SignedInTestData.signIn();
        int today = DateUtils.getTodayId();
        DatesServices.ensureDateCreated(today);
        // A day of this month other than today.
        int dayId = today % 100 > 15 ? today - 10 : today + 10;
        long day = DateUtils.convertDayIdToTicks(dayId);
        // A single booking on that day, so its cell's counter should read "1".
        SignedInTestData.addBooking("Pedicure Vera", day + 11 * HOUR, day + 12 * HOUR);

        Context context = SignedInTestData.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(MonthWidget.class, R.layout.widget_month);
        String month = (DateUtils.getMonthName(DateUtils.getMonth(day)) + " " + DateUtils.getYear(day) % 100).toUpperCase();
        View view = TodayEventsWidgetTest.waitForWidget(widgets, id, R.id.monthTextView, month);
        assertEquals(month, ((TextView) view.findViewById(R.id.monthTextView)).getText().toString());

        // The day cells the launcher gets from the grid service.
        Intent gridIntent = new Intent(context, BigMonthWidgetService.class);
        gridIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory gets the same onCreate, then onDataSetChanged, sequence a launcher would use
        // before its cells are read.
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.setupService(BigMonthWidgetService.class).onGetViewFactory(gridIntent);
        grid.onCreate();
        grid.onDataSetChanged();
        String counter = null;
        // The grid also shows days of the neighbouring months, so a day number can appear twice.
        // Only the cell with its other-month overlay GONE is taken. If no cell matches, counter
        // stays null and the assertion fails.
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getViewAt(i).apply(context, null);
            TextView number = cell.findViewById(R.id.calendar_day_number);
            TextView count = cell.findViewById(R.id.calendar_day_counter);
            // % binds tighter than +, so this compares against the day of the month as text, e.g.
            // "15" for a day id ending in 15.
            if (number.getText().toString().equals("" + dayId % 100) && cell.findViewById(R.id.otherMonthOverlayLayout).getVisibility() == View.GONE)
                counter = count.getText().toString();
        }
        assertEquals("1", counter);

        // A tap on the day (the grid's click template filled with the cell's day) selects it...
        new MonthWidget().onReceive(context, dayClick(context, dayId));
        // The first tap only selects the day and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // ...a second tap opens the app, which opens the main screen at that day.
        new MonthWidget().onReceive(context, dayClick(context, dayId));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartGnomActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartGnomActivity.class, start).setup();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity records the opened day in the CALENDAR_DATE_CHANGED preference; 0 is
        // returned if it is unset.
        assertEquals(dayId, ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0));
        ViewPager days = activity.findViewById(R.id.calendar_days);
        // The pager's page for the day is the idx that DatesServices stores for that date.
        assertEquals(DatesServices.getDate(dayId).idx, days.getCurrentItem());
    }

    private static Intent dayClick(Context context, int dayId) {
        Intent intent = new Intent(context, MonthWidget.class);
        intent.setAction(MonthWidgetBase.DAY_ACTION_ON_CLICK);
        intent.putExtra("clicked_day_ticks", dayId);
        return intent;
    }
}

