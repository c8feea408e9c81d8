/*
 * Shows a price and coin-pack picker for a tariff passed in the launching intent, and starts a
 * Google Play Billing one-time purchase for the chosen pack. onCreate parses the intent's JSON
 * into currency, country factor and monthly tariff cost, then builds and connects the
 * BillingClient. initWithData picks a default pack and fills the text views. The pack index
 * currentProductIndex is shared by the price, discount, paid-until and SKU lookups, and the picker
 * dialog changes it and redraws the panel. The payment button fetches the chosen SKU's product
 * details and launches the billing flow.
 */
package guru.gnom_dev.ui.activities.payments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.gpb.util.GnomIabHelper;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentViaGoogleActivity extends GnomActionBarActivity {


    private static final int PURCHASE = 11;
    private static final int WEB_VIEW = 101;

    private JSONObject jsonData;
    /**
     * Last multiplier in getCostOfPeriod. At 1 it leaves prices unchanged.
     */
    private double GG_COMMISSION_FACTOR = 1;
    @BindView(R.id.tarifTextView)
    TextView tarifTextView;
    @BindView(R.id.tarifDescTextView)
    TextView tarifDescTextView;
    @BindView(R.id.productTextView)
    TextView productTextView;
    @BindView(R.id.paymentButton)
    LinearLayout paymentButton;
    @BindView(R.id.descriptionTextView)
    TextView descriptionTextView;

    private double tariffCost;
    /**
     * Indexes both getProducts and getSkusByCurrency, so the two arrays must list packs in the
     * same order. 1 is the fallback when no pack earns a discount.
     */
    private int currentProductIndex = 1;
    /**
     * Paid-until time in epoch milliseconds from the intent, or 0 when absent. getPaidPeriod uses
     * it as the start of the new period.
     */
    private long tuntil;

    private BillingClient billingClient;


    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        }
    };

    /**
     * Pack prices that getProducts returns for both the USD and the EUR case. The RUB prices sit
     * inline there.
     */
    private double GG_COIN10_USD = 9.99;
    private double GG_COIN30_USD = 39;
    private double GG_COIN100_USD = 99;
    private double GG_COIN250_USD = 199;


    private String currencyString = "";
    /**
     * Per-country price multiplier from the intent data, 1.0 when the JSON omits it.
     */
    private double countryFactor = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_via_ggl);

        Uri appLinkData = getIntent().getData();
        Log.d("GNOM_GP", appLinkData == null ? "null" : "linkdata is ok");
        if (appLinkData != null) {
            // the link query carries a key, so it stays out of the log
            Log.d("GNOM_GP", "appLinkData:" + appLinkData.buildUpon().clearQuery().build());
            Log.d("GNOM_GP", "***" + ":" + appLinkData.getQueryParameter("cid") + ":" + appLinkData.getQueryParameter("cur") + ":" + appLinkData.getQueryParameter("factor"));
        }

        // The billing library requires pending purchases to be enabled before a client can be
        // built; here they are enabled for one-time products.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        setTitle(R.string.choose_payment_plan_text);
        tuntil = getIntent().getLongExtra("tuntil", 0);
        try {
            // A missing or malformed data extra throws here. The error is saved, and the screen
            // keeps its layout texts and default prices.
            jsonData = new JSONObject(getIntent().getStringExtra("data"));
            initWithData(jsonData);
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        // Connects asynchronously. A failed setup shows the unable-to-pay dialog, posted through
        // runOnUiThread.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    try {
                        List<String> productList = Arrays.asList("202504_coin10");
                        List<QueryProductDetailsParams.Product> params = productList.stream().map(
                                productId -> QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
                        ).collect(Collectors.toList());

                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(params).build();
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else runOnUiThread(PaymentViaGoogleActivity.this::showUnableToPayDialog);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });


    }


    //continue initializing view elements
    private void initWithData(JSONObject jsonData) {
        // Reads fs (the features, turned into the tariff title), f.c (the currency code; getString
        // throws if it is absent), f.v (the country factor) and t (the monthly tariff cost, 0 if
        // absent). The currency must be set before initProductIndex, because getProducts switches
        // on it.
        try {
            JSONArray jsonArray = jsonData.optJSONArray("fs");
            String tarifString = PaymentLogic.getFeaturesText(jsonArray);
            currencyString = jsonData.getJSONObject("f").getString("c");
            countryFactor = jsonData.getJSONObject("f").optDouble("v", 1.0);
            tariffCost = jsonData.optDouble("t", 0);

            tarifTextView.setText(tarifString);
            initProductIndex();
            updateProductPanel();
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }


    /**
     * Picks the first pack that earns a discount, else index 1. For example, with a cost of 10 and
     * a factor of 1, the USD packs get discounts 0, 5, 20 and 20, so index 1 (39) is chosen.
     */
    private void initProductIndex() {
        for (int i = 0; i < getProducts().length; i++) {
            if (getDiscount(getProducts()[i]) != 0) {
                currentProductIndex = i;
                return;
            }
        }
        currentProductIndex = 1;
    }

    /**
     * Monthly price for a billing period: tariff × country factor × period factor × commission.
     * For example, 10 × 1 × 0.8 × 1 = 8 for 12 months.
     */
    private double getCostOfPeriod(int period) {
        return tariffCost * countryFactor * getPeriodFactor(period) * GG_COMMISSION_FACTOR;
    }

    /**
     * Returns the monthly rate of the longest period the pack price more than covers. At 8 per
     * month, a 99 pack beats 96 for 12 months and yields 8. A 39 pack only beats 28.5 for 3 months
     * and yields 9.5.
     */
    private double getGplayMonthlyCost() {
        double val = getProducts()[currentProductIndex];
        double cost = getCostOfPeriod(12);
        if (val > cost * 12) return cost;
        cost = getCostOfPeriod(3);
        if (val > cost * 3) return cost;
        return getCostOfPeriod(1);
    }

    /**
     * Uses the same thresholds as getGplayMonthlyCost and getDiscount but returns the period, so
     * the three must change together.
     */
    private int getPaymentDiscountPeriod() {
        double val = getProducts()[currentProductIndex];
        double cost = getCostOfPeriod(12);
        if (val > cost * 12) return 12;
        cost = getCostOfPeriod(3);
        if (val > cost * 3) return 3;
        return 1;
    }

    /**
     * Only USD, EUR and RUB are formatted. Any other code yields an empty string, so prices show
     * blank.
     */
    private String getValueInCurrency(String cost) {
        switch (currencyString) {
            case "USD":
                return String.format("$ %s", cost);
            case "EUR":
                return String.format("€ %s", cost);
            case "RUB":
                return String.format("%s Руб.", cost);
        }
        return "";
    }

    /**
     * Chooses the store product ids for the currency, or null for any other code.
     */
    private String[] getSkusByCurrency() {
        switch (currencyString) {
            case "USD":
                return GnomIabHelper.COIN_USD;
            case "EUR":
                return GnomIabHelper.COIN_EUR;
            case "RUB":
                return GnomIabHelper.COIN_RUB;
        }
        return null;
    }

    /**
     * Pack prices in the tariff currency, in the order the picker lists them.
     */
    private double[] getProducts() {
        switch (currencyString) {
            case "USD":
                return new double[]{GG_COIN10_USD, GG_COIN30_USD, GG_COIN100_USD, GG_COIN250_USD};
            case "EUR":
                return new double[]{GG_COIN10_USD, GG_COIN30_USD, GG_COIN100_USD, GG_COIN250_USD};
            case "RUB":
                return new double[]{490.0, 1490.0, 4990.0, 7990.0};
        }
        return new double[]{0};
    }

    private void updateProductPanel() {

        // The headline cost is the per-month rate the chosen pack earns; the pack price itself
        // goes to productTextView.
        String cost = getString(R.string.cost) + ": " + getValueInCurrency("" + MathUtils.toMoney(getGplayMonthlyCost())) + " / " + DateUtils.getMonthsWithSuffix(this, 1, true);
        tarifDescTextView.setText(cost);
        productTextView.setText(getCurrentProductText());
        descriptionTextView.setText(String.format(getString(R.string.pay_until_info), DateUtils.toShortDateSystemString(getPaidPeriod())));
    }

    private String getCurrentProductText() {
        return getValueInCurrency("" + getProducts()[currentProductIndex]);
    }

    /**
     * Converts the pack price into days at the pack's monthly rate over a 31-day month. For
     * example, 99 at 8 per month is 99 / (8/31) ≈ 383.6, rounded to 384 days. The period starts
     * now during a trial. Otherwise it starts at tuntil or, if that is unset, at the current
     * payment's end, and never before now.
     */
    private long getPaidPeriod() {
        double val = getProducts()[currentProductIndex];
        double oneDayCost = getGplayMonthlyCost() / 31;
        double days = val / oneDayCost;
        long periodStart = 0;
        if (PaymentLogic.isTrialPeriod()) {
            periodStart = System.currentTimeMillis();
        } else {
            periodStart = tuntil;
            if (periodStart <= 0) periodStart = PaymentLogic.getCurrentPaymentStatus().endTime;
        }
        periodStart = Math.max(periodStart, System.currentTimeMillis());
        // Math.round returns a long, so the multiplication runs in long arithmetic and does not
        // overflow int.
        return periodStart + Math.round(days) * 86400 * 1000;
    }

    @Optional
    @OnClick(R.id.productPanel)
    public void productPanelClick() {
        // Each picker item pairs a pack index with its label, such as "$ 39.0" followed by the
        // discount text and 5%. The result hands back the index.
        double[] products = getProducts();
        ArrayList<Pair<Integer, String>> productTextList = new ArrayList<>();
        int index = 0;
        for (double val : products) {
            productTextList.add(new Pair<>(index, getValueInCurrency("" + val) + getDiscountInfo(val)));
            index++;
        }
        CustomAlertDialog<Pair<Integer, String>> customAlertDialog = new CustomAlertDialog<>();
        customAlertDialog.setUp(this, productTextList,
                (item, view) -> {
                    ((TextView) view.findViewById(R.id.titleTextView)).setText(item.second);
                },
                result -> {
                    // An empty result leaves the current pack unchanged.
                    if (result.size() > 0) {
                        currentProductIndex = result.get(0).first;
                        updateProductPanel();
                    }
                }
        ).show();

    }

    private String getDiscountInfo(double val) {
        int discount = getDiscount(val);
        if (discount == 0) return "";
        return ", " + getString(R.string.discount0) + " " + discount + "%";
    }

    /**
     * Discount percent shown for a pack: 20 when the price exceeds a year at the 12-month rate, 5
     * when it exceeds three months at the 3-month rate, else 0. The comparisons are strict, so a
     * price exactly at a threshold gets the lower tier.
     */
    private int getDiscount(double val) {
        double cost = getCostOfPeriod(12);
        if (val > cost * 12) return 20;
        cost = getCostOfPeriod(3);
        if (val > cost * 3) return 5;
        return 0;
    }


    @Optional
    @OnClick(R.id.paymentButton)
    public void onPaymentButtonClick() {
        // The chosen pack's product details first, then the billing flow. Where either can't
        // start (no store, an unknown currency), the unable-to-pay dialog is shown.
        try {
            // Uses the same index as the displayed price, so the SKU array must line up with
            // getProducts.
            String COIN_SKU = getSkusByCurrency()[currentProductIndex];
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(COIN_SKU).setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(product)).build(), (billingResult, list) -> runOnUiThread(() -> {
                // launchBillingFlow only runs when the details came back OK and non-empty. A
                // launch that returns non-OK also ends in the dialog.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()
                        || billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(list.get(0)).build())).build()).getResponseCode() != BillingClient.BillingResponseCode.OK)
                    showUnableToPayDialog();
            }));
        } catch (Exception e) {
            showUnableToPayDialog();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records a tracking event, then shows the setup-failure message with only an OK label given.
     */
    private void showUnableToPayDialog() {
        TrackUtils.onAction(this, "PurchaseException", "Msg", "FailSetup");
        new UserDialog().show(this, 0, new String[]{null, null, getString(R.string.ok)}, getString(R.string.unable_to_setup_payment), null, true);
    }

    /**
     * Period factors: 0.95 for 3 months, 0.8 for 12, and 1 for any other value, which is how one
     * month is priced.
     */
    private double getPeriodFactor(int period) {
        if (period == 3) return 0.95;
        else if (period == 12) return 0.8;
        else return 1;
    }

}
