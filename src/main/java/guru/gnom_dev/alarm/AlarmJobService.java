/*
 * Runs due reminders as a scheduled job and then sets an exact wake-up alarm for the next one.
 * start schedules this JobService, and onStartJob calls performFlush. performFlush gathers due
 * booking notifications and, when messaging is allowed, due client dates, then passes them to
 * processNotifications. It always ends by calling setupNextAlarm, which points an alarm at
 * AlarmReceiver for the earliest pending time. processNotifications turns each item into a device
 * alarm, outgoing messages, a sync start or a client-date change, and batches the messages and
 * changes until its loop ends. All four static entry points synchronize on the class.
 */
package guru.gnom_dev.alarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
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

public class AlarmJobService extends JobService {
    /**
     * This id is fixed, so scheduling again replaces a pending job of this service instead of
     * adding a second one.
     */
    public static final int ALARM_SERVICE_JOB_ID = 0;


    /**
     * Checked with tryLock, so a flush that cannot take it returns at once. A flush that returns
     * this way also skips setupNextAlarm.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * performFlush runs synchronously here. jobFinished is called in finally with no reschedule
     * request even when flushing failed; errors are only saved.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            AlarmJobService.performFlush(getApplicationContext());
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            Log.d("GNOM_SEND", "AlarmService finish");
            jobFinished(params, /* needsReschedule */false);
        }
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped before it finishes.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * One timestamp drives the due-item query, the cleanup and the next-alarm search. Client-date
     * items and their next time are gathered only when the device can send messages and
     * PaymentLogic.canUseWishes passes; otherwise nextDateNotificationTime stays 0.
     */
    public synchronized static void performFlush(Context context) {

        if (!lock.tryLock())
            return;
        long currentTime = System.currentTimeMillis();
        long nextDateNotificationTime=0;
        try {
            DBTools.setUp(context);
            NotificationDA notificationDA = NotificationDA.getInstance();
            List<NotificationEntity> notificationEntities = notificationDA.getNotificationsToExecute(currentTime);
            List<IEntity> allNotifications = new ArrayList<>(notificationEntities);

            boolean canSendSMS = DeviceServices.canSendMessagesFromThisDevice();
            if (canSendSMS && PaymentLogic.canUseWishes(null)) {
                allNotifications.addAll(new ClientDatesDA().getNotificationsToExecute(currentTime,2));

                nextDateNotificationTime = new ClientDatesDA().getNearestNotificationTime(currentTime);
            }

            Log.d("GNOM_SEND", allNotifications.size() + " notifications to do");

            // With nothing due, SendMessageService is still flushed. Otherwise
            // processNotifications does this only when it meets an SMS-service notification.
            if (allNotifications.size() > 0) {
                processNotifications(context, allNotifications, canSendSMS, null,false);
                MessageServices.checkAndShowAutomationNotification(context);
            } else
                SendMessageService.flush(context, false, "AlarmService");
            // The cleanup uses the same timestamp as the query above.
            notificationDA.removeOldAndExecuted(currentTime);
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            // This sits in finally, so the next alarm is set even when loading or processing
            // throws. The lock is released only after the alarm is set.
            setupNextAlarm(context, currentTime, nextDateNotificationTime, "OnPerformFlushEnd");
            lock.unlock();
        }
    }


    /**
     * Combines three candidates with MathUtils.minNotZero: the nearest booking notification after
     * the given time, the client-date time from the caller, and the nearest future message after a
     * fresh clock reading. A result of 0 schedules nothing and only tracks "Nothing". A past time
     * is moved two seconds ahead: at now = 10,000 ms, a result of 4,000 ms becomes 12,000 ms.
     */
    public synchronized static void setupNextAlarm(Context context, long currentTime, long nextDateNotificationTime, String comment) {
        long nextTime = NotificationDA.getInstance().getNearestNotificationTime(currentTime);
        currentTime = System.currentTimeMillis();
        long nextDateFutureMessageTime = MessageDA.getInstance().getNearestFutureMessageTime(currentTime);

        nextTime = MathUtils.minNotZero(nextTime, nextDateNotificationTime, nextDateFutureMessageTime);

        if (nextTime == 0) {
            TrackUtils.onActionSpecial(context, "Nothing");
        } else {
            if (nextTime <= currentTime) nextTime = currentTime + 2000L;
            // The intent always targets AlarmReceiver with request code 0. cancel therefore
            // removes the alarm an earlier call set before the new one is set.
            PendingIntent operation =
                    PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(operation);
            boolean canSchedule = false;
            // Before Android 12 an exact alarm is always set. From Android 12 it is set only if the
            // permission is granted and the system also allows exact alarms. Otherwise nothing is
            // scheduled and canSchedule is reported as 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    (context.checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED &&
                    alarmManager.canScheduleExactAlarms())) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, nextTime, operation);
                canSchedule = true;
            }
            // Reported only when special-action tracking is enabled; canSchedule "0" means no
            // alarm was set.
            if(TrackUtils.canSaveSpecialAction()){
                Map<String, String> param = new HashMap<>();
                param.put("canSchedule", canSchedule?"1":"0");
                param.put("next", DateUtils.toShortSysDateTime(nextTime));
                param.put("cnt", NotificationDA.getInstance().getNotificationsCount()+"");
                TrackUtils.onAction(context, "Finished", param);
            }
        }
    }


    /**
     * When clickedBookingEntity is non-null, it is used as the booking for every
     * NotificationEntity instead of looking each one up by entityId. Messages from all items are
     * sent in one call after the loop, and changed client dates are saved together at the end. An
     * exception partway through therefore sends and saves nothing collected so far.
     */
    public synchronized static void processNotifications(Context context, List<IEntity> notifications, boolean canSendSMS, BookingSynchEntity clickedBookingEntity,boolean needsFlushToFastGrowableList) {
        Log.d("GNOM ALARM", "processNotifications start");
        long currentTime = System.currentTimeMillis();
        BookingDA bookingDA = BookingDA.getInstance();

        String templateText = null;


        ArrayList<MessageSynchEntity> allMessages = new ArrayList<>();
        List<ClientDateSynchEntity> clientDatesToChange = new ArrayList<>();

        String deviceID = DeviceServices.getDeviceId();

        // Creation needs either message sending or a fast-list flush request, and
        // MessageServices.canCreateMessages must also agree.
        boolean canCreateMessages = (canSendSMS || needsFlushToFastGrowableList) && MessageServices.canCreateMessages();
        // A stored value of 1 turns off on-device alarms; any other value, including the default
        // 0, leaves them on.
        boolean canShowAlarm = DeviceBasedPreferences.getInt("alarm_skip_device", 0) != 1;
        StringBuilder processLog = new StringBuilder();

        String dateNotificationText = null;
        int clientDateNotificationCount = 0;


        Log.d("GNOM_SMS", "processNotifications start:" +  DateUtils.toShortSysDateTime(currentTime) + ":"+ notifications.size());

        boolean sendMessageServiceStarted = false;
        for (IEntity notification : notifications) {

            if (notification instanceof NotificationEntity) {
                NotificationEntity notificationEntity = (NotificationEntity) notification;

                // flush outgoing messages once per run
                if (notificationEntity.type == NotificationEntity.TYPE_SMS_SERVICE) {
                    if (!sendMessageServiceStarted) {
                        SendMessageService.flush(context, false, "AlarmProcess");
                        processLog.append("SendMessageService;");
                        sendMessageServiceStarted = true;
                    }
                    continue;
                }
                // start data synchronization
                if (notificationEntity.type == NotificationEntity.TYPE_SYNCH_SERVICE) {
                    DataSynchService.start(context);
                    continue;
                }

                BookingSynchEntity be = null;
                if (clickedBookingEntity == null)
                    be = bookingDA.getById(notificationEntity.entityId);
                else be = clickedBookingEntity;


                // Bookings that are missing, canceled or deleted produce no alarm and no message;
                // only the log records why.
                if (be != null && (be.getStatus() != BookingSynchEntity.STATUS_CANCELED && be.getStatus() != BookingSynchEntity.STATUS_DELETED)) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("id", notificationEntity.id);
                    properties.put("entity", notificationEntity.entityId);
                    properties.put("time", notificationEntity.startDt + "");
                    properties.put("data", notificationEntity.fData);

                    TrackUtils.onActionSpecial("AlarmServ", "ProcessNtfs", properties);

                    // dayMatch picks the time-only template for bookings that start today and the
                    // prefixed template otherwise.
                    long today = DateUtils.getDayStart(System.currentTimeMillis());
                    boolean dayMatch = today == DateUtils.getDayStart(be.getStartDt());

                    templateText = context.getString(dayMatch?R.string.notification_time_only:R.string.notification_time_prefix);
                    SmsHelper.fillTemplateWithData(templateText, be, today);

                    String title = null;

                    // alarms and notifications: show an alarm on the device
                    if (notificationEntity.type == NotificationEntity.TYPE_ALARM || notificationEntity.type == NotificationEntity.TYPE_NOTIFICATION) {
                        title = DateUtils.toShortDateTimeWithToday(context, be.startDt);
                        if (canShowAlarm && be.getStatus() != BookingSynchEntity.STATUS_CANCELED)
                        {
                            // The last argument is 3 for TYPE_NOTIFICATION and 4 for TYPE_ALARM.
                            NotificationsHelper.createAlarm(context, title,
                                    be.getFullTitle(false, true), be,
                                    notificationEntity.type == NotificationEntity.TYPE_NOTIFICATION ? 3 : 4);
                            processLog.append("type='alarm;'");
                            processLog.append("title='").append(title).append("';");
                        }
                    } else if (notificationEntity.type == NotificationEntity.TYPE_MESSAGE) {
                        // send messages to the client
                        templateText = notificationEntity.textToSend;
                        // A message is skipped in four cases: the booking is done and the
                        // notification was due before its start; secondsAmount is above 0 and the
                        // booking has already started; the notification was due before today's
                        // start; or the booking is canceled. For example, secondsAmount 3600 with
                        // a booking that started 5 minutes ago sets done to false.
                        boolean done = true;
                        if (be.isDone() && notificationEntity.startDt < be.startDt) {
                            done = false;
                        } else if (notificationEntity.secondsAmount > 0L && System.currentTimeMillis() > be.startDt) {
                            done = false;
                        } else if(notificationEntity.startDt < today){
                            done = false;
                        } else if (be.isCanceled()){
                            done = false;
                        }

                        // Skipped messages are only logged with their template text.
                        if (done && canCreateMessages)
                        {
                            processLog.append("type='sms';");
                            if (TextUtils.isEmpty(templateText)) {
                                String recallText = SmsHelper.getSMSTempateForRecall().text;
                            }
                            notificationEntity.getExpirationTime(be);
                            List<MessageSynchEntity> messagesToSend = MessageServices.createMessagesToSend(be, notificationEntity, false);
                            int i = 0;
                            for (MessageSynchEntity sms : messagesToSend) {
                                allMessages.add(sms);
                                processLog.append("messages").append(i).append("='").append(sms.targetId).append(":").append(sms.getFullText()).append("';");
                                i ++;
                            }
                        }
                        else {
                            processLog.append("type='sms old:").append(templateText).append("';");
                        }
                    }
                } else {
                    processLog.append(be == null ? "be=null;" : "be status " + be.getStatus());
                }
            } else if(notification instanceof ClientDateSynchEntity && canSendSMS){
                ClientDateSynchEntity clientDate = (ClientDateSynchEntity) notification;
                ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientDate.clientId);
                // A missing or deleted client marks the date as deleted and sends nothing.
                if(client == null || client.status == ClientSynchEntity.STATUS_DELETED) {
                    clientDate.status = ClientDateSynchEntity.STATUS_DELETED;
                    clientDatesToChange.add(clientDate);
                }
                else if (clientDate.status != 9 && clientDate.sendSmsDt!=0 && clientDate.sendSmsDt < currentTime){
                    MessageSynchEntity message1 = clientDate.getMessagesToSend();
                    if(message1!=null){
                        allMessages.add(message1);
                        clientDate.setStatus(9);
                        clientDatesToChange.add(clientDate);
                        processLog.append("Date_phonesAndTexts='").append(message1.targetId).append(":").append(message1.getFullText()).append("';");
                    }
                    else processLog.append("can not send to client ").append(clientDate.clientId);
                } else if(clientDate.status != 9 && clientDate.notifyMeDt !=0 && clientDate.notifyMeDt<currentTime && !clientDate.notified){
                    // Only the first due reminder's client name goes into the text; the rest are
                    // just counted.
                    clientDateNotificationCount = clientDateNotificationCount+ 1;
                    if(clientDateNotificationCount == 1)
                        dateNotificationText = String.format(context.getString(R.string.client_date_title), clientDate.getClientName());

                    clientDate.notified = true;
                    clientDatesToChange.add(clientDate);
                }
            }

        }
        // Several due reminders collapse into one notification. With 3, the first client's title
        // is followed by a line built from and_more with "2". Navigation item 14 is also unhidden.
        if(clientDateNotificationCount > 0){
            if(clientDateNotificationCount>1)
                dateNotificationText = dateNotificationText+ "\n" + String.format(context.getString(R.string.and_more), (clientDateNotificationCount-1)+"");
            NotificationsHelper.createClientDateNotification(context, dateNotificationText);
            processLog.append("DateNotificationText='").append(dateNotificationText).append("';");
            NavigationMenuItemSetting.setNavItemHidden(14, false);
        }
        if (allMessages.size() > 0 ) {
            MessageServices.sendRightAwayAndSave(context, allMessages, needsFlushToFastGrowableList);
        }
        if(clientDatesToChange.size() != 0)
            new ClientDatesServices().insertOrUpdate(clientDatesToChange);

        Map<String, String> param = new HashMap<>();
        param.put("canSendSMS", (canSendSMS?1:0)+"");
        param.put("canShowAlarm", canShowAlarm?"1":"0");
        param.put("deviceId",deviceID);
        param.put("size", notifications.size()+"");
        param.put("allMessages", allMessages.size()+"");
        param.put("dateNotificationCount", clientDateNotificationCount+ "");
        param.put("log", processLog.toString());

        TrackUtils.onActionSpecial("AlarmService", "Done", param);
        Log.d("GNOM ALARM", "processNotifications finish");
    }

    /**
     * Does nothing until the first data load has finished, and a null context falls back to
     * DBTools.getContext. The job has a zero override deadline, is persisted across reboots and
     * gets high priority on Android 13 and later. Scheduling errors are logged and saved, not
     * thrown.
     */
    public synchronized static void start(Context context, String comment) {

        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            Log.d("GNOM_PERF", "Failed AlarmService start, still loading, "+comment);
            return;
        }
        if(context == null) {
            context = DBTools.getContext();
            Log.d("GNOM_PERF", "AlarmService start, context null->"+context);
        }
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                ComponentName serviceComponent = new ComponentName(context, AlarmJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(ALARM_SERVICE_JOB_ID, serviceComponent);
                builder.setOverrideDeadline(0);
                builder.setPersisted(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    builder.setPriority(JobInfo.PRIORITY_HIGH);
                jobScheduler.schedule(builder.build());
            }
            Log.d("GNOM_PERF", "AlarmService start, scheduled JobService");

        } catch (Exception e){
            Log.e("GNOM_PERF", "Failed to schedule JobService", e);
            ErrorServices.save(e);
        }
    }

}
