/*
 * Stand-in for the Play Billing library and the store behind it, which can't be had here. The
 * store answers unpaid: the connection finishes OK asynchronously, it holds no purchase, and a
 * billing flow ends with the user leaving it without paying. Its catalog is
 * stubs/resources/billing-catalog.properties. Only a test's own call to recordPurchase records a
 * purchase; nothing else in the program sets one.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.WeakHashMap;

public final class BillingClient {

    private static final String TAG = "BillingStandIn";

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The purchases the store holds, for each installed app (its application context). */
    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();
    private static final List<BillingClient> CONNECTED = new ArrayList<>();

    private final Context app;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.app = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in the library this call turns on support for pending
         * purchases, and build() throws if it was not made.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set, unlike the library, whose build() throws
         * IllegalArgumentException in that case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static synchronized List<Purchase> owned(Context app) {
        List<Purchase> purchases = OWNED.get(app);
        if (purchases == null) {
            purchases = new ArrayList<>();
            OWNED.put(app, purchases);
        }
        return purchases;
    }

    /**
     * For tests only: the user paid for sku in the store. The purchase is held for the app and
     * delivered to its connected clients, as the store does when a payment completes.
     */
    public static void recordPurchase(Context context, String sku) {
        Context app = context.getApplicationContext();
        final Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), app.getPackageName(), sku,
                System.currentTimeMillis(), UUID.randomUUID().toString());
        owned(app).add(purchase);
        for (final BillingClient client : new ArrayList<>(CONNECTED)) {
            if (client.app == app) {
                client.main.post(new Runnable() {
                    public void run() {
                        client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
                    }
                });
            }
        }
    }

    /**
     * This stub never calls onBillingServiceDisconnected, while the library calls it when the
     * connection to the store is lost.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            CONNECTED.add(this);
        }
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            CONNECTED.remove(this);
        }
    }

    /**
     * skuType is ignored here, so every held purchase comes back, while the library returns only
     * purchases of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned(app)));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        Properties catalog = new Properties();
        // Prices come from a catalog resource rather than the store: each sku maps to its price in
        // micros and a currency code, such as 4990000 USD for 4.99, and a sku without an entry is
        // left out of the list.
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            Log.e(TAG, "catalog: " + e);
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String entry = catalog.getProperty(sku);
            if (entry != null) {
                String[] priceAndCurrency = entry.trim().split("\\s+");
                details.add(new SkuDetails(sku, Long.parseLong(priceAndCurrency[0]), priceAndCurrency[1]));
            }
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The store's sheet opens and the user leaves it without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + (params.skuDetails == null ? null : params.skuDetails.getSku()));
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final boolean consumed;
        synchronized (BillingClient.class) {
            Purchase purchase = find(params.purchaseToken);
            consumed = purchase != null && owned(app).remove(purchase);
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = find(params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
        }
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken + (purchase == null ? " not owned" : " acknowledged"));
        main.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    private Purchase find(String purchaseToken) {
        for (Purchase purchase : owned(app)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
