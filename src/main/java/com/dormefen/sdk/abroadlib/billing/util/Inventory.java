package com.dormefen.sdk.abroadlib.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases found by {@link IabHelper#queryInventoryAsync}, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The owned purchase of the given sku, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
