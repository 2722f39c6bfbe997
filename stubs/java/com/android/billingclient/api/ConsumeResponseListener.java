/*
 * Stand-in for the Play Billing library, which can't be had here: hears how a consumption ended.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
