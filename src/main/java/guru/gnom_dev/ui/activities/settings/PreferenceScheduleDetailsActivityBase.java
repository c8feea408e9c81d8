/*
 * Shows a pager of month calendars with one employee's schedule dates and lets a subclass edit a
 * tapped date, keeping edits in memory, keyed by date id, until they are written to the database.
 * Each page gets its data from getDatesByPosition, which loads the month and swaps in any edited
 * entry from changedDates, so unsaved edits show on screen. A copy mode, toggled from the menu,
 * picks a source date and then target dates that receive its data through copyDateData; the undo,
 * cancel and OK buttons unwind, drop or save those copies. saveDataInternal flushes edits on stop
 * outside copy mode, on an employee switch, and on entering or confirming copy mode.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.adapters.CalendarMonthsPagerDatesAdapter;
import guru.gnom_dev.ui.controls.CalendarDatesClickAdapter;
import guru.gnom_dev.ui.controls.CalendarMonthForDatesWidget;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.exceptions.OnErrorNotImplementedException;

public abstract class PreferenceScheduleDetailsActivityBase extends GnomActionBarActivity {
    /**
     * Set to null by reset; nothing else in this class reads or writes it.
     */
    protected DateSynchEntity currentProcessingDate;
    /**
     * Unsaved edits keyed by date id: getDatesByPosition shows these in place of the loaded
     * entries, and saveDataInternal writes and then empties them. onDestroy sets it to null, which
     * saveDataInternal checks for.
     */
    protected HashMap<Integer, DateSynchEntity> changedDates = new HashMap<>();
    /**
     * -1 means not chosen yet; onCreate resolves it from the intent extra, then the first selected
     * child account, then the current account.
     */
    private int currentEmployeeId = -1;
    @BindView(R.id.pagerMonths)
    ViewPager pagerMonths;
    /**
     * First day of the month named in the title, set by changeMonth.
     */
    private long selectedMonth;
    @BindView(R.id.copyLayout1)
    ViewGroup copyLayout1;
    @BindView(R.id.copySubtitle)
    TextView copySubtitle;
    @BindView(R.id.copyTitle)
    TextView copyTitleTextView;
    @BindView(R.id.copyLayout2)
    ViewGroup copyLayout2;
    private boolean isCopyMode;
    private MenuItem menuItemCopy;
    /**
     * While set, this date is also kept in changedDates with its color flag on, so the calendar
     * draws it highlighted.
     */
    private DateSynchEntity sourceDateToCopy;
    /**
     * Targets in the order they were copied, so undo removes the most recent one first.
     */
    private List<DateSynchEntity> copiedDates = new ArrayList<>();
    /**
     * Year times 100 plus month, built in updateDatesForCurrentPage and passed to the calendar
     * widget.
     */
    private int currentMonthId;
    private int selectedPage = 0;
    /**
     * Taken once when the activity is created; processClick compares each tapped date with this
     * fixed value.
     */
    private long today = DateUtils.getTodayStart();
    /**
     * Set while a subclass body or long-click handler runs, so that taps arriving before it
     * returns are ignored.
     */
    private boolean processingClick;
    /**
     * Only the key "update_gui" refreshes the pager; a null key throws inside the switch, and like
     * any other failure here it is recorded rather than thrown.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener extendedStateListener = (prefs, key) -> {
        try {
            switch (key) {
                case "update_gui":
                    pagerMonths.getAdapter().notifyDataSetChanged();
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    };

    @Override
    protected void onDestroy() {
        // The listener is unregistered before the pager is released, because it dereferences
        // pagerMonths.
        if(extendedStateListener != null) {
            ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, extendedStateListener);
            extendedStateListener = null;
        }
        if (pagerMonths != null) {
            CalendarMonthsPagerDatesAdapter a = (CalendarMonthsPagerDatesAdapter) pagerMonths.getAdapter();
            if (a != null)
                a.dispose();
            pagerMonths.setAdapter(null);
            pagerMonths.clearOnPageChangeListeners();
            pagerMonths = null;
        }
        // Unsaved edits are discarded here, not written; saveDataInternal tolerates the null that
        // is left behind.
        if(changedDates != null){
            changedDates.clear();
            changedDates = null;
        }

        super.onDestroy();
    }

    /**
     * Drops unsaved edits without saving them, so callers that want to keep them call
     * saveDataInternal first. It then rebuilds the pager for currentEmployeeId and goes back to
     * the current month.
     */
    private void reset(){
        changedDates.clear();
        currentProcessingDate = null;
        if (!ChildAccountEntity.hasItems())
            findViewById(R.id.employeeShortcutPanel).setVisibility(View.GONE);
        else
            MainActivity.updateEmployeeButton(this, new int[]{currentEmployeeId});
        setupPager();
        changeMonth(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_copy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // setCopyMode dereferences menuItemCopy, so it must not run before this assignment. Each
        // time the menu is prepared, copy mode is turned off and the source is cleared.
        menuItemCopy = menu.findItem(R.id.action_copy);
        setCopyMode(false, true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The tint and the visibility of the copy item are updated even when the mode does not change.
     * When the mode does change, pending copies and edits are dropped, and withResetSourceCopy
     * also clears the source date.
     */
    protected void setCopyMode(boolean newCopyMode, boolean withResetSourceCopy) {
        if (menuItemCopy.getIcon() != null)
            DrawableCompat.setTint(menuItemCopy.getIcon(), ContextCompat.getColor(this, newCopyMode ? R.color.positive : GUIUtils.getThemeColor(this, R.attr.menu_icon)));
        menuItemCopy.setVisible(!newCopyMode);
        if (isCopyMode() == newCopyMode)
            return;

        // Pending edits are saved before the clear below, so entering copy mode does not lose
        // them.
        if (newCopyMode && withResetSourceCopy)
            saveDataInternal();

        copiedDates.clear();
        changedDates.clear();
        isCopyMode = newCopyMode;
        if (withResetSourceCopy)
            setSourceDateToCopy(null);
    }

    @OnClick(R.id.cancelButton)
    public void onCancelCopyClick() {
        setCopyMode(false, true);
        updateCopyLayout();
    }

    @OnClick(R.id.undoButton)
    public void onUndoCopiedClick() {
        // Removing the entry from changedDates is what undoes the copy: the next page load no
        // longer swaps in the edited copy.
        if (copiedDates.size() > 0) {
            DateSynchEntity codeToRestore = copiedDates.get(copiedDates.size() - 1);
            copiedDates.remove(copiedDates.size() - 1);
            changedDates.remove(codeToRestore.id);
            pagerMonths.getAdapter().notifyDataSetChanged();
            updateView();
        }
        // Once no copies are left, copy mode ends completely, source included.
        if (copiedDates.size() == 0)
            setCopyMode(false, true);
        updateCopyLayout();
    }

    private void updateCopyLayout() {
        boolean isCopyMode = isCopyMode();
        copyLayout1.setVisibility(isCopyMode ? View.VISIBLE : View.GONE);
        copyLayout2.setVisibility(isCopyMode ? View.VISIBLE : View.GONE);

        copyTitleTextView.setText(sourceDateToCopy == null ? getString(R.string.choose_date_to_copy) :
                getString(R.string.copy) + ": " + DateUtils.toDateString(sourceDateToCopy.getTicks()));

        // INVISIBLE rather than GONE keeps the subtitle's space, so the layout does not shift when
        // a source is picked.
        copySubtitle.setVisibility(sourceDateToCopy == null ? View.INVISIBLE : View.VISIBLE);

        GnomApplication.fireUpdateGui();
    }

    @OnClick(R.id.okButton)
    public void onSaveCopiedClick() {
        // The source sits in changedDates only to highlight it, so it is removed here and only the
        // copied targets are written.
        if (sourceDateToCopy != null)
            changedDates.remove(sourceDateToCopy.id);

        saveDataInternal();
        setCopyMode(false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses, the click goes to the superclass and copy mode stays
        // as it is.
        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_copy:
                setCopyMode(!isCopyMode(), true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_schedule_details2);

        findViewById(R.id.toolbar_actionbar).setElevation(0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentEmployeeId = extras.getInt("employeeId", -1);
        }
        // The employee id must be settled before reset, which loads the pages and updates the
        // employee button with it.
        if (currentEmployeeId == -1) {
            int[] ids = ChildAccountEntity.getSelectedAsArray();
            if (ids != null && ids.length > 0)
                currentEmployeeId = new int[]{ids[0]}[0];
            else
                currentEmployeeId = ChildAccountEntity.getCurrentAccountId();
        }

        reset();
        setShowcaseHelper(getShowcaseHelper());

        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, extendedStateListener);
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.theParentLayout);
    }

    private void setupPager() {
        // The old adapter is disposed before being replaced, so that a rebuild from reset releases
        // it.
        if (pagerMonths.getAdapter() != null) {
            CalendarMonthsPagerDatesAdapter a = (CalendarMonthsPagerDatesAdapter) pagerMonths.getAdapter();
            a.dispose();
        }
        CalendarMonthsPagerDatesAdapter newAdapter = new CalendarMonthsPagerDatesAdapter(this, new CalendarDatesClickAdapter() {
            @Override
            public void onDateClick(int clickType, DateSynchEntity date) {
                processClick(clickType, date);
            }
        }, getCalendarDisplayMode());
        // Each page asks for its data through getDatesByPosition when the adapter builds it, so
        // edits in changedDates show up on every page.
        newAdapter.setDataSourceFactory(pagePosition -> getDatesByPosition(pagePosition));

        // Keeps one page on each side of the current page alive.
        pagerMonths.setOffscreenPageLimit(1);
        pagerMonths.setAdapter(newAdapter);

        pagerMonths.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedPage(position);
            }
        });
        pagerMonths.setCurrentItem(0);
        selectedPage = 0;
    }

    private void setSelectedPage(int position) {
        selectedPage = position;
        changeMonth(selectedPage);
        updateDatesForCurrentPage();
    }

    private void updateDatesForCurrentPage() {
        // The page is found by the tag "pageNo" plus its position; when that page is not in the
        // pager's views, nothing is refreshed.
        View pageView = pagerMonths.findViewWithTag("pageNo" + selectedPage);
        if (pageView != null) {
            CalendarMonthForDatesWidget calendarView = pageView.findViewById(R.id.calendar);

            long monthStart = DateUtils.getMonthStart(System.currentTimeMillis());
            long monthForDate = DateUtils.addMonth(monthStart, selectedPage);

            currentMonthId = DateUtils.getYear(monthForDate) * 100 + DateUtils.getMonth(monthForDate);

            calendarView.setDataSource(currentMonthId, getDatesByPosition(selectedPage));
            calendarView.invalidate();
        }
    }

    private List<DateSynchEntity> getDatesByPosition(int pagePosition) {
        // Positions above 60 fall back to 0, the current month. For example, position 3 loads the
        // month three months after today.
        if (pagePosition > 60)
            pagePosition = 0;

        long selectedMonth = DateUtils.addMonth(DateUtils.getTodayStart(), pagePosition);

        List<DateSynchEntity> data = DatesServices.getDatesForMonthCalendar(new int[]{currentEmployeeId},
                DateUtils.getYear(selectedMonth),
                DateUtils.getMonth(selectedMonth), true, false);

        // A null result becomes an empty list; otherwise each entry with an edit in changedDates
        // is replaced by that edited object before setWorkingPeriods runs on it.
        if (data == null) {
            data = new ArrayList<>();
        } else {
            for (int i = 0; i < data.size(); i++) {
                if (changedDates.containsKey(data.get(i).id))
                    data.set(i, changedDates.get(data.get(i).id));
                data.get(i).setWorkingPeriods();
            }
        }

        return data;
    }

    private void showSelectedMonth() {
        // The title reads as the month name, a comma and the year, all in upper case.
        setTitle((DateUtils.toMonthString(selectedMonth) + ", " + DateUtils.getYear(selectedMonth)).toUpperCase());
    }

    private void changeMonth(int position) {
        if (position > 60)
            position = 0;
        // Position 0, or a month that was never set, gives the first day of the current month; for
        // example, position 2 gives that day plus two months.
        if (position == 0 || selectedMonth == 0)
            selectedMonth = DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart());
        else
            selectedMonth = DateUtils.addMonth(DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart()), position);
        showSelectedMonth();
    }

    private void processClick(int clickType, DateSynchEntity date) {
        // Past dates are rejected before the re-entry guard and before copy mode, so they can
        // never be a copy source or target.
        if (date.getTicks() < today) {
            GUIUtils.makeSnack(PreferenceScheduleDetailsActivityBase.this, getString(R.string.this_day_in_past));
            return;
        }

        if (processingClick)
            return;

        try {
            // In copy mode the click type is ignored: the first tap picks the source, and later
            // taps toggle targets.
            if (isCopyMode()) {
                if (sourceDateToCopy == null)
                    setSourceDateToCopy(date);
                else
                    setCopiedDay(date);
            } else {
                // Header taps do not set processingClick, so only body and long taps block further
                // taps.
                if (clickType == CalendarDatesClickAdapter.CELL_CLICK_HEADER) {
                    onDateHeaderClick(date);
                } else if (clickType == CalendarDatesClickAdapter.CELL_CLICK_BODY) {
                    processingClick = true;
                    onDateBodyClick(date);
                } else if (clickType == CalendarDatesClickAdapter.CELL_CLICK_LONG) {
                    processingClick = true;
                    onDateLongClick(date);
                }
            }
        } finally {
            processingClick = false;
        }
    }

    protected void setSourceDateToCopy(DateSynchEntity sourceDateToCopy) {
        // A new source is flagged and added to changedDates; null unflags the previous source and
        // removes it.
        if (sourceDateToCopy != null) {
            sourceDateToCopy._hasColorFlag = true;
            changedDates.put(sourceDateToCopy.id, sourceDateToCopy);
        } else if (this.sourceDateToCopy != null) {
            this.sourceDateToCopy._hasColorFlag = false;
            changedDates.remove(this.sourceDateToCopy.id);
        }
        this.sourceDateToCopy = sourceDateToCopy;
        updateCopyLayout();
        updateView();
    }

    private void setCopiedDay(DateSynchEntity date) {
        // indexOf relies on DateSynchEntity's equals. Tapping a copied target again undoes it, and
        // a new target gets the source's data before it is stored.
        int dateIndex = copiedDates.indexOf(date);
        if (dateIndex > -1) {
            changedDates.remove(date.id);
            copiedDates.remove(dateIndex);
            date._hasColorFlag = false;
        } else {
            copyDateData(date, sourceDateToCopy);
            changedDates.put(date.id, date);
            copiedDates.add(date);
        }
        updateCopyLayout();
        updateView();
    }

    /**
     * Copies the source date's data into target; the caller then keeps target in changedDates and
     * copiedDates.
     */
    protected abstract void copyDateData(DateSynchEntity target, DateSynchEntity copyFrom);

    protected void updateView() {
        // Only redraws the visible calendar; the page data comes from the adapter or from
        // updateDatesForCurrentPage.
        View pageView = pagerMonths.findViewWithTag("pageNo" + selectedPage);
        if (pageView != null)
            ((CalendarMonthForDatesWidget) pageView.findViewById(R.id.calendar)).invalidate();
    }

    protected boolean isCopyMode() {
        return isCopyMode;
    }

    @Override
    public void onBackPressed() {
        // In copy mode, back leaves the mode and discards unconfirmed copies instead of closing
        // the screen.
        if (isCopyMode())
            setCopyMode(false, true);
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // The save runs on the calling thread before the sync thread starts, so the sync sees
        // these writes. Unconfirmed copies in copy mode are not written.
        if (!isCopyMode())
            saveDataInternal();
        // The sync thread starts on every stop, copy mode or not, and its failures are recorded
        // through ErrorServices.
        new Thread(() -> {
            try {
                OnlineDatesServices.updateAll("OnPush");
                DataSynchService.start(this);
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }).start();

        super.onStop();
    }

    private void saveDataInternal() {
        // All pending edits are written in one insertOrUpdate call; the GUI update fires even when
        // nothing was written.
        if (changedDates != null && changedDates.size() > 0) {
            ArrayList<DateSynchEntity> list = new ArrayList<>();
            list.addAll(changedDates.values());
            DatesDA.getInstance().insertOrUpdate(list);
            changedDates.clear();
        }

        GnomApplication.fireUpdateGui();
    }

    /**
     * Called with processingClick set.
     */
    protected abstract void onDateBodyClick(DateSynchEntity date);

    /**
     * Called without the processingClick guard.
     */
    protected abstract void onDateHeaderClick(DateSynchEntity date);

    protected abstract void onDateLongClick(DateSynchEntity date);

    /**
     * Read each time setupPager builds a new adapter.
     */
    protected abstract int getCalendarDisplayMode();

    @OnClick(R.id.employeeShortcutPanel)
    public void employeeShortcutPanel() {
        if (!PaymentLogic.canUseEmployees(this))
            return;

        // Each row shows the shortcut and the title, joined by ", " only when both are non-empty;
        // for example, "AB" and "Desk" give "AB, Desk".
        new CustomAlertDialog<ChildAccountEntity>().setUp(this, ChildAccountEntity.getAll(), (item, view) -> {
            TextView textView = view.findViewById(R.id.titleTextView);
            String shortcut = item.getShortcut();
            if (!TextUtils.isEmpty(shortcut) && !TextUtils.isEmpty(item.getTitle()))
                shortcut += ", ";
            textView.setText(shortcut + item.getTitle());

            ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
            // The color badge is hidden for accounts with a negative id.
            colorBadgeView.setVisibility(item.id < 0 ? View.GONE : View.VISIBLE);
            colorBadgeView.setShowColorIdx(false);
            colorBadgeView.setColor(item.getColor());
        }, itemsTemp -> {
            // The first picked account becomes the employee; edits for the previous one are saved
            // first, because reset clears changedDates.
            if (itemsTemp != null && itemsTemp.size() > 0) {
                currentEmployeeId = itemsTemp.get(0).id;
                saveDataInternal();
                reset();
            }
        }).show();
    }

    @Override
    public View getShowcaseViewByKey(String key) {
        // Only the key "general" is known; any other key throws.
        switch (key) {
            case "general":
                return pagerMonths;
            default:
                throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
        }
    }

    protected abstract ShowcaseHelperBase getShowcaseHelper();
}
