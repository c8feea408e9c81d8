/*
 * Builds on IabHelper to sync the user's Google Play subscription state with PaymentLogic. setup
 * starts the helper once and, in its callback, queries the inventory, which delivers the result to
 * mGotInventoryListener. The listener first consumes any sales or coin purchases, then picks the
 * highest-priority subscription through getPaymentPlan. It records that subscription in the
 * current payment status or, after a day without one, downgrades the status. The shared state is
 * the setup status, the disposed flag, and the PaymentLogic status object that each query
 * rewrites.
 */
package guru.gnom_dev.gpb.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.HashMap;

import org.json.JSONObject;

public class GnomIabHelper extends IabHelper {
    /**
     * Subscription ids in three groups: calendar, specialist and expert. getPaymentPlan checks all
     * of them, while SALES1_PURCHASE is consumed like a coin product.
     */
    public static final String CALENDAR_MONTHLY_SUBSCRIPTION_0 = "calendar_1month";
    public static final String CALENDAR_MONTHLY_SUBSCRIPTION = "calendar_1month1";
    public static final String CALENDAR_YEARLY_SUBSCRIPTION_GP_0 = "calendar_1year";
    public static final String CALENDAR_YEARLY_SUBSCRIPTION_GP = "calendar_1year1";
    public static final String CALENDAR_3MONTH_SUBSCRIPTION_GP1 = "calendar_gp_3_month";
    public static final String CALENDAR_1MONTH_SUBSCRIPTION_GP1 = "calendar_gp_1_month";
    public static final String CALENDAR_YEARLY_SUBSCRIPTION_GP1 = "calendar_gp_12_month";
    public static final String ASSIST_MONTHLY_SUBSCRIPTION = "specialist_1month";
    public static final String ASSIST_YEARLY_SUBSCRIPTION_GP = "specialist_1year";
    public static final String ASSIST_3MONTH_SUBSCRIPTION_GP1 = "specialist_gp_3_month";
    public static final String ASSIST_1MONTH_SUBSCRIPTION_GP1 = "specialist_gp_1_month";
    public static final String ASSIST_YEARLY_SUBSCRIPTION_GP1 = "specialist_gp_12_month";
    public static final String SALES1_PURCHASE = "first_6month_for_890";
    public static final String EXPERT_MONTHLY_SUBSCRIPTION = "gnom_expert_490";
    public static final String EXPERT_YEARLY_SUBSCRIPTION_GP = "gnom_expert_year_490";
    /**
     * Consumable coin ids, four per currency; checkSalesProduct consumes each of the twelve by
     * index.
     */
    public static final String[] COIN_RUB = {"coin_rub_500_180424", "coin_rub_1500_180424", "coin_rub_4500_180424", "coin_rub_8000_180424"};
    public static final String[] COIN_USD = {"coin_usd_10_180424", "coin_usd_40_180424", "coin_usd_100_180424", "coin_usd_200_180424"};
    public static final String[] COIN_EUR = {"coin_eur_10_180424", "coin_eur_40_180424", "coin_eur_100_180424", "coin_eur_200_180424"};

    /**
     * mStatus leaves SETUP_NONE only inside the setup callback, becoming SETUP_DONE or
     * SETUP_FAILED.
     */
    private final static int SETUP_NONE = 0;
    private static final int SETUP_FAILED = -1;
    private static final int SETUP_DONE = 1;
    private int mStatus = SETUP_NONE;
    /**
     * Set by dispose so that inventory results arriving afterwards are ignored.
     */
    private boolean isDisposed;

    public GnomIabHelper(Context context, String base64PublicKey) {
        super(context, base64PublicKey);
    }

    public synchronized void setup() {
        try {
            // Once the callback has set a status, later calls return at once, so a failed setup is
            // not retried here.
            if(mStatus != SETUP_NONE) return;
            startSetup(result -> {
                try {

                    // A failed setup result is only logged; the code still goes on to query the
                    // inventory.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("GPB", "Problem setting up In-app Billing: " + result);
                    }

                    // Now, let's get an inventory of stuff we own.
                    Log.d("GPB", "Setup successful. Querying inventory.");
                    queryInventoryAsync();
                    // The status becomes SETUP_DONE only after the query call returns; an
                    // IllegalStateException from that call sets SETUP_FAILED instead.
                    mStatus = SETUP_DONE;
                } catch (IllegalStateException ise) {
                    mStatus = SETUP_FAILED;
                } catch (Exception ex) {
                    mStatus = SETUP_FAILED;
                    ErrorServices.save(ex);
                }
            });
        } catch (Exception e) {
            // An exception thrown by startSetup itself is logged, and mStatus stays SETUP_NONE, so
            // a later setup call starts over.
            ErrorServices.save(e);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = (result, inventory) -> {
        try {

            Log.d("GPB", "Query inventory finished.");


            // Is it a failure?

            if (isDisposed()) return;
            // A failed query changes nothing, so the stored payment status remains as it was.
            if (result.isFailure()) {
                return;
            }
            Log.d("GPB", "Query inventory was successful.");

            long nowMillis = System.currentTimeMillis();
            Purchase payment = null;

            String payDevice = SettingsServices.get("PayDevice", null);
            // When another device id is recorded as the payer, this device skips the check until
            // the stored _orderNextCheck time has passed.
            if (payDevice != null && !DeviceServices.getDeviceId().equals(payDevice)) {
                long nextCheck = SettingsServices.getLong("_orderNextCheck", 0);
                if (nextCheck > nowMillis) return;
            }

            // Consumable purchases are consumed on every query that passes the checks above,
            // before subscriptions are looked at.
            checkSalesProduct(inventory);

            payment = getPaymentPlan(inventory);
            // A purchase with an empty order id is treated as no subscription at all.
            if (payment != null && TextUtils.isEmpty(payment.getOrderId()))
                payment = null;

            if (payment != null) {
                // Each query that finds a subscription refreshes lastSuccessCheckTime, and that
                // time drives the 24-hour rule below.
                PaymentLogic.getCurrentPaymentStatus().lastSuccessCheckTime = nowMillis;
                PaymentLogic.getCurrentPaymentStatus().save();
            }

            final String lastPaymentId = PaymentLogic.getCurrentPaymentStatus().activePurchaseId;
            if (payment == null) { // drop the subscription only after 24 hours without a successful check
                // Example: if code is 999 and the last success was 25 hours ago, 90,000,000 ms is
                // at least 86,400,000, so the status is downgraded; after 23 hours it is left
                // alone.
                if (PaymentLogic.getCurrentPaymentStatus().code == 999 &&
                        nowMillis - PaymentLogic.getCurrentPaymentStatus().lastSuccessCheckTime >= 24 * 60 * 60 * 1000) {
                    PaymentLogic.getCurrentPaymentStatus().code = 400;
                    PaymentLogic.getCurrentPaymentStatus().demand = 1;
                    // Two days, 172,800,000 ms, which still fits in an int product.
                    PaymentLogic.getCurrentPaymentStatus().endTime = nowMillis + 2 * 24 * 60 * 60 * 1000;
                    PaymentLogic.getCurrentPaymentStatus().activePurchaseId = "";
                    PaymentLogic.getCurrentPaymentStatus().save();
                }
            } else {

                // If the sku matches the active purchase id, only the check time above changes, so
                // the same subscription does not add a second entry to listOfPayments.
                if (!payment.getSku().equals(lastPaymentId)) {
                    PaymentLogic.getCurrentPaymentStatus().code = 999;
                    PaymentLogic.getCurrentPaymentStatus().endTime = nowMillis;
                    final String paymentSku = payment.getSku();
                    PaymentLogic.getCurrentPaymentStatus().activePurchaseId = paymentSku;
                    PaymentLogic.getCurrentPaymentStatus().moneySource = "g";
                    PaymentLogic.getCurrentPaymentStatus().listOfPayments.add(new PaymentLogic.PaymentStatus.PaymentInfo(payment.getOrderId(), payment.getPurchaseTime(), 1, paymentSku));
                    PaymentLogic.getCurrentPaymentStatus().save();
                    // A sync is started only when the active subscription changes.
                    DataSynchService.start(mContext);
                }
            }


            Log.d("GPB", "Initial inventory query finished; enabling main UI.");
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    };

    public void queryInventoryAsync() {
        // Every inventory query from this helper goes to mGotInventoryListener, the one listener
        // that writes payment status.
        queryInventoryAsync(mGotInventoryListener);
    }

    private void checkSalesProduct(Inventory inventory) {
        // getPurchase returns null for an id the user does not own, and consumeProduct ignores
        // null, so only owned items are consumed.
        consumeProduct(inventory.getPurchase(SALES1_PURCHASE));
        consumeProduct(inventory.getPurchase(COIN_RUB[0]));
        consumeProduct(inventory.getPurchase(COIN_RUB[1]));
        consumeProduct(inventory.getPurchase(COIN_RUB[2]));
        consumeProduct(inventory.getPurchase(COIN_RUB[3]));
        consumeProduct(inventory.getPurchase(COIN_USD[0]));
        consumeProduct(inventory.getPurchase(COIN_USD[1]));
        consumeProduct(inventory.getPurchase(COIN_USD[2]));
        consumeProduct(inventory.getPurchase(COIN_USD[3]));
        consumeProduct(inventory.getPurchase(COIN_EUR[0]));
        consumeProduct(inventory.getPurchase(COIN_EUR[1]));
        consumeProduct(inventory.getPurchase(COIN_EUR[2]));
        consumeProduct(inventory.getPurchase(COIN_EUR[3]));
    }

    private void consumeProduct(Purchase purchase) {
        if (purchase != null) {
            consumeAsync(purchase, (consumedPurchase, result) -> {
                // A failed consume is tracked and then dropped; the item stays owned and the next
                // inventory query will try it again.
                if (result.isFailure()) {
                    TrackUtils.onAction(mContext, "PurchaseConsumeException2", "Msg", result.getMessage());
                    return;
                }
                HashMap<String, String> map = new HashMap<>();
                try {
                    String order = consumedPurchase.getOrderId();
                    map.put("order", order);
                    map.put("sku", consumedPurchase.getSku());
                    map.put("time", "" + consumedPurchase.getPurchaseTime());
                    map.put("device", "" + DeviceServices.getDeviceId());
                    JSONObject payment = new JSONObject(map);
                    payment.put("order", order);
                    payment.put("time", consumedPurchase.getPurchaseTime());
                    // As in GnomBilling, only order ids that start with "GPA" are saved through
                    // ErrorServices.
                    if (order != null && order.startsWith("GPA"))
                        ErrorServices.save("GooglePayment", payment.toString());
                } catch (Exception e) {
                    ErrorServices.save(e, consumedPurchase.getOrderId() + ":" + consumedPurchase.getSku());
                }
                // Tracking runs even after a caught exception, using whatever entries the map got
                // before the failure.
                TrackUtils.onAction(mContext, "GooglePurchase", map);
            });
        }
    }

    public static Purchase getPaymentPlan(Inventory inventory) {
        // The array order is the priority passed to getFirstOfList: expert ids first, then
        // specialist ids, then calendar ids.
        return inventory.getFirstOfList(new String[]{EXPERT_YEARLY_SUBSCRIPTION_GP, EXPERT_MONTHLY_SUBSCRIPTION,
                ASSIST_YEARLY_SUBSCRIPTION_GP, ASSIST_YEARLY_SUBSCRIPTION_GP1, ASSIST_3MONTH_SUBSCRIPTION_GP1, ASSIST_MONTHLY_SUBSCRIPTION, ASSIST_1MONTH_SUBSCRIPTION_GP1,
                CALENDAR_YEARLY_SUBSCRIPTION_GP, CALENDAR_YEARLY_SUBSCRIPTION_GP_0, CALENDAR_YEARLY_SUBSCRIPTION_GP1, CALENDAR_3MONTH_SUBSCRIPTION_GP1, CALENDAR_1MONTH_SUBSCRIPTION_GP1, CALENDAR_MONTHLY_SUBSCRIPTION, CALENDAR_MONTHLY_SUBSCRIPTION_0});
    }

    private boolean isDisposed() {
        return isDisposed;
    }

    @Override
    public void dispose() {
        // The flag is set before the base dispose, so a listener that runs after this call already
        // sees it.
        isDisposed = true;
        super.dispose();
    }

    public boolean isStatusOk() {
        // True only when the setup callback reached the inventory query without an exception.
        return mStatus == SETUP_DONE;
    }
}
