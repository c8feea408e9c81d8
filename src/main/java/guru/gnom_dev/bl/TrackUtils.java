/*
 * Records usage events into TrackDA: screens opening and closing, app start and stop, and named
 * actions. It then sends them to the server through TrackServices. Each onAction and
 * onActionSpecial overload ends in onAction(subject, event, data), which builds a "subject.event"
 * key; the special overloads first run a check through AccountUtils or canSaveSpecialAction. flush
 * decides when to send, and onAppStopped runs the send on one background thread at a time, guarded
 * by the static inSynchState and exitPending flags, and may end the process afterwards.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.db.TrackDA;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

public class TrackUtils {

    public static final int SAVE_BOOKING = 8001;

    /**
     * True from the moment a send is claimed until its thread finishes; it is checked and cleared
     * under the TrackUtils.class lock.
     */
    private static boolean inSynchState;
    /**
     * Records an exit request that arrived while a send was running, so the running thread ends
     * the process when it is done.
     */
    private static boolean exitPending;
    public static void onActivityStarted(Activity activity) {
        // Stores "+" plus the activity's simple class name with every "Activity" removed, so
        // MainActivity becomes "+Main"; onActivityStopped stores "-" plus the same name.
        String text = "+" + activity.getClass().getSimpleName().replace("Activity","");
        TrackDA.getInstance().save(text);
    }

    public static void onActivityStopped(Activity activity) {
        String text = "-" + activity.getClass().getSimpleName().replace("Activity","");
        TrackDA.getInstance().save(text);
    }

    /**
     * Saves an "App_start" action with device details. "v" holds the version code and SDK level
     * joined by "/", "p" the manufacturer and "d" the device id. "lastSynch" is added only when a
     * last sync time is stored.
     */
    public static void onApplicationStarted() {
        Map<String, String> extras = new HashMap<>();
        String add =GUIUtils.getApplicationVersionCode() + "/" + Build.VERSION.SDK_INT;
        extras.put("v", add);
        long lastSynch = ExtendedPreferences.getLong("lastDBSynchTime", 0L);
        if (lastSynch != 0) {
            extras.put("lastSynch", DateUtils.toShortDateTime(lastSynch));
        }
        extras.put("m", DeviceServices.getDeviceModelOld()); // "m" as model
        extras.put("p", Build.MANUFACTURER);
        extras.put("d", DeviceServices.getDeviceId());

        // The "msg" flag has two characters, one for message sending and one for email; for
        // example, "10" means messages can be sent but email cannot. It is added only for a
        // logged-in user.
        if (ExtendedPreferences.getBool("__USER_IS_LOGGEDIN__")) {
            add = (DeviceServices.canSendMessagesFromThisDevice() ? "1" : "0")
                    + (PhoneUtils.canSendEmailFromThisDevice(false) ? "1" : "0");
            extras.put("msg", add);
        }

        TrackDA.getInstance().save("App_start", extras);
    }

    public static void onApplicationStopped() {
        TrackDA.getInstance().save("App_stop");
    }

    /**
     * Sends when closing the app, when there is no subscription, or when more than five minutes
     * (300000 ms) have passed since the last send. The timestamp is stored before the send starts,
     * so a failed send still holds off the next timed one for five minutes.
     */
    public static void flush(boolean closeApp) {
        long now = System.currentTimeMillis();
        if (closeApp || !PaymentLogic.hasAnySubscription()
                || (now - ExtendedPreferences.getLong("LAST_TRACK_SEND", 0L)) > 5 * 60 * 1000) {
            ExtendedPreferences.setLong("LAST_TRACK_SEND", now);
            // Passing false means a flush never ends the process itself, even when closeApp is
            // true.
            onAppStopped(false);
        }
    }

    public static void onAppStopped(boolean exitApp) {
        // Skips the call while a previous send thread is still running; an exit request is kept
        // for that thread to carry out when it finishes.
        synchronized (TrackUtils.class) {
            if (inSynchState) {
                if (exitApp) exitPending = true;
                return;
            }
            inSynchState = true;
        }
        new Thread(() -> {
            // ACCOUNT_STATE is read before the send and written back afterwards, so any value the
            // sync leaves there is replaced with the one from before.
            int accState = ExtendedPreferences.getInt("ACCOUNT_STATE", 0);
            try {
                inSynchState = true;
                (new TrackServices()).synchWithServer();
            } catch (Exception ignored) {
            } finally {
                boolean exitNow;
                // The flag is cleared and the exit decision is read in one locked step, so an exit
                // request stored in exitPending before this point is carried out.
                synchronized (TrackUtils.class) {
                    inSynchState = false;
                    exitNow = exitApp || exitPending;
                }
                try {
                    ExtendedPreferences.setInt("ACCOUNT_STATE", accState);
                } catch (Exception | InternalError ex) {}
                if (exitNow) {
                    // The database is disposed first, so it is closed before killProcess ends this
                    // process.
                    DBTools.dispose();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }).start();
    }

    /**
     * Builds the key from the subject: null gives "", a String is used as it is, and any other
     * object gives its simple class name. For example, subject "Booking" with event "save" stores
     * "Booking.save", and a null subject stores ".save".
     */
    public static void onAction(Object subject, String event, Map<String, String> data) {
        String subjectText = subject == null ? ""
                : subject instanceof String ? subject.toString()
                : subject .getClass().getSimpleName();
        String key = subjectText + "." + event;
        TrackDA.getInstance().save(key, data);
    }

    public static void onAction(Object subject, String event) {
        onAction(subject, event, (Map<String, String>)null);
    }

    /**
     * Stores the custom stack trace under "trace" and the exception message under "msg".
     */
    public static void onAction(Object subject, String event, Exception ex) {
        String trace = ErrorDA.getCustomStackTrace(ex);
        Map<String, String> data = new HashMap<>();
        data.put("trace", trace);
        data.put("msg", ex.getMessage());
        onAction(subject, event, data);
    }

    public static void onAction(Object subject, String event, String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        onAction(subject, event, data);
    }

    public static boolean canSaveSpecialAction() {
        return AccountUtils.getTrackAllActions();
    }

    /**
     * Returns true only when the integer setting "debug" equals specialType. The setting defaults
     * to 0, so type 0 matches while it is unset.
     */
    public static boolean canSaveSpecialAction(int specialType) {
        return SettingsServices.getInt("debug", 0) == specialType;
    }

    /**
     * Always logs under the "GNOMActionSpecial" tag, even when the action is not saved.
     */
    public static void onActionSpecial(Object subject, String event) {
        Log.d("GNOMActionSpecial", (subject == null ? "null" : subject.toString()) + ":" + event);
        if (!canSaveSpecialAction()) return;

        onAction(subject, event);
    }

    public static void onActionSpecial(Object subject, String event, String key, String value) {
        Log.d("GNOMActionSpecial", (subject == null ? "null" : subject.toString()) + ":" + event + ":" + key + ":" + value);
        if (!canSaveSpecialAction()) return;

        Map<String, String> data = new HashMap<>();
        // A null value is stored as the text "null".
        data.put(key, value == null ? "null" : value);
        onAction(subject, event, data);
    }

    public static void onActionSpecial(Object subject, String event, Exception ex) {
        Log.d("GNOMActionSpecial", (subject == null ? "null" : subject.toString()) + ":" + event + ":" + ex.getMessage());
        if (!canSaveSpecialAction()) return;

        String trace = ErrorDA.getCustomStackTrace(ex);
        Map<String, String> data = new HashMap<>();
        data.put("trace", trace);
        data.put("msg", ex.getMessage());
        onAction(subject, event, data);
    }
    
    /**
     * Unlike the other overloads of this group, this one writes no log line before checking.
     */
    public static void onActionSpecial(Object subject, String event, Map<String, String> data) {
        if (!canSaveSpecialAction()) return;

        TrackUtils.onAction(subject, event, data);
    }

    /**
     * The overloads taking specialType check AccountUtils.isSpecialDebugAccount instead of
     * canSaveSpecialAction, and write no log line.
     */
    public static void onActionSpecial(int specialType, Object subject, String event, String key, String value) {
        if (!AccountUtils.isSpecialDebugAccount(specialType)) return;

        TrackUtils.onAction(subject, event, key, value);
    }

    public static void onActionSpecial(int specialType, Object subject, String event, Map<String, String> data) {
        if (!AccountUtils.isSpecialDebugAccount(specialType)) return;

        TrackUtils.onAction(subject, event, data);
    }

    public static void onActionSpecial(int specialType, Object subject, String event, Exception ex) {
        if (!AccountUtils.isSpecialDebugAccount(specialType)) return;

        String trace = ErrorDA.getCustomStackTrace(ex);
        Map<String, String> data = new HashMap<>();
        data.put("trace", trace);
        data.put("msg", ex.getMessage());
        onAction(subject, event, data);
    }
}
