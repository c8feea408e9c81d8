/*
 * Handles the broadcast that reports how an SMS send turned out, and records that outcome on the
 * queued send entry and on the stored message. onReceive finds the queue entry by the "param1"
 * extra and ignores a repeated success for the same id. On success it hands off to
 * MessageServices.setSmsSent; otherwise it marks the attempt failed, schedules a retry, and saves
 * both records. Two static fields keep the last result and message id across receiver instances.
 */
package guru.gnom_dev.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;

public class SmsSentReceiver extends BroadcastReceiver {

    /**
     * Last handled result code and message id. They are shared by every instance in the process
     * and let onReceive skip a second success report for the same message.
     */
    private static int lastResult = Integer.MIN_VALUE;
    private static String lastSentSms = "";

    /**
     * Sets the next attempt time, clears the sent time and flags the message failed; callers save
     * both records afterwards.
     */
    private void markFailedForNextTry(Context context, MsgStackEntity msgStack, MessageSynchEntity msg) {

        // retry delay grows as 3^(tries + 1) minutes
        msgStack.nextTry = System.currentTimeMillis() + (int) Math.pow(3, msgStack.tries + 1) * 60 * 1000L;
        // The exponent uses the count before this increment. The first failure waits 3 minutes
        // (tries 0 gives 3^1 × 60,000 = 180,000 ms), the second 9 and the third 27; incrementing
        // first would triple every delay.
        msgStack.tries++;
        msgStack.sent = 0;
        msg.status = MessageSynchEntity.STATUS_FAILED;

        // Asks the sending process to run again one second after the new nextTry.
        SendMessageService.postponeSendingProcess(context, msgStack.nextTry + 1000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String msgId = null;
        int resultCode = Integer.MIN_VALUE;
        MsgStackEntity msgStack = null;
        MessageSynchEntity msg = null;
        String errorText = null;

        try {
            TrackUtils.onAction(this, "SmsSentReceived");

            // An intent tagged "smsSendInitiated" only marks that sending started and carries no
            // result, so nothing is updated.
            if ("smsSendInitiated".equals(intent.getStringExtra("type"))) {
                TrackUtils.onAction(this, "SendInitiatedOk");
                return;
            }

            msgId = intent.getStringExtra("param1");
            if (msgId == null)
                return;

            msgStack = MessageStackDA.getInstance().getById(msgId);

            if (msgStack == null) {
                TrackUtils.onActionSpecial(this, "NoStackMsg");
                return;
            }

            resultCode = getResultCode();

            // Skips a repeated success: when the previous broadcast was RESULT_OK for this same
            // id, the message was already handled. Failures are never skipped this way.
            if (resultCode == Activity.RESULT_OK && resultCode == lastResult && lastSentSms.equals(msgId)) {
                TrackUtils.onActionSpecial(this, "ResultOkDuble", "id", msgId);
                return;
            }

            TrackUtils.onActionSpecial(this, "Result" + resultCode, "id", msgId);

            // Stored before the switch so the next broadcast is compared with this one, whatever
            // its outcome.
            lastSentSms = msgId;
            lastResult = resultCode;

            msg = MessageDA.getInstance().getMessageById(msgId);

            switch (resultCode) {

                case Activity.RESULT_OK:
                    MessageServices.setSmsSent(context, msgStack, msg, MessageSynchEntity.PIPE_SMS, System.currentTimeMillis(), "from receiver");
                    return;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_RADIO", "id", msgId);
                    msg.errorCode = 2;
                    markFailedForNextTry(context, msgStack, msg);
                    errorText = "SMS radio off";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_PDU", "id", msgId);
                    markFailedForNextTry(context, msgStack, msg);
                    msg.errorCode = 3;
                    errorText = "SMS null PDU";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    TrackUtils.onActionSpecial(this, "RESULT_ERROR_NO_SERVICE", "id", msgId);
                    markFailedForNextTry(context, msgStack, msg);
                    msg.errorCode = 4;
                    errorText = "SMS no service";
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    int errorCode = -9;
                    try {
                        // If the intent has no extras the call throws, and -9 stays in the error
                        // text.
                        errorCode = intent.getExtras().getInt("errorCode");
                    } catch (Exception ignored) {
                    }

                    // Generic failures are retried at most three times: with tries at 0, 1 or 2
                    // the entry is rescheduled, and at 3 it gets a sent time and a final failed
                    // status instead.
                    if (msgStack.tries < 3) {
                        markFailedForNextTry(context, msgStack, msg);
                    } else {
                        msgStack.sent = System.currentTimeMillis();
                        msg.status = MessageSynchEntity.STATUS_FAILED_FINAL;
                    }
                    msg.errorCode = 1;
                    errorText = "SMS generic failure, code=" + errorCode + ";" + msg.id;
                    break;
                // Any result code not listed above is treated as a failed send and retried.
                default:
                    markFailedForNextTry(context, msgStack, msg);
                    msg.errorCode = 1;
                    errorText = "SMS send failed, code=" + resultCode;
                    break;
            }

            MessageStackDA.getInstance().update(msgStack);

            // A status of 0 here is logged as an error record with a stack trace, and the message
            // is still saved.
            if (msg.status == 0)
                ErrorServices.save("MessageDA", "Status to 0, onReceive:" + resultCode, 0,
                        ErrorDA.getCustomStackTrace(new Exception("updating message status to 0")));

            MessageServices.update(msg);

            if (TextUtils.isEmpty(errorText))
                TrackUtils.onActionSpecial(this, "SMS sent");
            else {
                TrackUtils.onAction(this, errorText + ", result: " + resultCode,
                        "val", msgStack.tries + ";" + msgStack.nextTry + ";sent="+ msgStack.sent+ ";status="+ msg.status);
            }

        } catch (Exception e) {
            // Any exception is only tracked; records keep whatever was saved before it.
            TrackUtils.onActionSpecial(this, "Error", e);
        }
    }
}
