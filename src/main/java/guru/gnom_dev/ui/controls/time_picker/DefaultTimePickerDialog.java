/*
 * A framework TimePickerDialog with the same stepped minutes as the custom dialog, reached by
 * finding the framework's own TimePicker inside the dialog. onAttachedToWindow finds the picker.
 * In clock style it walks the decor view; in step-list style it uses platform resource ids and
 * also relabels the minute spinner into steps. onClick reads that picker, converts or rounds the
 * minute and calls the listener. Until the picker is found, OK is left to the framework. If the
 * step-list setup cannot find the picker, the dialog falls back to clock behaviour and rescales
 * the shown minute.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DefaultTimePickerDialog extends TimePickerDialog implements TimePickerDialogInterface {
    /**
     * Cleared in onAttachedToWindow when the picker is found only by the fallback search; onClick
     * then rounds instead of multiplying.
     */
    public boolean isTimePickerOfUpDownStyle = getPickerDefaultInterval() == 10;
    private final OnTimeSetListener callback;
    private int timePickerInterval;
    private CharSequence permanentTitle;
    /**
     * Null until onAttachedToWindow finds it; onClick checks for null.
     */
    private TimePicker timePicker;

    public DefaultTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // In step-list mode the framework picker starts on a step index rather than a minute: 35
        // with a step of 10 gives 3, relabelled as 30 when the dialog is attached.
        super(context
                , DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? R.style.TimePickerSpinnerDialog : R.style.TimePickerClockDialogStyle
                , callBack
                , hourOfDay
                , getPickerDefaultInterval() == 10 ? (minute / (DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval()) == 0 ? getPickerDefaultInterval() : DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval()))) : minute // minute
                , is24HourView);

        timePickerInterval = DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
        // A zero or negative saved step is reset to the default and saved.
        if (timePickerInterval <= 0) {
            DeviceBasedPreferences.setInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
            timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    public DefaultTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int intervalMinutes) {
        super(context
                , DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? R.style.TimePickerSpinnerDialog : R.style.TimePickerClockDialogStyle
                , callBack
                , hourOfDay
                , getPickerDefaultInterval() == 10 ? minute / (intervalMinutes == 0 ? getPickerDefaultInterval() : intervalMinutes) : minute
                , is24HourView);

        this.timePickerInterval = intervalMinutes;
        // The fallback applies to this dialog only; the preference is left untouched.
        if (intervalMinutes <= 0) {
            this.timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    public static int getPickerDefaultInterval() {
        // Uses the same rule as CustomTimePickerDialog: a step of 10 for interface value 1,
        // otherwise 1.
        return DeviceBasedPreferences.getInt("interface_timepicker", 0) == 1 ? 10 : 1;
    }

    public DefaultTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int intervalMinutes) {
        // Takes the 24-hour setting from DateUtils.
        this(context, callBack, hourOfDay, minute, DateUtils.is24HoursFormat(), intervalMinutes);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Other buttons return here without reaching the framework handler.
        if (which != BUTTON_POSITIVE) {
            return;
        }

        if (callback == null || timePicker == null) {
            // The framework handler then reports the picker's own hour and minute, with no step
            // handling.
            super.onClick(dialogInterface, which);
            return;
        }

        timePicker.clearFocus();
        if (isTimePickerOfUpDownStyle) {

            // The picker's minute is the step index: 2 with a step of 10 gives 20.
            callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * (isTimePickerOfUpDownStyle ? timePickerInterval : 1));
        } else {
            int carryOn = 2;
            int minutes = timePicker.getCurrentMinute();
            // Round to the nearest interval step
            int roundedMinute = ((minutes / timePickerInterval) * timePickerInterval) + (timePickerInterval * (minutes % timePickerInterval > (timePickerInterval / (double) carryOn) ? 1 : 0));
            int hours = timePicker.getCurrentHour();

            // A carry to 60 moves to the next hour; past 23:00 the chosen time is kept.
            if (roundedMinute >= 60) {
                hours++;
                roundedMinute -= 60;
            }

            if (hours > 23) {
                hours = 23;
                roundedMinute = minutes;
            }
            callback.onTimeSet(timePicker,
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
            if (!isTimePickerOfUpDownStyle) {
                // In clock style, uses the first TimePicker in a depth-first walk of the window.
                timePicker = findTimePicker(getWindow().getDecorView());
            } else {
                // Spinner style looks up the ids timePicker and minute in
                // com.android.internal.R$id by reflection. If the first lookup fails, the picker
                // is searched in the decor view instead.
                Class<?> timePickerClz = Class.forName("com.android.internal.R$id");
                // getInt(null) reads a static id field. A missing field throws, which leads to the
                // catch block.
                timePicker = findViewById(timePickerClz.getField("timePicker").getInt(null));

                if (isTimePickerOfUpDownStyle) {
                    Field fieldMinute = timePickerClz.getField("minute");
                    NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(fieldMinute.getInt(null));
                    minuteSpinner.setMinValue(0);
                    // With a step of 10, the spinner becomes 0..5 labelled 00 to 50. The range is
                    // narrowed before the six labels are set, because a NumberPicker needs a label
                    // for each value in its range.
                    minuteSpinner.setMaxValue((60 / timePickerInterval) - 1);
                    List<String> displayedValuesList = new ArrayList<>();
                    for (int i = 0; i < 60; i += timePickerInterval) {
                        displayedValuesList.add(String.format("%02d", i));
                    }
                    String[] displayedValues = displayedValuesList.toArray(new String[displayedValuesList.size()]);
                    minuteSpinner.setDisplayedValues(displayedValues);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback runs only when the picker itself was not found. If the picker was found
            // but the minute spinner setup failed, step mode stays on.
            if (isTimePickerOfUpDownStyle && timePicker == null) {
                timePicker = findTimePicker(getWindow().getDecorView());
                if (timePicker != null) {
                    isTimePickerOfUpDownStyle = false;
                    // The minute was started as a step index, so it is scaled back: 3 with a step
                    // of 10 shows 30. From then on, OK rounds the minute instead of multiplying
                    // it.
                    timePicker.setCurrentMinute(timePicker.getCurrentMinute() * timePickerInterval);
                }
            }
        }
    }

    /**
     * Returns the first TimePicker found depth-first, or null when there is none.
     */
    private TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                TimePicker timePicker = findTimePicker(viewGroup.getChildAt(i));
                if (timePicker != null) {
                    return timePicker;
                }
            }
        }
        return null;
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
