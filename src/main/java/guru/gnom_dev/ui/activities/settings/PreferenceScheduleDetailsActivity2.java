/*
 * Lets the user edit one employee's day-by-day work schedule on a pager of month calendars. Each
 * page index is a month offset from the current month, and getDatesByPosition loads that month's
 * dates and overlays any edits kept in changedDates. A click either toggles a day or opens a
 * choice dialog, depending on the mode and on whether it was a long click. The "other" choice
 * hands the day to PreferenceWorkingHoursActivity, and onActivityResult applies the periods it
 * returns. Edits stay in memory until saveDataInternal writes them, which happens in onStop or
 * before switching to another employee.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayWorkTime;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.adapters.CalendarMonthsPagerDatesAdapter;
import guru.gnom_dev.ui.controls.CalendarDatesClickAdapter;
import guru.gnom_dev.ui.controls.CalendarMonthForDatesWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public class PreferenceScheduleDetailsActivity2 extends GnomActionBarActivity {
    /**
     * Request code that onActivityResult checks to recognise results from the working-hours
     * screen.
     */
    private static final int WORKING_HOURS_ACTIVITY = 15;
    MenuItem modeMenuItem;
    boolean isModeSingleClick = false;
    /**
     * Edited dates keyed by date id; getDatesByPosition swaps them in for freshly loaded entities
     * so edits survive page rebuilds until saveDataInternal writes them.
     */
    private HashMap<Integer, DateSynchEntity> changedDates;
    private int selectedPage = 0;
    /**
     * Re-entry guard for processClick.
     */
    private boolean processingClick;
    /**
     * Timestamp of the first day of the displayed month, used for the title; 0 until changeMonth
     * first runs.
     */
    private long selectedMonth;

    private int currentEmployeeId;
    /**
     * Date whose custom hours are being edited in PreferenceWorkingHoursActivity, read back in
     * onActivityResult.
     */
    private DateSynchEntity currentProcessingDate;

    @InjectView(R.id.pagerMonths) ViewPager pagerMonths;

    public PreferenceScheduleDetailsActivity2() {
        changedDates = new HashMap<>();
    }

    private long today;

    {
        // Start of today, captured when the instance is created; processClick ignores dates
        // earlier than this.
        today = DateUtils.getTodayStart();
    }
    @Override
    protected void onDestroy() {
        // Disposes the adapter and detaches the pager's listeners before dropping references, so
        // month pages do not call back into a destroyed activity.
        if (pagerMonths != null) {
            CalendarMonthsPagerDatesAdapter adapter = (CalendarMonthsPagerDatesAdapter) pagerMonths.getAdapter();
            if (adapter != null) {
                adapter.dispose();
            }
            pagerMonths.setAdapter(null);
            pagerMonths.clearOnPageChangeListeners();
            pagerMonths = null;
        }
        if (changedDates != null) {
            changedDates.clear();
            changedDates = null;
        }
        modeMenuItem = null;
        super.onDestroy();
    }

    /**
     * Discards unsaved edits, so callers that need to keep them must call saveDataInternal first.
     * It then shows or hides the employee panel and rebuilds the pager so that every page reloads
     * for currentEmployeeId.
     */
    private void reset(){

        changedDates.clear();
        currentProcessingDate = null;

        if(!ChildAccountEntity.hasItems()){
            findViewById(R.id.employeeShortcutPanel).setVisibility(View.GONE);
        } else {
           MainActivity.updateEmployeeButton(this, new int[]{currentEmployeeId}, true);
        }

        setupPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_schedule_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        modeMenuItem = menu.findItem(R.id.action_mode);
        // The mode is set to single-click, with a snackbar, the first time the menu is prepared.
        setupMode();
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean modeInitialized;

    /**
     * The first call switches to single-click mode, which also shows the mode snackbar. Later
     * calls only re-tint the menu icon: warning colour in two-touch mode, white in single-click
     * mode.
     */
    private void setupMode() {
        if (!modeInitialized) {
            modeInitialized = true;
            setMode(true);
        } else {
            DrawableCompat.setTint(modeMenuItem.getIcon(), getResources().getColor(!isModeSingleClick ? R.color.dwarning : R.color.text_color_white));
        }
    }

    private void setMode(boolean isSingleClick) {
        isModeSingleClick = isSingleClick;
        DrawableCompat.setTint(modeMenuItem.getIcon(), getResources().getColor(!isModeSingleClick ? R.color.dwarning : R.color.text_color_white));
        GUIUtils.makeSnack(pagerMonths, isModeSingleClick ? R.string.mode_working_one_touch : R.string.mode_working_two_touch, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // When canProcessMenuClick refuses, every item, including the mode toggle, goes straight
        // to the superclass.
        if(!canProcessMenuClick()){
            result = super.onOptionsItemSelected(item);
        } else {

            switch (item.getItemId()) {
                case R.id.action_mode: {
                    setMode(!isModeSingleClick);
                }
                break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_schedule_details2);

        setTitle(R.string.activity_settings_schedule_text);

        //init employees
        int[] empId = ChildAccountEntity.getSelectedAsArray();
        // A null or empty selection falls back to the signed-in account.
        if (empId == null || empId.length <= 0) {
            // Nothing selected: fall back to the current account
            currentEmployeeId = ChildAccountEntity.getCurrentAccountId();
        }else {
            //Only the first selected employee is used
            currentEmployeeId = (empId = new int[]{empId[0]})[0];
            if (!ChildAccountEntity.getCurrent().isAdmin()){
            }
        }

        reset();
    }

    /**
     * reset can run more than once (on each employee switch), so the old adapter is disposed
     * before it is replaced. Day clicks are routed to onItemClick and onItemLongClick, and each
     * page's data comes from getDatesByPosition.
     */
    private void setupPager() {
        if (pagerMonths.getAdapter() != null) {
            ((CalendarMonthsPagerDatesAdapter) (pagerMonths.getAdapter())).dispose();
        }

        CalendarMonthsPagerDatesAdapter monthsAdapter = new CalendarMonthsPagerDatesAdapter(this, new CalendarDatesClickAdapter() {
            @Override
            public void onDateClick(DateSynchEntity date) {
                PreferenceScheduleDetailsActivity2.this.onItemClick(date);
            }

            @Override
            public void onDateLongClick(DateSynchEntity date) {
                PreferenceScheduleDetailsActivity2.this.onItemLongClick(date);
            }
        });
        monthsAdapter.setDataSourceFactory(position -> PreferenceScheduleDetailsActivity2.this.getDatesByPosition((Integer)position));
        // Keeps only the neighbouring pages alive, which limits how many months are loaded at
        // once.
        pagerMonths.setOffscreenPageLimit(1);
        pagerMonths.setAdapter(monthsAdapter);
        pagerMonths.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PreferenceScheduleDetailsActivity2.this.setSelectedPage(position);
            }
        });

        pagerMonths.setCurrentItem(0);
    }

    /**
     * Updates the title month and reloads the data of the newly visible page.
     */
    private void setSelectedPage(int position) {
        selectedPage = position;
        PreferenceScheduleDetailsActivity2.this.changeMonth(position);
        updateDatesForCurrentPage();
    }

    private void updateDatesForCurrentPage(){
        // Relies on the adapter tagging each page view "pageNo" followed by its position; if the
        // page has not been created yet, the refresh is skipped.
        View page = pagerMonths.findViewWithTag("pageNo" + selectedPage);
        if (page != null) {
            CalendarMonthForDatesWidget month = (CalendarMonthForDatesWidget) page.findViewById(R.id.calendar);
            month.setDataSource(PreferenceScheduleDetailsActivity2.this.getDatesByPosition(selectedPage));
            month.invalidate();
        }
    }

    final List<DateSynchEntity> getDatesByPosition(int position) {
        // Page positions above 60 fall back to the current month. For example, position 3 loads
        // today plus three months, while position 61 loads the current month. changeMonth applies
        // the same cap, so the title matches the data.
        int add = position > 60 ? 0 : position;
        long selectedDate = DateUtils.addMonth(DateUtils.getTodayStart(), add);
        List<DateSynchEntity> dates = DatesServices.getDatesForMonthCalendar(new int[]{currentEmployeeId}, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate), false);
        // Replaces each loaded date with its edited copy when one exists, then computes working
        // periods on every entity so the calendar can draw them.
        for (int i = 0; i < dates.size(); i++) {
            if (changedDates.containsKey(dates.get(i).id)) {
                dates.set(i, changedDates.get(dates.get(i).id));
            }
            dates.get(i).setWorkingPeriods();
        }
        return dates;
    }

    private void showSelectedMonth() {
        String month = (DateUtils.toMonthString(selectedMonth) + ", " + DateUtils.getYear(selectedMonth)).toUpperCase();
        setTitle(month);
    }

    private void changeMonth(int addOn) {
        if (addOn > 60) {
            addOn = 0;
        }

        if (addOn == 0 || selectedMonth == 0) {
            selectedMonth = DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart());
        } else {
            selectedMonth = DateUtils.addMonth(DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart()), addOn);
        }

        showSelectedMonth();
    }

    public void onItemClick(DateSynchEntity date) {
        processClick(date, false);
    }

    private void processClick(DateSynchEntity date, boolean longDelete) {
        // Ignores re-entrant calls, null dates and days before today.
        if(processingClick || date == null || date.getTicks() < today){
            return;
        }

        try {
            processingClick = true;
            boolean processSingle = isModeSingleClick;
            // A long click inverts the mode. In single-click mode a long click opens the choice
            // dialog; in two-touch mode it toggles the day.
            if (longDelete) {
                processSingle = !processSingle;
            }

            if (processSingle) {
                setWorkingDay(date, !date.isWorking);
            } else {
                showChooseTimeMenu(date);
            }
        } finally {
            processingClick = false;
        }
    }

    public void onItemLongClick(DateSynchEntity date) {
            processClick(date, true);
    }

    /**
     * Applies the change through DatesServices, recomputes the periods, records the entity as
     * edited and redraws.
     */
    private void setWorkingDay(DateSynchEntity date, boolean working) {
        date.isWorking = working;
        DatesServices.setWorkingDay(date, date.isWorking, false);
        date.setWorkingPeriods();
        changedDates.put(date.id, date);
        updateView();
    }

    private void setRegularDay(DateSynchEntity date) {
        DatesServices.setRegularDay(date, false);
        date.setWorkingPeriods();
        changedDates.put(date.id, date);
        updateView();
    }

    /**
     * Only redraws the visible month; it does not reload the page's data source.
     */
    private void updateView() {

        View page = pagerMonths.findViewWithTag("pageNo" + selectedPage);
        if (page != null) {
            CalendarMonthForDatesWidget month = (CalendarMonthForDatesWidget) page.findViewById(R.id.calendar);
            month.invalidate();
        }
    }

    private void showChooseTimeMenu(final DateSynchEntity date) {
        // Only the first selected entry is used, and a null or empty selection does nothing.
        new CustomAlertDialog<DayWorkTime>().setUp(this,  DatesServices.getDayWorkTimeList(), (selectedList) -> {
            if (selectedList != null && selectedList.size() > 0) {
                DayWorkTime selected = selectedList.get(0);
                if (selected == DayWorkTime.byScheduleInstance) {
                    PreferenceScheduleDetailsActivity2.this.setRegularDay(date);
                } else if (selected == DayWorkTime.workingDayInstance) {
                    PreferenceScheduleDetailsActivity2.this.setWorkingDay(date, true);
                } else if (selected == DayWorkTime.nonWorkingDayInstance) {
                    PreferenceScheduleDetailsActivity2.this.setWorkingDay(date, false);
                } else if (selected == DayWorkTime.otherInstance) {
                    // Stored so onActivityResult knows which day the returned hours belong to.
                    currentProcessingDate = date;
                    Intent intent = new Intent(PreferenceScheduleDetailsActivity2.this, PreferenceWorkingHoursActivity.class);
                    intent.putExtra("date", date.getTicks());
                    intent.putExtra("specialWeekDay", date.weekday + 1);
                    // Periods are sent as a flat list of start and end offsets from the day's
                    // start. For example, a period spanning day start + 100 to day start + 200
                    // becomes the entries 100 and 200.
                    ArrayList<Integer> p = new ArrayList<>(date._workingPeriods.length * 2);
                    if (date._workingPeriods.length > 0) {
                        long ml = DateUtils.getDayStart(date.getTicks());
                        // Uses the periods returned by setWorkingPeriods, recomputed at this
                        // point, rather than the cached _workingPeriods array.
                        for (long[] pe : date.setWorkingPeriods()) {
                            p.add((int) (pe[0] - ml));
                            p.add((int) (pe[1] - ml));
                        }
                    }
                    intent.putIntegerArrayListExtra("periods", p);
                    startActivityForResult(intent, WORKING_HOURS_ACTIVITY);
                } else {
                    // Any other preset applies its own list of working periods as a special
                    // schedule.
                    DatesServices.setSpecialSchedule(date, selected.getWorkingPeriods(), false);
                    date.setWorkingPeriods();
                    changedDates.put(date.id, date);
                    PreferenceScheduleDetailsActivity2.this.updateView();
                }
            }

            return null;
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Ignores other request codes, cancelled results and results that carry no extras.
            if (requestCode != WORKING_HOURS_ACTIVITY || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
                return;
            }

            ArrayList<Integer> values = data.getExtras().getIntegerArrayList("periods");
            if (values != null && currentProcessingDate != null) {
                List<long[]> result = new ArrayList<>();
                // Rebuilds [start, end] pairs from the flat list, in the order they were sent.
                for (int i = 0; i < values.size(); i += 2) {
                    result.add(new long[]{values.get(i), values.get(i + 1)});
                }

                // An empty list of periods turns the day into a non-working day.
                if (result.size() == 0) {
                    DatesServices.setWorkingDay(currentProcessingDate, false, false);
                } else {
                    DatesServices.setSpecialSchedule(currentProcessingDate, result, false);
                }

                currentProcessingDate.setWorkingPeriods();
                changedDates.put(currentProcessingDate.id, currentProcessingDate);
                this.updateView();
            }
        }catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    protected void onStop() {
        // Every stop writes the pending edits and then starts the synchronisation service.
        saveDataInternal();
        DataSynchService.start(this);
        super.onStop();
    }

    private void saveDataInternal() {
        // The batch update runs only when something was edited, but the "db_changed" timestamp is
        // written on every call.
        if (changedDates != null && changedDates.size() > 0) {
            List<DateSynchEntity> list = new ArrayList<>();
            list.addAll(changedDates.values());
            DatesServices.updateDates(list);
        }
        ExtendedPreferences.putLong("db_changed", System.currentTimeMillis());
    }

    @OnClick(R.id.employeeShortcutPanel)
    public void employeeShortcutPanel() {

        // Switching employees requires the expert functionality that PaymentLogic checks.
        if(!PaymentLogic.canUseExpertFunctionality(this)){
            return;
        }

        CustomAlertDialog<ChildAccountEntity> d = new CustomAlertDialog<>();
        // Shows the row title as "shortcut, title", adding the comma only when both parts are
        // non-empty. For example, shortcut "K" and title "Kitchen" give "K, Kitchen", while an
        // empty shortcut gives just "Kitchen". The row's colour icon is made visible.
        d.setUp(this, ChildAccountEntity.getAll(), (item, view) -> {
            TextView title = (TextView) view.findViewById(R.id.titleTextView);
            String text = item.getShortcut();
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(item.getTitle())) {
                text = text + ", ";
            }
            text += item.getTitle();
            title.setText(text);

            //set visible color icon
            ImageView colorImageView = (ImageView) view.findViewById(R.id.colorImageView);
            colorImageView.setVisibility(View.VISIBLE);
            GUIUtils.setImageColor(colorImageView, item.color);
            return null;
        }, items -> {
            // The current employee's edits are saved before reset clears changedDates; reversing
            // the two calls would lose them.
            if (items != null && items.size() > 0) {
                currentEmployeeId = items.get(0).id;
                saveDataInternal();
                reset();
            }
            return null;
        })
                .show();
    }
}
