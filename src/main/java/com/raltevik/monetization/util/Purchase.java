/*
 * Holds one store purchase record: the constructor parses the JSON once for the product id and
 * token and keeps the raw text and signature unchanged for callers.
 */
package com.raltevik.monetization.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returned it: the purchase JSON exactly as signed, and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // getString throws JSONException when productId is absent, so no Purchase exists without a
        // product id; optString gives an empty token instead.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
