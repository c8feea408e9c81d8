package guru.gnom_dev.gpb.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reported as owned, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * The owned purchase of the first SKU in the list that has one, or null.
     */
    public Purchase getFirstOfList(String[] skus) {
        for (String sku : skus) {
            Purchase purchase = mPurchaseMap.get(sku);
            if (purchase != null)
                return purchase;
        }
        return null;
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
