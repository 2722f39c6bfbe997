/*
 * Activity that stands in for a purchase screen. It reads the product id from the intent that
 * DebugPurchase.buy sends, and asks Yes or No in a dialog. The answer is kept in
 * bPurchaseSucceeded, which onStop reads. onPurchaseProductCompleted closes the activity on the UI
 * thread. Each lifecycle override wraps its superclass call in a try block that logs the exception
 * instead of rethrowing it.
 */
package com.telbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class DebugPurchaseActivity extends FragmentActivity {

    private static final String TAG = "DebugPurchaseActivity";

    /**
     * Static reference to the most recently created instance; onResume builds its dialog on it and
     * onPurchaseProductCompleted posts through it.
     */
    private static DebugPurchaseActivity _activity = null;

    private String sProductId = "";
    private Boolean bPurchaseSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        _activity = this;

        try {
            // getStringExtra returns null when the extra is absent, and the message then reads
            // "null".
            sProductId = getIntent().getStringExtra(DebugPurchase.BUY_PRODUCT);
            Log.d(TAG, "onCreate sProductId = " + sProductId);
        } catch (Exception e) {
            Log.e(TAG, " - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStart() {

        Log.d(TAG, "onStart");

        try {
            super.onStart();
        } catch (Exception e) {
            Log.e(TAG, " - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onResume() {

        Log.d(TAG, "onResume");

        try {

            super.onResume();

            Log.d(TAG, "onResume sProductId = " + sProductId);
            // The dialog is built in onResume, so it appears again every time the activity returns
            // to the foreground.
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setMessage("Do you buy \"" + sProductId + "\"?");
            builder.setTitle("Debug purchase");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Yes and No only record the answer and close the dialog; the activity itself
                    // stays open.
                    bPurchaseSucceeded = true;
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    bPurchaseSucceeded = false;
                }
            });

            AlertDialog buySucceedDialog = builder.create();
            buySucceedDialog.show();

        } catch (Exception e) {

            Log.e(TAG, " - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause");

        try {
            super.onPause();

        } catch (Exception e) {
            Log.e(TAG, " - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy");

        try {

            Log.d(TAG, "On destroy - Destroy Activity");
            super.onDestroy();

        } catch (Exception e) {
            Log.e(TAG, " - onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStop() {

        Log.d(TAG, "onStop");

        try {

            if (bPurchaseSucceeded) {

            }

            super.onStop();
        } catch (Exception e) {
            Log.e(TAG, " - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
        }
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed");

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);

        if (hasFocus) {

            Log.d(TAG, "onWindowFocusChanged");
        }
    };

    public void onPurchaseProductCompleted(NotificationCenter.Notification notification)
    {
                Log.d(TAG, "onPurchaseProductCompleted");
                // The notification's info is cast to String, so any other type throws
                // ClassCastException here, before finish is reached.
                String sku = (String)notification.getInfo();
                Log.d(TAG, "onPurchaseProductCompleted sku = " + sku);
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // The finish runs on the UI thread and closes the instance this method was called
                // on, which may differ from the one held in _activity.
                DebugPurchaseActivity.this.finish();
            } });
    }
}
