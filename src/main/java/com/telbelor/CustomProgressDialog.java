/*
 * Shows a loading spinner in a dialog laid out from progress_loading, with the bar centered on the
 * dialog window once it gains focus. The dialog cannot be cancelled by the user. The window and
 * decor view are captured in onStart, and onWindowFocusChanged relies on them. The bar, the
 * window, the decor view and the last created instance are static, so they are shared by every
 * instance and overwritten by whichever dialog was created or started last.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.zalsaren.detunitimelessvoyage.R;

/**
 * Loading dialog whose show and hide show and hide its window together with the progress bar.
 */
public class CustomProgressDialog extends ProgressDialog implements IProgress {

    private static final String TAG = "CustomProgressDialog";

    /**
     * Static and therefore shared by every dialog: a later onCreate or onStart replaces these, and
     * calls on an older dialog then act on the newer dialog's bar.
     */
    private static CustomProgressDialog _instance    = null;
    private static Window currentWindow;
    private static View mDecorView;
    private static ProgressBar progressBar;

    private Activity sActivity;
    private String sName = "";

    public CustomProgressDialog(Context context, String name, Activity activity) {
        super(context);
        sActivity = activity;
        Log.d(TAG, "CustomProgressDialog name = " + name);
        sName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate sName = " + sName);
        super.onCreate(savedInstanceState);

        _instance = this;

        setContentView(R.layout.progress_loading);

        // The bar is null if the layout has no view with this id, and every later use checks for
        // that.
        progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }

        // Back presses and outside touches do not dismiss the dialog; only hide or dismiss calls
        // close it.
        setCancelable(false);
        Log.d(TAG, "onCreate end");

    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart sName = " + sName);
        currentWindow = getWindow();
        // Must be set before onWindowFocusChanged reads it, which the lifecycle ensures because a
        // window is started before it gains focus.
        mDecorView = currentWindow.getDecorView();
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged sName = " + sName + "; hasFocus = " + hasFocus);
        if (hasFocus) {

            Log.d(TAG, "onWindowFocusChanged mDecorView.getWidth() = " + mDecorView.getWidth() + " mDecorView.getHeight() = " + mDecorView.getHeight());
            if (progressBar != null) {
                // The offset centers the bar using integer division. A decor width of 1080 and a
                // bar width of 100 give (1080 - 100) / 2 = 490.
                progressBar.setTranslationX((mDecorView.getWidth() - progressBar.getWidth()) / 2);
                progressBar.setTranslationY((mDecorView.getHeight() - progressBar.getHeight()) / 2);
            }
        }
    }

    public void setVisible() {
        Log.d(TAG, "setVisible sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setInVisible() {
        Log.d(TAG, "setInVisible sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the dialog window first, which creates it on the first call, then the bar.
     */
    public void show() {
        Log.d(TAG, "show sName = " + sName);
        super.show();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        Log.d(TAG, "hide sName = " + sName);
        // The bar is hidden before the window, so a later show starts with a hidden bar until show
        // makes it visible again.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        super.hide();
    }
}
