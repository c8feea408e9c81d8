/*
 * Shows a progress dialog, even over the lock screen, while one queued SMS is sent, then closes
 * itself. onCreate sets the window flags, marks the activity as present in ExtendedPreferences and
 * starts a background thread. The thread waits, calls SendMessageService.getNextSmsAndSend, waits
 * again, and finishes the activity on the UI thread; onDestroy clears the flag.
 */
package guru.gnom_dev.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;

public class SendSmsActivity extends GnomActionBarActivity {

    @BindView(R.id.noResultTextView)
    @Nullable
    TextView noResultTextView;

    @BindView(R.id.mainScrollView)
    @Nullable
    RecyclerView mainScrollView;

    @BindView(R.id.progressBar)
    @Nullable
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The dialog shows and the screen turns on and stays on even when the device is locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("GNOM_SMS", "activity created " + System.currentTimeMillis());

        setContentView(R.layout.activity_messages);

        setTitle(R.string.app_name);

        // Stays true only while this activity exists; onDestroy resets it.
        ExtendedPreferences.putBool("smssendactivity_exists", true);
        startSendingProcess();
    }

    private void startSendingProcess() {

            String msgText = getIntent().getStringExtra("msgText");

            // Any message text goes on its own line under the sending label; with none, only the
            // label shows. The dialog is indeterminate and cannot be cancelled.
            msgText = TextUtils.isEmpty(msgText) ? "" : ("\n" + msgText);

            final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.sending_message) + msgText, true, false);
            final SendSmsActivity activity = this;

            new Thread(() -> {
                String errorText = null;
                try {
                    // The work runs off the UI thread: a 1-second pause before sending and a
                    // 5-second pause after.
                    Thread.sleep(1 * 1000);

                    SendMessageService.getNextSmsAndSend(activity, false,
                            MessageStackDA.getInstance());

                    Thread.sleep(5 * 1000);
                    TrackUtils.onAction(this, "SendSMSFromAct");


                } catch (Exception e) {
                    errorText = e.getLocalizedMessage();
                    TrackUtils.onAction(this, "SendSMSError", e);

                } finally {

                    // The finally block runs on both success and failure, so the dialog is
                    // dismissed and the activity finished on the UI thread either way.
                    if (activity == null)
                        return;

                    activity.runOnUiThread(() -> {

                        try {
                            pd.dismiss();
                            activity.finish();
                        } catch (Exception e) {
                            ErrorServices.save(e);
                        }

                    });
                }

            }).start();
        }

    @Override
    protected void onDestroy() {

        Log.d("GNOM_SMS", "activity destroyed " + System.currentTimeMillis());

        ExtendedPreferences.putBool("smssendactivity_exists", false);
        super.onDestroy();
    }
}
