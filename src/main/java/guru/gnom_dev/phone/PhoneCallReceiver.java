package guru.gnom_dev.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;

/**
 * Phone call states (android.intent.action.PHONE_STATE, or a caller app through the info
 * provider). The number, its direction and the states are written to the preferences that
 * PhoneCallService (caller panel) and CallRecordService (recording) listen to, and those
 * services are started while a call is on. A ringing call that ends without being answered
 * may send the "missed call" SMS.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
            DBTools.setUp(context);
            if (!AccountUtils.checkCurrentAuth()) return;

            String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            onStateChanged(context, state, number, false);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * A call state reported by a caller app (VoIP or a dialer that takes the calls itself).
     * stateVoip is a TelephonyManager.CALL_STATE_* value; pri is -1 when the state came as text.
     */
    public static void onStartFromExternal(Context context, int stateVoip, String phone, int pri) {
        DBTools.setUp(context);
        TrackUtils.onActionSpecial("PhoneCallReceiver", "External", "s", stateVoip + ":" + pri);
        onStateChanged(context, stateVoip, phone, true);
    }

    private static synchronized void onStateChanged(Context context, int state, String number, boolean external) {
        int prevState = ExtendedPreferences.getInt(PhoneCallService.PREFERENCE_STATE_INT, TelephonyManager.CALL_STATE_IDLE);
        // The system repeats a broadcast (once without and once with the number); only a new
        // state or a newly known number is handled.
        if (state == prevState && TextUtils.isEmpty(number)) return;

        if (state == TelephonyManager.CALL_STATE_RINGING) {
            saveLastCallPhoneNumber(number, true);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK && prevState == TelephonyManager.CALL_STATE_IDLE
                && !TextUtils.isEmpty(number)) {
            // off hook straight from idle: an outgoing call
            saveLastCallPhoneNumber(number, false);
        }

        ExtendedPreferences.setInt(PhoneCallService.PREFERENCE_STATE_PREV_INT, prevState);
        ExtendedPreferences.setInt(PhoneCallService.PREFERENCE_STATE_INT, state);

        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (prevState == TelephonyManager.CALL_STATE_RINGING
                    && ExtendedPreferences.getBool(PhoneCallService.PREFERENCE_LAST_CALL_IS_INCOMING, false)) {
                MessageServices.sendFailedCallSms(ExtendedPreferences.get(PhoneCallService.PREFERENCE_LAST_NUMBER, null));
            }
            return;
        }

        if (external) {
            startPhoneCallService(context, state);
        } else {
            startPhoneCallService(context, true);
        }
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            startCallRecordService(context);
        }
    }

    /**
     * Stores the number of the current call, its direction and time. An empty number keeps the
     * stored one for an outgoing call and clears it for an incoming one (the system may not tell it).
     */
    public static void saveLastCallPhoneNumber(String phone, boolean incoming) {
        if (!TextUtils.isEmpty(phone)) {
            ExtendedPreferences.set(PhoneCallService.PREFERENCE_LAST_NUMBER, phone);
        } else if (incoming) {
            ExtendedPreferences.set(PhoneCallService.PREFERENCE_LAST_NUMBER, "");
        }
        ExtendedPreferences.setBool(PhoneCallService.PREFERENCE_LAST_CALL_IS_INCOMING, incoming);
        ExtendedPreferences.setLong(PhoneCallService.PREFERENCE_LAST_NUMBER_DATE, System.currentTimeMillis());
    }

    /**
     * Starts the caller panel service; with useStopTimer it watches for the end of the call.
     */
    public static void startPhoneCallService(Context context, boolean useStopTimer) {
        Intent intent = new Intent(context, PhoneCallService.class);
        intent.putExtra("useStopTimer", useStopTimer ? 1 : 0);
        startService(context, intent);
    }

    private static void startPhoneCallService(Context context, int stateVoip) {
        Intent intent = new Intent(context, PhoneCallService.class);
        intent.putExtra("stateVoip", stateVoip);
        startService(context, intent);
    }

    /**
     * Starts the recording service when call recording is on and the plan has it.
     */
    public static void startCallRecordService(Context context) {
        if (!PhoneUtils.useRecordCalls()) return;
        Intent intent = new Intent(context, CallRecordService.class);
        intent.putExtra("foreground", true);
        startService(context, intent);
    }

    private static void startService(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            TrackUtils.onActionSpecial("PhoneCallReceiver", "StartServiceError", e);
        }
    }
}
