/*
 * Robolectric tests of the today's events widget, with the waitForWidget and button helpers that
 * the other widget tests reuse. The signed-in test adds a late booking for today and waits for the
 * date header. It then reads the rows from TodayEventsWidgetListService, sends the header and
 * settings broadcasts directly to onReceive, and checks the activities they start. The signed-out
 * test starts from a fresh process and expects the header to end with "!".
 */
package guru.gnom_dev.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.settings.PrefWidgetsActivity;

/**
 * The today's events home-screen widget: its header, its list of today's bookings (the rows the
 * launcher gets from the list service) and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayEventsWidgetTest {

    private static final long HOUR = 3600000L;

    /**
     * onUpdate builds the views on its own thread; waits for the header to be set.
     */
    static View waitForWidget(ShadowAppWidgetManager widgets, int id, int textId, String expected) throws InterruptedException {
        View view = null;
        // Up to 200 rounds: idle first so posted view updates land, check the text, and sleep 50
        // ms only after a miss (about 10 s in all). On timeout the last view is returned, which
        // may be null or show other text, and the caller's assertion fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view = widgets.getViewFor(id);
            // The view is null until an update has delivered the widget's views.
            TextView text = view == null ? null : view.findViewById(textId);
            if (text != null && text.getText().toString().equals(expected))
                return view;
            Thread.sleep(50);
        }
        return view;
    }

    @Test
    public void showsTodaysBookingsAndOpensApp() throws Exception {
        SignedInTestData.signIn();
        // late enough not to be over (and so done) whenever the test runs
        long start = DateUtils.getTodayStart() + 23 * HOUR;
        SignedInTestData.addBooking("Manicure Olga", start, start + HOUR - 60000L);

        android.content.Context context = SignedInTestData.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TodayEventsWidget.class, R.layout.widget_today);
        // The header is today's date without the year.
        String today = DateUtils.toNoYearDateString(System.currentTimeMillis(), false);
        View view = waitForWidget(widgets, id, R.id.todayTextView, today);
        assertEquals(today, ((TextView) view.findViewById(R.id.todayTextView)).getText().toString());

        // The rows the launcher asks the list service for.
        Intent listIntent = new Intent(context, TodayEventsWidgetListService.class);
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService service = Robolectric.setupService(TodayEventsWidgetListService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(listIntent);
        // onCreate and then onDataSetChanged, in launcher order, before the rows are counted.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        View row = factory.getViewAt(0).apply(context, null);
        String title = ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
        assertTrue(title, title.contains("Manicure Olga"));
        // A row's title shows the booking's start time along with its name.
        assertTrue(title, title.contains(DateUtils.toTimeString(start)));

        // The header opens the app, the settings button the widget options.
        new TodayEventsWidget().onReceive(context, button(context, TodayEventsWidget.ACTION_WIDGET_TODAY_OPEN, id));
        assertEquals(StartGnomActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        new TodayEventsWidget().onReceive(context, button(context, TodayEventsWidget.ACTION_WIDGET_TODAY_SETTINGS, id));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrefWidgetsActivity.class.getName(), settings.getComponent().getClassName());
        // isFinishing false means the settings screen stayed open after setup.
        assertFalse(Robolectric.buildActivity(PrefWidgetsActivity.class, settings).setup().get().isFinishing());
    }

    @Test
    public void signedOutHeaderIsMarked() throws Exception {
        // No sign-in happens here, which is the state whose header the test expects to be marked.
        SignedInTestData.freshProcess();
        android.content.Context context = SignedInTestData.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TodayEventsWidget.class, R.layout.widget_today);
        String expected = DateUtils.toNoYearDateString(System.currentTimeMillis(), false) + "!";
        View view = waitForWidget(widgets, id, R.id.todayTextView, expected);
        assertEquals(expected, ((TextView) view.findViewById(R.id.todayTextView)).getText().toString());
    }

    /**
     * Builds a broadcast for TodayEventsWidget carrying the action and widget id. The tests pass
     * it straight to onReceive instead of sending it.
     */
    static Intent button(android.content.Context context, String action, int id) {
        Intent intent = new Intent(context, TodayEventsWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return intent;
    }
}
