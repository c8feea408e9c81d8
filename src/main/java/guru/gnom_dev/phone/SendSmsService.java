/*
 * Works through a stored queue of outgoing SMS records one at a time on a background thread, and
 * deletes each record only after it is sent or found to have no phone or text. Each start command
 * creates a thread that runs processSendSms, which calls itself for the next record after a
 * success or a dropped record. When the chain ends, the thread stops the service for that start
 * id. If sending is not possible, the service stores a single postponement notification due after
 * a delay and starts the alarm service. processSendSms is synchronized, so threads from
 * overlapping start commands take turns.
 */
package guru.gnom_dev.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.db.SmsStackDA;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SmsEntity;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SendSmsService extends Service {


    public SendSmsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TrackUtils.onActionSpecial(this, "Create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TrackUtils.onActionSpecial(this, "SMSTRACK_SendSmsServiceStart");
        try {
            // The queue work can sleep for seconds or minutes, so it runs off the main thread.
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            new Thread(() -> {
                processSendSms();
                this.stopSelf(startId);
                TrackUtils.onActionSpecial(this, "SMSTRACK_SendSmsServiceFinished");
            }).start();
        }catch (Exception ex){
            TrackUtils.onActionSpecial(this, "onStartCommand", ex);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each recursive call reads the count and the head record again. The chain ends when the queue
     * is empty, when a postpone branch returns without recursing, or when an exception is caught.
     * The call depth grows with the number of records handled in one run.
     */
    private synchronized  void processSendSms() {
        SmsStackDA msgDA = SmsStackDA.getInstance();
        int count = msgDA.getCount();
        if (count == 0) {
            TrackUtils.onActionSpecial(this, "SMSTRACK_SendSmsServiceFinished0");
        } else {
            SmsEntity rec = msgDA.getNext(); //just get first record, no delete until we send it
            if(rec == null){
                TrackUtils.onAction(this,"SMSTRACK_SendSmsServiceFinishedError");
            }else {

                HashMap<String, String> props = new HashMap<>();
                props.put("count", "" + count);
                props.put("id", "" + rec.id);
                props.put("phone", "" + rec.phone);
                props.put("message", "" + rec.message);
                props.put("tries", "" + rec.tries);
                TrackUtils.onAction(this, "SMSTRACK_SendSmsServiceStart", props);

                //check should we try or adjust notification
                String reason = PhoneUtils.getSMSRejectionReason(this);
                // A non-null reason means sending is blocked now, so the record stays queued and
                // the whole queue waits 10 minutes (600,000 ms).
                if (reason != null) {
                    long delay = 10 * 60 * 1000L;
                    postponeSendingProcess(delay);
                    TrackUtils.onAction(this, "SMSTRACK_SendSmsServicePostponed");
                } else {
                    // Records without a phone or text are deleted, not retried. This run then goes
                    // on to the next record.
                    if (TextUtils.isEmpty(rec.phone)) {
                        TrackUtils.onAction(this, "SMSTRACK_SendSmsServiceNoPhone");
                        msgDA.delete(rec.id);
                        processSendSms();
                    } else if (TextUtils.isEmpty(rec.message)) {
                        TrackUtils.onAction(this, "SMSTRACK_SendSmsServiceNoText");
                        msgDA.delete(rec.id);
                        processSendSms();
                    } else {
                        // Result 2 keeps the record and retries it in this thread after one
                        // minute. Results 3 and 4 keep it and schedule a later run. Any other
                        // value counts as sent.
                        int result = PhoneUtils.sendOneTextMessage(this, rec);
                        try {
                            if (result == 2) {
                                TimeUnit.MINUTES.sleep(1);
                                TrackUtils.onAction(this, "SMSTRACK_SendSmsServicePostponed2");
                                processSendSms();
                            } else if (result == 3) {
                                long delay = 60 * 60 * 1000L;
                                postponeSendingProcess(delay);
                                TrackUtils.onAction(this, "SMSTRACK_SendSmsServicePostponed3");
                            } else if (result == 4) {
                                // For example, if the nearest SMS time is 30 minutes away, the
                                // delay is (30 + 2) * 60 * 1000 = 1,920,000 ms.
                                long delay = (SettingsServices.getMinutesToNearestSmsTime() + 2) * 60 * 1000L;
                                postponeSendingProcess(delay);
                                TrackUtils.onAction(this, "SMSTRACK_SendSmsServicePostponed4");
                            } else {
                                TrackUtils.onAction(this, "SMSTRACK_SendSmsServiceDoneAndDelete");
                                // This is the only delete after a send. The pause before the next
                                // record is 5 seconds when canSendSmsNow allows sending, and one
                                // minute otherwise.
                                msgDA.delete(rec.id);
                                if (PhoneUtils.canSendSmsNow()) {
                                    TimeUnit.SECONDS.sleep(5);
                                    processSendSms();
                                } else {
                                    TimeUnit.MINUTES.sleep(1);
                                    processSendSms();
                                }
                            }
                        } catch (Exception ex) {
                            // An interrupted sleep or any other failure is saved and ends this
                            // chain. A record that has not yet been deleted stays in the queue.
                            ErrorServices.save(ex);
                        }
                    }
                }
            }
        }

    }

    /**
     * Removes every notification of type 3 and saves one due at now plus delay, so only one
     * postponement is pending, then starts the alarm service. A failure is only tracked, and no
     * resume is scheduled by this call.
     */
    private void postponeSendingProcess(long delay) {//delay in ms
        try {
            ArrayList<NotificationEntity> list = new ArrayList<>();
            list.add(NotificationEntity.getPostponeMessageEntity(System.currentTimeMillis() + delay));
            NotificationDA da = NotificationDA.getInstance();
            da.deleteByType(3);
            da.save(list.get(0));
            AlarmService.start(this, "SendSmsService");
        }catch (Exception ex){
            TrackUtils.onAction(this, "SMSTRACK_postponeSendingProcess.Fail",ex);
        }
    }

    /**
     * Each call delivers a new start command, which starts a new worker thread.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SendSmsService.class);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.onActionSpecial(this, "Destroy");
    }
}
