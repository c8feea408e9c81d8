/*
 * Shows one week of bookings as seven day columns plus an eighth column of unscheduled tasks. On
 * each resume, loadData gathers the week's bookings for the selected employee or accounts and
 * wraps them. It loads the seven dates, splits the events into per-day lists in defineEventsArray,
 * and fillForm then draws each column's header, counter and event rows. onViewCreated must run
 * first, because it builds dayViewArray, the click adapter and the counter flags that the drawing
 * code reads. Header, event and add-button clicks all come back through onClick, and an
 * "update_gui" preference change repeats the whole reload through onResume.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.ConvertDataUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MainActivity_SelectedClientFragment;
import guru.gnom_dev.ui.adapters.OnCalendarClickListener;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.controls.CalendarDayWidget;
import guru.gnom_dev.ui.controls.CalendarWeekWidget;
import guru.gnom_dev.ui.controls.EventWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarWeekTableFragment extends GnomFragment implements View.OnClickListener {

    /**
     * Argument key for the int given to newInstance, read back in onHandleArguments as the id
     * passed to DatesServices.getDate.
     */
    private static final String BUNDLE_CALENDAR = "BUNDLE_CALENDAR";
    private final static int WORKING_HOURS_ACTIVITY = 16;

    /**
     * Set in onViewCreated from PaymentLogic.canUseBusiness; together with hideZeroCounter it
     * decides whether fillDayDate shows a day's counter.
     */
    private boolean showMeetingsCounter;
    private boolean hideZeroCounter;


    /**
     * Null until onHandleArguments runs, and cleared again in onDestroyView; loadData does nothing
     * while it is null.
     */
    private DateSynchEntity weekStartDate;
    private CalendarClickAdapter calendarClickListener;
    /**
     * Read by index 0 to 6 in fillForm and defineEventsArray, so it must hold at least seven dates
     * in day order.
     */
    private List<DateSynchEntity> mWeekDays;
    /**
     * Seven per-day event lists built by defineEventsArray; index n belongs to mWeekDays.get(n)
     * and dayViewArray[n].
     */
    private List<EventWrapper>[] wrappersArray = null;
    private OnCalendarClickListener clickListener;

    /**
     * Only the week id goes into the arguments Bundle; the listener is kept in a field of this
     * instance.
     */
    public static CalendarWeekTableFragment newInstance(int weeksId, OnCalendarClickListener listener) {
        CalendarWeekTableFragment res = new CalendarWeekTableFragment();
        res.setCalendarClickListener(listener);
        Bundle args = new Bundle();
        args.putInt(BUNDLE_CALENDAR, weeksId);
        res.setArguments(args);
        return res;
    }

    private void setCalendarClickListener(OnCalendarClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onHandleArguments(Bundle args) {
        // A missing key falls back to 0.
        weekStartDate = DatesServices.getDate(args.getInt(BUNDLE_CALENDAR, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_calendar_week_table, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);

        // onChangeDate forwards the ticks to the outer listener when one is set. A context-menu
        // request with a null event list is treated as a long click on the day itself, which opens
        // the date menu instead of the booking menu.
        calendarClickListener = new CalendarClickAdapter((MainActivity) getActivity()) {
            @Override
            public void onChangeDate(long ticks) {
                if (CalendarWeekTableFragment.this.clickListener != null)
                    CalendarWeekTableFragment.this.clickListener.onCalendarClick(ticks);
            }

            @Override
            public void onContextMenuClick(View v, ArrayList<BookingSynchEntity> events, long clickTicks, int hour) {
                if (events == null) {
                    CalendarWeekTableFragment.this.onDayRullerLongClick(clickTicks);
                    return;
                }
                super.onContextMenuClick(v, events, clickTicks, hour);
            }
        };
        // The order must match mWeekDays and wrappersArray, because fillForm pairs them by index;
        // day8View is left out because it holds the tasks column.
        dayViewArray = new View[]{day1View, day2View, day3View, day4View, day5View, day6View, day7View};

        //main
        showMeetingsCounter = PaymentLogic.canUseBusiness(null);
        // Both flags are read once per view creation, so a changed setting shows only after the
        // view is built again.
        hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
    }

    private void loadData() {
        if (weekStartDate == null)
            return;

        int employeeID = ChildAccountEntity.getSelectedFirstEmployee();
        // The map is keyed by account id, with each account's bookings for this week.
        HashMap<Integer, List<BookingSynchEntity>> weekTableSchedule = ScheduleSettings.getWeekTableSchedule(employeeID, weekStartDate);

        List<EventWrapper> listEvents = new ArrayList<>();
        // Without child accounts, only the first selected employee's list is used; otherwise the
        // lists of every selected account are merged, and accounts with no entry are skipped.
        if (!ChildAccountEntity.hasItems()) {
            if (weekTableSchedule.get(employeeID) != null && weekTableSchedule.get(employeeID).size() > 0)
                for (BookingSynchEntity wrap : weekTableSchedule.get(employeeID))
                    listEvents.add(new EventWrapper(wrap));
        } else {//if employees
            int[] viewEmployeeIDs = ChildAccountEntity.getSelectedAsArray();
            for (int accountID : viewEmployeeIDs) {
                List<BookingSynchEntity> scheduleBookings = weekTableSchedule.get(accountID);
                if (scheduleBookings != null)
                    for (BookingSynchEntity wrap : scheduleBookings)
                        listEvents.add(new EventWrapper(wrap));
            }
        }
        // defineEventsArray walks events and days forward together and never returns to an earlier
        // day, so it depends on this ordering by start time.
        CalendarDayWidget.sortBookings(listEvents, true);

        //main week days
        List<DateSynchEntity> dates = DatesServices.getDatesByWeekIdx(weekStartDate.getWeekIdx(), new int[]{ChildAccountEntity.getSelectedFirstEmployee()});
        mWeekDays = dates;
        // An empty date list is logged with the week index and employee id, and the app is
        // restarted instead of drawing a broken week.
        if (mWeekDays == null || mWeekDays.size() == 0) {
            ErrorServices.save(new Exception(weekStartDate.getWeekIdx() + ":WeekError:notifyDataSetChanged:" + ChildAccountEntity.getSelectedFirstEmployee()));
            GnomApplication.restart(getContext());
            return;
        }
        DatesServices.fillDatesEventsData(mWeekDays, false);
        defineEventsArray(listEvents);
        fillForm();
    }

    //region helper views
    @BindView(R.id.day8Layout)
    View day8View;


    @BindView(R.id.day1Layout)
    View day1View;
    @BindView(R.id.day2Layout)
    View day2View;
    @BindView(R.id.day3Layout)
    View day3View;
    @BindView(R.id.day4Layout)
    View day4View;
    @BindView(R.id.day5Layout)
    View day5View;
    @BindView(R.id.day6Layout)
    View day6View;
    @BindView(R.id.day7Layout)
    View day7View;


    View[] dayViewArray;
    //endregion

    //region fill views
    private void fillForm() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Compared with each date's id in fillDayDate to mark today and past days.
        int todayDayId = DateUtils.getTodayId();

        // Indexes 0 to 6 of mWeekDays, wrappersArray and dayViewArray; fewer than seven dates
        // would throw IndexOutOfBoundsException.
        for (int cnt = 0; cnt < 7; cnt++) {
            fillDayDate(dayViewArray[cnt], mWeekDays.get(cnt), todayDayId);
            fillDayEvents(layoutInflater, dayViewArray[cnt], wrappersArray[cnt], mWeekDays.get(cnt));
        }
        fillTasksPanel(layoutInflater, day8View);
    }

    /**
     * Reuses the day-column layout for tasks. The weekday name is hidden and the day number shows
     * the "tasks" label. Unlike the day counters, this counter is always set, whatever
     * showMeetingsCounter or hideZeroCounter say.
     */
    private void fillTasksPanel(LayoutInflater layoutInflater, View scrollView) {
        //date header
        TextView weekDayNameTextView = scrollView.findViewById(R.id.calendar_wd_name);
        weekDayNameTextView.setVisibility(View.GONE);
        TextView dayNumberTextView = scrollView.findViewById(R.id.calendar_day_number);
        dayNumberTextView.setText(getString(R.string.tasks));
        dayNumberTextView.setTextColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new)));

        List<BookingSynchEntity> tasks = new BookingServices().getActiveNonscheduledBookings(new int[]{ChildAccountEntity.getSelectedFirstEmployee()}, false, true);
        TextView counterTextView = scrollView.findViewById(R.id.day_counter);
        counterTextView.setText(tasks.size() + "");
        List<EventWrapper> wrappers = new ArrayList<>();
        for (BookingSynchEntity task : tasks) {
            wrappers.add(new EventWrapper(task));
        }
        // The add button is tagged with a blank DateSynchEntity rather than a calendar date;
        // onClick's date.id > 0 check then decides between a dated and a non-scheduled booking.
        fillDayEvents(layoutInflater, scrollView, wrappers, new DateSynchEntity());
    }

    /**
     * Clears the container first so that a reload does not stack duplicate rows. It inflates one
     * row per event, tags its title with the wrapper for onClick and tints its background with the
     * event colour. The add button shows only when the current account may create events for the
     * first selected employee.
     */
    private void fillDayEvents(LayoutInflater layoutInflater, View dayLayout, List<EventWrapper> dayEvents,
                               DateSynchEntity date) {
        LinearLayoutCompat eventsContainer = dayLayout.findViewById(R.id.containerLayout);
        eventsContainer.removeAllViews();

        // Pixel size divided by scaledDensity and then applied as DIP; for example, 42 px at a
        // scaledDensity of 3.0 gives 14, which is set as 14 dip.
        float textSize = (float) getResources().getDimensionPixelSize(CalendarWeekWidget.getCalendarTextSize())
                / getResources().getDisplayMetrics().scaledDensity;
        for (EventWrapper ew : dayEvents) {
            View eventLayout = layoutInflater.inflate(R.layout.item_event_in_week_table, null);

            TextView timeTextView = eventLayout.findViewById(R.id.titleTextView);
            timeTextView.setTag(ew);
            timeTextView.setText(ew.getEvent().getFullTitle(true, false));
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            timeTextView.getBackground().setColorFilter(ew.getEvent().getColor(false), PorterDuff.Mode.SRC_ATOP);
            timeTextView.setOnClickListener(this);
            eventsContainer.addView(eventLayout);
        }


        View buttonAddEvent = dayLayout.findViewById(R.id.addButton);
        buttonAddEvent.setVisibility(ChildAccountEntity.getCurrent().canCreateEvents(ChildAccountEntity.getSelectedFirstEmployee()) ?
                View.VISIBLE : View.GONE);
        buttonAddEvent.setTag(date);
        buttonAddEvent.setOnClickListener(this);
    }


    /**
     * A day counts as past when its id is below today's, so the ids must increase with the
     * calendar; for example, id 5 against today 7 is past, which shows the veil and uses the past
     * background. The header is green on working days and uses the error colour otherwise, and it
     * carries the day's ticks for onClick.
     */
    private void fillDayDate(View dayLayout, DateSynchEntity date, int todayDayId) {

        Context context = dayLayout.getContext();
        long dayTicks = date.getTicks();

        boolean pastDay = date.id < todayDayId;

        String note = date.getBadge();
        TextView noteTextView = dayLayout.findViewById(R.id.tagText);
        noteTextView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(note))
            noteTextView.setText(note);

        //header
        View header = dayLayout.findViewById(R.id.header);
        header.setBackgroundColor(ContextCompat.getColor(context, date.isWorking ? R.color.background_green_light : R.color.background_error));
        header.setTag(dayTicks);
        header.setOnClickListener(this);

        View todayMarker = dayLayout.findViewById(R.id.todayMarker);
        todayMarker.setVisibility(date.id == todayDayId ? View.VISIBLE : View.INVISIBLE);

        //opacity shadow
        View veilView = dayLayout.findViewById(R.id.opaqueCover);
        veilView.setVisibility(pastDay ? View.VISIBLE : View.GONE);

        //other elements background
        View body = dayLayout.findViewById(R.id.scrollView);
        // The past check wins over the non-working check, so a past non-working day still gets the
        // past background. getThemeColor yields a colour resource id, which ContextCompat.getColor
        // then resolves.
        int bodyBackground = pastDay ? GUIUtils.getThemeColor(context, R.attr.calendar_past_background) :
                !date.isWorking ? GUIUtils.getThemeColor(context, R.attr.calendar_unavailable_background) :
                        R.color.transparent;
        body.setBackgroundColor(ContextCompat.getColor(context, bodyBackground));

        //date header
        TextView dayNameTextView = dayLayout.findViewById(R.id.calendar_wd_name);
        // The "EEE" pattern gives the short weekday name, shown upper-cased.
        dayNameTextView.setText(DateUtils.format(dayTicks, "EEE").toUpperCase() + "");

        TextView dayNumberTextView = dayLayout.findViewById(R.id.calendar_day_number);
        dayNumberTextView.setText(DateUtils.toShortDateString2(date.getTicks()));
        dayNumberTextView.setTextColor(ContextCompat.getColor(context, date.isWorking ? GUIUtils.getThemeColor(dayLayout.getContext(), R.attr.calendar_text_day) :
                GUIUtils.getThemeColor(dayLayout.getContext(), R.attr.calendar_text_unavailable)));

        int themeMeetingsCounterColor = 0;
        int count = date.getEventsCount();
        TextView counterTextView = dayLayout.findViewById(R.id.day_counter);
        // The counter shows only when counting is enabled and the count is positive, or zeros are
        // not hidden. For example, a count of 0 with hide_0_counter on is GONE. Past days take the
        // past colour; other days take the active colour only when working with free periods, and
        // the unavailable colour otherwise.
        counterTextView.setVisibility(showMeetingsCounter && (count > 0 || !hideZeroCounter) ? View.VISIBLE : View.GONE);
        if (showMeetingsCounter && (count > 0 || !hideZeroCounter)) {
            themeMeetingsCounterColor = !pastDay ?
                    (showMeetingsCounter && date.isWorking && date.hasAvailablePeriods() ? GUIUtils.getThemeColor(dayLayout.getContext(), R.attr.calendar_day_active_background1) :
                            GUIUtils.getThemeColor(dayLayout.getContext(), R.attr.calendar_text_unavailable)) : GUIUtils.getThemeColor(dayLayout.getContext(), R.attr.calendar_text_past_day);
            counterTextView.setText(count + "");
            counterTextView.setTextColor(ContextCompat.getColor(context, themeMeetingsCounterColor));
        }
    }
    //endregion


    //region helpers
    private synchronized void defineEventsArray(List<EventWrapper> listEvents) {
        wrappersArray = new List[7];
        for (int cnt = 0; cnt < 7; cnt++)
            wrappersArray[cnt] = new ArrayList<>();

        //start sort schedule
        int i = 0;
        int w = 0;
        // w only grows while it is below 6, so the loop ends when the events run out.
        while (i < listEvents.size() && w < 7) {
            EventWrapper eventWrapper = listEvents.get(i);
            if (TextUtils.isEmpty(eventWrapper.getEvent().getId())) {
                i++;
                continue;
            }
            if (w == 6) {
                wrappersArray[w].add(eventWrapper);
                i++;
                continue;
            }
            if (eventWrapper.getEvent().getStartDt() >= mWeekDays.get(w + 1).getTicks())
                w++;
            else {
                wrappersArray[w].add(eventWrapper);
                i++;
            }
        }
    }

    //endregion

    private SharedPreferences.OnSharedPreferenceChangeListener onExtendedPrefsChangedListener = (prefs, key) -> {
        // Only the "update_gui" key is acted on; it reloads through onResume, and an
        // IllegalStateException raised while doing so is ignored.
        try {
            switch (key) {
                case "update_gui":
                    onResume();
                    break;

            }
        } catch (IllegalStateException e) {

        }
    };

    /**
     * Zero ticks are ignored; otherwise the ticks are turned into a day id, the date is loaded and
     * the adapter's date menu is shown.
     */
    private void onDayRullerLongClick(long clickTicks) {
        if (clickTicks == 0) return;

        DateSynchEntity date = DatesServices.getDate(DateUtils.getDayId(clickTicks));
        CalendarClickAdapter.showMenuOnDateLongClick(getActivity(), date);
    }


    //region Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are also handed to CalendarClickAdapter's static handler.
        CalendarClickAdapter.onActivityResult(requestCode, resultCode, data);
    }


    //endregion

    //region Overriden
    @Override
    public void onDestroyView() {

        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
        // Kept after unregistering; the listener is created only once per fragment instance and
        // is registered again when the view is recreated.

        if (calendarClickListener != null) {
            // The adapter is disposed and dropped so that a recreated view builds a fresh one in
            // onViewCreated.
            calendarClickListener.dispose();
            calendarClickListener = null;
        }

        // Makes loadData return early until weekStartDate is set again.
        weekStartDate = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The header tag is the Long tick value set in fillDayDate. Its day id is stored under
        // "CALENDAR_DATE_CHANGED" and the calendar is switched to the day view.
        if (view.getId() == R.id.header) {
            ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", DateUtils.getDayId((long) view.getTag()));
            DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY, true);
            return;
        }

        if (view.getId() == R.id.titleTextView) {
            EventWrapper eventWrapper = (EventWrapper) view.getTag();
            EventActivity.openForEvent(CalendarWeekTableFragment.this.getActivity(), eventWrapper.getEvent(), 20);
        } else if (view.getId() == R.id.addButton) {
            // With a selected booking in the bundle, the new booking copies its recurring data,
            // then gets a fresh identity, status, creation time and creator. The copy keeps its
            // time of day and duration but moves to the clicked day: a copy of Monday 10:00 to
            // 11:30 dropped on Thursday becomes Thursday 10:00 to 11:30. If the bundle has no
            // "event", the booking stays blank.
            DateSynchEntity date = (DateSynchEntity) view.getTag();
            BookingSynchEntity bookingSynchEntity = new BookingSynchEntity();
            Bundle bundle = MainActivity_SelectedClientFragment.getSelectedBookingBundle();
            Map<String, String> params = new HashMap<>();
            if (bundle != null) {
                BookingSynchEntity copy = bundle.getParcelable("event");
                if (copy != null) {
                    copy.copyRecurringDataTo(bookingSynchEntity);

                    bookingSynchEntity.id = null;
                    bookingSynchEntity.setStatus(BookingSynchEntity.STATUS_NONE);
                    bookingSynchEntity.createdDt = System.currentTimeMillis();
                    bookingSynchEntity.creatorId = ChildAccountEntity.getCurrentAccountId();

                    if (date.id > 0) {
                        long diff = bookingSynchEntity.endDt - bookingSynchEntity.startDt;
                        bookingSynchEntity.startDt = bookingSynchEntity.startDt - DateUtils.getDayStart(bookingSynchEntity.startDt) +
                                DateUtils.getDayStart(date.getTicks());
                        bookingSynchEntity.endDt = bookingSynchEntity.startDt + diff;
                    } else
                        bookingSynchEntity.makeNonScheduled();
                    String paramsString = bundle.getString("params");
                    try {

                        // If the "params" JSON cannot be parsed, the stack trace is printed and
                        // the params are left without those entries.
                        params.putAll(ConvertDataUtils.toMap(new JSONObject(paramsString)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Without a selected booking, a no-time booking is placed one millisecond after
                // the clicked day's start, with zero length; the tasks column (id not above 0)
                // makes it non-scheduled.
                bookingSynchEntity.makeNoTime();
                if (date.id > 0) {
                    bookingSynchEntity.setStartDt(DateUtils.getDayStart(date.getTicks()) + 1);
                    bookingSynchEntity.endDt = bookingSynchEntity.getStartDt();
                } else
                    bookingSynchEntity.makeNonScheduled();
            }

            // The selected client is added to the booking. The client extras are merged after the
            // booking params, so they replace any entries with the same key.
            Bundle clientExtra = MainActivity_SelectedClientFragment.getSelectedClientToStart();
            if (clientExtra != null) {
                ClientSynchEntity client = clientExtra.getParcelable("client");
                if (client != null)
                    bookingSynchEntity.addClient(client);
                params.putAll(ConvertDataUtils.toMap(clientExtra));
            }

            EventActivity.openForEvent(getActivity(), bookingSynchEntity, params);
        }
    }
    //endregion
}
