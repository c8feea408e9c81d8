/*
 * Receives push messages, keeps the push token registered with the backend, and carries out the
 * command each data message encodes. onMessageReceived runs processGcmMessage inside
 * AccountUtils.executeForcedAction. There the numeric "t" field picks a branch that syncs data,
 * changes settings or locale, runs remote diagnostics, restarts or logs out, or by default stores
 * a push for display. Token handling has two steps: reset stores a new token and clears the sent
 * flag, then startSynch posts it from a background thread and sets the flag only on a zero result.
 * The shared state lives in ExtendedPreferences under the key constants below.
 */
package guru.gnom_dev.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.RecurringEventServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.PushNotificationsDA;
import guru.gnom_dev.db.TrackDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.PushEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpHelper;
import guru.gnom_dev.misc.LocaleManager;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.ui.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Holds the token the server last acknowledged; reset compares against it so that token is not
     * sent again.
     */
    public static final String LAST_SENT_TOKEN = "lastSentFirebaseTokenToServer";
    public static final String GCM_TOKEN = "gcmToken";
    /**
     * startSynch reads this flag; false means GCM_TOKEN still has to be posted.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentFirebaseTokenToServer";
    /**
     * The "t" value that logs the account out and ends the process.
     */
    public static final int PUSH_LOGOUT = 13;
    /**
     * The type stored on every PushEntity saved by the default branch.
     */
    public static final int TYPE_MUST_SEE_IN_CALENDAR = 0;
    private static final int UPDATE_ALL_DATES = 9;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // Only messages that carry a data payload reach processGcmMessage.
            AccountUtils.executeForcedAction(this,
                    "GnomGuru:PushMessage", () -> processGcmMessage(this, message.getData()), 0);
        }

        message.getNotification();

        // Reached after the payload has been handed off, whether or not one was present.
        stopSelf();
    }

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        reset(firebaseToken);
    }

    /**
     * This method and sendRegistrationToServer are both static synchronized, so they share the
     * class lock and storing a token never interleaves with recording a send. An empty token is
     * only logged as an error. A token equal to LAST_SENT_TOKEN is ignored. Any other token
     * becomes GCM_TOKEN with the sent flag cleared, so the next startSynch posts it.
     */
    public synchronized static void reset(String token) {
        if (TextUtils.isEmpty(token)) {
            ErrorServices.save("Firebase", "NullTokenError");
        } else if (!TextUtils.equals(ExtendedPreferences.get(LAST_SENT_TOKEN, null), token)) {
            ExtendedPreferences.set(GCM_TOKEN, token);
            ExtendedPreferences.setBool(SENT_TOKEN_TO_SERVER, false);

            TrackUtils.onActionSpecial("App_GCMId", "", "id", token);
        }
    }

    public static void obtainToken(final Context context) {
        try {
            // Firebase is initialized before the token is requested. The token arrives later in
            // the completion listener and goes through reset.
            FirebaseApp.initializeApp(context);

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        try {
                            // getResult throws when the task failed. That failure is tracked as
                            // GetToken2Error, apart from setup failures, which the outer catch
                            // tracks.
                            reset(task.getResult());
                        } catch (Exception ex) {
                            TrackUtils.onAction("Firebase", "GetToken2Error", "v", ex.getMessage());
                        }
                    });
        } catch (Exception ex) {
            TrackUtils.onAction("Firebase", "GetTokenError", "v", ex.getMessage());
        }
    }

    public static void startSynch() {
        // Does nothing once the sent flag is true. Otherwise the stored token is posted on a new
        // thread so the caller never waits on the network.
        if (!ExtendedPreferences.getBool(SENT_TOKEN_TO_SERVER, false)) {
            try {
                Thread t = new Thread(() -> sendRegistrationToServer(ExtendedPreferences.get(GCM_TOKEN, "")));
                t.start();
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized static void sendRegistrationToServer(String token) {
        // An empty token, such as when none has been stored yet, makes no request.
        if (TextUtils.isEmpty(token)) return;

        HttpHelper hh = new HttpHelper();
        Map<String, String> postParams = new HashMap<>();
        postParams.put("id", token);
        postParams.put("deviceId", DeviceServices.getDeviceId());

        try {
            // The reply is JSON with an integer "result", and only 0 marks the token as sent. A
            // null reply, a non-zero code, a parse error or any exception leaves the flag false,
            // so a later startSynch tries again.
            String result = hh.invokePost("Company/SetGCMId2", postParams);
            if (result == null) return;

            try {
                JSONObject json = new JSONObject(result);
                int resultCode = json.getInt("result");
                if (resultCode == 0) {
                    ExtendedPreferences.set(LAST_SENT_TOKEN, token);
                    ExtendedPreferences.setBool(SENT_TOKEN_TO_SERVER, true);
                }
            } catch (JSONException e) {
            }
        } catch (Exception e) {
        }
    }

    // region Handling requests
    public static void processGcmMessage(Context context, Map<String, String> data) {
        try {
            // A missing "t" gives -1, which falls through to the default branch. A non-numeric "t"
            // throws, and the outer catch saves the error.
            int type = getInt(data, "t", -1);
            Log.d("GNOM PUSH", "t:" + type);
            // Type 7 syncs immediately only when "d" is empty or names this device. The resume
            // flag is still set on every device, and returning here skips the tracking call below.
            if (type == 7) {
                String targetDevId = getString(data, "d");
                if (TextUtils.isEmpty(targetDevId) || targetDevId.equals(DeviceServices.getDeviceId())) {
                    startDataSynch(context);
                }
                ExtendedPreferences.setBool("NEED_SYNCH_ON_MAIN_ACTIVITY_RESUME", true);
                return;
            }
            TrackUtils.onActionSpecial("FBM", "Message" + type, "devId", DeviceServices.getDeviceId());
            if (type == 8) {
                // Type 8 stores "v", or 0 when it is absent, as the "debug" setting.
                int trackValue = getInt(data, "v", 0);
                SettingsServices.setInt("debug", trackValue);
            } else if (type == UPDATE_ALL_DATES) {
                // Recalculates every date before syncing, so the sync sends the updated values.
                DatesServices.recalculateAllDates("web initiated");
                startDataSynch(context);
            } else if (type == 10) {
                // Type 10 turns tracking back on and empties the local track store.
                ExtendedPreferences.setBool("IGNORE_TRACK_ACTIONS", false);
                TrackDA.getInstance().clearAll();
            } else if (type == 11) {
                // Marks all records as updated so that the following sync sends everything.
                SynchService.setAllUpdated();
                startDataSynch(context);
            } else if (type == 14) { // onLocaleChanged
                // Locale (14) and currency (15) changes apply only when the current account id is
                // 0; on any other account the message does nothing. For type 14, "m" is the
                // language and "d" the country.
                if (ChildAccountEntity.getCurrentAccountId() == 0) {
                    String lang = getString(data, "m");
                    String country = getString(data, "d");
                    LocaleManager.changeLocale(context, lang, country);
                    startDataSynch(context);
                }
            } else if (type == 15) {    // reset currency
                if (ChildAccountEntity.getCurrentAccountId() == 0) {
                    // Clears setting "w" before checkSettings runs again.
                    SettingsServices.set("w", null);
                    AccountServices.checkSettings();
                    startDataSynch(context);
                }
            } else if (type == 16) {  // correct recurrent data if corrupted
                RecurringEventServices.correctAfterVersion1003();
                startDataSynch(context);
            } else if (type == PUSH_LOGOUT) {
                // System.exit ends the process straight after logout, so no later step in this
                // method runs.
                AccountServices.logout();
                System.exit(2);
            } else if (type == 909) {
                // sends debug info to server
                try {
                    TrackUtils.flush(true);
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            } else if (type == 910) {
                // sends debug info to server
                try {
                    ErrorServices.sendDump();
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            } else if (type == 911) {
                try {
                    // Type 911 passes "m" to executeDebugRequest. Type 912 uses the update variant
                    // and, like type 7, runs only when "d" is empty or matches this device.
                    ErrorServices.executeDebugRequest(getString(data, "m"));
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            } else if (type == 912) {
                // sends debug info to server
                try {
                    String targetDevId = getString(data, "d");
                    if (TextUtils.isEmpty(targetDevId) || targetDevId.equals(DeviceServices.getDeviceId()))
                        ErrorServices.executeDebugUpdateRequest(getString(data, "m"));
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            } else if (type == 914) {
                // change ExtendedPreferences
                try {
                    // Type 914 stores the value "v" as a string under key "m". If that throws, the
                    // fallbacks read the key as a long and then as a boolean and save whichever
                    // read succeeds. The innermost catch even swallows a failing save.
                    String extKey = getString(data, "m");
                    String extValue = getString(data, "v");
                    ExtendedPreferences.set(extKey, extValue);

                    ErrorServices.save("RemoteDebug_ExtSet_" + DeviceServices.getDeviceId(),
                            getString(data, "m"), 0, "Value applied");
                } catch (Exception ex1) {
                    try {
                        String extL1Value = "" + ExtendedPreferences.getLong(getString(data, "m"), -1);
                        ErrorServices.save("RemoteDebug_ExtL_" + DeviceServices.getDeviceId(),
                                getString(data, "m"), 0, extL1Value);
                    } catch (Exception ex) {
                        try {
                            String extBValue = "" + ExtendedPreferences.getBool(getString(data, "m"), false);
                            ErrorServices.save("RemoteDebug_ExtB_" + DeviceServices.getDeviceId(),
                                    getString(data, "m"), 0, extBValue);
                        } catch (Exception ex2) {
                            try {
                                ErrorServices.save(ex2);
                            } catch (Exception ex3) {
                            }
                        }
                    }
                }
            } else if (type == 913) {
                // read ExtendedPreferences
                try {
                    // Type 913 reads key "m" as a string, with "undefined" as the default, and
                    // saves it. On failure it tries a long and then a boolean, the same chain as
                    // type 914.
                    String extValue = ExtendedPreferences.get(getString(data, "m"), "undefined");
                    ErrorServices.save("RemoteDebug_ExtS_" + DeviceServices.getDeviceId(),
                            getString(data, "m"), 0, extValue);
                } catch (Exception ex) {
                    try {
                        String extLValue = "" + ExtendedPreferences.getLong(getString(data, "m"), -1);
                        ErrorServices.save("RemoteDebug_ExtL_" + DeviceServices.getDeviceId(),
                                getString(data, "m"), 0, extLValue);
                    } catch (Exception ex2) {
                        try {
                            String extBValue = "" + ExtendedPreferences.getBool(getString(data, "m"), false);
                            ErrorServices.save("RemoteDebug_ExtB_" + DeviceServices.getDeviceId(),
                                    getString(data, "m"), 0, extBValue);
                        } catch (Exception ex3) {
                            try {
                                ErrorServices.save(ex3);
                            } catch (Exception ex4) {
                            }
                        }
                    }
                }
            } else if (type == 915) {
                // clear cookie store
                HttpHelper.clearCookies();
                // Saves a confirmation naming this device once the cookies are cleared.
                ErrorServices.save("PushResult", "clearCookies done for " + DeviceServices.getDeviceId());
            } else if (type == 916) {
                // generate bonuses
                int count = BookingServices.generateBonusesFromDate(getLong(data, "v", 0));
                // Type 916 took its start value from "v", or 0 when absent. The count saved here
                // is the number returned by generateBonusesFromDate.
                ErrorServices.save("PushResult", "generate bonuses done, count " + count);
            } else if (type == 917) {
                // regenerate bonuses
                new BookingServices().correctBookings(true);
            } else if (type == 918) {
                // set debug log text
                ExtendedPreferences.set("DEBUG_LOG_TEXT_KEY", getString(data, "m"));
            } else if (type == 997) {
                // payment_failed
                try {
                    // Type 997 stores the fixed value "unknown" under "payment_failed".
                    ExtendedPreferences.set("payment_failed", "unknown");
                } catch (Exception ex) {
                    ErrorServices.save(ex, "Failed to buy " + "unknown");
                }
            } else if (type == 998) {
                GnomApplication.restart(context);
            } else if (type == 999) {
                DataSynchService.startWithRestart(context);
            } else if (type == 9991) {
                // Type 9991 starts the sync with a true flag and then also calls startWithRestart,
                // ignoring any failure of that second call.
                DataSynchService.start(context, true);
                try {
                    DataSynchService.startWithRestart(context);
                } catch (Exception ignored) {
                }
            } else {
                String locale = getString(data, "locale");
                // The push is kept only when "locale" is empty or equal to the app's
                // R.string.locale; devices in other locales drop it.
                if(TextUtils.isEmpty(locale) || context.getString(R.string.locale).equals(locale)) {
                    // read data from push-m
                    PushEntity push = new PushEntity();
                    // Short keys map as m to message, d to description, n to noteId (-1 when
                    // absent), b to actionTitle, a to targetActivity, i to targetId and r to
                    // resultPost.
                    push.type = TYPE_MUST_SEE_IN_CALENDAR;
                    push.message = getString(data, "m");
                    push.description = getString(data, "d");
                    push.noteId = getInt(data, "n", -1);
                    push.actionTitle = getString(data, "b");
                    push.targetActivity = getString(data, "a");
                    push.targetId = getString(data, "i");
                    push.resultPost = getString(data, "r");

                    PushNotificationsDA.getInstance().savePush(push);
                    // Only t = 1 also raises a system notification; other types in this branch are
                    // just saved.
                    if (type == 1) {
                        NotificationsHelper.createCommonNotification(context, context.getString(R.string.app_name), push.message, MainActivity.class, null);
                    }
                    // Records the current time under "update_gui" after the push is saved.
                    ExtendedPreferences.setLong("update_gui", System.currentTimeMillis());
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }
    private static void startDataSynch(Context context) {
        DataSynchService.start(context);
    }

    private static int getInt(Map<String, String> data, String key, int defValue) {
        String value = data.get(key);

        // Missing or empty values give the default. A non-numeric value throws
        // NumberFormatException, and processGcmMessage's outer catch saves it, so no branch runs.
        return TextUtils.isEmpty(value) ? defValue : Integer.parseInt(value);
    }

    private static String getString(Map<String, String> data, String key) {
        String value = data.get(key);

        // Missing keys give "" instead of null, so callers can use isEmpty and equals without a
        // null check.
        return value == null ? "" : value;
    }

    private static long getLong(Map<String, String> data, String key, long defValue) {
        String value = data.get(key);

        // Same rules as getInt, for long values such as the "v" start value in type 916.
        return TextUtils.isEmpty(value) ? defValue : Long.parseLong(value);
    }
    // endregion
}
