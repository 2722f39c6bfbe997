/*
 * Simulates purchases without a billing service. buy clears the bought flag and opens
 * DebugPurchaseActivity, passing it the product id. The two notification methods later set or
 * clear the flag that isBought reports. The single instance is created lazily on the first
 * getInstance call.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class DebugPurchase {

    private static final String TAG = "DebugPurchase";

    private static DebugPurchase _instance = null;
    /**
     * Bought state of the last purchase attempt: cleared by buy and by a failure notification, set
     * by a success notification.
     */
    private Boolean _isBought = false;

    public static DebugPurchase getInstance() {
        if (_instance == null) {
            _instance = new DebugPurchase();
        }
        return _instance;
    }
    private DebugPurchase()
    {

    }

    public static String DEBUG_NOTIFICATION_PURCHASE_SUCCEEDED = "Purchase product is succeeded";
    public static String DEBUG_NOTIFICATION_PURCHASE_FAILED = "Purchase product is failed";
    public static String DEBUG_NOTIFICATION_PURCHASE_COMPLETE = "Purchase product is completed";
    public static String BUY_PRODUCT = "Buy product";

    public Boolean isBought() {
        return _isBought;
    }

    public void buy(final Activity activity, final String sku)
    {
        Log.d(TAG, "buy sku = " + sku);
        _isBought = false;

        // A worker thread waits 100 ms and then starts the activity on the UI thread, so buy
        // returns at once.
        new Thread() {
            public void run() {
                try {
                    sleep(100);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "buy::runOnUiThread sku = " + sku);
                            Intent myIntent = new Intent(activity, DebugPurchaseActivity.class);
                            myIntent.putExtra(BUY_PRODUCT, sku);
                            activity.startActivity(myIntent);
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted wait skips starting the activity, leaving the flag false.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void onPurchaseProductSucceeded(NotificationCenter.Notification notification)
    {
        Log.d(TAG, "onPurchaseProductSucceeded");
        _isBought = true;
    }

    public void onPurchaseProductFailed(NotificationCenter.Notification notification)
    {
        Log.d(TAG, "onPurchaseProductFailed");
        _isBought = false;
    }

    public void restore(final String sProductId)
    {
    }
}
