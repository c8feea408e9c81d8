/*
 * Tests the reports feature under Robolectric. Bookings are saved through the booking service, and
 * reports are saved directly or built in the report editor. The figures the report screens then
 * show are read back and compared with hand-worked sums. Helpers build the data (booking,
 * saveReport, employee), reach the screens (openReportList through the drawer, openReport straight
 * by intent, newReport through the editor) and read them (rows, rowTitled, text, dates,
 * eventsListed). The report screens fill their lists and chart after setup, so waitFor polls until
 * a condition holds, and lists are measured and laid out by hand so their rows exist as child
 * views.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.StartProgramTest;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Reports: the drawer's Statistics lists the saved reports (the default ones too) with their
 * results; a report opens its table and chart or its drill-down lists, all computed from the
 * bookings saved through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void setUp() {
        SignedInTestData.signIn();
    }

    @After
    public void tearDown() {
        // Runs any main-thread work the test left queued before the employee list is cleared.
        idle();
        // the settings cache outlives the test: leave no employees to the next one
        ChildAccountEntity.saveAll(new ArrayList<>());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls at most 400 rounds; each round runs the main looper, then sleeps 50 ms on
        // SystemClock and parks the thread for 50 ms so work on other threads can move on. It
        // never fails by itself: when the rounds run out it just returns, and the caller's next
        // assertion reports the problem.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            if (!done.getAsBoolean())
                { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }
        // One last run, so work queued by the final poll is done before the caller reads views.
        idle();
    }

    /** Noon on the 15th, monthsBack months before this month. */
    private static long midMonth(int monthsBack) {
        // Example: monthsBack 2 gives noon on the 15th two calendar months back; day 15 exists in
        // every month, so setting it never rolls over into the next month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static BookingSynchEntity booking(long start, double income, double outcome, int status) {
        // A booking with nothing set beyond its time, money and status.
        return booking(start, income, outcome, status, b -> { });
    }

    /** A booking as the booking screen saves it, with its cost typed in and more set by "more". */
    private static BookingSynchEntity booking(long start, double income, double outcome, int status,
                                              Consumer<BookingSynchEntity> more) {
        BookingSynchEntity booking = new BookingSynchEntity();
        // A random id gives every saved booking its own identity, even when several share the same
        // start.
        booking.id = UUID.randomUUID().toString();
        booking.title = "Haircut";
        booking.setStartDt(start);
        // Every booking lasts one hour from its start.
        booking.endDt = start + 3600000L;
        // more runs before income, outcome and status are set, so it cannot change them; it sets
        // what the tests vary, such as services, employees, clients and materials.
        more.accept(booking);
        booking.setIncome(income);
        booking.setOutcome(outcome);
        booking.setStatus(status);
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);
        return booking;
    }

    /** A report as the report editor stores it: title, formula and operation ("k"). */
    private static StatisticsSynchEntity saveReport(String title, String formula, int operation) {
        // The formula is pasted into the JSON text as it stands, so it must itself be the text of
        // a JSON object, such as {"SUBJ":1}.
        StatisticsSynchEntity report = new StatisticsSynchEntity("{\"t\":\"" + title + "\",\"f\":" + formula + ",\"k\":" + operation + "}");
        report.position = -1;
        ExtrasServices.save(report);
        return report;
    }

    private static RecyclerView rows(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.mainScrollView);
        // The list gets its adapter only after setup, so this waits for it, and the assertion then
        // fails plainly if it never came.
        waitFor(() -> rows.getAdapter() != null);
        assertNotNull(rows.getAdapter());
        // Laying the list out in a 1000 by 3000 box makes it bind rows for its adapter, so
        // getChildAt finds them; the tall box lets every row of these short lists fit.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        return rows;
    }

    private static Intent tap(Activity screen, RecyclerView rows, String title) {
        return tap(screen, rows, title, 0);
    }

    /** Touches the row titled title for holdMillis (a long tap when past the long-press timeout). */
    private static Intent tap(Activity screen, RecyclerView rows, String title, long holdMillis) {
        // Only rows bound as children are searched, so the list must already be laid out; the
        // first row whose texts include title is used.
        View row = null;
        for (int i = 0; i < rows.getChildCount() && row == null; i++)
            if (ShownTexts.find(rows.getChildAt(i), title) != null)
                row = rows.getChildAt(i);
        assertNotNull(title, row);
        long t = SystemClock.uptimeMillis();
        // 10 px in from the row's left edge, at half its height.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) // a tap lifts at once: no looper run lets a long press in between
            ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        // The up time counts from the down time, 50 ms plus the hold, so a long tap's gesture
        // lasts past the long-press timeout.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Both a tap and a long tap must start an activity; which one it starts tells the two
        // apart.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(title + " opened nothing", next);
        return next;
    }

    private static InfoListActivity openReportList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationDrawerFragment drawer = main.getNavigationDrawerFragment();
        // The Statistics entry is found by its shown title, since the drawer list is read as
        // views.
        String statistics = NavigationDrawerFragment.getItemTitle(main, NavigationDrawerFragment.SECTION_STATISTICS);
        ListView list = drawer.mDrawerListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position, so its title can
            // be read without the drawer list being laid out.
            View item = list.getAdapter().getView(i, null, list);
            if (((TextView) item.findViewById(R.id.title)).getText().toString().equals(statistics))
                list.performItemClick(item, i, i);
        }
        idle();
        // The drawer click makes the main screen start the report list; this checks that, and the
        // list is built from that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InfoListActivity.class, next).setup().get();
    }

    @Test
    public void drawerListsReportsAndTheMonthlyTableChartsDoneBookings() {
        // Two done bookings a month apart: incomes 100 and 50, outcomes 30 and 0.
        booking(midMonth(2), 100, 30, BookingSynchEntity.STATUS_DONE);
        booking(midMonth(1), 50, 0, BookingSynchEntity.STATUS_DONE);
        // a cancelled one is not counted: the report takes done bookings only
        booking(midMonth(1), 999, 0, BookingSynchEntity.STATUS_CANCELED);

        InfoListActivity list = openReportList();
        RecyclerView rows = rows(list);
        assertEquals(list.getString(R.string.section_reports), list.getTitle().toString());
        // the default reports
        assertEquals(3, rows.getAdapter().getItemCount());
        assertNotNull(ShownTexts.find(rows, "Income this month"));

        // "+": a new report of the done bookings' income and expenses by month
        String title = "Cash by month";
        // Built in the editor: income and expenses, grouped by month, with the first status the
        // filter offers.
        Intent add = newReport(list, title, editor -> {
            choose(editor, R.id.outputTypeTextView, editor.getString(R.string.event_outcome_income_text));
            choose(editor, R.id.groupByTextView, editor.getString(R.string.by_month));
            TextView status = addFilter(editor, editor.getString(R.string.status));
            status.performClick();
            idle();
            // The status value opens a dialog, and its first list item must read as the happened
            // status, as the check below shows.
            ListView statuses = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            statuses.performItemClick(statuses.getAdapter().getView(0, null, statuses), 0, 0);
            idle();
            assertEquals(editor.getString(R.string.event_happened_text), status.getText().toString());
        });
        // The editor's OK is delivered on the "+" request, and the list is then polled until it
        // holds four reports: the three defaults and the new one.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        // Laid out again so the new fourth row is bound as a child.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // Worked sums: income 100 + 50 = 150, outcome 30 + 0 = 30, total 150 - 30 = 120; the
        // cancelled 999 is left out.
        View report = rowTitled(rows, title);
        // its sums: -outcome, +income, total
        assertEquals("-30.00", text(report, R.id.valueTextView1));
        assertEquals("+150.00", text(report, R.id.valueTextView2));
        assertEquals("120.00", text(report, R.id.valueTextView3));

        // A short tap on a monthly table report opens the table screen.
        Intent open = tap(list, rows, title);
        assertEquals(StatisticsTableActivity.class.getName(), open.getComponent().getClassName());
        StatisticsTableActivity table = Robolectric.buildActivity(StatisticsTableActivity.class, open).setup().get();
        BarChart chart = table.findViewById(R.id.chart1);
        // The chart gets its data only after the screen's loading is done, so the test waits for
        // it.
        waitFor(() -> chart.getData() != null);

        // one bar a month, newest first, each stacked {outcome, income}
        BarDataSet bars = (BarDataSet) chart.getData().getDataSetByIndex(0);
        // Two bars, one for each month with a done booking.
        assertEquals(2, bars.getEntryCount());
        assertArrayEquals(new float[]{0, 50}, bars.getEntryForIndex(0).getYVals(), 0.001f);
        assertArrayEquals(new float[]{30, 100}, bars.getEntryForIndex(1).getYVals(), 0.001f);
        // the table: header, two month rows and the totals; the chart draws a bar and a label a row
        TableLayout data = table.findViewById(R.id.dataTable);
        assertEquals(4, data.getChildCount());
        // A software canvas over a 1000 by 600 bitmap; the chart is laid out at the same size
        // before it draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
        chart.layout(0, 0, 1000, 600);
        chart.draw(canvas);
        // The legacy shadow canvas records every rectangle and text drawn, and the checks below
        // read them back in draw order.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // bars scaled to the largest: 50 of 130
        assertEquals(2, drawn.getRectPaintHistoryCount());
        // The second recorded rectangle is the two-months-back bar, whose stack 30 + 100 = 130 is
        // the tallest, so it serves as full height.
        float full = drawn.getDrawnRect(1).bottom - drawn.getDrawnRect(1).top;
        assertEquals(full * 50 / 130, drawn.getDrawnRect(0).bottom - drawn.getDrawnRect(0).top, 0.01f);
        // The first two texts drawn are the x-axis month labels, newest first, in the "MMM yy"
        // form.
        assertEquals(Arrays.asList(DateUtils.format(midMonth(1), "MMM yy"), DateUtils.format(midMonth(2), "MMM yy")),
                Arrays.asList(drawn.getDrawnTextEvent(0).text, drawn.getDrawnTextEvent(1).text));
        // Child 3 is the totals row after the header and the two month rows; its figures carry no
        // decimals, unlike the report list's row.
        View totals = data.getChildAt(3);
        assertEquals("150", ((TextView) totals.findViewById(R.id.incomeTextView)).getText().toString());
        assertEquals("30", ((TextView) totals.findViewById(R.id.outcomeTextView)).getText().toString());
        assertEquals("120", ((TextView) totals.findViewById(R.id.totalTextView)).getText().toString());
    }

    /** The income and expenses table report titled title, opened from the drawer's Reports, its chart filled. */
    private static StatisticsTableActivity openTable(String title) {
        // Saves a new monthly-table report with the given title; the tap below takes the first row
        // that shows that title.
        saveReport(title, "{\"SUBJ\":1}", StatisticsSynchEntity.OPERATION_TABLE_MONTHLY);
        InfoListActivity list = openReportList();
        Intent open = tap(list, rows(list), title);
        assertEquals(StatisticsTableActivity.class.getName(), open.getComponent().getClassName());
        StatisticsTableActivity table = Robolectric.buildActivity(StatisticsTableActivity.class, open).setup().get();
        BarChart chart = table.findViewById(R.id.chart1);
        waitFor(() -> chart.getData() != null);
        return table;
    }

    /**
     * Runs under Robolectric's native graphics mode, which draws real pixels for the picture of
     * the screen taken at the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartDrawsItsLabelsAxisAndLegendInTheThemesDescriptionColour() throws Exception {
        booking(midMonth(2), 100, 30, BookingSynchEntity.STATUS_DONE);
        booking(midMonth(1), 50, 0, BookingSynchEntity.STATUS_DONE);

        StatisticsTableActivity table = openTable("Cash table");
        BarChart chart = table.findViewById(R.id.chart1);
        TypedValue descr = new TypedValue();
        // Resolving the theme attribute gives a colour resource id, which is then read for this
        // activity's theme.
        table.getTheme().resolveAttribute(R.attr.fore_color_descr_def, descr, true);
        int readable = ContextCompat.getColor(table, descr.resourceId);
        // A fully opaque colour, so the labels are drawn solid against the chart.
        assertEquals(0xFF, Color.alpha(readable));
        assertEquals(readable, chart.getXAxis().getTextColor());
        assertEquals(readable, chart.getAxisLeft().getTextColor());
        assertEquals(readable, chart.getLegend().getTextColor());
        // the month labels under the bars show on the screen's picture
        StartProgramTest.show("report-chart", table);
    }

    @Test
    public void tableGroupingChoiceNamesItsRowsAndRegroupsThemByYearMonthOrDay() {
        // One hour past today's start, so the booking falls on today at whatever time the test
        // runs.
        long today = DateUtils.getTodayStart() + 3600000L;
        booking(today, 50, 0, BookingSynchEntity.STATUS_DONE);
        // The same month a year earlier, which is the oldest of the 13 month rows.
        booking(midMonth(12), 100, 0, BookingSynchEntity.STATUS_DONE);

        StatisticsTableActivity table = openTable("Cash table");
        Spinner grouping = table.findViewById(R.id.periodSpinner);
        TableLayout data = table.findViewById(R.id.dataTable);
        // month rows first: this month back to the same month last year (header and totals around them)
        assertEquals(table.getString(R.string.by_month), grouping.getSelectedItem().toString());
        assertEquals(13 + 2, data.getChildCount());

        // Position 0 of the grouping choice is by year and 2 is by day, as the checks after each
        // regroup show.
        regroup(table, 0);
        assertEquals(table.getString(R.string.by_year), grouping.getSelectedItem().toString());
        // Two year rows, this year's first, one for each booking's year.
        assertEquals(Arrays.asList(DateUtils.format(today, "yyyy"), DateUtils.format(midMonth(12), "yyyy")), dates(data));

        // days of this month: today's booking only
        regroup(table, 2);
        assertEquals(table.getString(R.string.by_day), grouping.getSelectedItem().toString());
        // Only today's booking falls among this month's days, so there is a single row.
        assertEquals(Collections.singletonList(DateUtils.toShortDateSystemString(today)), dates(data));
    }

    @Test
    public void anotherYearPickedOverTheMonthRowsShowsThatYearsMonths() {
        long today = DateUtils.getTodayStart() + 3600000L;
        booking(today, 50, 0, BookingSynchEntity.STATUS_DONE);
        booking(midMonth(12), 100, 0, BookingSynchEntity.STATUS_DONE);

        StatisticsTableActivity table = openTable("Cash table");
        Spinner grouping = table.findViewById(R.id.periodSpinner);
        TableLayout data = table.findViewById(R.id.dataTable);
        // Grouped by year, row 1 is this year's row.
        regroup(table, 0);
        // this year's row opens its months
        View before = data.getChildAt(1);
        before.findViewById(R.id.dateTextView).performClick();
        // The rows are new once row 1 holds a different view and the grouping choice is enabled
        // again.
        waitFor(() -> data.getChildAt(1) != before && grouping.isEnabled());
        // The last row holds the totals; only today's 50 falls in this year's months.
        assertEquals("50", text(data.getChildAt(data.getChildCount() - 1), R.id.incomeTextView));

        // the year over the rows offers the years; last year's months replace this year's
        table.findViewById(R.id.commentTextView).performClick();
        idle();
        // The dialog lists the years; row 0 is this year and row 1 must be last year.
        ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        String lastYear = DateUtils.format(midMonth(12), "yyyy");
        int row = -1;
        // Reads the dialog list's bound rows by their titles; if a year appeared twice, the last
        // match would be taken.
        for (int i = 0; i < years.getChildCount(); i++)
            if (lastYear.equals(text(years.getChildAt(i), R.id.titleTextView))) row = i;
        assertEquals(1, row);
        View shown = data.getChildAt(1);
        years.performItemClick(years.getChildAt(row), row, row);
        waitFor(() -> data.getChildAt(1) != shown && grouping.isEnabled());
        assertEquals(table.getString(R.string.by_month), grouping.getSelectedItem().toString());
        assertEquals(lastYear, ((TextView) table.findViewById(R.id.commentTextView)).getText().toString().trim());
        // Last year's months total only the 100 booked a year ago.
        assertEquals("100", text(data.getChildAt(data.getChildCount() - 1), R.id.incomeTextView));
        assertEquals(true, grouping.isEnabled());
    }

    /** Picks position in the table's grouping choice once it takes a choice; waits for the new rows. */
    private static void regroup(StatisticsTableActivity table, int position) {
        Spinner grouping = table.findViewById(R.id.periodSpinner);
        // The choice is set only once it is enabled.
        waitFor(grouping::isEnabled);
        TableLayout data = table.findViewById(R.id.dataTable);
        // Row 1 is kept to spot the rebuilt table: a different view there means the new rows are
        // in.
        View before = data.getChildAt(1);
        grouping.setSelection(position);
        waitFor(() -> data.getChildAt(1) != before && grouping.isEnabled());
    }

    /** The date cells of the table's rows, between its header and its totals. */
    private static List<String> dates(TableLayout data) {
        List<String> dates = new ArrayList<>();
        // Skips child 0, the header, and the last child, the totals.
        for (int i = 1; i < data.getChildCount() - 1; i++)
            dates.add(text(data.getChildAt(i), R.id.dateTextView));
        return dates;
    }

    /**
     * "+" on the report list: the report editor, with its title typed and more set by fill, saved;
     * returns what "+" started.
     */
    private static Intent newReport(InfoListActivity list, String title, Consumer<StatisticsEditActivity2> fill) {
        // mainActionButton is the "+" on the list here and the save button on the editor below.
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(StatisticsEditActivity2.class.getName(), add.getComponent().getClassName());
        StatisticsEditActivity2 editor = Robolectric.buildActivity(StatisticsEditActivity2.class, add).setup().get();
        ((TextView) editor.findViewById(R.id.titleEditText)).setText(title);
        fill.accept(editor);
        editor.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The editor must have accepted the report; its result reaches the list only when the
        // caller forwards it.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return add;
    }

    /** Taps the editor's setting viewId and picks item in its menu. */
    private static void choose(Activity editor, int viewId, String item) {
        editor.findViewById(viewId).performClick();
        idle();
        // The setting opens a menu, and the entry is picked from it by its shown text.
        ShownTexts.pickMenuItem(item);
    }

    /** Adds the filter titled name from the editor's filter menu; returns the text of its value. */
    private static TextView addFilter(Activity editor, String name) {
        choose(editor, R.id.addFilterButton, name);
        ViewGroup filters = editor.findViewById(R.id.filtersContainer);
        // The filter just added is the last child of the filters container; its value view is
        // returned for the caller to tap.
        return filters.getChildAt(filters.getChildCount() - 1).findViewById(R.id.valueEditText);
    }

    @Test
    public void newReportKeepsItsServiceFilterAndLastMonthAndCountsOnlyTheBookingsThatMatch() {
        // Adds the haircut service and a material from the editor tests' data, so the services
        // filter below can choose the haircut.
        StatisticsEditActivity2Test.addServiceAndMaterial();
        Consumer<BookingSynchEntity> haircut = b -> b.setServicesJson("[{\"id\":\"svc-cut\"}]");
        // Noon ten days before today, expected to fall inside the last one month.
        long tenDaysAgo = DateUtils.getTodayStart() - 10 * 86400000L + 12 * 3600000L;
        booking(tenDaysAgo, 100, 0, BookingSynchEntity.STATUS_DONE, haircut);
        // not counted: no haircut, and a haircut before the last month
        booking(tenDaysAgo, 40, 0, BookingSynchEntity.STATUS_DONE);
        booking(midMonth(3), 70, 0, BookingSynchEntity.STATUS_DONE, haircut);

        InfoListActivity list = openReportList();
        RecyclerView rows = rows(list);
        // The period text the editor shows: the "last" word, the count 1 and the third name of the
        // frequency list.
        String lastMonth = list.getString(R.string.period_last) + " 1 " + list.getResources().getStringArray(R.array.rdata_freq3)[2];
        Intent add = newReport(list, "Haircuts", editor -> {
            choose(editor, R.id.outputTypeTextView, editor.getString(R.string.event_outcome_income_text));
            choose(editor, R.id.periodTextView, editor.getString(R.string.period_last));
            // how many: 1 (offered)
            ((AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The unit is then picked: the third frequency name, the same one lastMonth is built
            // from.
            ShownTexts.pickMenuItem(editor.getResources().getStringArray(R.array.rdata_freq3)[2]);
            assertEquals(lastMonth, text(editor.findViewById(android.R.id.content), R.id.periodTextView));
            addFilter(editor, editor.getString(R.string.services)).performClick();
            idle();
            // The services filter starts a chooser for a result, which the header editor test's
            // helper answers with the haircut.
            EventHeaderEditActivityTest.chooseHaircut(editor, shadowOf(editor).getNextStartedActivityForResult().intent);
        });
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        View report = rowTitled(rows, "Haircuts");
        // Only the haircut booking within the last month counts: income 100 and no outcome, hence
        // -0.00, +100.00 and a total of 100.00.
        assertEquals("-0.00", text(report, R.id.valueTextView1));
        assertEquals("+100.00", text(report, R.id.valueTextView2));
        assertEquals("100.00", text(report, R.id.valueTextView3));

        // a long tap reopens it in the editor, with its period and filter
        Intent edit = tap(list, rows, "Haircuts", ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(StatisticsEditActivity2.class.getName(), edit.getComponent().getClassName());
        StatisticsEditActivity2 editor = Robolectric.buildActivity(StatisticsEditActivity2.class, edit).setup().get();
        assertEquals("Haircuts", text(editor.findViewById(android.R.id.content), R.id.titleEditText));
        assertEquals(lastMonth, text(editor.findViewById(android.R.id.content), R.id.periodTextView));
        ViewGroup filters = editor.findViewById(R.id.filtersContainer);
        // One filter, kept as it was saved: services, with the haircut as its value.
        assertEquals(1, filters.getChildCount());
        assertEquals(editor.getString(R.string.services), text(filters, R.id.filterTextView));
        assertEquals("Haircut", text(filters, R.id.valueEditText));
    }

    /** The report list as the drawer opens it; taps the report and returns what it starts. */
    private static Intent openReport(String title) {
        Intent intent = new Intent(SignedInTestData.context(), InfoListActivity.class);
        // The same extras the drawer entry passes, so the list shows the saved reports.
        intent.putExtra("type", InfoListActivity.TYPE_STATISTICS);
        intent.putExtra("id", "0");
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        return tap(list, rows(list), title);
    }

    private static View rowTitled(RecyclerView rows, String title) {
        // Matches only inside each row's title view, so a value text equal to title is not taken
        // for the row.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (ShownTexts.find(rows.getChildAt(i).findViewById(R.id.titleTextView), title) != null)
                return rows.getChildAt(i);
        // The failure message lists every text shown in the list, each followed by "|", to show
        // which rows were there.
        throw new AssertionError("no row " + title + " in " + shown(rows));
    }

    private static String shown(View root) {
        // Depth first: a text view adds its text and a bar, a group adds its children's texts in
        // order, and any other view adds nothing.
        if (root instanceof TextView)
            return ((TextView) root).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.append(shown(((ViewGroup) root).getChildAt(i)));
        return texts.toString();
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A view that is not VISIBLE reads as an empty string, so an expected "" means hidden; an
        // id that is missing throws on the null view.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static RecyclerView recycler(View root) {
        // Returns the first RecyclerView found depth first, or null when the tree has none.
        if (root instanceof RecyclerView)
            return (RecyclerView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static int eventsListed(Intent open) {
        assertEquals(TaskListActivity.class.getName(), open.getComponent().getClassName());
        TaskListActivity events = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        idle();
        // Counts the items in the task list's adapter, which needs no layout, unlike reading bound
        // rows.
        return recycler(events.findViewById(R.id.fragment_container)).getAdapter().getItemCount();
    }

    @Test
    public void monthlyListSumsEachMonthAndCountsARefundAsOutcome() {
        booking(midMonth(2), 100, 30, BookingSynchEntity.STATUS_DONE);
        booking(midMonth(1), 70, 0, BookingSynchEntity.STATUS_DONE);
        // A negative income in the same month as the 70.
        booking(midMonth(1), -20, 0, BookingSynchEntity.STATUS_DONE);
        saveReport("Cash per month", "{\"SUBJ\":1}", StatisticsSynchEntity.OPERATION_LIST_MONTHLY);

        Intent open = openReport("Cash per month");
        // A monthly list report opens a list of the monthly-stats type rather than a table.
        assertEquals(InfoListActivity.TYPE_MONTHLY_STATS, open.getIntExtra("type", -1));
        InfoListActivity months = Robolectric.buildActivity(InfoListActivity.class, open).setup().get();
        RecyclerView rows = rows(months);
        // from the first booking's month to the last one's, newest first
        assertEquals(2, rows.getAdapter().getItemCount());
        String lastMonth = DateUtils.getMonthName(DateUtils.getMonth(midMonth(1)));
        // Worked: last month the -20 refund goes to outcome and the 70 to income, total 70 - 20 =
        // 50; two months back, 100 - 30 = 70.
        View row = rows.getChildAt(0);
        assertNotNull(lastMonth + " in " + shown(rows), ShownTexts.find(row, lastMonth));
        assertEquals("-20", text(row, R.id.valueTextView1));
        assertEquals("+70", text(row, R.id.valueTextView2));
        assertEquals("50", text(row, R.id.valueTextView3));
        row = rows.getChildAt(1);
        assertEquals("-30", text(row, R.id.valueTextView1));
        assertEquals("+100", text(row, R.id.valueTextView2));
        assertEquals("70", text(row, R.id.valueTextView3));

        // a month lists its bookings with money: the sale and the refund
        assertEquals(2, eventsListed(tap(months, rows, lastMonth)));
    }

    private static ChildAccountEntity employee(int id, String name, String salary) throws Exception {
        // The salary rule is a JSON string kept under "sl"; an empty string leaves the employee
        // with none.
        return new ChildAccountEntity(new JSONObject()
                .put("t", name).put("i", id).put("sl", salary));
    }

    @Test
    public void salaryCountsDoneBookingsForEachOfTheirEmployees() throws Exception {
        ChildAccountEntity anna = employee(1, "Anna", "{\"t\":4,\"v\":10}");
        ChildAccountEntity boris = employee(2, "Boris", "{\"t\":1,\"v\":300}");
        ChildAccountEntity carl = employee(3, "Carl", "");
        ChildAccountEntity.saveAllEmps(Arrays.asList(anna, boris, carl));
        // Anna: 10% of the income, Boris: 300 a booking, Carl: no salary set
        booking(midMonth(1), 500, 100, BookingSynchEntity.STATUS_DONE, b -> b.setEmployees(Arrays.asList(anna, boris, carl)));
        // A second done booking two hours later, with only the first employee.
        booking(midMonth(1) + 7200000L, 200, 0, BookingSynchEntity.STATUS_DONE, b -> b.setEmployees(Collections.singletonList(anna)));
        // cancelled: no salary
        booking(midMonth(1) + 14400000L, 1000, 0, BookingSynchEntity.STATUS_CANCELED, b -> b.setEmployees(Collections.singletonList(anna)));
        saveReport("Salaries", "{\"SUBJ\":12}", StatisticsSynchEntity.OPERATION_LIST);

        Intent open = openReport("Salaries");
        assertEquals(InfoListActivity.TYPE_SALARY, open.getIntExtra("type", -1));
        InfoListActivity salaries = Robolectric.buildActivity(InfoListActivity.class, open).setup().get();
        RecyclerView rows = rows(salaries);
        // First employee: 10% of 500 plus 10% of 200, 50 + 20 = 70, over 2 bookings; second: 300
        // for 1 booking; the third has no salary and gets no row, so there are two rows.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("70", text(rowTitled(rows, "Anna (2)"), R.id.valueTextView));
        assertEquals("300", text(rowTitled(rows, "Boris (1)"), R.id.valueTextView));

        // an employee's row lists the done bookings the salary comes from
        assertEquals(2, eventsListed(tap(salaries, rows, "Anna")));
    }

    @Test
    public void materialsReportSumsAmountTurnoverAndProfitOfDoneBookings() {
        // Each material has a sale cost and a prime cost; profit is the turnover less the amount
        // times the prime cost.
        MaterialSynchEntity shampoo = new MaterialSynchEntity();
        shampoo.id = 11;
        shampoo.name = "Shampoo";
        shampoo.comments = "";
        shampoo.cost = 8;
        shampoo.prime = 3;
        MaterialSynchEntity dye = new MaterialSynchEntity();
        dye.id = 12;
        dye.name = "Dye";
        dye.comments = "";
        dye.cost = 40;
        dye.prime = 10;
        new MaterialServices().insertOrUpdate(Arrays.asList(shampoo, dye));
        // two shampoos sold for 20, then one more for 8; one dye for 40; a cancelled booking counts nothing
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Jane";
        new ClientServices().saveClient(null, client, false);
        booking(midMonth(1), 300, 0, BookingSynchEntity.STATUS_DONE, b -> {
            b.addClient(client);
            // Each entry gives a material id, a count and the price paid for those items: 2
            // shampoos for 20 and 1 dye for 40.
            b.materialsData = "[{\"id\":11,\"c\":2,\"p\":20},{\"id\":12,\"c\":1,\"p\":40}]";
        });
        booking(midMonth(1) + 7200000L, 100, 0, BookingSynchEntity.STATUS_DONE, b -> {
            b.addClient(client);
            b.materialsData = "[{\"id\":11,\"c\":1,\"p\":8}]";
        });
        booking(midMonth(1) + 14400000L, 100, 0, BookingSynchEntity.STATUS_CANCELED, b -> {
            b.addClient(client);
            b.materialsData = "[{\"id\":12,\"c\":5,\"p\":200}]";
        });
        saveReport("Materials used", "{\"SUBJ\":10,\"CMPL\":1}", StatisticsSynchEntity.OPERATION_LIST);

        Intent open = openReport("Materials used");
        assertEquals(InfoListActivity.TYPE_MATERIAL_STATS, open.getIntExtra("type", -1));
        InfoListActivity materials = Robolectric.buildActivity(InfoListActivity.class, open).setup().get();
        RecyclerView rows = rows(materials);
        // a total row first, then by profit: dye 40 - 10 = 30, shampoo 28 - 3 * 3 = 19
        assertEquals(3, rows.getAdapter().getItemCount());
        // Row titles give the name and the amount: 2 + 1 = 3 shampoos and 1 dye.
        View dyeRow = rowTitled(rows, "Dye: 1");
        assertEquals("40", text(dyeRow, R.id.valueTextView1));
        assertEquals("+30", text(dyeRow, R.id.valueTextView2));
        View shampooRow = rowTitled(rows, "Shampoo: 3");
        assertEquals("28", text(shampooRow, R.id.valueTextView1));
        assertEquals("+19", text(shampooRow, R.id.valueTextView2));
        // The total row's profit is 30 + 19 = 49.
        assertEquals("+49", text(rows.getChildAt(0), R.id.valueTextView2));

        // a material's row lists the done bookings that used it
        assertEquals(2, eventsListed(tap(materials, rows, "Shampoo")));
    }
}
