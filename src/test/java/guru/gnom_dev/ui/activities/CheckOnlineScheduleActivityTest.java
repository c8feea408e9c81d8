package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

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
import guru.gnom_dev.bl.ServiceServices;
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

    @Test
    public void checkTellsWhichSettingStopsOnlineBooking() throws Exception {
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

        PreferenceOnlineBookingActivity settings = Robolectric.buildActivity(PreferenceOnlineBookingActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        // this device no longer takes the orders
        CompoundButton thisDevice = (CompoundButton) ShownTexts.find(settings.findViewById(R.id.mainLayout), settings.getString(R.string.online_booking_list));
        assertTrue(thisDevice.isChecked());
        thisDevice.performClick();

        TextView result = check(settings, service);
        assertTrue(result.getText().toString(), result.getText().toString().contains(settings.getString(R.string.prefs_process_orders_this_device)));
        // the problem leads back to the settings: the check closes
        CheckOnlineScheduleActivity checkScreen = (CheckOnlineScheduleActivity) result.getContext();
        result.performClick();
        assertTrue(checkScreen.isFinishing());

        thisDevice.performClick();
        result = check(settings, service);
        assertEquals(settings.getString(R.string.available), result.getText().toString());
    }

    private static TextView check(PreferenceOnlineBookingActivity settings, ServiceSynchEntity service) {
        View row = ShownTexts.find(settings.getWindow().getDecorView(), settings.getString(R.string.diagnostics));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CheckOnlineScheduleActivity.class.getName(), intent.getComponent().getClassName());
        CheckOnlineScheduleActivity screen = Robolectric.buildActivity(CheckOnlineScheduleActivity.class, intent).setup().get();
        // it checks tomorrow: the next working day (the default schedule works Mon-Fri) from its date picker
        Calendar day = DateUtils.mkCalendar(DateUtils.getTomorrowStart());
        while (day.get(Calendar.DAY_OF_WEEK) % 7 < 2)
            day.add(Calendar.DAY_OF_MONTH, 1);
        screen.findViewById(R.id.dateFromLayout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the service picker's answer
        screen.findViewById(R.id.serviceLayout).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("selectedJSON", "[{\"id\":\"" + service.id + "\"}]"));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resultPanel).getVisibility());
        return screen.findViewById(R.id.resultTextView);
    }
}
