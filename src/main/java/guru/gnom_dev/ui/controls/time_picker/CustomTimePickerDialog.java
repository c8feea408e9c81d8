/*
 * A time dialog on the custom picker whose minutes can move in fixed steps. The
 * "interface_timepicker" preference picks the theme. When it is 1, the dialog uses a step-list
 * mode with a default step of 10: the minute column holds a step index, which the constructor sets
 * from the start minute, onAttachedToWindow relabels, and OK multiplies back into minutes. In the
 * other mode, OK rounds the chosen minute to the nearest step. Once a permanent title is set, it
 * overrides later setTitle calls and is restored after OK.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;

import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends BaseTimePickerDialog implements TimePickerDialogInterface {

    /**
     * Evaluated after the superclass constructor, from the same preference the constructor uses to
     * choose the theme.
     */
    public boolean isTimePickerOfUpDownStyle = getPickerDefaultInterval() == 10;
    private final TimePickerDialog.OnTimeSetListener callback;
    private int timePickerInterval;
    private CharSequence permanentTitle;

    public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // In step-list mode the start minute becomes a step index by integer division, so 47 with
        // a step of 10 gives 4, shown as 40. A saved step of 0 is replaced by the default.
        super(context
                , DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? R.style.TimePickerSpinnerDialog : R.style.TimePickerClockDialogStyle
                , callBack
                , hourOfDay
                , getPickerDefaultInterval() == 10 ? (minute / (DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval()) == 0 ? getPickerDefaultInterval() : DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval()))) : minute // minute
                , is24HourView);

        timePickerInterval = DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
        // A zero or negative saved step is replaced by the default and written back, so later
        // dialogs read a usable value.
        if(timePickerInterval<=0) {
            DeviceBasedPreferences.setInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
            timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int intervalMinutes) {
        super(context
                , DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? R.style.TimePickerSpinnerDialog : R.style.TimePickerClockDialogStyle
                , callBack
                , hourOfDay
                , getPickerDefaultInterval() == 10 ? minute / (intervalMinutes == 0 ? getPickerDefaultInterval() : intervalMinutes) : minute
                , is24HourView);

        this.timePickerInterval = intervalMinutes;
        // A zero or negative step falls back to the default for this dialog only; the preference
        // is not changed.
        if(intervalMinutes<=0){
            this.timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    public static int getPickerDefaultInterval(){
        // Returns 10 for interface value 1 and 1 otherwise. With a step of 1 the rounding on OK
        // leaves minutes unchanged, since any minute modulo 1 is 0.
        return DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? 10 : 1;
    }

    public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, int intervalMinutes) {
        this(context, callBack, hourOfDay, minute, DateUtils.is24HoursFormat(), intervalMinutes);
    }

    @Override
    public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
        if (which != BUTTON_POSITIVE) {
            return;
        }

        // With no listener or no picker, the base class handles OK instead.
        if (callback == null || timePicker == null) {
            super.onPositiveButtonClick(dialogInterface, which);
            return;
        }

        timePicker.clearFocus();
        if (isTimePickerOfUpDownStyle) {

            // The step index is multiplied back into minutes: index 3 with a step of 15 gives 45.
            callback.onTimeSet(timePicker.convertToTimePicker(), timePicker.getCurrentHour(), timePicker.getCurrentMinute() * (isTimePickerOfUpDownStyle ? timePickerInterval : 1));
        } else {
            int carryOn = 2;
            int minutes = timePicker.getCurrentMinute();
            // Round to the nearest interval step
            int roundedMinute = ((minutes / timePickerInterval) * timePickerInterval) + (timePickerInterval * (minutes % timePickerInterval > (timePickerInterval / (double) carryOn) ? 1 : 0));
            int hours = timePicker.getCurrentHour();

            // Rounding up can reach 60: 10:56 with interval 10 becomes 11:00. Past the last hour
            // the minute is rounded down instead, so 23:56 becomes 23:50.
            if (roundedMinute >= 60) {
                hours++;
                roundedMinute -= 60;
            }

            if (hours > 23) {
                hours = 23;
                roundedMinute = (minutes / timePickerInterval) * timePickerInterval;
            }
            callback.onTimeSet(timePicker.convertToTimePicker(),
                    hours,
                    roundedMinute);
        }
        // Set original title
        super.setTitle(permanentTitle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Set the minutes value
            if (isTimePickerOfUpDownStyle && timePicker != null) {
                NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(R.id.minutePicker);
                minuteSpinner.setMinValue(0);
                // With a step of 15, the range becomes 0..3 with the labels 00, 15, 30 and 45. The
                // range is narrowed before the shorter label array is set, because a NumberPicker
                // needs a label for each value in its range.
                minuteSpinner.setMaxValue((60 / timePickerInterval) - 1);
                List<String> displayedValuesList = new ArrayList<>();
                for (int i = 0; i < 60; i += timePickerInterval) {
                    displayedValuesList.add(String.format("%02d", i));
                }
                String[] displayedValues = displayedValuesList.toArray(new String[displayedValuesList.size()]);
                minuteSpinner.setDisplayedValues(displayedValues);
            }
        } catch (Exception e) {
            // A failure is printed, and the column keeps the setup it had before.
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Once a permanent title exists, titles passed here are ignored.
        super.setTitle(permanentTitle != null ? permanentTitle : title);
    }

    public void setPermanentTitle(CharSequence title) {
        // Shown at once, then kept by setTitle and restored after OK.
        super.setTitle(title);
        permanentTitle = title;
    }
}
