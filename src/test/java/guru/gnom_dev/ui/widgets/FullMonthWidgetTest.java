/*
 * Robolectric tests of two home-screen widgets created through ShadowAppWidgetManager. The first
 * adds a booking on another day of this month and waits for the big month widget's header. It then
 * sends the day-click broadcast, reads that day's rows from BigMonthWidgetListService, and sends a
 * row-click. Finally it follows the started activities StartGnomActivity, then MainActivity, then
 * EventActivity. The second waits for the client-from-call widget's tap target to get its
 * listener, taps it, and follows the same chain to ClientSearchActivity. Each test clears local
 * data and signs in on its own.
 */
package guru.gnom_dev.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

/**
 * The big month widget lists the bookings of the day picked in its grid, and a listed booking
 * opens in the app; the "client from call" widget opens the add-client-from-call list.
 */
@RunWith(RobolectricTestRunner.class)
public class FullMonthWidgetTest {

    private static final long HOUR = 3600000L;

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedDayListsItsBookingsAndOneOpensInTheApp() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        int today = DateUtils.getTodayId();
        DatesServices.ensureDateCreated(today);
        // The last two digits of a day id are the day of the month. After the 15th the test goes
        // 10 days back, otherwise 10 ahead, which keeps the day in this month and off today: day
        // 20 gives 10, day 5 gives 15.
        int dayId = today % 100 > 15 ? today - 10 : today + 10;
        long day = DateUtils.convertDayIdToTicks(dayId);
        // A booking from 10:00 to 12:00 on that day.
        BookingSynchEntity booking = SignedInTestData.addBooking("Coloring Nina", day + 10 * HOUR, day + 12 * HOUR);

        Context context = SignedInTestData.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(FullMonthWidget.class, R.layout.widget_month_big);
        // The header is the month name plus the last two digits of the year (year % 100), in upper
        // case.
        String month = (DateUtils.getMonthName(DateUtils.getMonth(day)) + " " + DateUtils.getYear(day) % 100).toUpperCase();
        // waitForWidget returns the last view even if the text never matched, so the assertEquals
        // that follows is what reports a timeout.
        View view = TodayEventsWidgetTest.waitForWidget(widgets, id, R.id.monthTextView, month);
        assertEquals(month, ((TextView) view.findViewById(R.id.monthTextView)).getText().toString());

        // a tap on the day in the grid picks it; the list then shows that day
        Intent dayClick = new Intent(context, FullMonthWidget.class);
        dayClick.setAction(MonthWidgetBase.DAY_ACTION_ON_CLICK);
        // The extra keyed "clicked_day_ticks" carries the day id, not a tick count.
        dayClick.putExtra("clicked_day_ticks", dayId);
        // The picked day has to outlive this new receiver instance, because the list service
        // created next is what reads it.
        new FullMonthWidget().onReceive(context, dayClick);
        Intent listIntent = new Intent(context, BigMonthWidgetListService.class);
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(BigMonthWidgetListService.class).onGetViewFactory(listIntent);
        // onCreate and then onDataSetChanged load the rows before getCount, in the order a
        // launcher calls them.
        list.onCreate();
        list.onDataSetChanged();
        assertEquals(1, list.getCount());
        // apply inflates the RemoteViews into a real view, so its text can be read.
        View row = list.getViewAt(0).apply(context, null);
        String title = ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
        assertTrue(title, title.contains("Coloring Nina"));

        // the row's tap (the list's click template filled with the row's booking) opens it
        Intent rowClick = new Intent(context, FullMonthWidget.class);
        rowClick.setAction(MonthWidgetBase.LIST_EVENT_ON_CLICK);
        rowClick.putExtra("clicked_event", booking.id);
        rowClick.putExtra("clicked_event_param", "");
        new FullMonthWidget().onReceive(context, rowClick);
        // The widget starts StartGnomActivity. Setting that activity up starts MainActivity, which
        // starts EventActivity once the looper is idled.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartGnomActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartGnomActivity.class, start).setup();
        Intent mainIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(guru.gnom_dev.ui.activities.EventActivity.class.getName(), event.getComponent().getClassName());
    }

    @Test
    public void clientFromCallWidgetOpensTheLastCallsList() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        Context context = SignedInTestData.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ClientFromCallWidget.class, R.layout.widget_createclient);
        // The widget's views are built asynchronously, so the test polls up to 100 times (about 5
        // s) until the tap target has a listener. No assertion follows; a timeout shows up in the
        // checks after the click.
        for (int i = 0; i < 100 && !widgets.getViewFor(id).findViewById(R.id.parentLayout).hasOnClickListeners(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the widget's one tap target sends its action back to the widget
        widgets.getViewFor(id).findViewById(R.id.parentLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartGnomActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartGnomActivity.class, start).setup();
        Intent mainIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(ClientSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen must be opened with openType -3; 0 is the default if the extra is
        // missing.
        assertEquals(-3, search.getIntExtra("openType", 0));
    }
}
