/*
 * Wraps one activity's loading indicator and its download spinner dialog for the expansion file,
 * and routes each show, hide or text change onto the UI thread. bLoadingShown mirrors the
 * indicator and is what isDialogShow reports.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The loading indicator (kind 0: a CustomProgressDialog, otherwise a CustomProgressInActivity)
 * and the expansion file download dialog of one activity. Every change runs on the UI thread.
 */
public class Progressor {

    private static final String TAG = "Progressor";

    private final Activity activity;
    private final String sName;
    private final IProgress loading;
    private final ProgressDialog obbProgress;
    /**
     * Volatile so a value written on the UI thread is seen by whichever thread calls isDialogShow.
     * It changes only when a queued runnable runs, so right after showLoading is called from
     * another thread it may still read false.
     */
    private volatile boolean bLoadingShown = false;

    public Progressor(Activity activity, String name, int kind) {
        this.activity = activity;
        sName = name;
        if (kind == 0) {
            loading = new CustomProgressDialog(activity, name, activity);
        } else {
            loading = new CustomProgressInActivity(activity, name);
        }
        obbProgress = new ProgressDialog(activity);
        obbProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so neither the back key nor a touch outside closes the download dialog;
        // in this class only obbProgressHide dismisses it.
        obbProgress.setCancelable(false);
    }

    /**
     * Shared by showLoading and showLoadingAsync, so both paths set the flag before the indicator
     * is shown.
     */
    private final Runnable showRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "showLoading sName = " + sName);
            bLoadingShown = true;
            loading.show();
        }
    };

    public void showLoading() {
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it.
        activity.runOnUiThread(showRunnable);
    }

    /**
     * Always queued on the main looper, even when called on the UI thread.
     */
    public void showLoadingAsync() {
        new Handler(Looper.getMainLooper()).post(showRunnable);
    }

    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "hideLoading sName = " + sName);
                bLoadingShown = false;
                loading.hide();
            }
        });
    }

    public boolean isDialogShow() {
        return bLoadingShown;
    }

    public void setObbProgressTitle() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                obbProgress.setTitle("Downloading game resources");
            }
        });
    }

    public void obbProgressShow() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                obbProgress.show();
            }
        });
    }

    public void setObbProgress(final String sMsg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                obbProgress.setMessage(sMsg);
            }
        });
    }

    public void obbProgressHide() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                obbProgress.dismiss();
            }
        });
    }
}
