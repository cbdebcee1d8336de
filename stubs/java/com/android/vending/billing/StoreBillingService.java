/*
 * Stand-in for the store app's in-app billing service (API version 3), which cannot be had here.
 * It answers unpaid: billing is supported, but it knows no products and owns nothing until a
 * test's own call (addProduct, own) says otherwise, and every purchase flow ends cancelled unless
 * a test's own sell call allowed that product; the purchase is then signed (SHA1withRSA) with the
 * private key that test made. The purchase screen is a broadcast (ACTION_PURCHASE) that whoever
 * installs the store answers with finishPurchase (com.android.vending.billing.BillingStore under
 * Robolectric).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    /** Action of the broadcast that stands for the store's purchase screen. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    // sku -> product details JSON
    private final Map<String, String> mProducts = new LinkedHashMap<>();
    // sku -> key that signs its next sale
    private final Map<String, PrivateKey> mForSale = new HashMap<>();
    // purchase token -> {sku, purchase JSON, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private int mFlows;
    private int mOrders;

    public StoreBillingService(Context context) {
        mContext = context;
    }

    /** A test's call: the store knows this product, e.g. {"productId":"gems","price":"$1.99",...}. */
    public synchronized void addProduct(String detailsJson) throws JSONException {
        mProducts.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
    }

    /** A test's call: the next purchase flow of this product ends paid, signed with the key. */
    public synchronized void sell(String sku, PrivateKey key) {
        mForSale.put(sku, key);
    }

    /** A test's call: the user owns this product, bought earlier, signed with the key. */
    public synchronized void own(String sku, PrivateKey key) {
        record(sku, "", key);
    }

    /** The purchase screen closing: the result data for the app, cancelled unless sell allowed it. */
    public synchronized Intent finishPurchase(Intent screen) {
        String sku = screen.getStringExtra("sku");
        PrivateKey key = mForSale.remove(sku);
        if (key == null) {
            return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        String[] purchase = record(sku, screen.getStringExtra("developerPayload"), key);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[1])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
    }

    private String[] record(String sku, String payload, PrivateKey key) {
        mOrders++;
        String token = "token." + mOrders;
        try {
            String json = new JSONObject()
                    .put("orderId", "order." + mOrders)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payload)
                    .put("purchaseToken", token)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String[] purchase = {sku, json, Base64.getEncoder().encodeToString(signer.sign())};
            mOwned.put(token, purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : mOwned.values()) {
            if (purchase[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(mContext, ++mFlows, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Type and continuation token are ignored. Every owned product comes back in one answer
        // with no INAPP_CONTINUATION_TOKEN, unlike the store, which lists only purchases of the
        // asked type and may split them across calls.
        for (String[] purchase : mOwned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
