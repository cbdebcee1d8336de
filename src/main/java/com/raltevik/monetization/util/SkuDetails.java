package com.raltevik.monetization.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the store's JSON. The price is the store's formatted text (with the
 * currency sign); the amount is in micros (1990000 for 1.99), as text.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceAmountMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    /**
     * Only productId is required, and its absence throws JSONException; every other missing field
     * becomes an empty string.
     */
    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        // Kept as text; callers convert it, so 1990000 divided by 1,000,000 gives 1.99.
        mPriceAmountMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
