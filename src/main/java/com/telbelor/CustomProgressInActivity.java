/*
 * Shows the loading spinner inside an activity by replacing that activity's whole content view
 * with progress_loading. show and hide then only toggle the bar's visibility. The bar is static,
 * so creating a second instance points every instance at the newest layout.
 */
package com.telbelor;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.zalsaren.detunitimelessvoyage.R;

public class CustomProgressInActivity implements IProgress {

    private static final String TAG = "CustomProgressInActivity";

    private Activity activity = null;
    private static ProgressBar progressBar;
    private String sName = "";

    public CustomProgressInActivity(Activity activity, String name) {
        Log.d(TAG, "CustomProgressInActivity name = " + name);
        this.activity = activity;
        sName = name;

        // Discards whatever content the activity had before; the activity must be restored by
        // setting its content again.
        activity.setContentView(R.layout.progress_loading);
        progressBar = activity.findViewById(R.id.progressBar);

        if (progressBar != null) {

            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }
    }

    public void show() {
        Log.d(TAG, "show sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        Log.d(TAG, "hide sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
