/*
 * Records the outcome of an SMS send as a tracking event. An intent with errorText is logged as a
 * send error, and any other intent is logged as a success together with the phone number and
 * message text.
 */
package guru.gnom_dev.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.bl.TrackUtils;

public class SmsSendResultReceiver extends BroadcastReceiver {

    public SmsSendResultReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String err_text = intent.getStringExtra("errorText");
            String phone = intent.getStringExtra("phone");
            String text = intent.getStringExtra("text");

            // Only a non-null errorText marks a failure; the text extra is logged only on success.
            if (err_text != null)
                TrackUtils.onAction("PhoneUtils", "SmsSendError", phone, err_text);
            else TrackUtils.onAction("PhoneUtils", "SmsSent3", phone, text);

        } catch (Exception e) {
            TrackUtils.onAction(this, "Error", e);
        }

    }

}
