/*
 * Shows a discount offer dialog with a reason, a struck-through old price, a new price, a unit, a
 * tariff, an optional explanation and a countdown to the wall-clock time countDownValue in
 * milliseconds. A Timer refreshes the countdown once per second on its own thread and posts the
 * text to the UI thread. Pressing the action area runs action; any other way of closing runs
 * cancel2 from onStop. Results are tracked as "1" for the action, "0" for the close button and
 * "-1" for any dismissal without the action.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.WebViewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.functions.Func0;

public class SalesMessageDialog {

    public static void show(final Activity context, final String reason, final long countDownValue,
                            final String oldPrice, final String newPrice,
                            final String unit, final String tarif2,
                            final String explain2, final Func0<String> action,
                            final Func0<String> cancel2) {
        // No dialog is shown over an activity that is already finishing.
        if (context instanceof Activity) {
            if (context.isFinishing()) {
                return;
            }
        }
        try {
            Dialog dialog = new Dialog(context) {
                public boolean actionPressed;
                public TextView countDownTextView;

                // An earlier timer is cancelled so only one ticks; delay 0 makes the first update
                // immediate, then one follows every 1000 ms.
                private void startTimer() {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mMyTimerTask = new MyTimerTask();
                    mTimer.schedule(mMyTimerTask, 0, 1000);
                }

                public Timer mTimer;

                public MyTimerTask mMyTimerTask;

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    // cancel dismisses the dialog and so leads to onStop, where cancel2 also runs
                    // and "-1" is tracked after this "0".
                    findViewById(R.id.closeBtn).setOnClickListener(v -> {
                        trackAction("Result", "0");
                        cancel();
                    });

                    ((TextView) findViewById(R.id.reasonTextView)).setText(reason);

                    TextView oldPriceTextView = (TextView) findViewById(R.id.oldPriceTextView);
                    // The paint flag is added to the existing flags so the old price is shown
                    // struck through.
                    oldPriceTextView.setPaintFlags(oldPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceTextView.setText(oldPrice);
                    ((TextView) findViewById(R.id.newPriceTextView)).setText(newPrice);
                    ((TextView) findViewById(R.id.unitTextView)).setText(unit);
                    TextView explain = (TextView) findViewById(R.id.explain2TextView);
                    if (!TextUtils.isEmpty(explain2)) {
                        explain.setText(explain2);
                    }
                    // With an empty or null explanation the view is hidden.
                    explain.setVisibility(TextUtils.isEmpty(explain2) ? View.GONE : View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.actionLinearLayout)).setOnClickListener(v -> {
                        trackAction("Result", "1");
                        action.call();
                        actionPressed = true;
                        cancel();
                    });

                    ((TextView) findViewById(R.id.tarifTextView)).setText(tarif2);
                    TextView why = (TextView) findViewById(R.id.explainTextView);
                    why.setText(GUIUtils.getUnderlinedString(getContext().getString(R.string.why_pay)));
                    why.setOnClickListener(v ->
                            WebViewActivity.start(context, "https://salesapp.example/Page/Details/functions")
                    );

                    countDownTextView = (TextView) findViewById(R.id.countDownTextView);
                    startTimer();
                }

                @Override
                protected void onStop() {
                    // onStop detaches the listeners, stops the timer and drops the text view so a
                    // tick already posted finds null and does nothing.
                    findViewById(R.id.closeBtn).setOnClickListener(null);
                    findViewById(R.id.actionLinearLayout).setOnClickListener(null);
                    findViewById(R.id.explainTextView).setOnClickListener(null);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    countDownTextView = null;
                    mMyTimerTask = null;
                    super.onStop();
                    // Any dismissal other than the action button, including back or an outside
                    // tap, reports the decline through cancel2.
                    if (!actionPressed) {
                        cancel2.call();
                        trackAction("Result", "-1");
                    }
                }

                class MyTimerTask extends TimerTask {

                    @Override
                    public void run() {
                        // Remaining time is the deadline minus now, clamped at 0, so once the
                        // deadline has passed the display keeps showing zero values.
                        long ticks = countDownValue - System.currentTimeMillis();
                        if (ticks < 0) {
                            ticks = 0;
                        }
                        int[] remains = DateUtils.ticksToHourAndMinutesAndSeconds(ticks);
                        // Timer tasks run on a background thread, and views may only be changed on
                        // the UI thread.
                        context.runOnUiThread(() -> {
                            // onStop may have run between this tick and the posted code, so the
                            // view is checked again here.
                            if (countDownTextView != null) {
                                String msg = DateUtils.getHoursWithSuffix(context, remains[0], false, true) + ". " +
                                        DateUtils.getMinutesWithSuffix(context, remains[1], false, true) + ". " +
                                        DateUtils.getSecondsWithSuffix(context, remains[2], false, true) + ".";
                                countDownTextView.setText(msg);
                            }
                        });
                    }
                }
            };
            // The no-title feature must be requested before setContentView; onCreate runs during
            // show, so its view lookups find views of dialog_sales1.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sales1);
            dialog.setCancelable(true);
            // show can throw BadTokenException when the activity window is no longer valid; that
            // case is swallowed below, while other exceptions are saved.
            dialog.show();
            TrackUtils.onAction(new SalesMessageDialog(), "Show");
            // Records the payment status code and text in effect when the offer was shown.
            ErrorServices.save("SalesMessageDialog", "ShowSales", PaymentLogic.getCurrentPaymentStatus().code, PaymentLogic.getAsString());
        } catch (WindowManager.BadTokenException ignore) {
            // ignore
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Detaches the action area's click listener if the view is present.
     */
    private static void dispose(Dialog dialog) {
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.actionLinearLayout);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(null);
        }
    }

    /**
     * Sends one tracking event named "PaymentSalesDialog" with an "Action" entry and a "Res"
     * result code and no source object.
     */
    private static void trackAction(String action, String res) {
        Map<String, String> map = new HashMap<>();
        map.put("Action", action);
        map.put("Res", res);
        TrackUtils.onAction(null, "PaymentSalesDialog", map);
    }
}
