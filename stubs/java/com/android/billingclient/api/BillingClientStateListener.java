/*
 * Stand-in for the Play Billing library, which can't be had here: hears whether the store connection was set up or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
