/*
 * Stand-in for the Play Billing library, which can't be had here: a product of the store's catalog (stubs/resources/billing-catalog.properties).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * Formats the price with the default locale, whereas the library returns the price text as the
     * store formatted it.
     */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        return format.format(priceAmountMicros / 1e6);
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", sku).put("type", BillingClient.SkuType.INAPP)
                    .put("price", getPrice()).put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", priceCurrencyCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
