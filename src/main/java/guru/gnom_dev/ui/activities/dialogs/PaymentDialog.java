/*
 * Shows a transparent, title-less dialog that offers three payment variants for one plan and
 * reports the pressed button to a DialogListener. The plan code passed to show selects the title
 * and the cost and total-cost string arrays, and each variant number 1 to 3 picks an entry from
 * those arrays. The anonymous Dialog routes its button clicks to this object's onClick. Its onStop
 * clears the tarif button listeners and calls destroy, which drops the activity and listener
 * references. show ignores a BadTokenException and passes any other exception to
 * ErrorServices.save.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.activities.payments.ChoosePaymentPlanActivity;

import java.util.HashMap;
import java.util.Map;

public class PaymentDialog implements View.OnClickListener {

    private Activity activity;

    private DialogListener listener;

    /**
     * Keeps the activity and listener in fields so that onClick can use them after show returns. A
     * finishing activity makes the call a no-op, but a null activity does not stop it here.
     */
    public void show(final Activity context, final int tarif, final DialogListener listener) {
        try {
            activity = context;
            if (activity != null && activity.isFinishing()) {
                return;
            }

            this.listener = listener;
            Dialog dialog = new Dialog(context) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // The title picks expert for 2, assistant for 1 and calendar for any other
                    // code. getCostText and getSourceText instead treat every code other than 0 or
                    // 1 as expert.
                    TextView title = findViewById(R.id.tarifTextView);
                    // tarif: 0 - calendar, 1 - assistant, 2 - expert
                    title.setText(context.getString(R.string.paymentplan) + " " + context.getString(tarif == 2 ?
                            R.string.payment_plan_expert :
                            (tarif == 1) ? R.string.payment_plan_assistant : R.string.payment_plan_calendar));
                    findViewById(R.id.tarifButton1).setVisibility(View.VISIBLE);
                    findViewById(R.id.tarifButton2).setVisibility(View.VISIBLE);
                    findViewById(R.id.tarifButton3).setVisibility(View.VISIBLE);
                    // All four buttons share PaymentDialog.onClick, which tells them apart by view
                    // id.
                    findViewById(R.id.helpButton).setOnClickListener(PaymentDialog.this);
                    findViewById(R.id.tarifButton1).setOnClickListener(PaymentDialog.this);
                    findViewById(R.id.tarifButton2).setOnClickListener(PaymentDialog.this);
                    findViewById(R.id.tarifButton3).setOnClickListener(PaymentDialog.this);

                    setTexts(R.id.tarifPeriodTextView1, R.id.tarifCostTextView1, R.id.paymentSourseTextView1,
                            getPeriodText(context, 1), getCostText(context, 1), getSourceText(context, 1));
                    setTexts(R.id.tarifPeriodTextView2, R.id.tarifCostTextView2, R.id.paymentSourseTextView2,
                            getPeriodText(context, 2), getCostText(context, 2), getSourceText(context, 2));
                    setTexts(R.id.tarifPeriodTextView3, R.id.tarifCostTextView3, R.id.paymentSourseTextView3,
                            getPeriodText(context, 3), getCostText(context, 3), getSourceText(context, 3));
                }

                // Each variant reads a fixed entry of the payment_period array; a variant outside
                // 1 to 3 returns null.
                private String getPeriodText(Context context, int variant) {
                    String[] periods = context.getResources().getStringArray(R.array.payment_period);
                    String result = null;
                    switch (variant) {
                        case 1:
                            result = periods[0];
                            break;
                        case 2:
                            result = periods[1];
                            break;
                        case 3:
                            result = periods[3];
                            break;
                    }
                    return result;
                }

                // Variant numbers start at 1, so tarif 1 with variant 2 reads
                // payment_assistant_costs[1].
                private String getCostText(Context context, int variant) {
                    int resArray;
                    if (tarif == 0) {
                        resArray = R.array.payment_calendar_costs;
                    } else if (tarif == 1) {
                        resArray = R.array.payment_assistant_costs;
                    } else {
                        resArray = R.array.payment_expert_costs;
                    }

                    String[] costs = context.getResources().getStringArray(resArray);

                    return costs[variant - 1];
                }

                // Prefixes the chosen total with the totalCostU label and a space. For example,
                // tarif 0 with variant 3 gives the label, a space, then
                // payment_calendar_total_cost[2].
                private String getSourceText(Context context, int variant) {
                    int resArray;
                    if (tarif == 0) {
                        resArray = R.array.payment_calendar_total_cost;
                    } else if (tarif == 1) {
                        resArray = R.array.payment_assistant_total_cost;
                    } else {
                        resArray = R.array.payment_expert_total_cost;
                    }

                    String[] total = context.getResources().getStringArray(resArray);

                    String totalText = context.getString(R.string.totalCostU);
                    return totalText + " " + total[variant - 1];
                }

                private void setTexts(int idPeriod, int idCost, int idSource, String period, String cost, String source) {
                    ((TextView) findViewById(idPeriod)).setText(period);
                    ((TextView) findViewById(idCost)).setText(cost);
                    ((TextView) findViewById(idSource)).setText(source);
                }

                // The help button listener is not cleared here; once destroy has run, a later
                // click would reach onClick with null fields.
                @Override
                protected void onStop() {
                    findViewById(R.id.tarifButton1).setOnClickListener(null);
                    findViewById(R.id.tarifButton2).setOnClickListener(null);
                    findViewById(R.id.tarifButton3).setOnClickListener(null);
                    PaymentDialog.this.destroy();
                    super.onStop();
                }
            };
            // The window feature has to be requested before setContentView, which is why these
            // calls come in this order.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.payment_dialog);
            dialog.setCancelable(true);
            dialog.show();
        } catch (WindowManager.BadTokenException ignore) {

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Sends a "UserDialog" event whose parameters map "Action" and "Res" to the given strings.
     */
    private static void trackAction(String action, String result) {
        final Map<String, String> PARAM = new HashMap<>();
        PARAM.put("Action", action);
        PARAM.put("Res", result);
        TrackUtils.onAction(null, "UserDialog", PARAM);
    }

    /**
     * tarifButton1 to tarifButton3 map to 1 to 3. Any other view, including the help button after
     * it opens the help page, leaves tarif at 0, and the listener still receives that value.
     */
    @Override
    public void onClick(View v) {
        int tarif = 0;
        if (R.id.helpButton == v.getId()) {
            ChoosePaymentPlanActivity.gotoWebForTarifHelp(activity);
        }
        if (R.id.tarifButton1 == v.getId()) {
            tarif = 1;
        } else if (R.id.tarifButton2 == v.getId()) {
            tarif = 2;
        } else if (R.id.tarifButton3 == v.getId()) {
            tarif = 3;
        }
        listener.onPositiveClick(tarif);
    }

    /**
     * Called from the dialog's onStop so that this object stops holding the activity and listener.
     */
    public void destroy() {
        activity = null;
        listener = null;
    }
}
