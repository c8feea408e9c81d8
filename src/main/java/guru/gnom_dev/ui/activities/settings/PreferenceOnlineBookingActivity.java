package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.CheckOnlineScheduleActivity;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Online booking: the device that processes incoming orders, the booking period
 * ("dates_pack_size"), auto-accept, messages for orders, and whether and in which hours a new
 * order raises an alarm ("ob_alarm", "ob_alarm_s" .. "ob_alarm_f", milliseconds from the start
 * of the day).
 */
public class PreferenceOnlineBookingActivity extends PreferenceBaseActivity {

    private LayoutInflater inflater;
    private long[] alarmTime;

    /**
     * Makes this device the one that processes online orders ("onln_book_device") and shows or
     * hides the drawer's orders item with it.
     */
    public static View defineOrderProcessingDevice(PreferenceBaseActivity activity, LayoutInflater inflater) {
        String deviceId = DeviceServices.getDeviceId();
        return addCheckBoxPreference(activity, inflater, activity.getString(R.string.prefs_process_orders_this_device),
                "", deviceId != null && DeviceServices.canProcessOnlineBooking(), 0, null, (CompoundButton buttonView, Boolean isChecked) -> {
                    if (deviceId == null)
                        return false;
                    SettingsServices.set("onln_book_device", isChecked ? deviceId : "-1");
                    NavigationMenuItemSetting.setNavItemHidden(NavigationDrawerFragment.SECTION_ONLINE_ORDERS, !isChecked);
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

    /**
     * Asks for the number of days a customer can book ahead, or (neutral button) the last day
     * from a date picker, and stores it as the booking period; the row's title shows it.
     */
    private void showBookingPeriodDialog(ViewGroup row) {
        OrderServices.BookingPeriod period = OrderServices.getBookingPeriodData();
        TextView title = row.findViewById(R.id.titleTextView);
        GUIUtils.getValueFromDialog(this, getString(R.string.days_amount_hint), InputType.TYPE_CLASS_NUMBER,
                "" + period.getDayCountFromToday(), "100", answer -> {
                    period.setDayCount(GUIUtils.safeParse(answer, period.getDayCountFromToday()));
                    OrderServices.setBookingPeriodData(period);
                    title.setText(period.getTitle(this));
                }, getString(R.string.online_booking_until), () -> {
                    long until = DateUtils.convertDayIdToTicks(period.getUntilDayId());
                    new DatePickerDialog(GUIUtils.getContextForDatePicker(this), (view, year, month, dayOfMonth) -> {
                        period.setDayUntil(DateUtils.getDayId(year, month + 1, dayOfMonth));
                        OrderServices.setBookingPeriodData(period);
                        title.setText(period.getTitle(this));
                    }, DateUtils.getYear(until), DateUtils.getMonth(until) - 1, DateUtils.getDayOfMonth(until)).show();
                });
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

        ViewGroup periodRow = addButtonPreference(inflater, OrderServices.getBookingPeriodData().getTitle(this), null, 0);
        periodRow.setOnClickListener(v -> showBookingPeriodDialog(periodRow));
        ViewGroup alarmRow = addButtonPreference(inflater, getString(R.string.time), null, 0);
        setAlarmTimeText(alarmTime, alarmRow);
        alarmRow.setOnClickListener(v -> showCustomTimePickerDialog(this, false, alarmTime, alarmRow));
        // the check of what a customer could book online; its settings problems lead back here
        ViewGroup checkRow = addButtonPreference(inflater, getString(R.string.diagnostics), null, 0);
        checkRow.setOnClickListener(v -> startActivity(new Intent(this, CheckOnlineScheduleActivity.class)));

        SettingsBuilder builder = new SettingsBuilder(this);
        builder.addGroup("")
                .add(defineOrderProcessingDevice(this, inflater))
                .add(periodRow)
                .add(addCheckBoxPreference(inflater, getString(R.string.online_booking_auto_accept), SettingsServices.PREF_USE_AUTO_ONLINE, false))
                .add(addCheckBoxPreference(inflater, getString(R.string.online_booking_skip_sms), SettingsServices.ONLINE_SKIP_SMS, false))
                .add(addCheckBoxPreference(inflater, getString(R.string.alarmOrders), SettingsServices.ONLINE_ALARM, true))
                .add(alarmRow)
                .add(checkRow);
        builder.setContainer(mainLayout).build();
    }
}
