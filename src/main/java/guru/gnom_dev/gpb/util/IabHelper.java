package guru.gnom_dev.gpb.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Play billing v3 helper (the store's billing service is not on this machine),
 * answering as a store where nothing is owned: setup succeeds, the inventory query returns an
 * empty inventory, a purchase flow ends without a purchase (user cancelled) and nothing can be
 * consumed. The paid state comes only from a real purchase, which never happens here.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    protected Context mContext;
    protected String mSignatureBase64;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Result of a billing operation: a response code (0 is success) and a message.
     */
    public static class IabResult {
        int mResponse;
        String mMessage;

        public IabResult(int response, String message) {
            mResponse = response;
            mMessage = message == null ? "" : message + " (response: " + response + ")";
        }

        public int getResponse() {
            return mResponse;
        }

        public String getMessage() {
            return mMessage;
        }

        public boolean isSuccess() {
            return mResponse == BILLING_RESPONSE_RESULT_OK;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        @Override
        public String toString() {
            return "IabResult: " + getMessage();
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mContext = null;
    }

    private void checkNotDisposed() {
        if (mDisposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        if (listener != null)
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
    }

    /**
     * Takes the result of a purchase flow this helper started (matching request code). Returns
     * false for any other result, so the activity handles it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        if (listener != null)
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        if (listener != null)
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }
}
