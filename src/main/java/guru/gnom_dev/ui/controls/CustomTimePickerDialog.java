/*
 * Shows a time dialog whose minutes snap to a configured interval. Each constructor takes the
 * interval from settings or from its argument and replaces a value of 0 or less with
 * getPickerDefaultInterval(). Below Android R, onAttachedToWindow finds the platform TimePicker by
 * reflection. In up/down style it also cuts the minute wheel down to one entry per step. onClick
 * then turns that step index back into minutes, or rounds a free minute, before calling the
 * listener. setPermanentTitle pins a title that later setTitle calls cannot replace.
 */
package guru.gnom_dev.ui.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.GUIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Time picker dialog whose minutes move in steps of timePickerInterval. Below Android R it reads
 * the minute itself and may round it, or lets the platform report OK when its picker was not
 * found; from R on the platform handles the buttons.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    /**
     * Kept so that OK below R can call the listener directly with the adjusted minutes instead of
     * the platform's value.
     */
    private final OnTimeSetListener callback;
    /**
     * Stays null until onAttachedToWindow finds the picker below R; while it is null, OK goes to
     * the platform handler.
     */
    private TimePicker timePicker;
    private int timePickerInterval;
    /**
     * Evaluated once per instance, after the super constructor runs, so it matches the step-index
     * choice made in the constructors.
     */
    public boolean isTimePickerOfUpDownStyle = getPickerDefaultInterval() == 10;
    /**
     * Null means setTitle passes every title through unchanged.
     */
    private CharSequence permanentTitle;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute) {
        // Below Android R, in step mode the initial minute is passed as a step index: 35 with interval 10 gives 3.
        // A stored interval of 0 falls back to the default so the division cannot fail.
        super(context, SettingsServices.getInt("time_control", 0), callBack, hourOfDay, getPickerDefaultInterval() == 10 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? minute / (SettingsServices.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval()) == 0 ? getPickerDefaultInterval() : SettingsServices.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval())) : minute,
                GUIUtils.is24HoursFormat());
        // This read is separate from the reads inside the super call, so a bad stored value is
        // only corrected here.
        timePickerInterval = SettingsServices.getInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
        // A stored value of 0 or less is written back as the default, so later dialogs read a
        // usable interval.
        if (timePickerInterval <= 0) {
            SettingsServices.setInt("prefs_optimize_timepicker_interval", getPickerDefaultInterval());
            timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    /**
     * Returns 1 on Lollipop and later when time_control is 0 or less, or 4 or more; otherwise
     * returns 10. Example: time_control 2 on Lollipop gives 10, which selects up/down style.
     */
    public static int getPickerDefaultInterval() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (SettingsServices.getInt("time_control", 0) <= 0 || SettingsServices.getInt("time_control", 0) >= 4) ?
                1 : 10;
    }

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int timePickerInterval) {
        super(context, SettingsServices.getInt("time_control", 0), callBack, hourOfDay, getPickerDefaultInterval() == 10 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? minute / (timePickerInterval == 0 ? getPickerDefaultInterval() : timePickerInterval) : minute,
                is24HourView);
        this.timePickerInterval = timePickerInterval;
        // A bad caller interval is replaced only in this instance; settings are left untouched.
        if (timePickerInterval <= 0) {
            this.timePickerInterval = getPickerDefaultInterval();
        }
        this.callback = callBack;
    }

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int timePickerInterval) {
        this(context, callBack, hourOfDay, minute, GUIUtils.is24HoursFormat(), timePickerInterval);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // From R on, the platform handles every button and none of the stepping below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            super.onClick(dialog, which);
            return;
        }
        // Only the positive button is handled here; other buttons get no action from this method.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (callback != null && timePicker != null) {
                    // Clearing focus commits any value still being typed into the picker before it
                    // is read.
                    timePicker.clearFocus();
                    int newHours;
                    int newMinutes;
                    int N;
                    if (isTimePickerOfUpDownStyle) {
                        // The wheel holds a step index, so it is multiplied back: index 3 with
                        // interval 10 reports 30 minutes.
                        callback.onTimeSet(timePicker,
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute() * (isTimePickerOfUpDownStyle ? timePickerInterval : 1));
                    } else {
                        // Round the picked minute to the nearest interval step
                        N = timePicker.getCurrentMinute();
                        // Rounds up only when the remainder is strictly more than half a step:
                        // with interval 15, minute 37 leaves 7 (not over 7.5) and gives 30, while
                        // minute 38 gives 45.
                        int roundUp = (N % timePickerInterval) > timePickerInterval / 2. ? 1 : 0;
                        int intervals = N / timePickerInterval;
                        N = intervals * timePickerInterval;
                        newMinutes = N + (roundUp * timePickerInterval);
                        newHours = timePicker.getCurrentHour();
                        // Carries into the next hour: 10:58 with interval 5 rounds to 60 minutes,
                        // which becomes 11:00.
                        if (newMinutes >= 60) {
                            newMinutes = newMinutes - 60;
                            newHours++;
                        }
                        // The hour is capped at 23 and the minutes fall back to the rounded-down
                        // value: 23:58 with interval 5 gives 23:55 instead of 24:00.
                        if (newHours > 23) {
                            newHours = 23;
                            newMinutes = N;
                        }
                        callback.onTimeSet(timePicker, newHours, newMinutes);
                    }
                    // Reapplies permanentTitle through the base setter, bypassing the override
                    // below.
                    super.setTitle(this.permanentTitle);
                } else {
                    // With no listener or no picker found, OK falls back to the platform handler.
                    super.onClick(dialog, which);
                }
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The base call comes first so the dialog's views exist before they are looked up.
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }

        // Internal platform ids are read by reflection. On failure the error is printed and
        // timePicker is left null, so OK reports the time through the platform handler.
        try {
            // Platform internal ids are looked up by name; any failure here lands in the catch
            // below.
            final Class<?> classForid = Class.forName("com.android.internal.R$id");
            final Field timePickerField = classForid.getField("timePicker");
            timePicker = (TimePicker) findViewById(timePickerField.getInt(null));

            if (isTimePickerOfUpDownStyle) {
                final Field fieldMinute = classForid.getField("minute");
                NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(fieldMinute.getInt(null));
                minutePicker.setMinValue(0);
                // With interval 10 the wheel runs 0..5, six entries shown as 00 to 50; with 15 it
                // runs 0..3.
                minutePicker.setMaxValue((60 / timePickerInterval) - 1);
                List<String> displayedValues = new ArrayList<>();
                for (int i = 0; i < 60; i += timePickerInterval) {
                    displayedValues.add(String.format("%02d", i));
                }
                // The range is set first so the labels line up with indexes 0..max.
                minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
            }
        } catch (Exception e) {
            // Covers a missing class or id, a wrong view type, or a null view; the picker stays
            // unused.
            e.printStackTrace();
            timePicker = null;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A pinned title wins over any later title.
        super.setTitle(this.permanentTitle != null ? this.permanentTitle : title);
    }

    /**
     * Shows the title now and keeps it for the setTitle override.
     */
    public void setPermanentTitle(CharSequence title) {
        super.setTitle(title);
        this.permanentTitle = title;
    }
}
