/*
 * Shows a non-cancelable progress dialog with an endlessly looping progress animation and an
 * optional message while a supplied task runs on a new background thread. From construction until
 * dismiss, the screen orientation is pinned to its current value, and the message view keeps the
 * screen on. A task set through the Action1 overload receives a callback: calling it with a string
 * replaces the message, and calling it with null closes the dialog. An Action0 task runs without
 * that channel. The task starts only in onCreate, so the factory and keep-open setters must be
 * called before the dialog is shown.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.GUIUtils;

import rx.functions.Action0;
import rx.functions.Action1;

public class CustomProgressDialog extends Dialog {
    private ProgressBar mProgressBar;
    private ObjectAnimator mProgressBarAnimator;
    private String mText;
    private TextView mTextView;
    /**
     * When false, the worker thread dismisses the dialog as soon as the task returns.
     */
    private boolean keepOpenedOnFinish;
    /**
     * Takes priority over plainFactory when both are set.
     */
    private Action1<Action1<String>> factory;
    private Action0 plainFactory;
    private Activity activity;


    /**
     * activity must be assigned before screenRotationLock, which reads its configuration.
     */
    public CustomProgressDialog(Activity activity, String text, Action1<Action1<String>> factory) {
        super(activity);
        this.setCancelable(false);
        setText(text);
        setFactory(factory);
        this.activity = activity;
        screenRotationLock(true);
    }

    public CustomProgressDialog setFactory(Action1<Action1<String>> factory) {
        this.factory = factory;
        return this;
    }

    public CustomProgressDialog setFactory(Action0 plainFactory) {
        this.plainFactory = plainFactory;
        return this;
    }

    public CustomProgressDialog setKeepOpenedOnFinish(boolean keepOpenedOnFinish) {
        this.keepOpenedOnFinish = keepOpenedOnFinish;
        return this;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public CustomProgressDialog(Context context, String text) {
        this((Activity) context, text, null);
    }

    @SuppressWarnings("unused")
    public CustomProgressDialog(Context context) {
        this(context, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.custom_progress_dialog);

        mProgressBar = findViewById(R.id.progressBarDialog);
        // Animates progress from 0 to 100 over five seconds; build makes it repeat without end.
        mProgressBarAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", 0, 100);
        mProgressBarAnimator.setDuration(5000);

        mTextView = findViewById(R.id.message);
        mTextView.setKeepScreenOn(true);

        mTextView.setText(mText);
        // Each task runs off the main thread, so a long task does not block the dialog from
        // drawing.
        if (factory != null) {
            new Thread(() -> {
                factory.call(s -> {
                    // A null message is the task's signal to close the dialog early; the dialog
                    // may still be dismissed again when the task returns.
                    if (s == null) {
                        dismiss();
                    } else {
                        try {
                            // Text updates are handed to GUIUtils.runOnUiThread because this
                            // callback runs on the worker thread.
                            GUIUtils.runOnUiThread(() -> {
                                if (mTextView != null) {
                                    mTextView.setText(s);
                                }
                            });
                        } catch (Exception e) {
                            ErrorServices.save(e);
                        }
                    }
                });
                if (!keepOpenedOnFinish) {
                    dismiss();
                }
            }).start();
        } else if (plainFactory != null) {
            new Thread(() -> {
                plainFactory.call();
                if (!keepOpenedOnFinish) {
                    dismiss();
                }
            }).start();
        }

        build();
    }

    private void build() {

        // Runs after the worker has started, so the task may already be sending messages.
        if (mProgressBar != null) {
            mProgressBarAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mProgressBarAnimator.start();
        }

        if (mTextView != null) {
            mTextView.setText(mText);
            // The message view is hidden when mText is null or empty, for example when the
            // Context-only constructor is used.
            mTextView.setVisibility(TextUtils.isEmpty(mText) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Releases keep-screen-on and the orientation lock through GUIUtils.runOnUiThread, because
        // dismiss can be reached from the worker thread.
        GUIUtils.runOnUiThread(() -> {
            if (mTextView != null) {
                mTextView.setKeepScreenOn(false);
            }
            screenRotationLock(false);
        });
        super.dismiss();
    }

    public CustomProgressDialog setText(String text) {
        this.mText = text;
        return this;
    }

    public CustomProgressDialog setCancelableDialog(boolean isCancelable) {
        setCancelable(isCancelable);

        return this;
    }

    public CustomProgressDialog setOnCancel(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
        return this;
    }

    /**
     * Pins the current portrait or landscape orientation; any other reported orientation leaves
     * the request unchanged. Unlocking restores SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private void screenRotationLock(boolean lock) {
        if (lock) {
            switch (activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
