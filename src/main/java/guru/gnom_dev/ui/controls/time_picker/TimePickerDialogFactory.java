/*
 * Chooses between the custom-picker dialog and the framework-picker dialog, and returns it as a
 * TimePickerDialogInterface so callers can show it without knowing which one they have. A style
 * value of 1 from PreferenceInterfaceActivity.updateTimePickerStyle selects
 * CustomTimePickerDialog; any other value selects DefaultTimePickerDialog.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.app.TimePickerDialog;
import android.content.Context;

import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.settings.PreferenceInterfaceActivity;

public class TimePickerDialogFactory {
    public static TimePickerDialogInterface createTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callback, int hours, int minutes) {
        // When the caller gives no 24-hour choice, it is taken from DateUtils.
        boolean is24HourView = DateUtils.is24HoursFormat();
        return createTimePickerDialog(context, callback, hours, minutes, is24HourView);
    }

    public static TimePickerDialogInterface createTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callback, int hours, int minutes, boolean is24HourView) {
        // The style is read on each call, so a changed setting applies to the next dialog created.
        int preferredType = PreferenceInterfaceActivity.updateTimePickerStyle();
        TimePickerDialogInterface timePickerDialogInterface;
        if (preferredType == 1) {
            timePickerDialogInterface = new CustomTimePickerDialog(context, callback, hours, minutes, is24HourView);
        } else {
            timePickerDialogInterface = new DefaultTimePickerDialog(context, callback, hours, minutes, is24HourView);
        }
        return timePickerDialogInterface;
    }

    /**
     * The explicit step replaces the saved step preference for this dialog; zero or less falls
     * back to the default step.
     */
    public static TimePickerDialogInterface createTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callback, int hours, int minutes, boolean is24HourView, int timePickerInterval) {
        int preferredType = PreferenceInterfaceActivity.updateTimePickerStyle();
        TimePickerDialogInterface timePickerDialogInterface;
        if (preferredType == 1) {
            timePickerDialogInterface = new CustomTimePickerDialog(context, callback, hours, minutes, is24HourView, timePickerInterval);
        } else {
            timePickerDialogInterface = new DefaultTimePickerDialog(context, callback, hours, minutes, is24HourView, timePickerInterval);
        }
        return timePickerDialogInterface;
    }
}
