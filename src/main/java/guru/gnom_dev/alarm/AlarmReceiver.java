/*
 * Forwards each alarm broadcast to AlarmService.start, labelled "Alarm Receiver".
 */
package guru.gnom_dev.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmService.start(context,"Alarm Receiver");
    }

}
