package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.CheckOnlineScheduleActivity;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

/**
 * Online booking: the device that processes incoming orders and the hours when a new order
 * raises an alarm ("ob_alarm_s" .. "ob_alarm_f", milliseconds from the start of the day).
 */
public class PreferenceOnlineBookingActivity extends PreferenceBaseActivity {

    private LayoutInflater inflater;
    private long[] alarmTime;

    /**
     * Makes this device the one that processes online orders ("onln_book_device").
     */
    public static View defineOrderProcessingDevice(PreferenceBaseActivity activity, LayoutInflater inflater) {
        String deviceId = DeviceServices.getDeviceId();
        return addCheckBoxPreference(activity, inflater, activity.getString(R.string.online_booking_list),
                "", deviceId != null && DeviceServices.canProcessOnlineBooking(), 0, null, (CompoundButton buttonView, Boolean isChecked) -> {
                    if (deviceId == null)
                        return false;
                    SettingsServices.set("onln_book_device", isChecked ? deviceId : "-1");
                    TrackUtils.onAction(activity, "SetOrderDevice", "type", isChecked ? "thisOn" : "thisOff");
                    return true;
                });
    }

    /**
     * Shows a period {from, to} (ms from the day start) in the row's subtitle; equal ends mean
     * "any time".
     */
    public static void setAlarmTimeText(long[] time, ViewGroup vg) {
        TextView subtitle = vg.findViewById(R.id.subtitleTextView);
        if (subtitle == null || time == null)
            return;
        subtitle.setVisibility(View.VISIBLE);
        if (time[0] == time[1]) {
            subtitle.setText("00:00 - 24:00");
        } else {
            long dayStart = DateUtils.getTodayStart();
            subtitle.setText(DateUtils.toTimeString(dayStart + time[0]) + " - " + DateUtils.toTimeString(dayStart + time[1]));
        }
    }

    /**
     * Asks for the start and then the end of the period and stores it: the SMS sending hours
     * when forSms, the order alarm hours otherwise.
     */
    public static void showCustomTimePickerDialog(Activity activity, boolean forSms, long[] time, ViewGroup vg) {
        int[] from = {(int) (time[0] / 3600000L), (int) (time[0] % 3600000L / 60000L)};
        TimePickerDialogInterface startDialog = TimePickerDialogFactory.createTimePickerDialog(activity, (view, hourOfDay, minute) -> {
            time[0] = hourOfDay * 3600000L + minute * 60000L;
            TimePickerDialogInterface endDialog = TimePickerDialogFactory.createTimePickerDialog(activity, (view1, hourOfDay1, minute1) -> {
                time[1] = hourOfDay1 * 3600000L + minute1 * 60000L;
                if (forSms) {
                    SettingsServices.setSMSTimeRange(time);
                } else {
                    SettingsServices.setLong(SettingsServices.ONLINE_ALARM_START, time[0]);
                    SettingsServices.setLong(SettingsServices.ONLINE_ALARM_FINISH, time[1]);
                }
                setAlarmTimeText(time, vg);
            }, (int) (time[1] / 3600000L), (int) (time[1] % 3600000L / 60000L));
            endDialog.setPermanentTitle(activity.getString(R.string.time) + " 2");
            endDialog.show();
        }, from[0], from[1]);
        startDialog.setPermanentTitle(activity.getString(R.string.time) + " 1");
        startDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.online_booking_list);
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = LayoutInflater.from(this);
        alarmTime = new long[]{SettingsServices.getLong(SettingsServices.ONLINE_ALARM_START, 32400000L),
                SettingsServices.getLong(SettingsServices.ONLINE_ALARM_FINISH, 72000000L)};

        ViewGroup alarmRow = addButtonPreference(inflater, getString(R.string.time), null, 0);
        setAlarmTimeText(alarmTime, alarmRow);
        alarmRow.setOnClickListener(v -> showCustomTimePickerDialog(this, false, alarmTime, alarmRow));
        // the check of what a customer could book online; its settings problems lead back here
        ViewGroup checkRow = addButtonPreference(inflater, getString(R.string.diagnostics), null, 0);
        checkRow.setOnClickListener(v -> startActivity(new Intent(this, CheckOnlineScheduleActivity.class)));

        SettingsBuilder builder = new SettingsBuilder(this);
        builder.addGroup("")
                .add(defineOrderProcessingDevice(this, inflater))
                .add(alarmRow)
                .add(checkRow);
        builder.setContainer(mainLayout).build();
    }
}
