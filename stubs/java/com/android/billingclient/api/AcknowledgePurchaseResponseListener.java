/*
 * Stand-in for the Play Billing library, which can't be had here: hears how an acknowledgement ended.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
