/*
 * Lets the user pick a subscription plan and a payment period, then sends the chosen SKU either to
 * the in-app billing helper or to a web payment page. onCreate may set up the billing helper,
 * stores the current plan and adds the wizard fragment. setSelectedTarif recolors the toolbar and
 * OK button. The OK button opens the period dialog, and its result is written to a preference key.
 * The preference listener reads that key and calls performPayment. A successful purchase updates
 * and saves the PaymentStatus, closes the screen and starts data sync, and static helpers give
 * other screens the current plan, its color and its name.
 */
package guru.gnom_dev.ui.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FeedbackServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.gpb.util.GnomIabHelper;
import guru.gnom_dev.gpb.util.IabHelper;
import guru.gnom_dev.gpb.util.Purchase;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.PaymentDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;

import java.util.HashMap;

public class ChoosePaymentPlanActivity
        extends GnomActionBarActivity {

    public static final String PAYMENT_PLAN_TYPE = "PAYMENT_PLAN_TYPE";
    public static final String CURRENT_PAYMENT_PLAN_TYPE = "CURRENT_PAYMENT_PLAN_TYPE";

    /**
     * Plan codes used in currentPlan, by getPaymentPlanColorId and by the dialog; -1 means no
     * active plan was recognised.
     */
    public static final int PAYMENT_PLAN_NONE = -1;
    public static final int PAYMENT_PLAN_CALENDAR = 0;
    public static final int PAYMENT_PLAN_ASSIST = 1;
    public static final int PAYMENT_PLAN_EXPERT = 2;

    /**
     * Page opened by gotoWebForTarifHelp in WebViewActivity under the "target" extra.
     */
    public static final String TARIF_DESCR_LINK = "https://vendor.example/Page/Details/functions";

    /**
     * Request code passed to launchSubscriptionPurchaseFlow, so the result comes back through
     * onActivityResult to mHelper.
     */
    static private final int SUBSCRIPTION_PURCHASE = 11;

    /**
     * Request code for the web payment page; onActivityResult passes it straight to super and
     * never to mHelper.
     */
    static private final int WEB_VIEW = 101;

    /**
     * Built once when the class loads, so DBTools.getContext() must already be available then;
     * performPayment appends the product id after the "pp:" prefix.
     */
    public final static String PAYPAL_BUY_LINK = GnomApi.getEndPoint() + "Payment/BeginPay?locale=" + DBTools.getContext().getString(R.string.locale) + "&productId=";

    /**
     * Stays null when onCreate skips billing setup; every use checks for null.
     */
    GnomIabHelper mHelper;

    @BindView(R.id.okButton)
    LinearLayout okButton;
    @BindView(R.id.okButtonTitle)
    TextView okButtonTitle;
    @BindView(R.id.okButtonSubTitle)
    TextView okButtonSubTitle;
    @BindView(R.id.toolbar_actionbar)
    View toolbar_actionbar;

    /**
     * The plan the user has selected on this screen, which can differ from the plan that is paid
     * for; it is first set from getCurrentPaymentPlan() in onCreate.
     */
    private int currentPlan = PAYMENT_PLAN_NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_payment_0);
        setTitle("");

        // The listener is registered before billing setup, so a payment can be triggered even
        // while mHelper is null; performPayment handles that by showing the unable-to-pay dialog.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onPreferenceChangeListener);

        // Billing is set up only when there is no subscription or the money source is 0 or -1.
        // Otherwise mHelper stays null and any "gp:" SKU ends in showUnableToPayDialog.
        if (!PaymentLogic.hasAnySubscription()
                || PaymentLogic.getMoneySource() == 0
                || PaymentLogic.getMoneySource() == -1) {
            FeedbackServices feedbackServices = new FeedbackServices();
            String payment = feedbackServices.getValue();
            // Passes the feedback value with its last 13 characters removed; substring throws if
            // the value is shorter than 13 characters.
            mHelper = new GnomIabHelper(this, payment.substring(0, payment.length() - 13));
            mHelper.setup();
        }

        currentPlan = getCurrentPaymentPlan();

        ChoosePaymentWizardFragment firstFragment = new ChoosePaymentWizardFragment();
        FragmentTransaction transactionTmp = getSupportFragmentManager().beginTransaction();
        transactionTmp.add(R.id.fragment_container, firstFragment);
        transactionTmp.commit();
    }

    public void setSelectedTarif(int selectedButton) {
        setSelectedButton(selectedButton);
    }

    /**
     * Maps the saved payment status to a plan code by checking substrings of activePurchaseId in a
     * fixed order: "specialist", then "expert", then "calendar". For example,
     * "gp:specialist_gp_3_month" gives PAYMENT_PLAN_ASSIST. A status that can't work, or an id
     * with none of the three words, gives PAYMENT_PLAN_NONE, and this is tracked when code > 0.
     */
    public static int getCurrentPaymentPlan() {
        PaymentLogic.PaymentStatus paymentStatus = PaymentLogic.getCurrentPaymentStatus();
        if (paymentStatus.canWork()) {
            if (paymentStatus.activePurchaseId.contains("specialist")) {
                return PAYMENT_PLAN_ASSIST;
            }
            if (paymentStatus.activePurchaseId.contains("expert")) {
                return PAYMENT_PLAN_EXPERT;
            }
            if (paymentStatus.activePurchaseId.contains("calendar")) {
                return PAYMENT_PLAN_CALENDAR;
            }
        }
        if (paymentStatus.code > 0) {
            TrackUtils.onAction(null, "PaymentPlan_None", "a", paymentStatus.activePurchaseId);
        }
        return PAYMENT_PLAN_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_question, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem it = menu.findItem(R.id.action_question);
        if (it != null) {
            // The help item is shown only when the locale string resource is "ru".
            it.setVisible("ru".equals(getString(R.string.locale)));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        int id = item.getItemId();
        if (id == R.id.action_question) {
            gotoWebForTarifHelp(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    static public void gotoWebForTarifHelp(Activity fromActivity) {
        if (fromActivity == null) {
            return;
        }

        Intent currentIntent = new Intent(fromActivity, WebViewActivity.class);
        String locLink = TARIF_DESCR_LINK;
        currentIntent.putExtra("target", locLink);
        fromActivity.startActivity(currentIntent);
    }

    /**
     * Updates the UI for the selected plan without changing the saved payment status. Any value
     * other than CALENDAR or ASSIST, NONE included, shows the expert name and price.
     */
    void setSelectedButton(final int selectedButton) {
        currentPlan = selectedButton;

        toolbar_actionbar.setBackgroundColor(ContextCompat.getColor(this, getPaymentPlanColorId(selectedButton)));
        okButton.setBackgroundColor(ContextCompat.getColor(this, getPaymentPlanColorId(selectedButton)));

        int currentCurrentPlan = getCurrentPaymentPlan();
        // The generic "payment plan" word is used unless the selected plan equals the plan already
        // paid for.
        String paymentPlanWord = getString((currentCurrentPlan==PAYMENT_PLAN_NONE) || (currentPlan != currentCurrentPlan) ? R.string.paymentplan : R.string.current_paymentplan);
        String paymentForName = selectedButton == PAYMENT_PLAN_CALENDAR ? getString(R.string.payment_plan_calendar)
                : selectedButton == PAYMENT_PLAN_ASSIST ? getString(R.string.payment_plan_assistant)
                : getString(R.string.payment_plan_expert);
        String paymentForTarifName = paymentPlanWord + " " + paymentForName;

        // The tag keeps the selected plan code on the button; the click handler itself reads
        // currentPlan.
        okButton.setTag(selectedButton);
        int resourceId = selectedButton == PAYMENT_PLAN_CALENDAR ? R.string.payment_calendar_monthly_cost
                : selectedButton == PAYMENT_PLAN_ASSIST ? R.string.payment_assist_monthly_cost
                : R.string.payment_expert_monthly_cost;
        String planPrice = getString(resourceId);

        okButtonSubTitle.setVisibility(View.VISIBLE);
        // With no paid plan, the title shows the plan name and the subtitle shows the price.
        // Otherwise the title becomes "pay now" and both go in the subtitle. For example, paying
        // ASSIST and selecting CALENDAR gives the title pay_now and a subtitle of the generic
        // word, the calendar name, a comma and the calendar price.
        if (currentCurrentPlan == PAYMENT_PLAN_NONE) {
            okButtonTitle.setText(paymentForTarifName);
            okButtonSubTitle.setText(planPrice);
        } else {
            okButtonTitle.setText(getString(R.string.pay_now));
            okButtonSubTitle.setText(paymentForTarifName + ", " + planPrice);
        }
    }

    @Optional
    @OnClick(R.id.okButton)
    public void onOkButtonClick() {
        showSelectPaymentPeriodDialog();
    }

    /**
     * Period codes returned by PaymentDialog's positive click and mapped to SKUs by
     * getSku20161226.
     */
    public static final int SELECTED_PAYMENT_PERIOD_1MONTH = 1;
    public static final int SELECTED_PAYMENT_PERIOD_3MONTH = 2;
    public static final int SELECTED_PAYMENT_PERIOD_12MONTH = 3;

    private void showSelectPaymentPeriodDialog() {
        //check what dialog to open
        PaymentDialog dialog = new PaymentDialog();

        // The expert plan skips the period dialog and goes to PaymentLogic's own workflow, so
        // getSku20161226 is never reached with PAYMENT_PLAN_EXPERT from here.
        if (currentPlan == PAYMENT_PLAN_EXPERT) {
            PaymentLogic.startPaymentWorkflow(this, null);
            return;
        }

        dialog.show(this, currentPlan, new DialogListener() {
            @Override
            public void onPositiveClick(Object object) {
                // The dialog hands back the period code as a boxed Integer.
                int period = (int) object;
                String sku = getSku20161226(period);

                TrackUtils.onAction(this, "Choose payment " + sku);
                // Clearing the key first makes the next write a change even when the same SKU is
                // chosen twice; the listener ignores the empty value, so only the second write
                // starts performPayment.
                ExtendedPreferences.set("PAYMENT_PLAN_CHANGE_S", "");
                ExtendedPreferences.set("PAYMENT_PLAN_CHANGE_S", sku);
            }
        });
    }

    /**
     * @param period - arrived what to perform
     * @return sku or null if no more work to do
     */
    private String getSku20161226(int period) {
        // Builds the SKU from period and plan; the "gp:" prefix sends it to billing in
        // performPayment. For example, period 2 with CALENDAR gives "gp:calendar_gp_3_month".
        // Expert throws, and an unknown period or plan returns null.
        if (period == SELECTED_PAYMENT_PERIOD_1MONTH) {
            if (currentPlan == PAYMENT_PLAN_CALENDAR) {
                return "gp:calendar_gp_1_month";
            }
            if (currentPlan == PAYMENT_PLAN_ASSIST) {
                return "gp:specialist_gp_1_month";
            }
            if (currentPlan == PAYMENT_PLAN_EXPERT) {
                throw new IllegalArgumentException("Unknown Subscription 1:" + period);
            }
        } else if (period == SELECTED_PAYMENT_PERIOD_3MONTH) {
            if (currentPlan == PAYMENT_PLAN_CALENDAR) {
                return "gp:calendar_gp_3_month";
            }
            if (currentPlan == PAYMENT_PLAN_ASSIST) {
                return "gp:specialist_gp_3_month";
            }
            if (currentPlan == PAYMENT_PLAN_EXPERT) {
                throw new IllegalArgumentException("Unknown Subscription 3:" + period);
            }
        } else if (period == SELECTED_PAYMENT_PERIOD_12MONTH) {
            if (currentPlan == PAYMENT_PLAN_CALENDAR) {
                return "gp:calendar_gp_12_month";
            }
            if (currentPlan == PAYMENT_PLAN_ASSIST) {
                return "gp:specialist_gp_12_month";
            }
            if (currentPlan == PAYMENT_PLAN_EXPERT) {
                throw new IllegalArgumentException("Unknown Subscription 12:" + period);
            }
        }
        return null;
    }

    private static final int MANAGED_PURCHASE = 12;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode != WEB_VIEW) {
            // Non-web requests go to mHelper first. If there is no helper, or it doesn't handle
            // the request, super gets it and the method returns. If the helper handles it, control
            // still reaches the super call below.
            try {
                if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            } catch (Exception e) {
                // A failure inside the helper is saved, and the result still goes to super below.
                ErrorServices.save(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered before it is nulled, so no preference change can reach
        // performPayment after the helper is disposed.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onPreferenceChangeListener);
        onPreferenceChangeListener = null;
        super.onDestroy();
    }

    public static int getCurrentPaymentPlanColorId() {
        return getPaymentPlanColorId(getCurrentPaymentPlan());

    }
    /**
     * Without a plan, a status code of 0 shows "trial period" and any other code shows "none". The
     * expert plan adds a second line with the employee quantity from the status.
     */
    public static String getCurrentPaymentPlanName(Context context) {
        int paymentPlan = getCurrentPaymentPlan();
        if (paymentPlan == PAYMENT_PLAN_NONE) {
            PaymentLogic.PaymentStatus status = PaymentLogic.getCurrentPaymentStatus();
            return context.getString(status.code == 0 ? R.string.trial_period : R.string.none);
        }
        String paymentText = context.getString(paymentPlan == PAYMENT_PLAN_CALENDAR ? R.string.payment_plan_calendar
                : paymentPlan == PAYMENT_PLAN_ASSIST ? R.string.payment_plan_assistant
                : R.string.payment_plan_expert);
        if (paymentPlan == PAYMENT_PLAN_EXPERT) {
            PaymentLogic.PaymentStatus status = PaymentLogic.getCurrentPaymentStatus();
            int number = status.getEmployeeQuantity();
            paymentText += "\n" + context.getString(R.string.activity_company_objects) + ": " + number;
        }
        return paymentText;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = (sharedPreferences, key) -> {
        // Only a non-empty SKU under this key starts a payment, so the clearing write in the
        // dialog listener does nothing.
        if (key.equals("PAYMENT_PLAN_CHANGE_S")) {
            String sku = ExtendedPreferences.get("PAYMENT_PLAN_CHANGE_S", "");
            if (!TextUtils.isEmpty(sku)) {
                performPayment(sku);
            }
        }

    };

    /**
     * A "gp:" SKU goes to subscription billing without its prefix, with the user GUID as the
     * payload, and falls back to the unable-to-pay dialog when the helper is missing or not OK. A
     * "pp:" SKU opens the web payment page for WEB_VIEW. Any other prefix does nothing.
     */
    private void performPayment(String sku) {
        if (sku.startsWith("gp:")) {
            if (mHelper != null && mHelper.isStatusOk()) {
                try {
                    mHelper.launchSubscriptionPurchaseFlow(this, sku.substring(3), SUBSCRIPTION_PURCHASE, mPurchaseFinishedListener, AccountUtils.getUserGUID());
                } catch (Exception e) {
                    TrackUtils.onActionSpecial(this, "PaymentException", e);
                }
            } else {
                showUnableToPayDialog();
            }
            return;
        }
        if (sku.startsWith("pp:")) {
            String link = PAYPAL_BUY_LINK + sku.substring(3);
            WebViewActivity.start(this, link, WEB_VIEW);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
        // A failed result is only tracked; the status is not changed and the screen stays open.
        if (result.isFailure()) {
            TrackUtils.onAction(this, "PurchaseException", "Msg", result.getMessage());
            return;
        }
        if (purchase != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Msg", result.getMessage());
            map.put("Sku", purchase.getSku());
            map.put("Sign", purchase.getSignature());
            map.put("Payload", purchase.getDeveloperPayload());
            map.put("Type", purchase.getItemType());
            map.put("Order", purchase.getOrderId());
            map.put("Token", purchase.getToken());
            map.put("Time", DateUtils.toLongDateTimeString(purchase.getPurchaseTime()));
            TrackUtils.onAction(this, "PurchaseResults", map);

            // Read before the status is changed, so it can be compared with the new purchase id
            // below.
            String oldPurchase = PaymentLogic.getCurrentPaymentStatus().activePurchaseId;

            PaymentLogic.PaymentStatus paymentStatus = PaymentLogic.getCurrentPaymentStatus();
            paymentStatus.payDevice = DeviceServices.getDeviceId();
            ExtendedPreferences.setLong("PAYMENT_PLAN_CHANGED", System.currentTimeMillis());

            ErrorServices.save("Payment Done", purchase.getSku());
            TrackUtils.onAction(this, "Purchase done", "Msg", result.getMessage());


            // This SKU is consumed instead of kept as a subscription, and it grants the specialist
            // plan for a fixed term with the payment recorded as not used.
            if (purchase.getSku().equals("first_6month_for_890") && mHelper != null) {
                mHelper.consumeAsync(purchase, (purchase1, result1) -> {
                    if (result1.isFailure()) {
                        TrackUtils.onAction(this, "PurchaseConsumeException", "Msg", result1.getMessage());
                        return;
                    }
                    TrackUtils.onAction(this, "PurchaseConsumeDone");
                });
                paymentStatus.code = 801;
                paymentStatus.activePurchaseId = "specialist";
                // 183 days
                paymentStatus.endTime = System.currentTimeMillis() + 15811200000L;
                addPaymentToList(paymentStatus, purchase, false);
            } else {
                // A normal subscription stores its SKU as the active purchase with money source
                // "g", and the payment is recorded as used. endTime is set to now.
                paymentStatus.code = 999;
                paymentStatus.activePurchaseId = purchase.getSku();
                paymentStatus.moneySource = "g";
                paymentStatus.endTime = System.currentTimeMillis();
                addPaymentToList(paymentStatus, purchase, true);
                // Records when a different, non-empty earlier purchase id is replaced, so a notice
                // about the old subscription can be shown.
                if (!TextUtils.isEmpty(oldPurchase) && !TextUtils.equals(oldPurchase, paymentStatus.activePurchaseId)) {
                    ExtendedPreferences.setLong("NEED_INFORM_ABOUT_OLD_SUBSCRIPTION", System.currentTimeMillis());
                }
            }
            // The status is saved before the screen closes and sync starts, so the sync works with
            // the new purchase data.
            paymentStatus.save();
            ErrorServices.save("PaymentInfo", purchase.getOrderId(), Integer.parseInt(DateUtils.toShortSysDateTime(System.currentTimeMillis())), purchase.getSku());
            finish();
            DataSynchService.start(this);
        }
    };

    /**
     * Shown when "gp:" payment can't start because billing was never set up or its status is not
     * OK.
     */
    private void showUnableToPayDialog() {
        TrackUtils.onAction(this, "PurchaseException", "Msg", "FailSetup");
        UserDialog userDialog = new UserDialog();
        userDialog.show(this, 0, new String[]{null, null, getString(R.string.ok)}, getString(R.string.unable_to_setup_payment), null, true);
    }

    /**
     * Adds the order to the status's payment list and returns false without adding when the order
     * id is empty or already listed, so repeat callbacks don't create duplicates. used is stored
     * as 1 or 0.
     */
    private boolean addPaymentToList(PaymentLogic.PaymentStatus paymentStatus, Purchase purchase, boolean used) {
        String orderId = purchase.getOrderId();
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }
        for (PaymentLogic.PaymentStatus.PaymentInfo item : paymentStatus.listOfPayments) {
            if (orderId.equals(item.getOrderId())) {
                return false;
            }
        }
        return paymentStatus.listOfPayments.add(new PaymentLogic.PaymentStatus.PaymentInfo(orderId, purchase.getPurchaseTime(), used ? 1 : 0, purchase.getSku()));
    }

    /**
     * countryIsForGpOnly returns false, so this always opens the web cabinet as written;
     * startGPPaymentWorkflow opens this screen directly.
     */
    public static void startPaymentWorkflow(Activity activity) {
        if (countryIsForGpOnly()) {
            startGPPaymentWorkflow(activity);
        } else {
           PreferenceGeneralActivity.openWebCabinet(activity);
        }
    }

    public static void startGPPaymentWorkflow(Activity activity) {
        Intent intent = new Intent(activity, ChoosePaymentPlanActivity.class);
        activity.startActivity(intent);
    }

    private static boolean countryIsForGpOnly() {
        return false;
    }

    /**
     * NONE and ASSIST share the theme color. Any other unknown value returns 0, which is not a
     * color resource.
     */
    public static int getPaymentPlanColorId(int selectedPaymentPlan/*PAYMENT_PLAN_...*/) {
        int btnColorResId;
        switch (selectedPaymentPlan) {
            case PAYMENT_PLAN_CALENDAR:
                btnColorResId = R.color.ev_color5;
                break;
            case PAYMENT_PLAN_ASSIST:
                btnColorResId = R.color.apptheme_color;
                break;
            case PAYMENT_PLAN_EXPERT:
                btnColorResId = R.color.ev_color3;
                break;
            case PAYMENT_PLAN_NONE:
                btnColorResId = R.color.apptheme_color;
                break;
            default:
                btnColorResId = 0;
                break;
        }
        return btnColorResId;
    }
}
