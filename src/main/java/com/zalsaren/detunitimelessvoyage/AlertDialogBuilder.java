/*
 * Static helpers that show a one-button alert, with a negative button for failures and a positive
 * button for success. Each operation method builds and shows the dialog directly, so it must run
 * on the UI thread. Each show method posts the matching operation call through runOnUiThread, so
 * it can be called from any thread. Handler variants dismiss the dialog and then pass an int to
 * the handler, which is -1 when none is given.
 */
package com.zalsaren.detunitimelessvoyage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class AlertDialogBuilder {
    private static final String TAG = "NE-ADB";

    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(sMsg);
        dlg.setTitle(sTitle);
        // The button only dismisses; no callback follows.
        dlg.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.create().show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });

    }

    /**
     * Receives the nParam that was given when the dialog was shown.
     */
    public interface IClickHandler {
        void execute(int nParam);
    }

    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg,
                                             String sButtonTitle, final IClickHandler fnHandler) {
        // Passes -1 as the parameter the handler will receive.
        operationFailedDialog(activity, sTitle, sMsg, sButtonTitle, fnHandler, -1);
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg,
                                        final String sButtonTitle, final IClickHandler fnHandler) {
        // Also forwards -1 as the handler parameter.
        showFailedDialog(activity, sTitle, sMsg, sButtonTitle, fnHandler, -1);
    }

    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg,
                                             String sButtonTitle, final IClickHandler fnHandler,
                                             final int nParam) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(sMsg);
        dlg.setTitle(sTitle);
        dlg.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs after dismissal; fnHandler is called without a null check, so it must be
                // non-null.
                fnHandler.execute(nParam);
            }
        });
        dlg.create().show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg,
                                        final String sButtonTitle, final IClickHandler fnHandler,
                                        final int nParam) {
        // Logs title and message on the calling thread, before the dialog is posted.
        Log.d(TAG, "showFailedDialog::sTitle = '" + sTitle + "'; sMsg = '" + sMsg + "'");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle, fnHandler, nParam);
            }
        });
    }

    public static void operationSuccessDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(sMsg);
        dlg.setTitle(sTitle);
        // Success dialogs use a positive button that only dismisses.
        dlg.setPositiveButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.create().show();
    }

    public static void showSuccessDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {
        // Posting to the UI thread lets background callers show the success dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showSuccessDialog::runOnUiThread");
                operationSuccessDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }
}
