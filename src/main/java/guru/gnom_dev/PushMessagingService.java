/*
 * Receives Firebase push messages and manages this device's push token. Token path: obtainToken
 * and onNewToken both feed reset, which stores a changed token under PCM_TOKEN and clears
 * SENT_TOKEN_TO_SERVER. Later, startSynch posts the stored token from a background thread through
 * sendRegistrationToServer, which sets the flag and LAST_SENT_TOKEN only when the server answers
 * result 0. Data messages go through AccountUtils.executeForcedAction into processGcmMessage,
 * which dispatches on the integer "t" key to syncs, setting changes, logout or debug reports. Any
 * type that matches no branch is saved as a calendar note. The token steps share state only
 * through ExtendedPreferences keys.
 */
package guru.gnom_dev;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.RecurringEventServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.PushNotificationsDA;
import guru.gnom_dev.db.TrackDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.PushEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.misc.LocaleManager;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {
	/**
	 * Preference key for the latest token Firebase issued; reset writes it and the thread in
	 * startSynch reads it.
	 */
	public static final String PCM_TOKEN="pushToken";
	/**
	 * Preference key for a flag; false means the token under PCM_TOKEN still has to be posted to
	 * the server.
	 */
	public static final String SENT_TOKEN_TO_SERVER = "sentPushTokenToServer";
    /**
     * Preference key for the token the server last accepted; reset compares against it to skip
     * unchanged tokens.
     */
    public static final String LAST_SENT_TOKEN = "lastSentPushTokenToServer";

    /**
     * Type written into every PushEntity saved by the fallback branch at the end of
     * processGcmMessage.
     */
    public static final int TYPE_MUST_SEE_IN_CALENDAR = 0;

    /**
     * Push type that removes this device and logs the account out.
     */
    public static final int PUSH_LOGOUT = 13;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only messages with a data payload are handled; a message carrying only a notification
        // part does nothing here.
        if (data.size() > 0) {
            AccountUtils.executeForcedAction(this,
                    "GnomGuru:PushMessage",
                    () -> processGcmMessage(this, data),
                    0);
        }
        RemoteMessage.Notification notification = message.getNotification();

        stopSelf();
    }


    public static void obtainToken(Context ctx) {
        // skip for a day after TOO_MANY_REGISTRATIONS error
        long lastTooManyRegsTimestamp = ExtendedPreferences.getLong("PUSH_TOO_MANY_REGS_LAST", 0);
        // The window is 24*60*60*1000 = 86,400,000 ms. With the default timestamp 0 the difference
        // is the whole current time, so the first call always proceeds.
        if (System.currentTimeMillis() - lastTooManyRegsTimestamp < 24 * 60 * 60 * 1000) {
            return;
        }

        try {
            // Firebase must be initialised before FirebaseMessaging.getInstance is used.
            FirebaseApp.initializeApp(ctx);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        try {
                            // getResult throws when the task failed, so a failed token request
                            // reaches the catch below instead of reset.
                            reset(task.getResult());
                        } catch (Exception e) {
                            // Saving the time here makes obtainToken return early for the next 24
                            // hours.
                            if (e.getMessage() != null && e.getMessage().contains("TOO_MANY_REGISTRATIONS")) {
                                ExtendedPreferences.setLong("PUSH_TOO_MANY_REGS_LAST", System.currentTimeMillis());
                            }
                            TrackUtils.onAction("Firebase", "GetToken2Error", "v", e.getMessage());
                        }
                    });
        } catch (Exception e) {
            // Failures thrown synchronously by initialisation or getInstance are tracked under a
            // separate action name from listener failures.
            TrackUtils.onAction("Firebase", "GetTokenError", "v", e.getMessage());
        }
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        reset(newToken);
    }


    /**
     * static synchronized locks the class, so reset and sendRegistrationToServer never run at
     * once. reset only records the token; the actual post happens later in startSynch.
     */
    static synchronized public void reset(String token)
    {
        // A null or empty token is logged and leaves the stored token and the sent flag untouched.
        if (TextUtils.isEmpty(token)) {
            ErrorServices.save("Firebase", "NullTokenError");
            return;
        }

        String lastSentToken = ExtendedPreferences.get(LAST_SENT_TOKEN, null);
        // If Firebase hands back the token the server already accepted, the sent flag keeps its
        // current value and no new post is scheduled.
        if (TextUtils.equals(lastSentToken, token)) return; // do not send token again

        ExtendedPreferences.set(PCM_TOKEN, token);
        // Marks the new token as unsent so the next startSynch posts it.
        ExtendedPreferences.setBool(SENT_TOKEN_TO_SERVER, false);
        TrackUtils.onActionSpecial("App_GCMId", "", "id", token);
    }

    public static void startSynch(){
        // Each call while the flag is false starts a new thread; the synchronized sender handles
        // them one at a time.
        boolean sent = ExtendedPreferences.getBool(SENT_TOKEN_TO_SERVER,false);
        if (!sent){
            //send request to set token
            try {
                new Thread(() -> {
                    // Defaults to "", which sendRegistrationToServer ignores, so no request is
                    // made before any token was stored.
                    String pushToken = ExtendedPreferences.get(PCM_TOKEN, "");
                    sendRegistrationToServer(pushToken);
                }).start();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    static synchronized private void sendRegistrationToServer(String token) {
        if (TextUtils.isEmpty(token)) return;

        Map<String, String> params = new HashMap<>();
        params.put("id", token);
        params.put("deviceId", DeviceServices.getDeviceId());
        String res;
        try {
            // Posts the token together with this device's id. A null response leaves the flag
            // false, so a later startSynch retries.
            res = HttpFactory.getHelper().invokeJSONPost("Company/SetGCMId2", params);
            if(res == null) return;
            JSONObject json = null;
            try {
                json = new JSONObject(res);
                int result = json.getInt("result");
                // Only result 0 counts as success. Any other value leaves the flag false; a
                // missing "result" throws JSONException, which is caught with the same effect.
                if (result == 0) {
                    ExtendedPreferences.set(LAST_SENT_TOKEN, token);//store last successfully sent token
                    ExtendedPreferences.setBool(SENT_TOKEN_TO_SERVER, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A missing or empty "t" gives -1; a non-numeric one throws NumberFormatException, which the
     * outer catch saves. Each recognised type returns at the end of its branch. Every other type,
     * including -1 and 1, falls through to the locale check and the saved note at the bottom.
     */
    public static void processGcmMessage(Context ctx, Map<String, String> data) {
        try {
            int type = getInt(data, "t", -1);
            Log.d("GNOM PUSH", "t:" + type);
            // Type 7 is checked before the tracking call in the else branch, so only type 7 is not
            // tracked.
            if (type == 7) {
                String targetId = getString(data, "d");
                // An empty "d" addresses all devices; otherwise it must equal this device's id
                // exactly.
                if (!TextUtils.isEmpty(targetId) && !targetId.equals(DeviceServices.getDeviceId())) return;
                // Moves the last sync time five minutes (300,000 ms) into the past.
                ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis() - 5 * 60 * 1000);//force sync

                String v0 = getString(data, "v0");
                String v = getString(data, "v");
                // With both "v0" and "v" present, the three arrays go to
                // synchBookingDataWithServer instead of a full sync. A missing "data" becomes "",
                // new JSONArray("") throws, and control falls through to the full sync below.
                if (!TextUtils.isEmpty(v0) && !TextUtils.isEmpty(v)) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("v0", new JSONArray(v0));
                        jsonObj.put("v", new JSONArray(v));
                        jsonObj.put("data", new JSONArray(getString(data, "data")));

                        SynchService.synchBookingDataWithServer(ctx, jsonObj);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //no data in push or parsing failed, do full sync
                startDataSynch(ctx);
                return;
            } else {
                TrackUtils.onActionSpecial("FBM", "Message" + type, "devId", DeviceServices.getDeviceId());
            }

            if (type == 8) {
                // The "debug" setting gets the integer "v", or 0 when "v" is missing.
                SettingsServices.setInt("debug", getInt(data, "v", 0));
                return;
            }

            if (type == 9) { // recalculate all dates
                DatesServices.recalculateAllDates("web initiated");
                startDataSynch(ctx);
                return;
            }

            if (type == 10) { // reset actions tracking
                ExtendedPreferences.setBool("IGNORE_TRACK_ACTIONS", false);
                TrackDA.getInstance().clearAll();
                return;
            }

            if(type == 11) {// force synch all to web
                SynchService.setAllUpdated();
                startDataSynch(ctx);
                return;
            }

            if(type == PUSH_LOGOUT) {// logout (kick) user
                String targetId = getString(data, "d");
                String myId = DeviceServices.getDeviceId();
                // Unlike type 7, this uses contains, so "d" may carry several ids, and any
                // substring match kicks this device. An empty target logs out every device that
                // receives the push.
                if (TextUtils.isEmpty(targetId) || targetId.contains(myId)) {
                    DeviceServices.removeDevice(myId);
                    AccountServices.logout();
                    // The process exits with code 2 right after logout, so nothing below runs for
                    // this device.
                    System.exit(2);
                }
                return;
            }

            if(type == 14) {// change locale
                long accountId = ChildAccountEntity.getCurrentAccountId();
                // Types 14 and 15 act only when the current account id is 0; for any other account
                // the push is ignored.
                if (accountId == 0) {
                    String locale = getString(data, "m");
                    String lastSync = getString(data, "d");
                    LocaleManager.changeLocale(ctx, locale, lastSync);
                    startDataSynch(ctx);
                }
                return;
            }

            if (type == 15) {// reset "w" setting and recheck settings
                long accountId = ChildAccountEntity.getCurrentAccountId();
                if (accountId == 0) {
                    SettingsServices.set("w", null);
                    AccountServices.checkSettings();
                    startDataSynch(ctx);
                }

                return;
            }

            if(type == 16) {// correct recurring events after version 1003
                RecurringEventServices.correctAfterVersion1003();
                startDataSynch(ctx);
                return;
            }

            if(type == 17) {// update all online dates
                OnlineDatesServices.updateAll("OnPush");
                startDataSynch(ctx);
                return;
            }

            if(type == 18) {// ignored
                return;
            }

            if (type == 100) {// booking confirmation
                // Acts only on the main device, and only when "confirm_bookings" is enabled.
                if (DeviceServices.isMainDevice() && SettingsServices.getBool("confirm_bookings", false)){
                    String code = getString(data, "id");
                    BookingSynchEntity booking = BookingDA.getInstance().getById(code);
                    if (booking != null){
                        // A booking whose status is not STATUS_NONE, or that is already confirmed,
                        // is left alone. A repeated push therefore neither saves again nor
                        // notifies again.
                        if (booking.status != BookingSynchEntity.STATUS_NONE || booking.isConfirmed()) return;

                        booking.setConfirmed(true);
                        new BookingServices().insertOrUpdate(booking);
                        startDataSynch(ctx);

                        // The notification is shown only after the confirmed booking is saved and
                        // a sync has started.
                        NotificationsHelper.createNotificationForEvent(ctx, ctx.getString(R.string.meeting_confirmed), booking, booking.getClientsNamesShort(ctx, true), 2);
                    }
                }
                return;
            }

            if(type == 909) {// flush tracking
                try {
                    TrackUtils.flush(true);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            if(type == 910) {// send dump
                try {
                    ErrorServices.sendDump();
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            if(type == 911) {// debug request
                try {
                    String req = getString(data, "m");
                    ErrorServices.executeDebugRequest(req);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            if(type == 912) {// debug update request
                try {
                    String targetId = getString(data, "d");
                    // Same device filter as type 7: an empty "d" addresses every device.
                    if (!TextUtils.isEmpty(targetId) && !targetId.equals(DeviceServices.getDeviceId())) return;

                    String req = getString(data, "m");
                    ErrorServices.executeDebugUpdateRequest(req);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            // Reads the key as a string first, then as a long, then as a bool, moving on each time
            // a reader throws. The ExtS, ExtL or ExtB prefix in the saved entry tells which reader
            // succeeded.
            if(type == 913) {// report preference value (string, then long, then bool)
                String key = getString(data, "m");
                try {
                    String value = ExtendedPreferences.get(key, "undefined");
                    ErrorServices.save("RemoteDebug_ExtS_" + DeviceServices.getDeviceId(), key, 0, value);
                } catch (Exception e) {
                    try {
                        String value = "" + ExtendedPreferences.getLong(key, -1L);
                        ErrorServices.save("RemoteDebug_ExtL_" + DeviceServices.getDeviceId(), key, 0, value);
                    } catch (Exception e2) {
                        try {
                            String value = "" + ExtendedPreferences.getBool(key, false);
                            ErrorServices.save("RemoteDebug_ExtB_" + DeviceServices.getDeviceId(), key, 0, value);
                        } catch (Exception e3) {
                            ErrorServices.save(e3);
                        }
                    }
                }
                return;
            }

            if(type == 914) {// set preference value, report current value if it fails
                String key = getString(data, "m");
                try {
                    // The value is always written as a string. If that throws, the current value
                    // is reported through the long and then the bool readers, as in type 913.
                    ExtendedPreferences.set(key, getString(data, "v"));
                    ErrorServices.save("RemoteDebug_ExtSet_" + DeviceServices.getDeviceId(), key, 0, "Value applied");
                } catch (Exception e) {
                    try {
                        String value = "" + ExtendedPreferences.getLong(key, -1L);
                        ErrorServices.save("RemoteDebug_ExtL_" + DeviceServices.getDeviceId(), key, 0, value);
                    } catch (Exception e2) {
                        try {
                            String value = "" + ExtendedPreferences.getBool(key, false);
                            ErrorServices.save("RemoteDebug_ExtB_" + DeviceServices.getDeviceId(), key, 0, value);
                        } catch (Exception e3) {
                            ErrorServices.save(e3);
                        }
                    }
                }
                return;
            }

            if(type == 915) {// clear cookies
                HttpHelperBase.clearCookies("from push");
                ErrorServices.save("PushResult", "clearCookies done for " + DeviceServices.getDeviceId());
                return;
            }

            if(type == 916) {// generate bonuses from date (timestamp)
                // "v" is a timestamp; a missing value gives 0.
                long ts = getLong(data, "v", 0);
                int count = BookingServices.generateBonusesFromDate(ts);
                ErrorServices.save("PushResult", "generate bonuses done, count " + count);
                return;
            }

            if(type == 917) {// correct bookings
                new BookingServices();
                BookingServices.correctBookings(true);
                return;
            }

            if(type == 918) {//set debug log
                ExtendedPreferences.set("DEBUG_LOG_TEXT_KEY", getString(data, "m"));
                return;
            }

            if(type == 997) {//reset payment failed state
                try {
                    ExtendedPreferences.set("payment_failed", "unknown");
                } catch (Exception e) {
                    ErrorServices.save(e, "Failed to buy unknown");
                }
                return;
            }

            if(type == 998) {//restart
                GnomApplication.restart(ctx);
                return;
            }

            if(type == 999){//synch data
                DataSynchService.startWithRestart(ctx);
                return;
            }

            if(type == 9992){//load by phone
                String id = getString(data, "m");
                // The lookup fills this map with its log entries, and they are saved alongside the
                // result, whether or not a client was found.
                HashMap<String, String> logs = new HashMap<>();
                ClientSynchEntity clientServer = ClientServices.loadLocallyByNumber(DBTools.getContext(), id, logs);
                String logsStr = new JSONObject(logs).toString();
                if (clientServer == null) {
                    ErrorServices.save("9992", "got null for " + id + ":" + logsStr);
                    return;
                }
                ErrorServices.save("9992", id + ":" + clientServer.toJSON().toString() + ":" + logsStr);
                return;
            }

            if(type == 9993){//fix duplicates
                int fixed = RecurringEventServices.correctDuplicateBookings();

                ErrorServices.save("9993", "Processed:" + fixed);
                return;
            }

            if(type == 9995){//check missed orders
                OrderServices.checkMissedOrders();
                return;
            }

            if(type == 9996){//Execute client-message specific task
                try {
                    MessageServices.executeDebugRequest(ctx);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            if (type == 9997) {// log messages for last 3 days or requested
                try {
                    // The window starts at today's start shifted back by "days". For example,
                    // "days" = 7 covers a week; a missing value gives 3.
                    int days = getInt(data, "days", 3);
                    ErrorServices.executeDebugRequest(" createdTxt, id, description from internalLog where created > "
                            + DateUtils.addDays(DateUtils.getTodayStart(), days*-1)
                            + " and (id like '%messages%' or id like 'Msg%') order by created desc");
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            if(type == 9998){// log table entries for last 3 days or requested
                try {
                    String table = getString(data, "table");
                    int days = getInt(data, "days", 3);
                    // With no "table" key, the booking table name is used.
                    if (TextUtils.isEmpty(table)) table = BookingDA.getInstance().getTablename();
                    // Doubling single quotes keeps the table name inside the quoted LIKE pattern.
                    table = table.replace("'", "''");
                    ErrorServices.executeDebugRequest(" createdTxt, id, description from internalLog where created > "
                            + DateUtils.addDays(DateUtils.getTodayStart(), days*-1)
                            + " and id like '%"+table+"%' order by created desc");
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                return;
            }

            // A push with a "locale" key is dropped unless that key equals the app's
            // R.string.locale. A push without one reaches every locale.
            String mustHaveLocale = getString(data, "locale");
            if (!TextUtils.isEmpty(mustHaveLocale)) {
                String currentLocale = ctx.getString(R.string.locale);
                if (!currentLocale.equals(mustHaveLocale)) {
                    return;
                }
            }

            TrackUtils.onAction("PushService", "AddHugeNote", data);
            PushEntity push = new PushEntity();
            push.type = TYPE_MUST_SEE_IN_CALENDAR;
            push.message = getString(data, "m");
            push.description = getString(data, "d");
            // A missing "n" gives -1.
            push.noteId = getInt(data, "n", -1);
            push.actionTitle = getString(data, "b");
            push.targetActivity = getString(data, "a");
            push.targetId = getString(data, "i");
            push.resultPost = getString(data, "r");
            PushNotificationsDA.getInstance().savePush(push);

            TrackUtils.onAction("PushService", "SavedSpecialPush", data);
            // Only type 1 also shows a system notification. Other unmatched types are only saved
            // and then picked up by the GUI refresh below.
            if (type == 1) {
                NotificationsHelper.createCommonNotification(ctx, ctx.getString(R.string.app_name),
                        push.message, MainActivity.class, null);
            }
            GnomApplication.fireUpdateGui();
        } catch(Exception e) {
           ErrorServices.save(e);
        }
    }

    /**
     * Plain sync start; type 999 uses startWithRestart instead.
     */
    private static void startDataSynch(Context context) {
        DataSynchService.start(context);
    }

    private static int getInt(Map<String, String> data, String key, int defValue) {
        String v = data.get(key);
        // A null or empty value gives the default. A non-numeric value throws
        // NumberFormatException to the caller.
        return TextUtils.isEmpty(v) ? defValue : Integer.parseInt(v);
    }

    private static String getString(Map<String, String> data, String key) {
        String v = data.get(key);
        // Missing keys become "", so callers can use isEmpty and equals without null checks.
        return v == null ? "" : v;
    }

    private static long getLong(Map<String, String> data, String key, long defValue) {
        String v = data.get(key);
        // Same rules as getInt, but parses a long, so millisecond timestamps fit.
        return TextUtils.isEmpty(v) ? defValue : Long.parseLong(v);
    }
}
