/*
 * Shows income and outcome totals for a statistics item as a table and a bar chart, grouped by
 * year (period type 3), month (2) or day (1), and lets the user drill down or export. The item
 * arrives as the "statisticsItem" extra; initialStatisticsEntity keeps an unchanged copy, while
 * currentStatisticsItem carries the date range being viewed. setPeriodType is the single path to a
 * reload: it updates the comment line and the period spinner, then loadData starts LoadDataTask,
 * whose rows come back through showData to fill the table and chart. Clicking a date row narrows
 * the range and steps one period type down; at day level it opens TaskListActivity instead.
 */
package guru.gnom_dev.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.mikephil.charting.charts.BarChart;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.IExportable;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.controls.Charts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on date cells (onClick) and choices in the chart spinner (onItemSelected); the
 * period spinner uses the separate periodSelectListener.
 */
public class StatisticsTableActivity extends GnomActionBarActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    @BindView(R.id.periodSpinner)
    AppCompatSpinner periodSpinner;
    @BindView(R.id.hintTextView)
    TextView hintTextView;
    @BindView(R.id.commentTextView)
    TextView commentTextView;
    @BindView(R.id.dataTable)
    TableLayout dataTable;
    @BindView(R.id.shimmer_view_container)
    ShimmerFrameLayout shimmerLayout;
    @BindView(R.id.mainScrollView)
    View mainScrollView;
    @BindView(R.id.chart1)
    BarChart chart;
    @BindView(R.id.visibleCharts)
    Spinner spinnerVisibleChart;
    /**
     * Set when a date click drills down, cleared on back, and kept across recreation.
     */
    boolean dateStateVisible = false;
    /**
     * Date in milliseconds of the last clicked date cell, kept across recreation.
     */
    long dateTag;
    /**
     * The rows of each delivered result are appended here after every load.
     */
    List<double[]> recordsDataCharts = new ArrayList<>();
    private StatisticsSynchEntity initialStatisticsEntity;
    private StatisticsSynchEntity currentStatisticsItem;
    private AsyncTask<String, Void, List<double[]>> loadDataTask;
    /**
     * Current grouping: 3 is years, 2 is months and 1 is days. The screen starts at months.
     */
    private int periodType = 2;
    private int selectChart = 0;
    /**
     * Two row dates taken from the first result that has more than one entry. It is never replaced
     * afterwards, so the comment picker always spans that first load.
     */
    private long[] dateRange;
    private List<double[]> resultDataSet = null;
    /**
     * A value of -1 forces the next loadData call to run.
     */
    private int lastLoadedPeriodType = -1;
    /**
     * Attached only between loads: setPeriodType detaches it and showData re-attaches it after a
     * delay, so a choice made while a load runs is not received.
     */
    private AdapterView.OnItemSelectedListener periodSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // Each user choice starts again from the unchanged item, which drops any drill-down
            // range.
            currentStatisticsItem = (StatisticsSynchEntity) initialStatisticsEntity.fullCopy();
            final int type = ((ItemPair) parent.getItemAtPosition(position)).value;
            // For days, the range is set to the month that holds the current time. It runs from
            // the month start to the start of that month's last day.
            if (type == 1) {
                setFromAndTo(System.currentTimeMillis(), type);
            }
            setPeriodType(type);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stat_table);

        setTitle(R.string.actions_title_tasks_income_outcome);

        String[] periods = getResources().getStringArray(R.array.statistics_periods);
        List<ItemPair> array = new ArrayList<>(periods.length);
        // Positions 0, 1 and 2 hold period types 3, 2 and 1. setPeriodType relies on this order
        // when it maps a type back to a spinner position.
        array.add(new ItemPair(3, periods[0]));
        array.add(new ItemPair(2, periods[1]));
        array.add(new ItemPair(1, periods[2]));

        ArrayAdapter<ItemPair> periodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, array);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);
        // This activity listens to the chart spinner, and each choice there forces a reload.
        spinnerVisibleChart.setOnItemSelectedListener(this);

        Bundle bundle = getIntent().getExtras();

        StatisticsSynchEntity entity = bundle.getParcelable("statisticsItem");

        hintTextView.setText(entity.title);
        this.initialStatisticsEntity = (StatisticsSynchEntity) entity.fullCopy();
        initialStatisticsEntity.getType();
        // The stored copy is forced to type 2 before any load, so every copy made from it later
        // carries that type.
        initialStatisticsEntity.type = 2;

        shimmerLayout.setAutoStart(true);
        // Starts the first load at month level; a restored state below then replaces the item and
        // reloads.
        startInitialLoad();

        if (savedInstanceState != null) {
            dateStateVisible = savedInstanceState.getBoolean("stateDate");
            dateTag = savedInstanceState.getLong("v.getTag()");
            // The restored item replaces the copy that startInitialLoad just made, so the reload
            // below uses the saved range.
            currentStatisticsItem = savedInstanceState.getParcelable("currentStatisticsItem");
            periodType = savedInstanceState.getInt("periodType");
            selectChart = savedInstanceState.getInt("selectChart", selectChart);
            // Applies the restored period and reloads with the restored item.
            setPeriodType(periodType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("stateDate", dateStateVisible);
        outState.putLong("v.getTag()", dateTag);
        outState.putInt("periodType", periodType);
        outState.putParcelable("currentStatisticsItem", currentStatisticsItem);
        outState.putInt("selectChart", selectChart);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loading animation while the screen is not in front.
        shimmerLayout.stopShimmerAnimation();
    }

    private void startInitialLoad() {
        // Resets to the unchanged item at month level. Used on start, and when back is pressed
        // away from the initial range.
        currentStatisticsItem = (StatisticsSynchEntity) initialStatisticsEntity.fullCopy();
        setPeriodType(2);
    }

    private void loadData() {

        // Reloads only when the period type differs from the one last loaded; callers that need a
        // reload for other changes clear lastLoadedPeriodType first.
        if (lastLoadedPeriodType == periodType) {
            return;
        }
        lastLoadedPeriodType = periodType;

        // Cancels any running task first, so rows from an earlier request are not shown over the
        // new ones; a cancelled AsyncTask does not call onPostExecute.
        terminateBackgroudLoadTasks();

        showLoadingProgress(true);

        // The result comes back on the main thread through onPostExecute, which calls showData.
        loadDataTask = new LoadDataTask(currentStatisticsItem, this, getPeriodType()).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load so its result is not delivered to a destroyed activity.
        terminateBackgroudLoadTasks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_export, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        int i = item.getItemId();
        // Only the export item is handled here; every other item goes to the base class.
        if (i != R.id.export_to_file) {
            return super.onOptionsItemSelected(item);

        }
        doExport();

        return true;
    }

    /**
     * Builds one IExportable per result row and hands them, with the comment text, to ExportUtils.
     * Does nothing until a result and its table are on screen.
     */
    private void doExport() {

        if (resultDataSet == null || resultDataSet.isEmpty() || dataTable == null || dataTable.getChildCount() == 0 || commentTextView == null) {
            return;
        }

        // Column titles are read from the header row, which showData always adds first.
        final IExportable.ICell[] headers = getTableExportHeaders((TableRow) dataTable.getChildAt(0));

        final List<IExportable> exportable = new ArrayList<>();

        for (int i = 0; i < resultDataSet.size(); i++) {
            final double[] dataRow = resultDataSet.get(i);
            // The last row of each result holds the totals, so it gets the total label and the "b"
            // style instead of a date.
            final boolean isLastRow = (i == resultDataSet.size() - 1);
            exportable.add(new IExportable() {
                @Override
                public ICell[] getHeaders(Context context) {
                    return headers;
                }

                @Override
                public List<ICell[]> getValues(Context context) {
                    List<ICell[]> res = new ArrayList<>();

                    List<ICell> row = new ArrayList<>();

                    if (isLastRow) {
                        row.add(ExportUtils.getCell(StatisticsTableActivity.this.getString(R.string.totalU), "", "b"));
                    } else {
                        // The date is exported as milliseconds plus the zone's offset at that
                        // instant, daylight saving included; at UTC+3 that adds 10,800,000.
                        row.add(ExportUtils.getCell(String.valueOf((long) dataRow[0] + DateUtils.getCurrentTimeZone().getOffset((long) dataRow[0])), "", ""));
                    }

                    // Amounts use Locale.US so the decimal separator is a dot: 1234.5 becomes
                    // "1234.50". The fourth column is income minus outcome.
                    row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", dataRow[1]), "", isLastRow ? "b" : ""));
                    row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", dataRow[2]), "", isLastRow ? "b" : ""));
                    row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", dataRow[1] - dataRow[2]), "", isLastRow ? "b" : ""));

                    res.add(row.toArray(new ICell[row.size()]));
                    return res;
                }
            });
        }

        if (exportable.isEmpty()) {
            return;
        }

        ExportUtils.doExcelExportWithGUI(this, exportable, commentTextView.getText().toString());
    }

    /**
     * Builds header cells from the TextView children of the row. The child at index 0 gets "d" and
     * the others "m", all with "b".
     */
    private IExportable.ICell[] getTableExportHeaders(TableRow headerRow) {
        List<IExportable.ICell> res = new ArrayList<>();

        for (int i = 0; i < headerRow.getChildCount(); i++) {
            View child = headerRow.getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            res.add(ExportUtils.getCell(((TextView) child).getText().toString(), i == 0 ? "d" : "m", "b"));
        }

        return res.toArray(new IExportable.ICell[res.size()]);
    }

    /**
     * Cancels with interruption and drops the reference; with no task running it does nothing.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    /**
     * Rebuilds the table from a result whose rows are [date, income, outcome], with the totals as
     * the last entry: a header, one row per period, then a footer. The finally block runs even
     * when building fails, so the loading view is always hidden and the spinner re-enabled.
     */
    private void showData(List<double[]> result) {
        try {
            resultDataSet = result;
            if (dateRange == null) {
                if (result.size() > 1) {
                    // Needs at least one period row besides the totals. The dates of the last and
                    // the first period rows become the picker bounds used by getStarts.
                    dateRange = new long[]{(long) result.get(result.size() - 2)[0], (long) result.get(0)[0]};
                }
            }
            // Old rows are removed first, so each load fully replaces the table.
            dataTable.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableRow row = (TableRow) inflater.inflate(R.layout.item_stat_table_header, null);
            dataTable.addView(row);

            // Stops one short of the end because the last entry is the totals row, drawn below as
            // the footer.
            for (int i = 0; i < result.size() - 1; i++) {
                double[] dataRow = result.get(i);
                row = (TableRow) inflater.inflate(R.layout.item_stat_table_row, null);
                setupDateCell(row, (long) dataRow[0]);

                ((TextView) row.findViewById(R.id.incomeTextView)).setText(MathUtils.toMoney(dataRow[1]));
                ((TextView) row.findViewById(R.id.outcomeTextView)).setText(MathUtils.toMoney(dataRow[2]));
                ((TextView) row.findViewById(R.id.totalTextView)).setText(MathUtils.toMoney(dataRow[1] - dataRow[2]));
                dataTable.addView(row);
            }

            // the last entry holds the totals
            double[] dataRow = result.get(result.size() - 1);

            row = (TableRow) inflater.inflate(R.layout.item_stat_table_footer, null);
            ((TextView) row.findViewById(R.id.incomeTextView)).setText(MathUtils.toMoney(dataRow[1]));
            ((TextView) row.findViewById(R.id.outcomeTextView)).setText(MathUtils.toMoney(dataRow[2]));
            ((TextView) row.findViewById(R.id.totalTextView)).setText(MathUtils.toMoney(dataRow[1] - dataRow[2]));
            dataTable.addView(row);

        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            showLoadingProgress(false);
            // Waiting 500 ms before re-attaching keeps the setSelection made in setPeriodType from
            // being handled as a user choice, which would reset the range and reload.
            new Handler().postDelayed(() -> {
                try {
                    periodSpinner.setOnItemSelectedListener(periodSelectListener);
                    periodSpinner.setEnabled(true);
                } catch (Exception ignored) {
                }
            }, 500);

            recordsDataCharts.addAll(result);
            // The chart is drawn with the chart choice and period type in effect when the result
            // arrives.
            if (result.size() != 0) {
                Charts.settingChats(chart, selectChart, result, getPeriodType());
            }
        }
    }

    /**
     * The tag carries the row date in milliseconds for onClick, and the cell becomes the click
     * target for drilling down.
     */
    private void setupDateCell(TableRow row, long date) {
        TextView dateTextView = (TextView) row.findViewById(R.id.dateTextView);
        dateTextView.setText(getDateText(date));
        dateTextView.setTag(date);
        dateTextView.setOnClickListener(this);
    }

    /**
     * Formats a row date for the current grouping: years as "yyyy", months as the month name cut
     * by cutToLength to 3 plus ", yy", and days in the short system format, all underlined. Any
     * other type gives empty text.
     */
    private SpannableString getDateText(long fromPeriodValue) {
        switch (getPeriodType()) {
            case 3:
                return GUIUtils.getUnderlinedString(DateUtils.format(fromPeriodValue, "yyyy"));
            case 2:
                return GUIUtils.getUnderlinedString(TextUtilsExt.cutToLength(DateUtils.toMonthString(fromPeriodValue), 3, false, true) + ", " + DateUtils.format(fromPeriodValue, "yy"));
            case 1:
                return GUIUtils.getUnderlinedString(DateUtils.toShortDateSystemString(fromPeriodValue));
            default:
                return new SpannableString("");
        }
    }

    /**
     * Drills down one level from a date cell: the range becomes that cell's year or month, and the
     * grouping drops by one. For example, a year row in the yearly view shows that year by month.
     * At day level (type 0) the day range goes to TaskListActivity instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dateTextView) {
            // Starts from the unchanged item so ranges from earlier drill-downs do not carry over.
            currentStatisticsItem = (StatisticsSynchEntity) initialStatisticsEntity.fullCopy();
            int type = getPeriodType() - 1;
            long date = (long) v.getTag();
            dateTag = date;
            setFromAndTo(date, type);
            if (type >= 1) {
                dateStateVisible = true;
                setPeriodType(type);
            } else {
                Intent intent = new Intent(this, TaskListActivity.class);

                intent.putExtra("statisticsItem", currentStatisticsItem);

                startActivity(intent);
            }
        }
    }

    /**
     * Sets a fixed period on currentStatisticsItem, where type names the grouping to be shown: 2
     * covers the year of date, 1 its month, and anything else its day. Each end is one day
     * (86,400,000 ms) before the next period starts, so a 31-day month runs from its first day to
     * the start of its 31st. The year end is counted from date itself, not from the year start.
     */
    private void setFromAndTo(long date, int type) {
        currentStatisticsItem.dateRangeType = StatisticsSynchEntity.DATE_RANGE_PERIOD;
        if (type == 2) {
            currentStatisticsItem.fromPeriodValue = DateUtils.getYearStart(date);
            currentStatisticsItem.toPeriodValue = DateUtils.addYear(date, 1) - 86400000L;
        } else if (type == 1) {
            currentStatisticsItem.fromPeriodValue = DateUtils.getMonthStart(date);

            currentStatisticsItem.toPeriodValue = DateUtils.addMonth(currentStatisticsItem.fromPeriodValue, 1) - 86400000L;
        } else {
            currentStatisticsItem.fromPeriodValue = DateUtils.getDayStart(date);
            // The end is date plus one day minus one day, which is date itself, and the day start
            // when date is one.
            currentStatisticsItem.toPeriodValue = DateUtils.addDays(date, 1) - 86400000L;
        }
    }

    /**
     * The tag always gets the current range start, which onCommentClick checks. A zero date clears
     * the text. Otherwise, doShowOnlyYear set to true puts the month name before the year (daily
     * view), and false shows only " yyyy" (monthly view).
     */
    private void setCommentDate(long date, boolean doShowOnlyYear) {
        commentTextView.setTag(currentStatisticsItem.fromPeriodValue);
        if (date == 0) {
            commentTextView.setText("");
        } else {
            String text = doShowOnlyYear ? DateUtils.getMonthName(DateUtils.getMonth(date)) : "";
            text += DateUtils.format(date, " yyyy");

            commentTextView.setText(GUIUtils.getUnderlinedString(text));
        }
    }

    @OnClick(R.id.commentTextView)
    public void onCommentClick(View v) {
        // A missing or zero start means no range is active, so no picker is offered.
        Long dt = (Long) commentTextView.getTag();
        if (dt == null || dt == 0) {
            return;
        }
        // Picking an entry sets the range to that period under the current grouping and reloads.
        // In the monthly view, a year entry shows that year's months.
        new CustomAlertDialog<Pair<Long, String>>().setUp(this, getStarts(), (item, row) -> {
            ((TextView) row.findViewById(R.id.titleTextView)).setText(item.second);
        }, selected -> {
            if (selected != null && selected.size() > 0) {
                setFromAndTo(selected.get(0).first, getPeriodType());
                setPeriodType(getPeriodType());
            }
        }).show();
    }

    /**
     * Lists period starts from dateRange[0] up to dateRange[1], stepping by year in the monthly
     * view and by month otherwise. Each start is inserted at the front, so the latest comes first:
     * bounds in two consecutive years give two year entries, the later one first. The list is
     * empty until dateRange is known.
     */
    private List<Pair<Long, String>> getStarts() {
        List<Pair<Long, String>> res = new ArrayList<>();
        if (dateRange == null) {
            return res;
        }
        boolean byYear = getPeriodType() == 2;
        long currentDate = byYear ? DateUtils.getYearStart(dateRange[0]) : DateUtils.getMonthStart(dateRange[0]);

        while (currentDate <= dateRange[1]) {
            if (byYear) {
                res.add(0, new Pair<>(currentDate, DateUtils.format(currentDate, "yyyy")));
            } else {
                res.add(0, new Pair<>(currentDate, DateUtils.getMonthName(DateUtils.getMonth(currentDate)) + DateUtils.format(currentDate, " yyyy")));
            }
            if (byYear) {
                currentDate = DateUtils.addYear(currentDate, 1);
            } else {
                currentDate = DateUtils.addMonth(currentDate, 1);
            }
        }

        return res;
    }


    /**
     * Moves the period spinner with its listener detached and the spinner disabled until showData
     * re-enables it, then forces loadData. The position mapping mirrors the adapter order: type 3
     * goes to position 0, 2 to 1, and 1 to 2.
     */
    private void setPeriodType(int periodType) {
        this.periodType = periodType;
        // Only the day and month views show a comment date; the yearly view passes 0, which clears
        // it.
        setCommentDate(periodType >= 1 && periodType < 3 ? currentStatisticsItem.fromPeriodValue : 0, periodType == 1);
        periodSpinner.setOnItemSelectedListener(null);
        periodSpinner.setEnabled(false);
        periodSpinner.setSelection(periodType == 2 ? 1 : (periodType == 1 ? 2 : 0));
        lastLoadedPeriodType = -1;
        loadData();
    }


    private int getPeriodType() {
        return periodType;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Records the chart choice and reloads so the chart is drawn with it.
        selectChart = position;
        lastLoadedPeriodType = -1;
        loadData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Leaves only when the viewed item fully matches the original. Otherwise the press returns
     * straight to the initial monthly view, not one level up.
     */
    @Override
    public void onBackPressed() {

        if (currentStatisticsItem.equalsFull(initialStatisticsEntity)) {
            dateStateVisible = false;
            super.onBackPressed();
        } else {
            startInitialLoad();
            dateStateVisible = false;
        }
    }

    /**
     * Swaps the shimmer placeholder and the content; errors here are logged, not thrown.
     */
    private void showLoadingProgress(boolean show) {
        try {
            if (show) {
                shimmerLayout.startShimmerAnimation();
                shimmerLayout.setVisibility(View.VISIBLE);
                mainScrollView.setVisibility(View.GONE);
            } else {
                shimmerLayout.stopShimmerAnimation();
                shimmerLayout.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * toString returns the title so the ArrayAdapter displays it; value is the period type.
     */
    private static class ItemPair {

        public String title;
        public int value;

        public ItemPair(int value, String title) {
            this.title = title;
            this.value = value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Static, so it reaches the activity only through parent, which is cleared after delivery.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<double[]>> {
        private final StatisticsSynchEntity statEntity;
        private final int periodType;
        private StatisticsTableActivity parent;

        LoadDataTask(StatisticsSynchEntity statEntity, StatisticsTableActivity parent, int periodType) {
            this.statEntity = statEntity;
            this.parent = parent;
            this.periodType = periodType;
        }

        @Override
        protected List<double[]> doInBackground(String... params) {
            // result starts as an empty list, so a failing service call returns that empty list;
            // null comes back only when the outer block fails.
            List<double[]> result = null;
            try {
                result = new ArrayList<>();
                try {
                    result = new BookingServices().getOutcomeIncomeTable(statEntity, periodType);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return result;

            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<double[]> result) {
            // parent is cleared after the first delivery, so the task keeps no reference to the
            // activity.
            if (parent != null) {
                parent.showData(result);
                parent = null;
            }
        }
    }
}
