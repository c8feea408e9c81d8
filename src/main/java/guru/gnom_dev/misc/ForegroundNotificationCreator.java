/*
 * Builds an ongoing, low-priority notification for a foreground service and keeps the last one it
 * built. On Android 8.0 and later it creates a notification channel per code, and it deletes that
 * channel on removal. The symbolic code serves both as the channel id and as the suffix of the
 * title. Failures are logged through ErrorServices and reported as a null result.
 */
package guru.gnom_dev.misc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;

public class ForegroundNotificationCreator {
    private Notification notification;

    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel(Context context, String symbolicCode) {
        NotificationChannel notificationChannel = new NotificationChannel(symbolicCode,
                "GnomSynchService",
                NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            return null;
        }

        return symbolicCode;
    }

    public synchronized Notification createNotification(Context context, String symbolicCode) {
        try {
            // Below API 26 the id stays empty rather than null, so building goes ahead without a
            // channel.
            String useChannelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                useChannelId = createChannel(context, symbolicCode);
            }
            if (useChannelId == null) {
                ErrorServices.save("Notification", "Error1");
                return null;
            } else {
                NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, useChannelId))
                        .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                        .setContentTitle("GnomGuru " + symbolicCode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setCategory(Notification.CATEGORY_SERVICE);
                }
                // Ongoing, low priority and silent; the result is kept so removeNotification can
                // tell one was built.
                notification = builder.setOngoing(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setSound(null)
                        .build();
            }
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }

        return this.notification;
    }

    /**
     * Acts only on API 26 and above after a notification was built: it deletes the channel for the
     * code and forgets the notification. On older versions the field stays set.
     */
    void removeNotification(Context context, String symbolicCode) {
        if (this.notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(symbolicCode);
            }
            this.notification = null;
        }
    }
}
