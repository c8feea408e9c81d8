package guru.gnom_dev.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.NotificationsHelper;

/**
 * Actions of the app's notifications. "ALARM_CLOSE" (the close button) removes the notification
 * given by the "ntfsId" extra.
 */
public class GnomBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_CLOSE = "ALARM_CLOSE";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && ACTION_ALARM_CLOSE.equals(intent.getAction()) && intent.hasExtra("ntfsId")) {
                NotificationsHelper.cancelNotification(context, intent.getIntExtra("ntfsId", 0));
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }
}
