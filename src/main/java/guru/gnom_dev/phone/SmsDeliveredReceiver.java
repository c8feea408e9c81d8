package guru.gnom_dev.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.MessageSynchEntity;

/**
 * Handles delivery reports for sent SMS. The message id comes in "param1" and the outcome is the
 * broadcast result code.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {
    private static int lastResult = Integer.MIN_VALUE;
    private static String lastDeliveredSms = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("param1");
            if (message == null) return;
            int requestCode = getResultCode();
            // The same result code for the same id as the previous broadcast is dropped, whatever
            // the code. The state is static, so this holds only while the process lives.
            if (requestCode == lastResult && lastDeliveredSms.equals(message)) return;
            lastDeliveredSms = message;
            lastResult = requestCode;
            MessageSynchEntity msg = MessageDA.getInstance().getMessageById(message);
            if (msg == null) return;
            if (msg.status == MessageSynchEntity.STATUS_DELIVERED && msg.errorCode == MessageSynchEntity.ERROR_CODE_NONE) return;
            switch (requestCode) {
                case Activity.RESULT_OK:
                    MessageServices.setSmsDelivered(context, MessageStackDA.getInstance().getById(msg.id), msg, MessageSynchEntity.PIPE_SMS, System.currentTimeMillis(), "from delivered receiver");
                    break;
                case Activity.RESULT_CANCELED:
                    TrackUtils.onActionSpecial(this, "SMS not delivered", "param", msg.targetId + ":" + msg.getText());
                    break;
            }
        } catch (BadParcelableException ex) {ErrorServices.save(ex);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }
}
