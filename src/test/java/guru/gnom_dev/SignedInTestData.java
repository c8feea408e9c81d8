package guru.gnom_dev;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MiscDA;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.showview.ShowcaseBuilder;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.tutorial.UserGuideHandler;
import guru.gnom_dev.ui.fragments.CalendarEventListFragmentDataModel;
import guru.gnom_dev.ui.widgets.TodayEventsWidget;

import java.util.UUID;

/**
 * The data a signed-in account has on the device (what the app's own login leaves behind:
 * a refresh token, then AccountServices.initializeAccount), and bookings saved through the
 * app's own BookingServices.
 */
public final class SignedInTestData {

    private SignedInTestData() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives each test a new application but keeps the classes' static state: the
     * database helper would still hold the previous test's context (its preferences and files),
     * and the caches its rows. Start as a fresh process would.
     */
    public static void freshProcess() {
        endLeftoverWork();
        // Messages that an earlier test's threads posted after that test ended would run in this
        // test, on that test's application (a toast then fails): run them off first.
        for (int i = 0; i < 10; i++) {
            try {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                break;
            } catch (RuntimeException leftover) {
                // the earlier test's message failed on its stale application; go on with the rest
            }
        }
        // Opening the database takes the helper's lock, then the DA lock (in onCreate). A timer
        // left by an earlier test may hold the DA lock and wait for the helper: take the DA lock
        // first, in the same order as the timer does.
        synchronized (daLock()) {
            DBTools.dispose();
            DBTools.setUp(context());
        }
        SettingsDA.getInstance().resetHash();
        // androidx FileProvider keeps its roots per authority: each test has other file folders.
        staticMap(androidx.core.content.FileProvider.class, "sCache").clear();
        DeviceBasedPreferences.reset();
        ChildAccountEntity.reset();
        PaymentLogic.reset();
        DeviceServices.reset();
        ScheduleSettings.reset();
        DatesServices.reset();
        DatesServices.resetDiscountHash();
        ColorEntity.reset();
        CustomFieldsService.reset();
        ClientSynchEntity.resetCustomFields();
        BookingSynchEntity.resetCustomFields();
        SettingsServices.resetDefaultColors();
        TodayEventsWidget.resetSettings();
        StoreSpecificUtils.reset();
        AccountUtils.reset();
        DateUtils.reset();
        // Caches without a reset of their own. DatesServices.reset leaves the days' cache alone
        // until the first data load, so an earlier account's days would still be read.
        clearStatic(MiscDA.class, "tableVersionHash");
        clearStatic(MiscDA.class, "hashedValues");
        clearStatic(ServiceDA.class, "hashMap");
        clearStatic(CalendarEventListFragmentDataModel.class, "itemsHash");
        setStatic(CustomFieldsService.class, "clientFieldsHash", null);
        setStatic(ClientServices.class, "appealHashMap", null);
        setStatic(BookingServices.class, "bookingCount", -1);
        setStatic(PriceCategory.class, "defaultId", null);
        setStatic(PriceCategory.class, "defaultPriceCategory", null);
        setStatic(NotificationsHelper.class, "initialized", false);
        // The cached range of generated days is read again from the new database.
        DatesServices.refreshDatesRange();
        // A hint, dialog or snack left on screen by an earlier test is gone with its process.
        setStatic(ShowcaseBuilder.class, "isShown", false);
        setStatic(ShowcaseBuilder.class, "messageOnCancelShown", false);
        setStatic(UserGuideHandler.class, "snackIsShown", false);
        setStatic(UserDialog.class, "dialogIsOn", false);
        setStatic(UserDialog.class, "openedMessage", null);
    }

    /**
     * An earlier test's delayed work would run in this one, on this test's database: the delayed
     * sync start and the follow-up of saved bookings (timers) are cancelled, with their rate
     * limits, and app code still running on other threads (a sync, a background load) is waited
     * for. A thread that does not end within the limit is named on stderr and not waited for again.
     */
    static void endLeftoverWork() {
        cancelTimer(DataSynchService.class, "synchDelayTimerContainer", "startSynchTimeCounter");
        cancelTimer(BookingDA.class, "timerContainer", "counterInstance");
        long end = System.currentTimeMillis() + 15000;
        for (Thread thread = appThread(); thread != null; thread = appThread()) {
            if (System.currentTimeMillis() > end) {
                System.err.println("freshProcess: thread " + thread.getName() + " still runs "
                        + java.util.Arrays.toString(thread.getStackTrace()));
                stuckThreads.add(thread);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static final java.util.Set<Thread> stuckThreads = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Another live thread now running the app's code (a timer or pool thread that waits does not). */
    private static Thread appThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || stuckThreads.contains(e.getKey())) continue;
            for (StackTraceElement frame : e.getValue())
                // HangWatch is the tests' own watch over the run, not the app's work
                if (frame.getClassName().startsWith("guru.gnom_dev.") && !frame.getClassName().startsWith("guru.gnom_dev.HangWatch"))
                    return e.getKey();
        }
        return null;
    }

    private static void cancelTimer(Class<?> type, String timerField, String lastRunField) {
        java.util.Timer[] timer = (java.util.Timer[]) getStatic(type, timerField);
        long[] lastRun = (long[]) getStatic(type, lastRunField);
        synchronized (lastRun) {
            if (timer[0] != null) timer[0].cancel();
            timer[0] = null;
            lastRun[0] = 0;
        }
    }

    public static void signIn() {
        freshProcess();
        ExtendedPreferences.set("USER_GOOGLE_EMAIL", "master@example.com");
        ExtendedPreferences.set("LOGIN_REFRESH_TOKEN", "refresh-token");
        ExtendedPreferences.setBool(ExtendedPreferences.PREFS_LOGIN_IS_LOGGEDIN, true);
        AccountServices.initializeAccount();
    }

    public static BookingSynchEntity addBooking(String title, long start, long end) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.title = title;
        booking.startDt = start;
        booking.endDt = end;
        booking.createdDt = System.currentTimeMillis();
        new BookingServices().saveBooking(context(), booking, null, null, true, false, 0);
        return booking;
    }

    /** A client (addressed by her name) stored through the app's ClientServices. */
    public static ClientSynchEntity addClient(String name, String phone) {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = name;
        client.appeal = name;
        client.phone = phone;
        new ClientServices().saveClient(null, client, false);
        return client;
    }

    /** The service "Haircut" (id svc-cut, 1000, one hour), stored through the app's ServiceServices. */
    public static void addHaircutService() {
        ServiceSynchEntity service = new ServiceSynchEntity();
        service.id = "svc-cut";
        service.title = "Haircut";
        service.income = 1000;
        service.duration = 60;
        new ServiceServices().insertOrUpdate(service);
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        ((java.util.Map<?, ?>) getStatic(type, name)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object daLock() {
        return getStatic(guru.gnom_dev.db.BaseDA.class, "DBLOCK");
    }

    private static java.util.Map<?, ?> staticMap(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (java.util.Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
