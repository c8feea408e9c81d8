/*
 * Listens for connectivity broadcasts. When Wi-Fi is connected or connecting, it starts any
 * pending core sync, starts the alarm service, and may post a one-off reminder about the intro
 * video. add and remove keep one receiver in a static field, so repeated add calls register it
 * only once and remove does nothing while no instance is held.
 */
package guru.gnom_dev.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.VideoUtils;
import guru.gnom_dev.ui.activities.MainActivity;

public class WifiConnectedReceiver extends BroadcastReceiver {
    /**
     * Set by add and cleared by remove; a non-null value blocks any further registration.
     */
    private static WifiConnectedReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connManager == null) return;

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network is checked, and a connecting state already counts as connected.
        // Other network types count as disconnected here.
        boolean isConnected = mWifi != null && mWifi.isConnectedOrConnecting();

        // Every broadcast is tracked, with conn 1 or 0, before anything else is decided.
        TrackUtils.onActionSpecial(this, "Started", "conn", "" + (isConnected ? 1 : 0));
        if (isConnected) {
            TrackUtils.onActionSpecial(this, "Internet connected");
            // Core sync starts only while "NEED_CORE_SYNCH" is set, whereas the alarm service
            // starts on every Wi-Fi connect.
            if (ExtendedPreferences.getBool("NEED_CORE_SYNCH", false)) {
                DataSynchService.start(context);
            }
            AlarmService.start(context, "Wifi state changed");

            long current = System.currentTimeMillis();
            // "REMIND_ABOUT_VIDEO" holds a timestamp, and 0 means no reminder is pending. The
            // notification fires only when that timestamp is more than a day old. For example, a
            // connect 25 hours after it was set notifies, and writing 0 stops it from firing
            // again.
            if (ExtendedPreferences.getLong("REMIND_ABOUT_VIDEO", 0) != 0
                    && (current - ExtendedPreferences.getLong("REMIND_ABOUT_VIDEO", current)) > DateUtils.DAY_IN_MILLIS) {
                Bundle extras = new Bundle();
                // The extras pass the intro video link to MainActivity under "youtube".
                extras.putString("youtube", VideoUtils.getLink(context, 0));
                NotificationsHelper.createCommonNotification(context, context.getString(R.string.app_name),
                        context.getString(R.string.see_intro_movie_ntf), MainActivity.class, extras);
                ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", 0);
            }
        }
    }

    public synchronized static void add(Context context) {
        // The lock is shared with remove, so concurrent add calls cannot register twice.
        if (instance != null) return;

        try {
            instance = new WifiConnectedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(instance, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized static void remove(Context context) {
        if (instance == null) return;

        try {
            context.unregisterReceiver(instance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when unregisterReceiver threw, so a later add creates and registers a fresh
        // receiver.
        instance = null;
    }
}
