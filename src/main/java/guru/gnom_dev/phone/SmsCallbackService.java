package guru.gnom_dev.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;

/**
 * Applies SMS results passed in by intent to the queue entry and the message record whose id is in
 * "param1". The "name" extra carries the status: error, done, sent or delivered.
 */
public class SmsCallbackService extends Service{

    final String ERROR = "SMS_ERROR";
    final String DONE = "SMS_DONE";
    final String SENT = "SMS_SENT";
    final String DELIVERED = "SMS_DELIVERED";
    /**
     * Last result code and message id for each kind, kept statically to drop a repeated RESULT_OK
     * for the same message. MIN_VALUE means nothing has been seen yet.
     */
    private static int lastSentResult = Integer.MIN_VALUE;
    private static String lastSentSms = "";
    private static int lastDeliveredResult = Integer.MIN_VALUE;
    private static String lastDeliveredSms = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /**
     * Stops only for this startId, so a newer start still being handled keeps the service alive.
     */
    private int stopMeNow(int startId){
        stopSelf(startId);
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        NotificationChannel chan = new NotificationChannel("guru.gnom_dev.smscallback", "GnomGuru callback SMS Service", NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification = new NotificationCompat.Builder(this, "guru.gnom_dev.smscallback")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.send_sms_notification))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(12, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Foreground is entered only for a non-null intent on Android N and later, under
        // notification id 12.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(12, new Notification());
            }
        }
        
        try {
            String status = intent.getStringExtra("name");
            String phone = intent.getStringExtra("phone");
            String sms = intent.getStringExtra("text");
            String message = intent.getStringExtra("param1");
            intent.getStringExtra("status");
            TrackUtils.onAction(this, "SendCallbackStart", "v", startId + ":" + status + ":" + phone + ":" + sms);
            Log.d("GNOM_API", "start callback service " + status + ":" + phone + ":" + sms);
            // Without a status or a message id there is nothing to update.
            if (TextUtils.isEmpty(status)) return stopMeNow(startId);
            if (message == null) {
                TrackUtils.onAction(this, "NoStackMsg");
                return stopMeNow(startId);
            }

            MsgStackEntity stack = MessageStackDA.getInstance().getById(message);
            MessageSynchEntity msg = MessageDA.getInstance().getMessageById(message);
            // ERROR is final: status 9, error code 116, marked sent now, with no retry.
            if (ERROR.equals(status)) {
                msg.errorCode = MessageSynchEntity.ERROR_CODE_SEND_PHONE_PROBLEM;
                stack.sent = System.currentTimeMillis();
                msg.status = MessageSynchEntity.STATUS_FAILED_FINAL;
                MessageStackDA.getInstance().update(stack);
                MessageServices.update(msg);
                TrackUtils.onAction("PhoneUtils", "SmsSendError", "v", intent.getStringExtra("error") + ":" + phone + ":" + message + ":" + sms);
                return stopMeNow(startId);
            }
            if (DONE.equals(status)) {
                // DONE marks the message sent only while its status is below 5; higher statuses
                // are left unchanged.
                if (msg.status < MessageSynchEntity.STATUS_SENT) {
                    MessageServices.setSmsSent(this, stack, msg, MessageSynchEntity.PIPE_SMS, System.currentTimeMillis(), "from callback service");
                    TrackUtils.onAction("PhoneUtils", "SmsSend:" + status, phone, message + ":" + sms);
                }
                return stopMeNow(startId);
            }
            // MIN_VALUE is the default that marks a missing "resultCode" extra.
            int requestCode = intent.getIntExtra("resultCode", Integer.MIN_VALUE);
            if (requestCode == Integer.MIN_VALUE) {
                ErrorServices.save("SmsCallbackService","No result, sorry: " + status + ";" + message + ";" + sms);
                return stopMeNow(startId);
            }
            if (status.equals(SENT) && requestCode == Activity.RESULT_OK && requestCode == lastSentResult && lastSentSms.equals(message)) {
                TrackUtils.onActionSpecial(this, "ResultOkDuble", "id", message);
                return stopMeNow(startId);
            }
            if (status.equals(DELIVERED) && requestCode == Activity.RESULT_OK && requestCode == lastDeliveredResult && lastDeliveredSms.equals(message)) {
                TrackUtils.onActionSpecial(this, "ResultOkDuble", "id", message);
                return stopMeNow(startId);
            }
            // A status other than SENT or DELIVERED is tracked but changes nothing.
            TrackUtils.onActionSpecial(this, "Result" + requestCode, "id", message);
            if (status.equals(SENT)) {
                processSentMessage(intent, requestCode, message, stack, msg);
            } else if (status.equals(DELIVERED)) {
                processDeliveredSms(requestCode, message, msg);
            }
        } catch (Exception ex) {ErrorServices.save(ex);}
        return stopMeNow(startId);
    }

    private void markFailedForNextTry(Context context, MsgStackEntity stack, MessageSynchEntity msg) {
        // retry delay grows as 3^(tries+1) minutes
        stack.nextTry = System.currentTimeMillis() + (int) Math.pow(3.0, stack.tries + 1) * 60000L;
        stack.tries++;
        stack.sent = 0L;
        msg.status = MessageSynchEntity.STATUS_FAILED;
        SendMessageService.postponeSendingProcess(context, stack.nextTry + 1000L);
    }

    private void processSentMessage(Intent intent, int requestCode, String message, MsgStackEntity stack, MessageSynchEntity msg) {
        // Stored before handling so the duplicate check sees it even if handling fails. Unknown
        // failure codes are treated as a failed send and retried.
        lastSentSms = message;
        lastSentResult = requestCode;
        String errorSt = "";
        if (requestCode != Activity.RESULT_OK) {
            switch (requestCode) {
                default:
                    markFailedForNextTry(this, stack, msg);
                    msg.errorCode = 1;
                    errorSt = "SMS send failed, code=" + requestCode;
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_SERVICE", "id", message);
                    markFailedForNextTry(this, stack, msg);
                    msg.errorCode = 4;
                    errorSt = "SMS no service";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_RADIO", "id", message);
                    msg.errorCode = 2;
                    markFailedForNextTry(this, stack, msg);
                    errorSt = "SMS radio off";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_PDU", "id", message);
                    markFailedForNextTry(this, stack, msg);
                    msg.errorCode = 3;
                    errorSt = "SMS null PDU";
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // -9 remains only when the intent has no extras at all. With extras but no
                    // key, getInt gives 0.
                    int errorCode = -9;
                    try {
                        if (intent.getExtras() != null) {
                            errorCode = intent.getExtras().getInt("errorCode");
                        }
                    } catch (Exception ignored) {
                    }
                    // A generic failure is retried while fewer than 3 tries have been made. After
                    // that it is final with status 9.
                    if (stack.tries < 3) {
                        markFailedForNextTry(this, stack, msg);
                    } else {
                        stack.sent = System.currentTimeMillis();
                        msg.status = MessageSynchEntity.STATUS_FAILED_FINAL;
                    }
                    msg.errorCode = 1;

                    errorSt = "SMS generic failure, code=" + errorCode + ";" + msg.id;
                    break;
            }
        }
        else {
            MessageServices.setSmsSent(this, stack, msg, MessageSynchEntity.PIPE_SMS, System.currentTimeMillis(), "from callback1 service");
            return;
        }
        MessageStackDA.getInstance().update(stack);
        // A status of 0 at this point is saved as an error with a stack trace.
        if (msg.status == 0)
            ErrorServices.save("MessageDA", "Status to 0, onReceive:" + requestCode, 0, ErrorDA.getCustomStackTrace(new Exception("updating message status to 0")));
        MessageServices.update(msg);
        if (TextUtils.isEmpty(errorSt))
            TrackUtils.onActionSpecial(this, "SMS sent");
        else
            TrackUtils.onAction(this, errorSt + ", result: " + requestCode, "val", stack.tries + ";" + stack.nextTry + ";sent=" + stack.sent + ";status=" + msg.status);
        return;
    }

    /**
     * A message at status 6 with error code 0 is left untouched. Codes other than OK and CANCELED
     * are ignored, and CANCELED is only tracked.
     */
    private void processDeliveredSms(int requestCode, String message, MessageSynchEntity msg) {
        lastDeliveredSms = message;
        lastDeliveredResult = requestCode;
        if (msg == null) return;
        if (msg.status == MessageSynchEntity.STATUS_DELIVERED && msg.errorCode == MessageSynchEntity.ERROR_CODE_NONE) return;
        switch (requestCode) {
            case Activity.RESULT_OK:
                MessageServices.setSmsDelivered(this, MessageStackDA.getInstance().getById(msg.id), msg, MessageSynchEntity.PIPE_SMS, System.currentTimeMillis(), "from callback service");
                break;
            case Activity.RESULT_CANCELED:
                TrackUtils.onActionSpecial(this, "SMS not delivered", "param", msg.targetId + ":" + msg.getText());
                break;
        }
    }

}
