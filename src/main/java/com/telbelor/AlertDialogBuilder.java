/*
 * Provides static helpers that build and show single-button alert dialogs for failure and success
 * messages. The operation* methods build and show the dialog at once, so they must run on the UI
 * thread. The show* methods can be called from any thread: they hand that work to the UI thread of
 * the NeActivity singleton. The click-handler overloads let the caller react when the failure
 * dialog's button is pressed, and they pass back a reason id chosen when the dialog was built.
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class AlertDialogBuilder {

    private static final String TAG = "AlertDialogBuilder";

    /**
     * Failure dialogs use the negative button slot, and pressing it only dismisses the dialog.
     */
    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog operationFailedDialog = builder.create();
        operationFailedDialog.show();
    }

    /**
     * Same as the failure dialog, except that the button sits in the positive slot.
     */
    public static void operationSuccessDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setPositiveButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog operationSuccessDialog = builder.create();
        operationSuccessDialog.show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {

        // runOnUiThread runs the body at once when the caller is already on the UI thread and
        // queues it otherwise, so callers on a worker thread return before the dialog appears.
        NeActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    public static void showSuccessDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {

        NeActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showSuccessDialog::runOnUiThread");
                operationSuccessDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    /**
     * Callback for the failure dialog's button: idReason is the value given when the dialog was
     * built, or -1 from the overloads that take none.
     */
    public interface IClickHandler {
        void execute(int idReason);
    }

    public static void operationFailedDialog(final Activity activity, String sTitle, String sMsg, String sButtonTitle, final IClickHandler clickHandler) {
        // Without an explicit reason the handler receives -1.
        operationFailedDialog ( activity,  sTitle,  sMsg,  sButtonTitle,  clickHandler, -1);
    }

    public static void operationFailedDialog(final Activity activity, String sTitle, String sMsg, String sButtonTitle, final IClickHandler clickHandler, int idReason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before the handler runs, so a handler that opens a new
                // dialog does not stack it on this one; clickHandler must be non-null or the click
                // throws.
                dialog.dismiss();
                clickHandler.execute(idReason);
            }
        });
        AlertDialog operationFailedDialog = builder.create();
        operationFailedDialog.show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle, final IClickHandler clickHandler) {
        showFailedDialog(activity, sTitle, sMsg, sButtonTitle, clickHandler, -1);
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle, final IClickHandler clickHandler, int idReason) {

        // Logged on the caller's thread, before the work is handed to the UI thread.
        Log.d(TAG, "showFailedDialog::sTitle = '" + sTitle + "'; sMsg = '" + sMsg + "'");

        NeActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle, clickHandler, idReason);
            }
        });
    }
}
