/*
 * Wakes on an alarm, gathers the due entries from the notification store and, when this device may
 * send messages and the wishes setting and payment check allow it, due client-date entries too. It
 * turns them into outgoing messages, alarms or popups, has the store drop old and executed
 * entries, and then schedules one exact alarm for the next due time. performFlush is the core
 * path; a static lock makes any overlapping run return at once, and it calls processNotifications
 * and then setupNextAlarm. start either flushes inline when an activity is current or launches
 * this service in the foreground, falling back to a job on Android 12+ when the system refuses.
 * The service goes foreground, flushes once per command and stops itself.
 */
package guru.gnom_dev.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.SendMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AlarmService extends Service {

    /**
     * Shared by every flush in the process, whether it comes from the service or from start() on
     * an activity; performFlush uses tryLock, so a second caller skips the work instead of waiting
     * for it.
     */
    private static final Lock lock = new ReentrantLock();

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground as early as possible, because a service launched with
        // startForegroundService must call startForeground soon after; onStartCommand repeats the
        // call with the value from the intent.
        prepareNotification(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        // A null intent, as on a system restart, and an intent without the extra both count as
        // foreground.
        boolean showNotification = intent == null || intent.getBooleanExtra("foreground", true);

        try {
            prepareNotification(showNotification);

            // Runs synchronously on the thread that delivers onStartCommand.
            performFlush(this);

        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            Log.d("GNOM_SEND", "AlarmService finish");
            // In finally, so the service ends after every command, even when the flush throws.
            stopSelf();
        }
        return ret;
    }

    private void prepareNotification(boolean showNotification) {
        Log.d("GNOM_SEND", "AlarmService start " + showNotification);
        if (showNotification) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startMyOwnForeground();
                } else {
                    // Before Android O there are no channels, so an empty Notification is used
                    // with the same id as the O path.
                    startForeground(6002, new Notification());
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void performFlush(Context context) {
        // Returns at once if another flush holds the lock, so the same due entries are not
        // processed twice.
        if (!lock.tryLock()) {
            return; //do not need this, already processing
        }

        try {
            DBTools.setUp(context); //because of 'remove old' function

            long now = System.currentTimeMillis();

            NotificationDA da = NotificationDA.getInstance();
            List<? extends IEntity> notificationsToExecute = da.getNotificationsToExecute(now);
            // Copies the result into a mutable list so that client-date entries can be appended to
            // it.
            List<IEntity> notifications = new ArrayList<>(notificationsToExecute);

            boolean canSendMessagesFromThisDevice = DeviceServices.canSendMessagesFromThisDevice();

            // Stays 0 when client dates are not loaded, and setupNextAlarm then has no client-date
            // candidate.
            long nearestFutureClientDate = 0;
            if (canSendMessagesFromThisDevice && SettingsServices.getBool("wishes", true) && PaymentLogic.canUseWishes(null)) {
                List<? extends IEntity> notificationsToExecuteDates = new ClientDatesDA().getNotificationsToExecute(now, 2);
                notifications.addAll(notificationsToExecuteDates);
                nearestFutureClientDate = new ClientDatesDA().getNearestNotificationTime(now);
            }

            Log.d("GNOM_SEND", notifications.size() + " notifications to do");
            if (notifications.size() > 0) {
                // No preset booking and justFinished false, so each booking is looked up by id and
                // sending depends on the device flag alone.
                processNotifications(context, notifications, canSendMessagesFromThisDevice, null, false);
                MessageServices.checkAndShowAutomationNotification(context);
            } else {
                //try to start send msg in case we have new waiting to device
                SendMessageService.flush(context, false, "AlarmService");
            }

            // Runs after processing with the same now, so entries handled in this pass are covered
            // by the removal.
            da.removeOldAndExecuted(now);

            // Reschedules at the end of every flush that gets this far; if an earlier step throws,
            // no new alarm is set here.
            setupNextAlarm(context, now, nearestFutureClientDate, "OnPerformFlushEnd");
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Finds the earliest time among the nearest reminder, the nearest client date passed in and
     * the nearest future message, then replaces the single pending alarm with one for that time.
     * It is synchronized on the class, like processNotifications and start.
     */
    public static synchronized void setupNextAlarm(Context context, long now, long nearestFutureClientDate, String from) {
        NotificationDA da = NotificationDA.getInstance();
        // A caller's later time (a postponed message's) must not skip the reminders due before it.
        long notificationTime = da.getNearestNotificationTime(Math.min(now, System.currentTimeMillis()));

        MessageDA messageDA = MessageDA.getInstance();
        long msgTime = messageDA.getNearestFutureMessageTime(System.currentTimeMillis());

        long notification = MathUtils.minNotZero(notificationTime, nearestFutureClientDate, msgTime);
        // Zero means none of the three sources has a pending time, so only the tracking event is
        // sent and no alarm is set.
        if (notification == 0) {
            TrackUtils.onActionSpecial(context, "Nothing");
            return;
        }

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with the same explicit intent gives the same PendingIntent on every call,
        // so there is only ever one pending alarm and cancel removes the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT));

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent); //to be 100%
        boolean canScheduleWithPermission = true;

        // From Android 12 exact alarms need the user's permission; without it no alarm is set, but
        // the tracking below still records canSchedule=0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean canSchedule = manager.canScheduleExactAlarms();
            if (!canSchedule) {
                canScheduleWithPermission = false;
            }
        }

        if (canScheduleWithPermission) {
            // RTC_WAKEUP uses wall-clock time and wakes the device, and allow-while-idle lets it
            // fire in Doze.
            AlarmManagerCompat.setExactAndAllowWhileIdle(manager, AlarmManager.RTC_WAKEUP, notification, pendingIntent);
        }

        Log.d("GNOM_ALARM", "Next alarm at " + DateUtils.toShortSysDateTime(notification));
        if (TrackUtils.canSaveSpecialAction()) {
            Map<String, String> params = new HashMap<>();
            params.put("canSchedule", canScheduleWithPermission ? "1" : "0");
            params.put("next", DateUtils.toShortSysDateTime(notification));
            params.put("cnt", "" + da.getNotificationsCount());
            TrackUtils.onActionSpecial(context, "Finished", params);
        }
    }

    /**
     * Handles each due entry: booking reminders become messages, alarms or popups; service entries
     * start the message sender or data sync; client dates become messages or one combined popup.
     * Messages and client-date changes are collected and written in bulk after the loop. A
     * non-null entity is used for every booking reminder instead of a lookup, and justFinished
     * lets messages be created even when this is not a sending device.
     */
    public static synchronized void processNotifications(Context context, List<? extends IEntity> notifications, boolean canSendMessagesFromThisDevice, BookingSynchEntity entity, boolean justFinished) {
        Log.d("GNOM ALARM", "processNotifications start");
        long now = System.currentTimeMillis();
        BookingDA beDA = BookingDA.getInstance();
        ArrayList<MessageSynchEntity> toSend = new ArrayList<>();
        List<ClientDateSynchEntity> updatedClientDates = new ArrayList<>();

        String myDeviceId = DeviceServices.getDeviceId();

        // Message creation needs a sending device, or a just-finished booking, and also the
        // MessageServices check.
        boolean canSendMessage = (canSendMessagesFromThisDevice || justFinished) && MessageServices.canCreateMessages();
        // A per-device preference value of 1 turns off alarms and popups on this device; messages
        // are not affected.
        boolean doShowNotifications = DeviceBasedPreferences.getInt("alarm_skip_device", 0) != 1;

        // Collects a short log of every decision, sent with the final tracking event.
        StringBuilder out = new StringBuilder();
        Log.d("GNOM_SMS", "processNotifications start:" + DateUtils.toShortSysDateTime(now) + ":" + notifications.size());
        boolean smsServiceStarted = false;
        int dateNotificationCount = 0;
        String dateNotificationText = null;
        for (IEntity entityTemp : notifications) {
            if (entityTemp instanceof NotificationEntity) {
                NotificationEntity notification = (NotificationEntity) entityTemp;

                if (notification.type == NotificationEntity.TYPE_SMS_SERVICE) {
                    // Several service entries in one batch start the message sender only once.
                    if (!smsServiceStarted) {
                        SendMessageService.flush(context, false, "AlarmProcess");
                        smsServiceStarted = true;
                        out.append("SendMessageService;");
                    }
                } else if (notification.type == NotificationEntity.TYPE_SYNCH_SERVICE) {
                    // Unlike the message sender, sync is started again for each such entry.
                    DataSynchService.start(context);
                } else {
                    BookingSynchEntity be = entity;
                    if (be == null) {
                        be = beDA.getById(notification.entityId);
                    }
                    // Missing, cancelled and deleted bookings are skipped and only logged.
                    if (be == null || (be.getStatus() == BookingSynchEntity.STATUS_CANCELED || be.getStatus() == BookingSynchEntity.STATUS_DELETED)) {
                        out.append(be == null ? "be=null;" : "be status " + be.getStatus());
                        continue;
                    }

                    // With timeAim AIM_END and completeRequired set, the notification waits until the
                    // booking is done.
                    if (notification.timeAim == NotificationEntity.AIM_END && notification.completeRequired != 0) {
                        if (!be.isDone()) {
                            out.append("Booking not complete, ").append(be.id);
                            continue;
                        }
                    }

                    {
                        Map<String, String> params = new HashMap<>();
                        params.put("id", notification.id);
                        params.put("entity", notification.entityId);
                        params.put("time", "" + notification.startDt);
                        params.put("data", notification.fData);
                        TrackUtils.onActionSpecial("AlarmServ", "ProcessNtfs", params);
                    }

                    long today = DateUtils.getDayStart(System.currentTimeMillis());
                    long beDate = DateUtils.getDayStart(be.getStartDt());
                    // Picks the time-only template for a booking today and the prefix template for
                    // any other day; a booking at 10:00 tomorrow gets a different day start from
                    // today, so it takes the prefix template.
                    int tempalteId = today == beDate ? R.string.notification_time_only : R.string.notification_time_prefix;

                    SmsHelper.fillTemplateWithData(context.getString(tempalteId), be, today);

                    if (notification.type == NotificationEntity.TYPE_MESSAGE) {
                        // Entries due before the start of today are not sent; one due at 23:00
                        // yesterday against a day start of 00:00 today gives doAlarm false.
                        boolean doAlarm = (notification.startDt >= today && !be.isCanceled());

                        String beTitle2 = notification.textToSend;
                        if (be.isDone()) {
                            if (notification.startDt < be.startDt) {
                                //in case we have complete status and time not reached - do not send
                                doAlarm = false;
                            }
                        }
                        // With a positive secondsAmount, a booking due at 09:00 that is reached at
                        // 09:05 is not sent.
                        if (notification.secondsAmount > 0) { //in case we recall SO LATE
                            if (System.currentTimeMillis() > be.startDt) {
                                doAlarm = false;
                            }
                        }

                        if (doAlarm && canSendMessage) {
                            out.append("type='sms';");
                            if (TextUtils.isEmpty(beTitle2)) {
                                beTitle2 = SmsHelper.getSMSTempateForRecall().text;
                            }

                            notification.getExpirationTime(be);
                            // Every message created for the booking is queued in toSend and sent
                            // together after the loop.
                            List<MessageSynchEntity> messages = MessageServices.createMessagesToSend(be, notification, false);

                            toSend.addAll(messages);
                            int k = 0;
                            for (MessageSynchEntity m : messages) {
                                out.append("messages").append(k++).append("='").append(m.targetId).append(":").append(m.getFullText()).append("';");
                            }
                        } else {
                            // Logged only; the entry is neither sent nor retried here.
                            out.append("type='sms old:").append(beTitle2).append("';");
                        }
                    } else if (notification.type == NotificationEntity.TYPE_ALARM || notification.type == NotificationEntity.TYPE_NOTIFICATION) {
                        String beTitle = DateUtils.toShortDateTimeWithToday(context, be.startDt);
                        if (doShowNotifications && be.getStatus() != BookingSynchEntity.STATUS_CANCELED) {
                            // TYPE_NOTIFICATION passes 3 to createAlarm and TYPE_ALARM passes 4.
                            NotificationsHelper.createAlarm(context, beTitle, be.getFullTitle(false, true), be, notification.type == NotificationEntity.TYPE_NOTIFICATION ? 3 : 4);
                            out.append("type='alarm;'");
                            out.append("title='").append(beTitle).append("';");
                        }
                    }
                }
            } else if (entityTemp instanceof ClientDateSynchEntity && canSendMessagesFromThisDevice) {
                //update notifications, status, etc
                ClientDateSynchEntity date = (ClientDateSynchEntity) entityTemp;
                ClientSynchEntity client = ClientsDA.getInstance().getClientById(date.clientId);
                // A date whose client is missing or deleted is marked deleted and saved with the
                // batch.
                if (client == null || client.status == ClientSynchEntity.STATUS_DELETED) {
                    date.status = ClientDateSynchEntity.STATUS_DELETED;
                    updatedClientDates.add(date);
                } else {
                    // A date already at status 9 is skipped; after its message is queued it is set
                    // to 9, so a later run does not send it again.
                    if (date.status != 9 && date.sendSmsDt != 0 && date.sendSmsDt < now) {
                        MessageSynchEntity m = date.getMessagesToSend();
                        if (m != null) {

                            toSend.add(m);
                            date.setStatus(9);
                            updatedClientDates.add(date);
                            out.append("Date_phonesAndTexts='").append(m.targetId).append(":").append(m.getFullText()).append("';");
                        } else {
                            out.append("can not send to client ").append(date.clientId);
                        }
                    } else if (date.status != 9 && date.notifyMeDt != 0 && date.notifyMeDt < now && !date.notified) {
                        //create popup notification
                        if (dateNotificationCount == 0) {
                            // Only the first date's client name goes into the text; the others are
                            // only counted.
                            dateNotificationText = String.format(context.getString(R.string.client_date_title), date.getClientName());
                        }
                        dateNotificationCount++;
                        date.notified = true;
                        updatedClientDates.add(date);
                    }
                }
            }
        }

        if (dateNotificationCount > 0) {
            if (dateNotificationCount > 1) {
                // With three due dates the popup shows the first client's name and an "and more"
                // line with 2.
                dateNotificationText += "\n" + String.format(context.getString(R.string.and_more), ("" + (dateNotificationCount - 1)));
            }
            NotificationsHelper.createClientDateNotification(context, dateNotificationText);
            out.append("DateNotificationText='").append(dateNotificationText).append("';");
            // Also makes a navigation item visible again once client-date popups exist.
            NavigationMenuItemSetting.setNavItemHidden(14, false);
        }

        if (toSend.size() > 0) {
            // All queued messages, from bookings and client dates, go out in one call.
            MessageServices.sendRightAwayAndSave(context, toSend, justFinished);
        }
        if (updatedClientDates.size() != 0) {
            // Status, notified and deleted changes from the loop are stored in a single batch.
            new ClientDatesServices().insertOrUpdate(updatedClientDates);
        }

        {
            // A summary of this pass, with the decision log, goes to tracking and to the debug
            // log.
            Map<String, String> params = new HashMap<>();
            params.put("canSendSMS", "" + (canSendMessagesFromThisDevice ? 1 : 0));
            params.put("canShowAlarm", "" + (doShowNotifications ? 1 : 0));
            params.put("deviceId", myDeviceId);
            params.put("size", "" + notifications.size());
            params.put("allMessages", "" + toSend.size());
            params.put("dateNotificationCount", "" + dateNotificationCount);
            params.put("log", out.toString());

            TrackUtils.onActionSpecial("AlarmService", "Done", params);
            Log.d("GNOM ALARM", "processNotifications finish " + new JSONObject(params));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "guru.gnom_dev.alarm";
        String channelName = getString(R.string.app_name) + ", " + getString(R.string.gnom_service_alarm_title);
        // Low importance on the channel sets how the notification behaves on O and later, where
        // the builder priority below has no effect.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not make a duplicate, so this
        // runs on every start.
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(channelName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        startForeground(6002, notification); // 6002 is a unique number
    }

    /**
     * Entry point for starting a flush from anywhere: it refuses until the first data load is
     * done, falls back to the application context when given null, and flushes inline on a current
     * activity or otherwise through this service. It is synchronized on the class, and
     * performFlush takes its own lock as well.
     */
    public static synchronized void start(Context context, String from) {

        // Returns without flushing and without rescheduling, so no alarm is set by this call while
        // the first load runs.
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            Log.d("GNOM_PERF", "Failed AlarmService start, still loading, " + from);
            return;
        }

        if (context == null) { //when @retry - null pointer to DBTools
            context = DBTools.getContext();

            Log.d("GNOM_PERF", "AlarmService start, context null->" + context);
        } else {
            // Makes sure the database layer has a context before the flush reads from it.
            DBTools.setUp(context);
        }
        Context currentAppContext = null;
        try {
            if (context instanceof Activity) {
                currentAppContext = context; //this means app in foreground
            } else {
                // If the stored context is not a GnomApplication the cast throws, the error is
                // recorded, and the service path below is used.
                GnomApplication app = (GnomApplication) DBTools.getContext();
                currentAppContext = app.getCurrentActivity();
            }

            Log.d("GNOM_PERF", "AlarmService start, currentAppContext=" + currentAppContext);
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        if (currentAppContext != null) {
            Log.d("GNOM_PERF", "AlarmService start, start alarm on app context");
            // Runs the flush synchronously on the caller's thread instead of through the service.
            performFlush(currentAppContext);
            return;
        }

        Log.d("GNOM_PERF", "AlarmService start, start alarm on OTHER context");
        try {
            //perform on other non-activity context, like BOOT service

            Intent intent = new Intent(context, AlarmService.class);
            intent.putExtra("foreground", true);

            // The service must call startForeground soon after this, which onCreate does.
            ContextCompat.startForegroundService(context, intent);
        } catch (SecurityException e) {
            // Recorded for tracking only; there is no fallback start in this case.
            TrackUtils.onActionSpecial("AlarmService", "StartError", e);
        } catch (Exception e) {
            // From Android 12 the system may refuse a foreground start from the background: the
            // flush then runs as a job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException)
                AlarmJobService.start(context, from);
            else
                ErrorServices.save(e);
        }
    }
}
