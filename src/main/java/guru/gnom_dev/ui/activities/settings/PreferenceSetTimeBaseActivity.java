/*
 * Builds per-day editors for working hours and breaks inside a preference screen, and keeps break
 * edits in memory until a subclass asks to save them. A subclass calls defineWeekDayTimeSettings
 * for a day slot. That call inflates one panel, fills the hours row straight from the schedule,
 * and fills the break rows from an in-memory list for that slot. Break edits change only that list
 * and set the slot's changed flag. saveWeekDayBreaks later clips the list to the day's hours and
 * writes it back to the schedule. Hour edits go straight to the schedule and also set the flag, so
 * breaks are re-clipped on save.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class PreferenceSetTimeBaseActivity extends PreferenceBaseActivity {

    private ScheduleSettings schedule;
    /**
     * One break list per day slot, indexes 0 to 7. Each entry holds a start and a finish as
     * offsets from the start of a day. Removed breaks stay as null entries, so the indexes stored
     * in view tags keep pointing at the right element.
     */
    private ArrayList<int[]>[] breaksList = new ArrayList[8];
    /**
     * Set by any break or hours edit for that slot; saveWeekDayBreaks writes breaks back only when
     * it is true.
     */
    private boolean[] breaksListChanged = new boolean[8];
    /**
     * When true, the day checkboxes are hidden and a schedule not tied to the employee is used.
     */
    private boolean inCustomScheduleChangingMode = false;

    /**
     * Every slot starts with an empty list, so no slot is null before fillBreakPanel replaces it.
     */
    public PreferenceSetTimeBaseActivity() {
        for (int i = 0; i < 8; i++) {
            breaksList[i] = new ArrayList<>();
            breaksListChanged[i] = false;
        }
    }

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(R.string.activity_settings_detailed_time_text);
    }

    /**
     * Loads the employee's schedule on first use unless setSchedule or custom mode assigned one
     * first, so those calls must come before anything reads the schedule.
     */
    protected ScheduleSettings getSchedule() {
        if (schedule == null) {
            schedule = ScheduleSettings.getInstance(getEmployeeId());
        }
        return schedule;
    }

    protected void setSchedule(ScheduleSettings schedule) {
        this.schedule = schedule;
    }

    /**
     * The hours row is built before the break rows, and only then is the panel attached to the
     * screen layout.
     */
    protected void defineWeekDayTimeSettings(final LayoutInflater inflater, final int weekDay, String label) {
        ViewGroup panel = (ViewGroup) inflater.inflate(R.layout.item_preference_times_for_day, null);
        defineWorkingHours(panel, inflater, weekDay, label);
        defineTimeBreaks(panel, inflater, weekDay);
        mainLayout.addView(panel);
    }

    protected void defineTimeBreaks(final ViewGroup panel, final LayoutInflater inflater, final int weekDay) {
        fillBreakPanel(inflater, weekDay, panel);
        View addBreakView = panel.findViewById(R.id.addBreakView);
        final ViewGroup breaksPanel = (ViewGroup) panel.findViewById(R.id.breaksPanel);
        // A new break defaults to 13:00 to 14:00 and is appended, so its index is the last
        // position in the list; that index goes into the new row's tags.
        addBreakView.setOnClickListener((v) -> {
            breaksList[weekDay].add(new int[] {DateUtils.getUTCFromHourAndMinute(13, 0), DateUtils.getUTCFromHourAndMinute(14, 0)});
            int breakIndex = breaksList[weekDay].size() - 1;
            addTimeBreakPanel(breaksPanel, inflater, weekDay, breakIndex);
            breaksListChanged[weekDay] = true;
        });
    }

    private void fillBreakPanel(final LayoutInflater inflater, final int weekDay, ViewGroup panel) {
        ViewGroup breaksPanel = (ViewGroup) panel.findViewById(R.id.breaksPanel);
        // Replaces the slot's in-memory list with the schedule's breaks and rebuilds every row, so
        // unsaved break edits for that slot are dropped.
        breaksList[weekDay] = getSchedule().getWorkingDayBreaks(weekDay);
        breaksPanel.removeAllViews();
        for (int i = 0; i < breaksList[weekDay].size(); i++) {
            addTimeBreakPanel(breaksPanel, inflater, weekDay, i);
        }
    }

    /**
     * Static helper shared with subclasses that formats both times into a new row and appends it
     * to the given panel.
     */
    protected static ViewGroup addTimePeriod(final ViewGroup mainPanel, final LayoutInflater inflater, String periodName, long startTime, long finishTime) {
        ViewGroup subPanel = (ViewGroup) inflater.inflate(R.layout.item_preference_time_period, null);
        ((TextView) subPanel.findViewById(R.id.buttonFrom)).setText(DateUtils.toTimeString(startTime));
        ((TextView) subPanel.findViewById(R.id.buttonTo)).setText(DateUtils.toTimeString(finishTime));
        mainPanel.addView(subPanel);
        return subPanel;
    }

    private void addTimeBreakPanel(final ViewGroup breaksPanel, final LayoutInflater inflater, int weekDay, int breakIndex) {
        // Break values are offsets, so today's day start is added only to format them as clock
        // times.
        long day = DateUtils.getDayStart(System.currentTimeMillis());
        ViewGroup subPanel = addTimePeriod(breaksPanel, inflater, "", day + breaksList[weekDay].get(breakIndex)[0], day + breaksList[weekDay].get(breakIndex)[1]);
        View fromControl = subPanel.findViewById(R.id.buttonTimeFrom);
        View untilControl = subPanel.findViewById(R.id.buttonTimeTo);
        // Each tag holds which end the button edits ("s" for start, "f" for finish) and the break
        // index, so one listener serves both buttons.
        fromControl.setTag(new String[] {"s", "" + breakIndex});
        untilControl.setTag(new String[] {"f", "" + breakIndex});
        View.OnClickListener listener = (v) -> {
            String[] tagValue = (String[]) v.getTag();
            boolean fromValueChosen = "s".equals(tagValue[0]);
            int periodIndex = Integer.parseInt(tagValue[1]);
            String valueName = fromValueChosen
                    ? getString(R.string.start_text)
                    : breaksPanel.getContext().getString(R.string.finish_text);
            long startTime = breaksList[weekDay].get(periodIndex)[0];
            long finishTime = breaksList[weekDay].get(periodIndex)[1];
            // The picker opens at the stored hour and minute of the chosen end.
            int[] time = DateUtils.getHourAndMinuteFromUTC(
                    fromValueChosen
                            ? startTime
                            : finishTime
            );
            TimePickerDialog.OnTimeSetListener callBack = (view, hourOfDay, minute) -> {
                time[0] = hourOfDay;
                // Minutes round down to a multiple of five; for example, 37 becomes 35.
                time[1] = minute / 5 * 5;
                int index = fromValueChosen ? 0 : 1;
                int[] breakPeriod = breaksList[weekDay].get(periodIndex);
                if (breakPeriod == null) {
                    return;
                }
                breakPeriod[index] = DateUtils.getUTCFromHourAndMinute(hourOfDay, time[1]);
                long todayStart = DateUtils.getTodayStart();
                int buttonId = fromValueChosen ? R.id.buttonFrom : R.id.buttonTo;
                ((TextView) v.findViewById(buttonId)).setText(DateUtils.toTimeString(todayStart + breakPeriod[index]));
                // Moving one end past the other drags the other end along, giving a zero-length
                // break that saving later clips or drops.
                if (breakPeriod[0] > breakPeriod[1]) {
                    breakPeriod[1 - index] = breakPeriod[index];
                    ((TextView) ((ViewGroup) v.getParent()).findViewById(fromValueChosen ? R.id.buttonTo : R.id.buttonFrom)).setText(DateUtils.toTimeString(todayStart + breakPeriod[1 - index]));
                }
                breaksListChanged[weekDay] = true;
            };
            // The dialog title names the end being edited.
            TimePickerDialogInterface dialog = TimePickerDialogFactory.createTimePickerDialog(breaksPanel.getContext(), callBack, time[0], time[1]);
            dialog.setPermanentTitle(valueName);
            dialog.show();
        };
        fromControl.setOnClickListener(listener);
        untilControl.setOnClickListener(listener);
        ImageView removeIcon = (ImageView) subPanel.findViewById(R.id.closeButton);
        removeIcon.setVisibility(View.VISIBLE);
        removeIcon.setOnClickListener((v) -> {
            // The row view sits two parents above the close icon, and its start button's tag gives
            // the break index. The entry is set to null rather than removed so the other rows'
            // indexes stay valid; saving drops the nulls.
            View periodPanel = (View) v.getParent().getParent();
            int dayPeriodIndex = Integer.parseInt(((String[]) periodPanel.findViewById(R.id.buttonTimeFrom).getTag())[1]);
            breaksList[weekDay].set(dayPeriodIndex, null);
            ((ViewGroup) periodPanel.getParent()).removeView(periodPanel);
            breaksListChanged[weekDay] = true;
        });
    }

    protected void defineWorkingHours(final ViewGroup mainPanel, final LayoutInflater inflater, final int weekDay, String label) {
        ((TextView) mainPanel.findViewById(R.id.titleTextView)).setText(label);
        TextView fromHours = (TextView) mainPanel.findViewById(R.id.buttonFrom);
        TextView untilHours = (TextView) mainPanel.findViewById(R.id.buttonTo);
        View leftControl = (mainPanel.findViewById(R.id.buttonTimeFrom));
        View rightControl = (mainPanel.findViewById(R.id.buttonTimeTo));
        // The hours row reads and writes the schedule directly, unlike the breaks.
        setWorkingHours(weekDay, fromHours, untilHours);
        View.OnClickListener listener = view -> {
            // The tapped button's id tells which end the user is editing.
            boolean isFromTimeChosen = view.getId() == leftControl.getId();
            String valueName = mainPanel.getContext().getString(isFromTimeChosen ? R.string.start_text : R.string.finish_text);
            long startTime = getSchedule().getWorkingWeekDayStart(weekDay);
            long finishTime = getSchedule().getWorkingWeekDayFinish(weekDay);
            int[] time = DateUtils.getHourAndMinute(
                    isFromTimeChosen ? startTime : finishTime
            );
            TimePickerDialog.OnTimeSetListener callBack = (timePicker, hour, minute) -> {
                time[0] = hour;
                time[1] = minute / 5 * 5;
                if (isFromTimeChosen) {
                    getSchedule().setWorkingDayStartTime(weekDay, hour, time[1]);
                    fromHours.setText(DateUtils.toTimeString(getSchedule().getWorkingWeekDayStart(weekDay)));
                    // After the new end is stored, correctTimeValues pulls the other end along if
                    // the two crossed and updates its text.
                    correctTimeValues(true, weekDay, untilHours);
                } else {
                    getSchedule().setWorkingDayFinishTime(weekDay, hour, time[1]);
                    untilHours.setText(DateUtils.toTimeString(getSchedule().getWorkingWeekDayFinish(weekDay)));
                    correctTimeValues(false, weekDay, fromHours);
                }
                // The flag is set so saving re-clips the breaks to the new hours even if no break
                // was touched.
                breaksListChanged[weekDay] = true;
            };
            TimePickerDialogInterface dialog = TimePickerDialogFactory.createTimePickerDialog(mainPanel.getContext(), callBack, time[0], time[1]);
            dialog.setPermanentTitle(valueName);
            dialog.show();
        };
        leftControl.setOnClickListener(listener);
        rightControl.setOnClickListener(listener);
        CompoundButton checkBox = (CompoundButton) mainPanel.findViewById(R.id.ordinaryCheckBox);
        // The follow-the-ordinary-schedule checkbox exists only for the seven weekday slots
        // outside custom mode; slot 7 and custom edits hide it.
        if (weekDay < 7 && !inCustomScheduleChangingMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Checking the box resets the day to the ordinary schedule, reloads hours and
                    // breaks from the schedule, then hides the details; unchecking only shows them
                    // again.
                    getSchedule().setOrdinaryScheduleDay(weekDay);
                    setWorkingHours(weekDay, fromHours, untilHours);
                    fillBreakPanel(inflater, weekDay, mainPanel);
                }
                mainPanel.findViewById(R.id.detailsLinearLayout).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });
            // The state is set after the listener is attached, so a change of state runs the
            // listener and hides the details for days already on the ordinary schedule.
            checkBox.setChecked(getSchedule().isOrdinaryScheduleDay(weekDay));
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    public boolean inCustomScheduleChangingMode() {
        return inCustomScheduleChangingMode;
    }

    public void setInCustomScheduleChangingMode(boolean inCustomScheduleChangingMode) {
        this.inCustomScheduleChangingMode = inCustomScheduleChangingMode;
        // With no schedule yet, custom mode uses the instance for id -1, so getSchedule never
        // loads the employee's schedule; a schedule set earlier is kept.
        if (inCustomScheduleChangingMode && schedule == null) {
            schedule = ScheduleSettings.getInstance(-1);
        }
    }

    private void setWorkingHours(int weekDay, TextView fromHours, TextView untilHours) {
        long startTime = getSchedule().getWorkingWeekDayStart(weekDay);
        long endTime = getSchedule().getWorkingWeekDayFinish(weekDay);
        fromHours.setText(DateUtils.toTimeString(startTime));
        untilHours.setText(DateUtils.toTimeString(endTime));
    }

    private void correctTimeValues(boolean isFromTimeChanging, int weekDay, TextView componentToUpdate) {
        long startTime = getSchedule().getWorkingWeekDayStart(weekDay);
        long endTime = getSchedule().getWorkingWeekDayFinish(weekDay);
        // Only crossing ends are fixed: the end just edited wins, and its hour and minute are
        // copied to the other end. Example: finish is 17:00 and start is set to 18:00, so finish
        // becomes 18:00.
        if (startTime > endTime) {
            Calendar calendar = DateUtils.mkCalendar();
            calendar.setTimeInMillis(isFromTimeChanging ? startTime : endTime);
            if (isFromTimeChanging) {
                getSchedule().setWorkingDayFinishTime(weekDay, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            } else {
                getSchedule().setWorkingDayStartTime(weekDay, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            componentToUpdate.setText(DateUtils.toTimeString(isFromTimeChanging ? startTime : endTime));
        }
    }

    /**
     * Clips the slot's breaks to the working hours and stores them; does nothing unless the slot
     * was changed.
     */
    protected void saveWeekDayBreaks(int weekDay) {
        long startTime = getSchedule().getWorkingWeekDayStart(weekDay);
        long endTime = getSchedule().getWorkingWeekDayFinish(weekDay);
        long day =  DateUtils.getDayStart(startTime);
        // Both bounds become offsets from the start of the start time's day, matching the break
        // offsets.
        int dayStartTime = (int) (startTime - day);
        int dayFinishTime = (int) (endTime - day);
        if (breaksListChanged[weekDay]) {
            ArrayList<int[]> breaks = breaksList[weekDay];
            // Walks backwards so that removing an index does not skip the entry after it.
            for (int i = breaks.size() - 1; i >= 0; i--) {
                // With hours 9:00 to 18:00: 17:00 to 19:00 shrinks to 17:00 to 18:00, 8:00 to
                // 10:00 becomes 9:00 to 10:00, 8:00 to 19:00 becomes 9:00 to 18:00, and breaks
                // fully inside stay unchanged.
                int[] breakToCheck = breaks.get(i);
                if (breakToCheck == null) {
                    breaks.remove(i);
                } else if ((breakToCheck[1] > dayStartTime)
                        && (breakToCheck[0] < dayFinishTime)) {
                    // part of the break is into the schedule (or break started in the same time)
                    if (breakToCheck[0] < dayFinishTime && breakToCheck[1] > dayFinishTime) {
                        // must shrink from finish
                        breaks.set(i, new int[]{Math.max(breakToCheck[0], dayStartTime), dayFinishTime});
                    } else if (breakToCheck[0] < dayStartTime && breakToCheck[1] > dayStartTime) {
                        // must shrink from start
                        breaks.set(i, new int[]{dayStartTime, breakToCheck[1]});
                    }
                } else {
                    // Breaks wholly outside the hours land here and are removed, for example 7:00
                    // to 8:30 or 18:00 to 19:00 with hours 9:00 to 18:00.
                    breaks.remove(i);
                }
            }
            // The list is written back even if every break was dropped.
            getSchedule().setWorkingDayBreaks(weekDay, breaks);
        }
    }
}
