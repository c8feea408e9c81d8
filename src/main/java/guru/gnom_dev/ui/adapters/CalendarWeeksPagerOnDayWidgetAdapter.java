/*
 * Builds recycled week strips of seven day cells for a pager of 20000 positions; each position is
 * a week index passed to DatesServices.getDatesByWeekIdx. getView takes one employee's date
 * records, adds in the event counts of the other selected employees for the same date id, and then
 * binds or clears each cell. Binding sets click handlers, a marker and colours by past, today and
 * selected state, plus a badge, a meetings counter and an optional longest-free-slot label.
 * updateUseServices reads the feature switches, and setCurrentItem changes which day is drawn as
 * selected.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarWeeksPagerOnDayWidgetAdapter extends RecyclingPagerAdapter {
    private final Context context;
    private final OnCalendarClickListener listener;
    /**
     * Cell view ids in Monday-to-Sunday order. The loop uses the same index for this array and for
     * the slot chosen by DateUtils.getWeekIdxByJavaWeekDay.
     */
    private final int[] IDS = new int[] {
            R.id.calendar_monday, R.id.calendar_tuesday, R.id.calendar_wednesday, R.id.calendar_thursday,
            R.id.calendar_friday, R.id.calendar_saturday, R.id.calendar_sunday
    };
    private Long selected;
    private boolean showMeetingsCounter = false;
    private boolean showMaxTimeSlot = false;
    private boolean hideZeroCounter;

    public CalendarWeeksPagerOnDayWidgetAdapter(Context context, OnCalendarClickListener listener) {
        this.listener = listener;
        this.context = context;
        updateUseServices();
    }

    /**
     * Reads the counter, hide-zero and time-slot switches into fields. The constructor calls it,
     * and it must be called again for a changed setting to show on pages bound afterwards.
     */
    public void updateUseServices()
    {
        showMeetingsCounter = PaymentLogic.canUseBusiness(null);
        hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
        showMaxTimeSlot = SettingsServices.canUseMaxTimeSlot();
    }

    public void setCurrentItem(Long currentDate) {
        selected = currentDate;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 20000;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.widget_calendar_week, parent, false);

        List<DateSynchEntity> records = DatesServices.getDatesByWeekIdx(
                position, ChildAccountEntity.getSelectedAsArray()
        );
        List<View> dayViews = new ArrayList<>();

        if (records != null) {
            DateSynchEntity[] dates = new DateSynchEntity[7];

            // the first selected employee, or the current account when all events of several employees are shown
            int[] selectedIds = ChildAccountEntity.getSelectedAsArray();
            int selectedEmployeeId;
            // Example: with accounts 5 and 7 selected and admin_show_all_events on, the current
            // account is used. With only 5 selected it is 5. With none selected the current
            // account is used.
            if (selectedIds != null && selectedIds.length != 0
                    && (selectedIds.length <= 1 || !ExtendedPreferences.getBool("admin_show_all_events", false)))
                selectedEmployeeId = selectedIds[0];
            else
                selectedEmployeeId = ChildAccountEntity.getCurrentAccountId();

            Map<Integer, DateSynchEntity> employeeDates = new HashMap<>();
            // First pass: place the chosen employee's records in the seven day slots and index
            // them by date id, so the second pass can find them.
            for (DateSynchEntity date : records) {
                if(date.employeeId == selectedEmployeeId)
                {
                    dates[DateUtils.getWeekIdxByJavaWeekDay(date.getWeekDay())] = date;
                    employeeDates.put(date.id, date);
                    date.getEventsForCount();
                }
            }

            // Second pass, which needs the first to be complete. Records of other employees add
            // their event counts to the chosen employee's record with the same date id, so one
            // counter shows the total. Records whose date id has no match add nothing.
            for (DateSynchEntity date : records) {
                if(date.employeeId != selectedEmployeeId)
                {
                    DateSynchEntity employeeDate = employeeDates.get(date.id);
                    if(employeeDate != null)
                        employeeDate.addEventsForCountS(date.getEventsForCount());
                }
            }

            int today = DateUtils.getTodayId();

            // Cells for days with no record are cleared so a recycled view shows nothing stale.
            for (int i = 0; i < 7; i++) {
                View dayView = convertView.findViewById(IDS[i]);
                DateSynchEntity date = dates[i];
                if (date != null) {
                    bindCalendarToDayView(date, dayView, today);
                    dayViews.add(dayView);
                } else {
                    clearDayView(dayView);
                }
            }
        }
        return convertView;
    }

    /**
     * Resets every part a bound cell may have set, including the optional slot label that some
     * layouts lack.
     */
    private void clearDayView(View dayView) {
        dayView.setOnClickListener(null);
        dayView.setOnLongClickListener(null);
        dayView.setEnabled(false);
        dayView.findViewById(R.id.calendar_day_number).setVisibility(View.INVISIBLE);
        dayView.findViewById(R.id.tagText).setVisibility(View.GONE);
        dayView.findViewById(R.id.calendar_day_counter).setVisibility(View.GONE);
        View slot = dayView.findViewById(R.id.calendar_day_slot);
        if (slot != null)
            slot.setVisibility(View.GONE);
    }

    private void bindCalendarToDayView(final DateSynchEntity date, View dayView, int today) {
        TextView number = (TextView) dayView.findViewById(R.id.calendar_day_number);
        TextView tag = (TextView) dayView.findViewById(R.id.tagText);
        dayView.setEnabled(true);
        // Handlers are set on every bind because the cell view is recycled and would otherwise
        // still point at an earlier date.
        dayView.setOnClickListener(view -> {
            if (listener != null)
                listener.onCalendarClick(date.getTicks());
        });
        dayView.setOnLongClickListener(view ->{
            if (listener != null)
                return listener.onCalendarLongClick(date.getTicks());
            return false;
        });
        // Date ids are compared as numbers: an id smaller than today's counts as past, and an
        // equal id counts as today.
        boolean past = today > date.id;
        boolean now = today == date.id;
        boolean selected = isDaySelected(date.getTicks());

        // A selected day's marker depends on whether it is a working day and whether it is today.
        // An unselected day gets a marker only if it is today.
        number.setBackground(selected ? ContextCompat.getDrawable(context,
                date.isWorking?(now?R.drawable.calendar_active_day_marker_today:R.drawable.calendar_active_day_marker)
                        :(now?R.drawable.calendar_active_day_marker_today_off:R.drawable.calendar_active_day_marker_off)
        ) : (now?ContextCompat.getDrawable(context, R.drawable.calendar_day_marker_today):null));

        dayView.setBackgroundColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, past?R.attr.calendar_past_background:R.attr.calendar_day_ruler_background)));
        String badge = date.getBadge();
        tag.setVisibility(TextUtils.isEmpty(badge)?View.GONE:View.VISIBLE);
        if(!TextUtils.isEmpty(badge))
            tag.setText(badge);
        setDayNumber(date, number, past, selected);

        // now is passed as false, so the counter takes the past colour or, for coming days, the
        // available or unavailable colour.
        setWeekdayAndCounter(date, dayView, past, false);

        setTimeSlot(date, dayView, selected);
    }

    private void setDayNumber(DateSynchEntity date, TextView number, boolean past, boolean selected)
    {
        number.setTextColor(ContextCompat.getColor(context, selected?GUIUtils.getThemeColor(context, R.attr.calendar_text_day_active):GUIUtils.getThemeColor(context, date.isWorking?R.attr.calendar_text_day:R.attr.calendar_text_unavailable)));

        // The last two decimal digits of the id are shown; for example, an id ending in 07 shows
        // 7.
        number.setText("" + date.id % 100);
        number.setVisibility(View.VISIBLE);
    }

    private void setWeekdayAndCounter(DateSynchEntity date, View dayView, boolean past, boolean now)
    {
        TextView weekDay = (TextView) dayView.findViewById(R.id.calendar_week_day);
        TextView counter = (TextView) dayView.findViewById(R.id.calendar_day_counter);
        weekDay.setText(DateUtils.getWeekDayShortName(date.getWeekDay()).toUpperCase());

        int events = (date.getEventsCount());
        String text = "" + events;
        // Example: 0 events with hide_0_counter on hides the counter, and 0 events with it off
        // shows 0. When the business check is off, the counter is hidden in every case.
        boolean makeVisible = this.showMeetingsCounter && (events > 0 || !hideZeroCounter);


        counter.setVisibility(makeVisible?View.VISIBLE:View.GONE);
        if(makeVisible) {
            int color;
            if (past)
                color = now?GUIUtils.getThemeColor(context, R.attr.calendar_text_day_active):GUIUtils.getThemeColor(context, R.attr.calendar_text_past_day);
            else
                color = this.showMeetingsCounter && date.isWorking && date.hasEnoughAvailableTime() ? now?GUIUtils.getThemeColor(context, R.attr.calendar_text_day_active):GUIUtils.getThemeColor(context, R.attr.calendar_day_active_background1):GUIUtils.getThemeColor(context, R.attr.calendar_text_unavailable);

            counter.setText(text);

            counter.setTextColor(ContextCompat.getColor(context, color));
        }
    }

    private void setTimeSlot(DateSynchEntity date, View dayView, boolean selected)
    {
        TextView slot = (TextView) dayView.findViewById(R.id.calendar_day_slot);
        // A layout without the slot view turns the switch off in the field itself. It then stays
        // off for all later cells until updateUseServices runs again.
        if(slot == null)
            showMaxTimeSlot = false;

        // The label appears only when exactly one account is selected.
        if (showMaxTimeSlot && ChildAccountEntity.getSelectedAsArray().length == 1) {
            long max = date.getMaxAvailableSlot();
            slot.setVisibility( max <= 0?View.INVISIBLE:View.VISIBLE);
            if(max > 0) {
                // Splits milliseconds into hours and minutes: 5,400,000 ms gives 1 hour and 30
                // minutes, shown as 1:30. A slot of 0 or less leaves the label invisible but still
                // taking space.
                long hours = max / (1000 * 60 * 60);
                long minutes = (max % (1000 * 60 * 60)) / (1000 * 60);
                String text = String.format("%d:%02d", hours, minutes);
                slot.setText(text);
            }
        } else if(slot != null)
            slot.setVisibility(View.GONE);
    }

    private boolean isDaySelected(Long date)
    {
        return selected != null && selected.equals(date);
    }

    @Override
    protected int getPositionForToday() {
        // Opens the pager on the week of today's first date record for the first selected
        // employee.
        return DatesServices.getDates(DateUtils.getTodayId(), ChildAccountEntity.getSelectedFirstEmployeeIdA()).get(0).getWeekIdx();
    }

    private int getBackResource(boolean past, boolean now, boolean selected)
    {
        if(selected)
            return now?R.drawable.calendar_today_active:past?R.drawable.calendar_past_active:R.drawable.calendar_selection;
        else
            return (now || !past)?R.drawable.calendar_day:R.drawable.calendar_past;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebind its pages on notifyDataSetChanged, and
        // setCurrentItem relies on that to move the selection mark.
        return POSITION_NONE;
    }

    /**
     * Both callbacks receive the day's ticks from getTicks. The long-click result is returned to
     * the view as whether the event was consumed.
     */
    public interface OnCalendarClickListener {
        void onCalendarClick(Long date);

        boolean onCalendarLongClick(Long date);
    }

    public void dispose()
    {

    }
}
