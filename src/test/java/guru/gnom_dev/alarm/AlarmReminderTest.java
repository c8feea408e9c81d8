/*
 * Drives booking reminders through their whole path under Robolectric. Each test signs in a test
 * account and saves a booking whose reminder falls due within seconds. It then delivers the alarm
 * broadcast by hand and runs the service that broadcast started, checking the notification, alarm
 * screen or job that results. Saving, waiting and firing follow real wall-clock time, so the
 * sleeps set the order in which the reminder becomes due and the alarm is handled. tearDown waits
 * for the timer work that saving leaves behind, so it cannot block the next test's new database.
 */
package guru.gnom_dev.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.ui.activities.AlarmAlertActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;

import java.util.UUID;

/**
 * A booking with a reminder that is due: when the alarm fires (AlarmReceiver -> AlarmService),
 * a notification reminder is posted, and an alarm reminder opens the alarm screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReminderTest {

    /**
     * Set anew before every test; every helper saves bookings and sends broadcasts through this
     * context.
     */
    private Context context;

    @Before
    public void setUp() {
        // Signing in first gives the booking and message services an account and database to save
        // into.
        SignedInTestData.signIn();
        context = SignedInTestData.context();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Saving a booking leaves work on timer threads; waiting for it here keeps it from holding
        // the data lock while the next test creates its database.
        TimedWork.await();
    }

    /**
     * A booking with a reminder 10 minutes before its start, saved by the app's services while the
     * reminder is still ahead (only future reminders are stored); it falls due 1.5 s later.
     */
    private BookingSynchEntity addBookingWithReminder(String title, int type) {
        // Worked example: with dueIn 1500 the booking starts 601.5 s from now, so its 600 s
        // reminder falls due 1.5 s after saving. The 2000 ms sleep puts that moment 0.5 s in the
        // past when fireAlarm runs.
        BookingSynchEntity booking = saveBookingWithReminder(title, type, 1500);
        sleep(2000);
        return booking;
    }

    /**
     * dueIn is the delay in ms from now until the reminder is due. The start is now plus 600000 ms
     * (the reminder's 600 s) plus dueIn, and the booking lasts one hour.
     */
    private BookingSynchEntity saveBookingWithReminder(String title, int type, long dueIn) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.title = title;
        booking.startDt = System.currentTimeMillis() + 600000L + dueIn;
        booking.endDt = booking.startDt + 3600000L;
        booking.createdDt = System.currentTimeMillis();
        NotificationEntity reminder = new NotificationEntity();
        reminder.type = type;
        reminder.secondsAmount = 600;
        reminder.timeAim = NotificationEntity.AIM_START;
        booking.getNotifications(false).add(reminder);
        booking.setNotificationData();
        new BookingServices().saveBooking(context, booking, null, null, true, false, 0);
        return booking;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, so the tests calling this need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** The alarm manager's broadcast; with no screen in front the service does the work. */
    private void fireAlarm() {
        // The receiver is called directly with an explicit intent instead of through AlarmManager.
        // Robolectric records the service it starts but does not run it, so runAlarmService does
        // that.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        runAlarmService();
    }

    private void runAlarmService() {
        // Robolectric queues every started service. Entries for other services are taken off and
        // skipped until the AlarmService intent appears, and the assert fails if none was started.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(AlarmService.class.getName()))
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        // Creates the service with the recorded intent and delivers one start command (flags 0,
        // start id 1). Draining the main looper then lets posted notifications and activity starts
        // happen before the asserts.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dueNotificationReminderIsPostedAndShowsBooking() {
        // Granted before the booking is saved so the reminder notification can be posted on
        // Android levels that require this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BookingSynchEntity booking = addBookingWithReminder("Massage Irina", NotificationEntity.TYPE_NOTIFICATION);
        fireAlarm();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        // Other notifications may be present, so the reminder is picked by the booking title in
        // its text; if several match, the last one wins.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            if (text != null && text.toString().contains("Massage Irina"))
                reminder = n;
        }
        assertNotNull(reminder);

        // "Show" opens the main screen, which opens the booking.
        Intent[] show = shadowOf(reminder.actions[1].actionIntent).getSavedIntents();
        // The action's pending intent may hold a back stack; the last saved intent is the one on
        // top, and it must be MainActivity.
        Intent main = show[show.length - 1];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is drained, MainActivity must have started EventActivity with the
        // booking as a Parcelable inside the bookingBundle extra.
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertNotNull(event);
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        BookingSynchEntity opened = event.getBundleExtra("bookingBundle").getParcelable("booking");
        assertEquals(booking.id, opened.id);
    }

    @Test
    public void twoDueNotificationRemindersEachShowTheirOwnBooking() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BookingSynchEntity irina = addBookingWithReminder("Massage Irina", NotificationEntity.TYPE_NOTIFICATION);
        fireAlarm();
        // The second booking is saved after the first alarm has fired, with its own 1.5 s delay,
        // so the two reminders are posted one after the other.
        addBookingWithReminder("Haircut Pavel", NotificationEntity.TYPE_NOTIFICATION);
        fireAlarm();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            if (text != null && text.toString().contains("Massage Irina"))
                first = n;
        }
        assertNotNull(first);

        // "Show" on the earlier reminder still opens its own booking after the later one is posted
        first.actions[1].actionIntent.send();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(irina.id, main.getBundleExtra("mainBundle").getString("id"));
    }

    @Test
    public void dueAlarmReminderOpensAlarmScreen() {
        // Every alarm-screen test sets this device preference to 1 before saving its booking.
        DeviceBasedPreferences.setInt("alarm_show_always", 1);
        BookingSynchEntity booking = addBookingWithReminder("Haircut Pavel", NotificationEntity.TYPE_ALARM);
        fireAlarm();

        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(alarm);
        assertEquals(AlarmAlertActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(booking.id, alarm.getStringExtra("id"));
        AlarmAlertActivity screen = Robolectric.buildActivity(AlarmAlertActivity.class, alarm).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void alarmScreensShowOpensEachBooking() {
        DeviceBasedPreferences.setInt("alarm_show_always", 1);
        // Two rounds: the second alarm comes after the first round's screens were destroyed, and
        // its screen must still open the second booking.
        for (String title : new String[]{"Haircut Pavel", "Massage Irina"}) {
            BookingSynchEntity booking = addBookingWithReminder(title, NotificationEntity.TYPE_ALARM);
            fireAlarm();
            Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<AlarmAlertActivity> screen = Robolectric.buildActivity(AlarmAlertActivity.class, alarm).setup();
            shadowOf(Looper.getMainLooper()).idle();

            // performClick returns true only when a click listener is attached, so this also
            // checks that the button is wired.
            assertTrue(screen.get().findViewById(R.id.showEventBtn).performClick());
            Intent show = shadowOf(screen.get()).getNextStartedActivity();
            // the app's own action, resolved through the manifest as the system does
            assertEquals(EventActivity.class.getName(),
                    context.getPackageManager().resolveActivity(show, 0).activityInfo.name);
            ActivityController<EventActivity> event = Robolectric.buildActivity(EventActivity.class, show).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(booking.id, event.get().getCurrentEntity().getId());
            assertNotNull(ShownTexts.find(event.get().getWindow().getDecorView(), title));
            // the user leaves the app: the next alarm comes with no screen in front
            event.pause().stop().destroy();
            // Both screens are destroyed before the next round, so its alarm is handled with no
            // activity in front, as in the first round.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void reminderAlarmIsSetForTheReminderTimeEvenWhenAMessageIsPutOffToTheBookingsStart() {
        // Exact alarms are allowed before the booking is saved, so scheduling the reminder is not
        // refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        DeviceBasedPreferences.setInt("alarm_show_always", 1);
        // With dueIn 4000 the reminder falls due 4 s after saving, which leaves time to add the
        // message before it is due.
        BookingSynchEntity booking = saveBookingWithReminder("Haircut Pavel", NotificationEntity.TYPE_ALARM, 4000);
        // a message to the client at the booking's start, as her card's messages page puts it off
        ClientSynchEntity pavel = SignedInTestData.addClient("Pavel", "+79160000003");
        // The message is timed for booking.startDt, 10 minutes after the reminder; the next
        // scheduled alarm must still be the reminder's, at startDt minus 600000 ms.
        MessageServices.setupNewMessage(context, null, "See you", MessageSynchEntity.PIPE_SMS, pavel, booking.startDt);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(booking.startDt - 600000L, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // at the reminder's time the alarm shows the booking's alert screen
        sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 500));
        alarms.fireAlarm(alarm);
        // The fired alarm reaches AlarmReceiver through the main looper; once the looper is
        // drained, the service the receiver started can be run.
        shadowOf(Looper.getMainLooper()).idle();
        runAlarmService();
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(booking.id, alert.getStringExtra("id"));
    }

    @Test
    public void whenTheSystemRefusesTheForegroundServiceTheReminderRunsAsAJob() {
        DeviceBasedPreferences.setInt("alarm_show_always", 1);
        BookingSynchEntity booking = addBookingWithReminder("Haircut Pavel", NotificationEntity.TYPE_ALARM);
        // Android 12+ refuses a foreground service started from the background
        Context background = new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("background start");
            }
        };
        new AlarmReceiver().onReceive(background, new Intent(background, AlarmReceiver.class));

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by the id AlarmJobService declares, and its component must be that
        // service.
        JobInfo job = scheduler.getPendingJob(AlarmJobService.ALARM_SERVICE_JOB_ID);
        assertNotNull(job);
        assertEquals(AlarmJobService.class.getName(), job.getService().getClassName());
        // Runs the job directly with null parameters instead of waiting for the scheduler. The job
        // must then open the alarm screen for the due booking.
        Robolectric.buildService(AlarmJobService.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(booking.id, alert.getStringExtra("id"));
    }
}
