/*
 * Wakes the screen and shows over the lock screen, then sends queued SMS messages one by one
 * during onCreate and finishes at once. Messages come from MessageStackDA.getNextSMS() until none
 * remain or the sender stops the attempts, and a data sync starts if at least one send succeeded.
 * The static activityIsActive flag is true only while onCreate runs this work, and callers read it
 * through isActive(). If anything throws, the error is saved and finish() is not reached.
 */
package guru.gnom_dev.ui.activities.misc;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.base.GnomActivity;

public class SendSmsActivity extends GnomActivity {
    /**
     * Static, so it is shared across instances; it is cleared in the finally block even when
     * sending fails.
     */
    public static boolean activityIsActive = false;
    @BindView(R.id.titleTextView)
    TextView titleTextView;
    @BindView(R.id.subtitleTextView)
    TextView subtitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityIsActive = true;
        try {
            turnScreenOnAndKeyguardOff();

            // From API 26 on, the activity also asks the system to dismiss the keyguard, and the
            // window flags are applied again once the dismissal succeeds.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        turnScreenOnAndKeyguardOff();
                    }
                });
            }

            setContentView(R.layout.activity_send_sms);
            setTitle(getString(R.string.app_name) + ", " + getString(R.string.sending_message));

            // Runs synchronously inside onCreate, so the activity stays up until every queued
            // message has been tried.
            doSendMessages();

            finish();
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            activityIsActive = false;
        }
    }

    /**
     * On API 27 and later the Activity methods are used instead of
     * FLAG_ALLOW_LOCK_WHILE_SCREEN_ON; the dismiss, show-when-locked, turn-on and keep-on flags
     * are added on every version.
     */
    private void turnScreenOnAndKeyguardOff() {
        Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void doSendMessages() {
        MessageStackDA msgDA = new MessageStackDA();
        MsgStackEntity messageStackEntity = msgDA.getNextSMS();

        // With nothing queued the method returns early and no sync is started.
        if (messageStackEntity == null) return;

        // Single-element arrays act as mutable holders; only sendSmsMessage can clear
        // continueAttempts, which ends the loop.
        boolean[] sentSuccess = new boolean[]{false};
        Log.d("GNOM_SEND", "SendMessagePack start ");

        boolean[] continueAttempts = new boolean[]{true};
        while (messageStackEntity != null && continueAttempts[0]) {
            // The call sits on the left of ||, so it runs on every pass even after a send has
            // succeeded; for example, fail, success, fail leaves sentSuccess true.
            sentSuccess[0] = SendMessageService.sendSmsMessage(this, msgDA, messageStackEntity, continueAttempts) || sentSuccess[0];
            messageStackEntity = msgDA.getNextSMS();
        }
        if (sentSuccess[0]) DataSynchService.start(this);
    }

    public static boolean isActive() {
        return activityIsActive;
    }
}
