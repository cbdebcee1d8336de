package com.raltevik.monetization.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the verified purchases the user owns, in the store's order,
 * and the details of the products asked about that the store knows.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * LinkedHashMap keeps insertion order, so getAllPurchases lists purchases in the order they
     * were added.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * Returns a new list, so changing it leaves the inventory untouched.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // Keyed by SKU: adding a second entry for the same SKU replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
