/*
 * Stand-in for the Play Billing library, which can't be had here: hears the purchases that a billing flow or the store delivers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
