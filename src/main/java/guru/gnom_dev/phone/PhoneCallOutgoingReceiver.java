package guru.gnom_dev.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import guru.gnom_dev.misc.ExtendedPreferences;

/**
 * Outgoing call: the number is stored as not incoming and the state set to off-hook before both
 * services start, so the record service finds them already in place.
 */
public class PhoneCallOutgoingReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String bundle = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        PhoneCallReceiver.saveLastCallPhoneNumber(bundle, false);
        ExtendedPreferences.putInt("utils_TelephonyManager_state_int", TelephonyManager.CALL_STATE_OFFHOOK);
        PhoneCallReceiver.startPhoneCallService(context, false);
        PhoneCallReceiver.startCallRecordService(context);
    }
}
