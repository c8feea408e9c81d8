/*
 * Resets DateUtils on every broadcast this receiver gets; the intent and its extras are never
 * read.
 */
package guru.gnom_dev.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.misc.DateUtils;

public class LanguageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DateUtils.reset();
    }
}
