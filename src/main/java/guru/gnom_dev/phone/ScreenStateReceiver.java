package guru.gnom_dev.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;

/**
 * Screen on/off, registered in code. Turning the screen off while the alarm screen is shown
 * stops the alarm (AlarmAlertActivity listens to STOP_ALARM_SCREEN). Turning it on resumes
 * message sending that waited for an active screen (PhoneUtils.setWaitForScreenActivated).
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent == null ? null : intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ExtendedPreferences.setLong(context, ExtendedPreferences.STOP_ALARM_SCREEN, System.currentTimeMillis());
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                PhoneUtils.onScreenActivated(context);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }
}
