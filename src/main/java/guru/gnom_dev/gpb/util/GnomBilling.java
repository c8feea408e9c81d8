/*
 * Buys the coin products through the Play Billing client and reports each completed purchase.
 * initialize builds the client and calls connect; a successful connection loads the twelve coin
 * SkuDetails into mSkuDetailsMap, which launchBillingFlow reads, so a flow can only find its sku
 * after that query has returned. Play then calls onPurchasesUpdated, which stores each bought
 * purchase by token and consumes it. onConsumeResponse looks the token up again, logs the payment
 * data and starts a data sync.
 */
package guru.gnom_dev.gpb.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GnomBilling implements PurchasesUpdatedListener, ConsumeResponseListener{

    /**
     * Stays null until initialize runs; connect only logs an error while it is null.
     */
    private BillingClient billingClient = null;

    /**
     * Keyed by sku id and filled only by querySkuDetails after a successful connection.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    private boolean billingClientConnected;
    /**
     * Keyed by purchase token; onPurchasesUpdated adds entries, onConsumeResponse reads them, and
     * only dispose removes them.
     */
    private HashMap<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Four coin ids per currency, twelve in all, the same ids as GnomIabHelper.COIN_RUB, COIN_USD
     * and COIN_EUR.
     */
    public static final String[] COIN_RUB = {"coin_rub_500_180424", "coin_rub_1500_180424", "coin_rub_4500_180424", "coin_rub_8000_180424"};
    public static final String[] COIN_USD = {"coin_usd_10_180424", "coin_usd_40_180424", "coin_usd_100_180424", "coin_usd_200_180424"};
    public static final String[] COIN_EUR = {"coin_eur_10_180424", "coin_eur_40_180424", "coin_eur_100_180424", "coin_eur_200_180424"};


    public GnomBilling() {

    }

    public void initialize(Activity context){
        // This object is registered as the purchase listener, so every purchase result for the
        // client comes back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        connect();
    }

    public synchronized void connect(){
        if(billingClient==null){
            ErrorServices.save("Billing", "client is null on connect");
            return;
        }

        // The flag is set only by the setup callback, so a call made while a connection is still
        // starting will start a second one.
        if(billingClientConnected) // already connected
            return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any code other than OK leaves the flag false and the sku map empty, so a later
                // connect call tries again.
                if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                    billingClientConnected = true;
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag lets the next connect call start a fresh connection.
                billingClientConnected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            for(Purchase purchase: list){
                // Pending and other non-PURCHASED states are skipped; they are neither stored nor
                // consumed.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchaseMap.put(purchase.getPurchaseToken(), purchase);
                    // Consume the purchase so it can be purchased again later
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // The token is stored first because onConsumeResponse receives only the token
                    // and needs the map to find the Purchase.
                    billingClient.consumeAsync(consumeParams, this::onConsumeResponse);
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // setResult does nothing for RESULT_CANCELED, so a cancel by the user ends here with
            // no effect.
            setResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
            Purchase purchase = purchaseMap.get(s);
            // A token that is not in the map is only tracked as an error; no sync starts.
            if(purchase==null){
                TrackUtils.onAction("Billing", "GooglePurchaseError2", "token", s);
                return;
            }

            JSONObject payment=new JSONObject();
            // Extra payment data kept in preferences is parsed as the base JSON, and order, time,
            // sku and device are then added to it.
            final String tokenData = ExtendedPreferences.get("LAST_GOOGLE_PAYMENT_DATA", null);
            String sku = "unknown";
            try {
                String order = purchase.getOrderId();
                payment = new JSONObject(tokenData);
                payment.put("order", order);
                payment.put("time", purchase.getPurchaseTime());
                ArrayList<String> skus = purchase.getSkus();
                if (skus != null && skus.size() > 0)
                    sku = skus.get(0);
                payment.put("sku", sku);
                payment.put("device", "" + DeviceServices.getDeviceId());
                // Only order ids that start with "GPA" are saved through ErrorServices, and only
                // then is the stored preference cleared.
                if (order != null && order.startsWith("GPA")) {
                    ErrorServices.save("GooglePayment", payment.toString());
                    ExtendedPreferences.set("LAST_GOOGLE_PAYMENT_DATA", "");
                }
            } catch (Exception e) {
                // If the stored text fails to parse or a put fails, the order, sku and the JSON
                // built so far are logged, and the purchase is still reported as OK below.
                ErrorServices.save(e, purchase.getOrderId() + ":" + sku + ":" + payment.toString());
            }
            setResult(Activity.RESULT_OK);
            TrackUtils.onAction("Billing", "GooglePurchase", "v", payment.toString());
        } else {
            // A failed consume is tracked with its debug message and gives RESULT_CANCELED, which
            // starts no sync.
            TrackUtils.onActionSpecial("GoogleBilling", "PurchaseConsumeError", "Msg", billingResult.getDebugMessage());
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void setResult(int resultCode) {
        // Only RESULT_OK has an effect: it starts DataSynchService with the database context.
        if(resultCode==Activity.RESULT_OK)
            DataSynchService.start(DBTools.getContext());
    }

    public void launchBillingFlow(Activity context, String sku) {
        try {

            // Null when the sku was never loaded, for example before the connection finished; the
            // builder or launch call then throws into the catch below.
            SkuDetails skuDetails = mSkuDetailsMap.get(sku);

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(AccountUtils.getUserGUID())
                    .build();

            // The response code is read and discarded; the outcome arrives later through
            // onPurchasesUpdated.
            billingClient.launchBillingFlow(context, flowParams).getResponseCode();
        } catch (Exception ce) {
            ce.printStackTrace();
        }

    }

    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.addAll(Arrays.asList(COIN_RUB));
        skuList.addAll(Arrays.asList(COIN_USD));
        skuList.addAll(Arrays.asList(COIN_EUR));
        // All twelve coin ids are asked for as INAPP products in a single query.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            // Process the result.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for(SkuDetails details: skuDetailsList){
                    // A repeated sku id overwrites its earlier entry, so each sku keeps the latest
                    // details.
                    mSkuDetailsMap.put(details.getSku(), details);
                }
            }
        });
    }

    /**
     * Empties both caches only; the billing client and the connected flag are left unchanged.
     */
    public void dispose(){
        mSkuDetailsMap.clear();
        purchaseMap.clear();
    }

    public boolean isStatusOk(){
        // Reflects the latest connection callback, not whether the sku details have loaded.
        return billingClientConnected;
    }
}
