/*
 * Launch activity that covers the screen with a splash dialog and a loading indicator while the
 * app starts, then checks read and write storage permissions and requests them if needed. The
 * permission result is stored in bPermissionGranted, either by onStart directly or later by
 * onRequestPermissionsResult. onStop hides the splash and loader and copies the inverse of that
 * flag into bFolding. The _handle* methods take NotificationCenter notifications: the cold-start
 * handler sets bFirstStarted and the warm-start handler reads it together with bFolding. Static
 * fields expose the instance, splash and loader to other classes, so onCreate must run before
 * splashHide is called.
 */
package com.telbelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalsaren.detunitimelessvoyage.R;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends Activity implements AlertDialogBuilder.IClickHandler {
    /**
     * Assigned in onCreate and used as the context for the permission checks and the Progressor.
     */
    public static StartActivity sStartActivity = null;
    private static final String TAG = "StartActivity";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;

    /**
     * Both SKU lists are fixed-size lists from Arrays.asList; the consumable list is empty and the
     * non-consumable list has one entry.
     */
    private static List<String> _consumable_skus = Arrays.asList(new String[0]);
    private static List<String> _nonconsumable_skus = Arrays.asList(new String[]{"ceunlock"});

    /**
     * Becomes true only once both storage permissions are granted, either in the onStart check or
     * in the permission result callback.
     */
    private boolean bPermissionGranted = false;
    /**
     * Stays 0 until onStart runs, so a cold start handled earlier sees a value below M and takes
     * the same path as an old device.
     */
    private int sdkInt = 0;
    private boolean bFirstStarted = false;
    /**
     * Set in onStop to the inverse of bPermissionGranted; for example, a denied request followed
     * by a stop leaves it true for _handleWarmStart.
     */
    private boolean bFolding = false;

    private static Progressor progressor = null;
    private static Dialog m_Splash = null;

    /**
     * Volatile so that the write in onDestroy is visible to other threads that read it.
     */
    private volatile boolean _bDestroyed = false;

    static {
        // Runs once when the class is initialised, so the native library is loaded before
        // onCreate.
        System.loadLibrary("bfgCrypto");
    }

    /**
     * Needs onCreate to have assigned m_Splash first.
     */
    public static void splashHide(){
        m_Splash.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sStartActivity = this;


        // The translucent full-screen theme with no title lets main_layout cover the whole screen
        // as a splash.
        m_Splash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        m_Splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Splash.setContentView(R.layout.main_layout);
		// onCreate already runs on the UI thread, so runOnUiThread runs this show at once, not
		// later.
		runOnUiThread(new Runnable() {
			public void run() {
		        m_Splash.show();
			}
		});

        Log.d(TAG, "onCreate");
        try {
            // If construction fails, the error is only logged and progressor stays null, which is
            // why onStop checks it before use.
            progressor = new Progressor(sStartActivity, "StartActivity", 0);
            progressor.showLoading();
        } catch (Exception e) {
            String error = e.getMessage() == null ? "onCreate failed!" : e.getMessage();
            Log.e("NE", TAG + " - onCreate:" + error);
        }
    }


	public void handlePushNotificationPayload(NotificationCenter.Notification notification)
	{
        Bundle dataBundle = (Bundle) notification.getInfo();
	}
	
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        try {
            super.onStart();

            sdkInt = android.os.Build.VERSION.SDK_INT;

            String packageName = getPackageName();
            Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);
            // Runtime permissions exist only from API 23; below that the flag is not set here, so
            // _handleColdStart also tests sdkInt.
            if (sdkInt >= Build.VERSION_CODES.M) {
                // Both permissions must already be granted; if either is missing, both are
                // requested together and the answer arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(sStartActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(sStartActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                            bPermissionGranted = true;
                        } else {
                            Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                            // Permission has not been granted. Therefore, prompt the user to grant permission.
                            ActivityCompat.requestPermissions(sStartActivity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
            }

        } catch (Exception e) {
            String error = e.getMessage() == null ? "onStart failed!" : e.getMessage();
            Log.e("NE", TAG + " - onStart:" + error);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        try {
            super.onResume();
        } catch (Exception e) {
            String error = e.getMessage() == null ? "onResume failed!" : e.getMessage();
            Log.e("NE", TAG + " - onResume:" + error);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();

        } catch (Exception e) {
            final String error = e.getMessage() == null ? "onPause failed!" : e.getMessage();
            Log.e("NE", TAG + " - onPause:" + error);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            Log.d(TAG, "On destroy - Remove observers");

        } catch (Exception e) {
            final String error = e.getMessage() == null ? "onDestroy failed!" : e.getMessage();
            Log.e("NE", TAG + " - onDestroy:" + error);
        }
        try {
            Log.d(TAG, "onDestroy - Destroy Activity");
            // Set before super.onDestroy so the flag is already true while teardown runs.
            _bDestroyed = true;
            super.onDestroy();

        } catch (Exception e) {
            final String error = e.getMessage() != null ? e.getMessage() : "onDestroy failed!";
            Log.e("NE", TAG + " - onDestroy:" + error);

        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        try {
            bFolding = !bPermissionGranted;
            if (progressor != null)  progressor.hideLoading();
            // The splash is dismissed on every stop, together with the loader above.
            splashHide();

            super.onStop();

        } catch (Exception e) {
            String error = e.getMessage() == null ? "onStop failed!" : e.getMessage();
            Log.e("NE", TAG + " - onStop:" + error);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        try {
            super.onNewIntent(intent);
            // Only when an NeActivity instance exists, it is brought forward with
            // REORDER_TO_FRONT, which reuses the existing one instead of creating a new one.
            if (NeActivity.getInstance() != null) {
                Intent neIntent = new Intent(this, NeActivity.class);
                neIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityIfNeeded(neIntent, 0);
            }

        } catch (Exception e) {
            String error = e.getMessage() == null ? "onNewIntent failed!" : e.getMessage();
            Log.e("NE", TAG + " - onNewIntent: " + error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                 Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0) {
                     Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                     // With two permissions requested, the first and last entries are the read and
                     // write results; for example, {GRANTED, DENIED} leaves bPermissionGranted
                     // false.
                     if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                             && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                         bPermissionGranted = true;
                     }
                     else
                     {
                         Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");
                         shouldShowRequestPermissionRationale(permissions[0]);
                     }
                 }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void execute(int reason) {
        Log.d(TAG, "execute: reason = " + reason);
        switch (reason) {
            case 0:
                 // open this app's settings page
                 Intent i = new Intent();
                 i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                 // A package URI naming this app makes the settings screen open this app's own
                 // details page.
                 i.setData(Uri.fromParts("package", getPackageName(), null));
                 startActivity(i);
                 break;
        }
    }


    @SuppressWarnings("unused")
    public void _handleColdStart(NotificationCenter.Notification notification) {
        Log.i(TAG, "_handleColdStart");
        try {
            // True when permission was granted or sdkInt is below M, which includes the initial 0
            // before onStart has run.
            if (bPermissionGranted || sdkInt < Build.VERSION_CODES.M) {

                final Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        return;
                    }
                };
                r.run();
            }

            // Set whether or not the branch ran, so a later warm start can tell that a cold start
            // has happened.
            bFirstStarted = true;

        } catch (Exception e) {
            String error = e.getMessage() == null ? "_handleColdStart failed!" : e.getMessage();
            Log.e("NE", TAG + " - _handleColdStart:" + error);
        }
    }


    @SuppressWarnings("unused")
    public void _handleWarmStart(NotificationCenter.Notification notification) {
        Log.i(TAG, "_handleWarmStart bFirstStarted = "+ bFirstStarted + "; bPermissionGranted = "+ bPermissionGranted +
                                 "; sdkInt = "+ sdkInt + "; bFolding = "+ bFolding );
        try {
            // Requires both a prior cold start and a stop that happened while permission was not
            // granted.
            if (bFolding && bFirstStarted)
            { if (bPermissionGranted)
                 {
                 }
              else {
                 }
            }

        } catch (Exception e) {
            String error = e.getMessage() == null ? "_handleWarmStart failed!" : e.getMessage();
            Log.e("NE", TAG + " - _handleWarmStart:" + error);
        }
    }


    @SuppressWarnings("unused")
    public void _handleMainMenu(NotificationCenter.Notification notification) {
        Log.d(TAG, "_handleMainMenu");
        // Navigation is left entirely to Callback.goToMainMenu.
        Callback.goToMainMenu();
    }

    @SuppressWarnings("unused")
    public void _handleBrandingComplete(NotificationCenter.Notification notification) {
        Log.d(TAG, "_handleBrandingComplete");
    }

    @Override
    public boolean isChangingConfigurations() {
        // From HONEYCOMB on, the framework answer is used; on older versions any non-zero change
        // mask counts as a configuration change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.isChangingConfigurations();
        } else {
            return getChangingConfigurations() != 0;
        }
    }

}
