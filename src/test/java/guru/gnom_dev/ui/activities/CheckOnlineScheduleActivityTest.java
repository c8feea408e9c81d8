/*
 * Checks the online booking diagnostics reached from the online booking settings screen: each test
 * changes a setting through that screen's own rows and dialogs, then runs a check and reads its
 * result text. The check helper always opens a fresh check screen from the settings screen's
 * started intent, picks the day in its date picker, answers its service picker with the chosen
 * service id, and presses its action button. signedInWithMassage gives every test a signed-in
 * account with one public 60-minute service, and workingDay moves a date forward past weekend
 * days. The main looper is idled after each test so posted work is run.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.UUID;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.settings.PreferenceOnlineBookingActivity;

/**
 * The online booking check (online booking settings -> diagnostics): whether a customer could
 * book a service at 14:00 on the next working day, or which setting stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckOnlineScheduleActivityTest {

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signed-in account (just synced) with a public one-hour service. */
    private static ServiceSynchEntity signedInWithMassage() {
        // Local data is cleared before signing in so services and bookings from earlier tests do
        // not affect the check.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        ServiceSynchEntity service = new ServiceSynchEntity();
        service.id = UUID.randomUUID().toString();
        service.title = "Massage";
        service.duration = 60;
        service.isPrivate = false;
        new ServiceServices().insertOrUpdate(service);
        // a sync has just run; this account has no server, so the check starts none
        ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis());
        ExtendedPreferences.setBool("first_dataload_done", false);
        // the application's theme, as the system gives it from the manifest (the check colours
        // its result by the application's theme)
        RuntimeEnvironment.getApplication().setTheme(R.style.GnomAppTheme);
        return service;
    }

    /** The next working day (the default schedule works Mon-Fri) from days ahead. */
    private static Calendar workingDay(int daysAhead) {
        Calendar day = DateUtils.mkCalendar(DateUtils.getTodayStart());
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so % 7 gives 0 for Saturday and 1 for
        // Sunday, and only these are below 2. A Saturday goes to Sunday and then to Monday (2),
        // where the loop stops.
        while (day.get(Calendar.DAY_OF_WEEK) % 7 < 2)
            day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    @Test
    public void checkTellsWhichSettingStopsOnlineBooking() throws Exception {
        ServiceSynchEntity service = signedInWithMassage();
        PreferenceOnlineBookingActivity settings = Robolectric.buildActivity(PreferenceOnlineBookingActivity.class).setup().get();
        // this device no longer takes the orders
        CompoundButton thisDevice = (CompoundButton) ShownTexts.find(settings.findViewById(R.id.mainLayout), settings.getString(R.string.prefs_process_orders_this_device));
        // The switch starts checked; a single click turns it off, and a second click later turns
        // it back on.
        assertTrue(thisDevice.isChecked());
        thisDevice.performClick();

        // The date is taken one working day ahead, which stays within the default booking period.
        TextView result = check(settings, service, workingDay(1));
        // The problem text names the blocking setting by the same string as its switch, so the
        // test looks for that title in the result.
        assertTrue(result.getText().toString(), result.getText().toString().contains(settings.getString(R.string.prefs_process_orders_this_device)));
        // the problem leads back to the settings: the check closes
        CheckOnlineScheduleActivity checkScreen = (CheckOnlineScheduleActivity) result.getContext();
        // Tapping a reported problem finishes the check screen and leaves the settings screen in
        // front.
        result.performClick();
        assertTrue(checkScreen.isFinishing());

        thisDevice.performClick();
        result = check(settings, service, workingDay(1));
        // With the switch back on, nothing blocks booking, and the whole result text is the
        // available string.
        assertEquals(settings.getString(R.string.available), result.getText().toString());
    }

    @Test
    public void groupServiceWithAnOpenGroupIsNotReportedWithoutGroup() throws Exception {
        ServiceSynchEntity service = signedInWithMassage();
        // The service is saved again with a group size of 5, which makes it a group service.
        service.groupSize = 5;
        new ServiceServices().insertOrUpdate(service);
        // the group at 14:00 on that day, with room left
        Calendar day = workingDay(1);
        BookingSynchEntity group = new BookingSynchEntity();
        group.id = UUID.randomUUID().toString();
        group.title = "Massage group";
        // Fourteen hours after the day's start is 14 × 3,600,000 = 50,400,000 ms, the 14:00 the
        // check asks about.
        group.startDt = day.getTimeInMillis() + 14 * 3600000L;
        group.endDt = group.startDt + 3600000L;
        group.createdDt = System.currentTimeMillis();
        // The services JSON links the group booking to the service by its id.
        group.setServicesJson("[{\"id\":\"" + service.id + "\"}]");
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), group, null, null, true, false, 0);

        PreferenceOnlineBookingActivity settings = Robolectric.buildActivity(PreferenceOnlineBookingActivity.class).setup().get();
        // the check finds the group: it does not ask to schedule one
        String result = check(settings, service, day).getText().toString();
        assertFalse(result, result.contains(settings.getString(R.string.schedule_event_for_group_service)));
    }

    @Test
    public void bookingPeriodSetOnTheSettingsBoundsTheDates() throws Exception {
        ServiceSynchEntity service = signedInWithMassage();
        PreferenceOnlineBookingActivity settings = Robolectric.buildActivity(PreferenceOnlineBookingActivity.class).setup().get();
        // Twenty working days ahead lies beyond a 14-day period but within the 30-day date set
        // later.
        Calendar in20Days = workingDay(20);
        // the period row, titled by the period: 14 days
        ShownTexts.tap(ShownTexts.find(settings.findViewById(R.id.mainLayout), settings.getString(R.string.settings_online_dates_range, DateUtils.getDaysWithSuffix(settings, 100))));
        // Tapping the period row opens this dialog; its edit field still shows 100, so it is found
        // by that text and changed to 14.
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ShownTexts.find(days.getWindow().getDecorView(), "100")).setText("14");
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's title now shows 14 days, and finding it confirms that the dialog saved the new
        // period.
        TextView period = ShownTexts.find(settings.findViewById(R.id.mainLayout), settings.getString(R.string.settings_online_dates_range, DateUtils.getDaysWithSuffix(settings, 14)));

        TextView result = check(settings, service, in20Days);
        assertTrue(result.getText().toString(), result.getText().toString().contains(settings.getString(R.string.problem)));
        // The problem text quotes the period row's title, so the result points at the setting that
        // excludes the date.
        assertTrue(result.getText().toString(), result.getText().toString().contains(period.getText()));

        // or until a date: its neutral button, the date picker's day 30 days ahead
        ShownTexts.tap(period);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog until = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 30 × 86,400,000 = 2,592,000,000 ms exceeds the int range, so the L suffix makes the
        // product a long.
        Calendar in30Days = DateUtils.mkCalendar(DateUtils.getTodayStart() + 30 * 86400000L);
        until.updateDate(in30Days.get(Calendar.YEAR), in30Days.get(Calendar.MONTH), in30Days.get(Calendar.DAY_OF_MONTH));
        until.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The period row now shows the chosen date instead of a day count.
        assertNotNull(ShownTexts.find(settings.findViewById(R.id.mainLayout), DateUtils.toDateString(in30Days.getTimeInMillis())));
        // The same date, at most 22 days ahead, now falls before the date 30 days ahead, so the
        // check reports it as available.
        assertEquals(settings.getString(R.string.available), check(settings, service, in20Days).getText().toString());
    }

    /**
     * Runs one full check and returns its result text view after asserting that the result panel
     * is visible. The settings screen must already be set up, and each call starts its own check
     * screen.
     */
    private static TextView check(PreferenceOnlineBookingActivity settings, ServiceSynchEntity service, Calendar day) {
        View row = ShownTexts.find(settings.getWindow().getDecorView(), settings.getString(R.string.diagnostics));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CheckOnlineScheduleActivity.class.getName(), intent.getComponent().getClassName());
        CheckOnlineScheduleActivity screen = Robolectric.buildActivity(CheckOnlineScheduleActivity.class, intent).setup().get();
        // it checks the day from its date picker
        screen.findViewById(R.id.dateFromLayout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The idle after the positive button lets the screen take the picked date before the
        // service is chosen.
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the service picker's answer
        screen.findViewById(R.id.serviceLayout).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker activity is never built: its answer is made here as selectedJSON, a JSON
        // array that holds the service id.
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("selectedJSON", "[{\"id\":\"" + service.id + "\"}]"));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resultPanel).getVisibility());
        return screen.findViewById(R.id.resultTextView);
    }
}
