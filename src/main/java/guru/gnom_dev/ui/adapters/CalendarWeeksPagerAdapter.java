/*
 * Feeds a recycling pager where each page is one week of seven day cells, built from the day
 * records that DatesServices returns for that week index and the selected employees. getView
 * merges the records per weekday: it keeps the record owned by one employee and sums appointments
 * over all of that day's records. bindCalendarToDayView then styles each cell by its today, past
 * and selected state and wires its clicks to the listener. setCurrentItem stores the selected
 * day's ticks and forces a rebind. The counter flags are read only in updateUseServices, so it
 * must be called again after the related settings change.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.List;

public class CalendarWeeksPagerAdapter extends RecyclingPagerAdapter {

/**
 * View ids of the seven day cells, Monday first; the index i here is the same weekday index that
 * getView computes with DateUtils.getWeekIdxByJavaWeekDay.
 */
private final int[] IDS = new int[]{R.id.calendar_monday, R.id.calendar_tuesday, R.id.calendar_wednesday, R.id.calendar_thursday,
    R.id.calendar_friday, R.id.calendar_saturday, R.id.calendar_sunday};
private final Context context;
private final OnCalendarClickListener listener;
/**
 * Ticks of the highlighted day, compared with each day's getTicks(); null means no day is
 * highlighted.
 */
private Long selected;
private boolean showMeetingsCounter = false;
private boolean hideZeroCounter;

public CalendarWeeksPagerAdapter(Context context, OnCalendarClickListener listener) {
    this.listener = listener;
    this.context = context;
    updateUseServices();
}

public void updateUseServices() {
    boolean showEvents = SettingsServices.getBool("prefs_serv_type", false);
    boolean isSubscribed = PaymentLogic.canUseAssistantFunctionality();
    // Appointments are counted only when the service-type setting is on and assistant
    // functionality is allowed; otherwise showCounter in bindCalendarToDayView is false for every
    // day.
    showMeetingsCounter = showEvents && isSubscribed;
    hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
}

public void dispose() {

}

public void setCurrentItem(Long calendar) {
    selected = calendar;
    notifyDataSetChanged();
}

@Override
public int getCount() {
    // Fixed page count; each position is used directly as the week index passed to DatesServices.
    return 20000;
}

@Override
public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a new selection
    // or changed counts show on pages already on screen.
    return POSITION_NONE;
}

@Override
public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
}

@Override
public View getView(int position, View recycleView, ViewGroup container) {
    View view = recycleView;
    if (view == null)
        view = LayoutInflater.from(context).inflate(R.layout.widget_calendar_week, container, false);
    List<DateSynchEntity> allEventsByDayId = DatesServices.getDatesByWeekIndex(position, ChildAccountEntity.getSelectedAsArray());
    List<View> dayViews = new ArrayList<>();
    // Without data the layout is returned unbound, so a recycled page keeps the previous week's
    // contents.
    if (allEventsByDayId == null)
        return view;
    int meetings[] = new int[7];
    DateSynchEntity emptyDays[] = new DateSynchEntity[7];
    int idx = 0;

    int ownerId = 0;
    int selectedIds[] = ChildAccountEntity.getSelectedAsArray();

    // A single selected employee owns the days unless all events are shown for several employees
    if (selectedIds != null && selectedIds.length != 0
            && (selectedIds.length <= 1 || !ExtendedPreferences.getBool("admin_show_all_events", false)))
        ownerId = selectedIds[0];
    else
        ownerId = ChildAccountEntity.getCurrentAccountId();

    // Example: Monday records with 2 and 3 appointments for two employees give meetings[0] = 5,
    // while emptyDays[0] holds only the owner's record. The loop below reads emptyDays[i] for all
    // seven days, so each weekday needs a record for the owner.
    for (DateSynchEntity dayEntity : allEventsByDayId) {
        idx = DateUtils.getWeekIdxByJavaWeekDay(dayEntity.weekday);
        if (dayEntity.employeeId == ownerId) {
            emptyDays[idx] = dayEntity;
        }
        meetings[idx] += dayEntity.appointments;
    }
    long today = DateUtils.getTodayStart();
    for (int i = 0; i < 7; i++) {
        View dayView = view.findViewById(IDS[i]);
        // Replaces the owner record's own count with the total for all employees, changing the
        // entity that DatesServices returned.
        emptyDays[i].appointments = meetings[i];
        bindCalendarToDayView(emptyDays[i], dayView, today);
        dayViews.add(dayView);
    }

    return view;
}

private void bindCalendarToDayView(final DateSynchEntity date, View dayView, final long today) {
    TextView textView = (TextView) dayView.findViewById(R.id.calendar_day_number);
    TextView counterView = (TextView) dayView.findViewById(R.id.calendar_day_counter);
    TextView weekDayTextView = (TextView) dayView.findViewById(R.id.calendar_week_day);

    dayView.setEnabled(true);

    dayView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onCalendarClick(date.getTicks());
        }
    });

    dayView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return listener != null && listener.onCalendarLongClick(Long.valueOf(date.getTicks()));
        }
    });

    // Both checks rely on getTicks() being the day's start, the same form as
    // DateUtils.getTodayStart(); otherwise today's cell would not match exactly.
    boolean isPastDay = today > date.getTicks();
    boolean isToday = today == date.getTicks();

    int dayDrawableId;
    if (isDaySelected(date.getTicks()))
        if (isToday)
            dayDrawableId = R.drawable.calendar_today_active;
        else if (isPastDay)
            dayDrawableId = R.drawable.calendar_past_active;
        else
            dayDrawableId = R.drawable.calendar_selection;
    else if (isToday)
        dayDrawableId = R.drawable.calendar_today;
    else if (isPastDay)
        dayDrawableId = R.drawable.calendar_past;
    else
        dayDrawableId = R.drawable.calendar_day;

    dayView.setBackgroundResource(dayDrawableId);
    //weekday text color
    int counterColorId = (isPastDay) ? R.color.calendar_text_past_day : R.color.calendar_text_day;
    // day number color
    int textColorId = (date.isWorking) ? R.color.calendar_text_day : R.color.calendar_text_inactive;
    //day number
    textView.setTextColor(context.getResources().getColor(textColorId));
    // Shows id modulo 100, e.g. id 315 shows 15.
    textView.setText(date.id % 100 + "");
    textView.setVisibility(View.VISIBLE);

    int counterNumber;
    if (showMeetingsCounter)
        counterNumber = date.appointments;
    else
        counterNumber = date.events;
    // When the meetings counter is on, a zero count is still shown unless hide_0_counter is set.
    // For example, 0 appointments with hideZeroCounter true hides it. When the counter is off,
    // events is chosen but showCounter is false anyway.
    boolean showCounter = showMeetingsCounter && (counterNumber > 0 || !hideZeroCounter);

    weekDayTextView.setTextColor(context.getResources().getColor(counterColorId));

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    int gravity = Gravity.BOTTOM;
    // A visible counter moves the weekday label to the bottom-start corner; without it the label
    // is centred at the bottom.
    if (showCounter)
        gravity |= Gravity.START;
    else
        gravity |= Gravity.CENTER;
    params.gravity = gravity;
    weekDayTextView.setLayoutParams(params);

    weekDayTextView.setText(DateUtils.getWeekDayShortName(date.weekday));

    int colorId;
    // Past days take the past colour first; the available colour needs the counter on, a working
    // day and free work time.
    if (isPastDay)
        colorId = R.color.calendar_text_past_day;
    else if (showMeetingsCounter && date.isWorking && date.hasAvailableWorkTime)
        colorId = R.color.calendar_text_available;
    else
        colorId = R.color.calendar_text_unavailable;

    counterView.setVisibility(showCounter ? View.VISIBLE : View.GONE);
    counterView.setText(counterNumber + "");
    counterView.setTextColor(context.getResources().getColor(colorId));
}

private boolean isDaySelected(Long calendar) {
    return selected != null && selected.equals(calendar);
}

@Override
protected int getPositionForToday() {
    // Today's week index comes from the weekIdx of today's first record for the first selected
    // employee, in the same index space that getView passes to DatesServices.
    DateSynchEntity date = (DateSynchEntity) DatesServices.getDates(DateUtils.getTodayId(), ChildAccountEntity.getSelectedFirstEmployeeIdA()).get(0);
    return date.weekIdx;
}

public interface OnCalendarClickListener {
    boolean onCalendarLongClick(Long calendar);

    void onCalendarClick(Long calendar);
}
}
