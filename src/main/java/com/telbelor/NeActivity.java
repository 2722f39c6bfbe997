/*
 * Hosts a native game inside an Android NativeActivity and exposes static entry points that
 * forward to helper objects, an expansion-file downloader, purchase handling and analytics SDKs.
 * onCreate builds the splash dialog, screen manager, ExternalTools, PlacementController and
 * Progressor and keeps them in static fields together with the activity itself. It then shows
 * either a loading overlay or an expansion-file progress display, depending on the size of the
 * file on disk. onStart counts sessions, starts the analytics SDKs once consent is given (polling
 * each second until then) and checks storage permissions, whose outcome passes through
 * onRequestPermissionsResult, the dialog callback execute and a flag that onResume consumes.
 * startObbDownload creates the downloader stub that onResume or startObbDownload connects and
 * onStop disconnects, and the downloader callbacks report state and progress to Callback and the
 * Progressor; most static methods need onCreate to have run first.
 */
package com.telbelor;

import android.Manifest;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalsaren.detunitimelessvoyage.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Besides the NativeActivity lifecycle, this class receives downloader-service callbacks
 * (IDownloaderClient), placement open and close notices (IPlacementActivity) and button clicks
 * from dialogs built by AlertDialogBuilder (IClickHandler.execute).
 */
public class NeActivity extends android.app.NativeActivity implements IDownloaderClient, IPlacementActivity, AlertDialogBuilder.IClickHandler {
    private static final String TAG = "NeActivity";  
    /**
     * Key handed to AppsFlyerLib.init in onCreate; tracking itself does not begin until initSDK
     * calls start.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Assigned as the first step of onCreate and read by nearly every static method, so those
     * methods require that onCreate has already run in this process.
     */
    private static NeActivity sNeActivity; 
    private static NotObbReader obbReader;    
    /**
     * Minimum byte length obbExists accepts for the expansion file; a partly written file of
     * 200,000,000 bytes counts as missing, while one of 250,000,000 bytes or more counts as
     * present.
     */
    private static final long OBB_SIZE = 250000000;  

    private FirebaseAnalytics mFirebaseAnalytics;
    private String sAndroidID;   
    /**
     * The four static helpers below, with the splash dialog, are created once in onCreate and
     * shared with the static entry points; showLoading, hideLoading, isDialogShow, isTablet,
     * getParadigm and getOrientation check for null, while the tools wrappers call through
     * directly.
     */
    private static Progressor progressor = null;
    private static PlacementController placementController = null;
    private static ExternalTools tools = null;
    private static AppScreenManager appScreenManager = null;
    private static Dialog m_Splash = null;

    /**
     * Set true once both storage permissions are known to be held, either in onStart,
     * onRequestPermissionsResult or execute.
     */
    private boolean bPermissionGranted = false;
    /**
     * Guards initSDK so the analytics SDKs start at most once per activity instance; the
     * attribution listener also reads it to decide whether it may log event 0 itself.
     */
    private boolean bSDKInit;

    private static final int BT_AMAZON = 0;    
    private static final int BT_GOOGLE = 1;

    private static final int BUILD_TYPE = 1;

    /**
     * Static lifecycle flags: isPaused tracks onResume/onPause, and isStarted tracks
     * onStart/onStop, which startObbDownload reads to decide whether to connect the downloader
     * stub straight away.
     */
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    /**
     * Captured at the end of a successful onCreate and returned by getStartTime.
     */
    public Date startTime;
    /**
     * Reset to false in onCreate and set true only when the storage permissions are confirmed, so
     * native code polling IsGameCanStart waits until then.
     */
    private static boolean bIsGameCanStart;

    /**
     * Proxy to the downloader service, built in onServiceConnected from the messenger the service
     * supplies.
     */
    private IDownloaderService mRemoteService;
    BroadcastReceiver screenReceiver;
    private boolean waitForWifiConfirmationShown = false;
    /**
     * True before the first onStart and again after each onStop; isStopped exposes it.
     */
    private boolean bStopped = true;

    public Progressor getProgressor() {
        return progressor;
    }
    public FirebaseAnalytics getAnalytics() {
        return mFirebaseAnalytics;
    }
    public String getAndroidID() {
        return sAndroidID;
    }
    public ExternalTools getExternalTools() {
        return tools;
    }

    public boolean getSDKInit() {
        return bSDKInit;
    }
   
    /**
     * Loaded and closed placement content bracket the loading overlay: loading shows it, closing
     * tells ExternalTools and then hides it.
     */
    @Override
    public void onPlacementContentLoaded() {
        Log.i(TAG, "onPlacementContentLoaded");
        showLoading();
    }

    @Override
    public void onPlacementContentClosed() {
        Log.i(TAG, "onPlacementContentClosed");
        tools.onPlacementContentClosed();
        hideLoading();
    }

    public boolean isStopped() {
        return bStopped;
    }
    
    /**
     * A portrait orientation in the incoming configuration is rewritten to landscape before
     * NativeActivity sees it, matching the sensor-landscape lock requested in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "onConfigurationChanged");
        if (newConfig != null) 
        {
            Log.d(TAG, "onConfigurationChanged newConfig.orientation = " + newConfig.orientation);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dismisses the splash dialog built in onCreate, so it requires onCreate to have created
     * m_Splash.
     */
    public static void splashHide()
    {
        m_Splash.dismiss();
    }

    
    /**
     * The whole setup runs inside one try block: an exception stops the remaining steps, is logged
     * with its stack trace and leaves the activity running with only the helpers made so far.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        try {
            // Stored before anything else because the helpers below and every static method reach
            // the activity through this field.
            sNeActivity = this;

            m_Splash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            m_Splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Splash.setContentView(R.layout.main_layout);
            // Showing is posted to the UI thread queue, so the dialog appears after onCreate
            // returns rather than during it.
            runOnUiThread(new Runnable() {
                public void run() {
                    m_Splash.show();
                }
            });
            
            // Builds a multi-line diagnostic of the OS, device and app version that is only
            // written to the debug log.
            String versionInfo = "";
            versionInfo += "Debug-info:\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
            versionInfo += "\n\t android.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;
            versionInfo += "\n\t android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;
            versionInfo += "\n OS API Level: " + android.os.Build.VERSION.SDK;            
            versionInfo += "\n Device: " + android.os.Build.DEVICE;
            versionInfo += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";            
            versionInfo += "\n Manufacture: " + android.os.Build.MANUFACTURER;            
            versionInfo += "\n Hardware: " + android.os.Build.HARDWARE;
            versionInfo += "\n Display: " + android.os.Build.DISPLAY;            
            versionInfo += "\n Brand: " + android.os.Build.BRAND;
            // getBuildVersion works here because sNeActivity was assigned above; on a lookup
            // failure it contributes 0.
            versionInfo += "\n Build version: " + getBuildVersion();
            Log.d(TAG, versionInfo);

            currentWindow = getWindow();
            mDecorView = currentWindow.getDecorView();
            appScreenManager = new AppScreenManager(this);
            // Above API 20 the screen manager is told not to use the layout-hide-navigation flag
            // before run applies its flags.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                appScreenManager.setUiFlagLayoutHideNavigation(false);
            }            
            appScreenManager.run();
            
            // The immersive full screen system UI flags; the same state is reapplied by
            // appScreenManager.run() whenever the window regains focus.
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);           
            
            // Locks the activity to landscape that follows the sensor, so it may flip between the
            // two landscape sides but not go portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // ExternalTools must exist before the attribution listener or any static wrapper runs,
            // since both call it without a null check.
            tools = new ExternalTools(sNeActivity);
            placementController = new PlacementController(sNeActivity, "sNeActivity");
            progressor = new Progressor(sNeActivity, TAG, 0);
            // A full-size expansion file means assets can load, so the loading overlay is shown;
            // otherwise the download progress display is shown, which onDownloadProgress updates
            // and obbProgressHide closes when the download reaches state 5.
            if (obbExists())
            {
                showLoading();
            }
            else
            {
                progressor.setObbProgressTitle();
                progressor.obbProgressShow();
            }            

            mDecorView.setBackgroundColor(Color.TRANSPARENT);            

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            // Purchase service setup happens once here; onStart, onResume, onPause, onStop and
            // onDestroy then drive its start, resume, pause, stop and destroy calls.
            PurchaseController.getInstance().setupService(this);            

            // Summarises attribution into attrName: an af_status of Organic gives "Organic", any
            // other af_status gives, for example, "media_source:src1 campaign:c2"; with no
            // af_status key it stays empty. The result and an installData flag are committed
            // synchronously to MyPreferences, so initSDK can log event 0 later if the SDKs are not
            // running yet.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {                
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    
                    String attrName = "";
                    for (String attrKey : conversionData.keySet()) {
                        Log.d("AppsFlyer", "attribute: " + attrKey + " = " + conversionData.get(attrKey));
                        if (attrKey.compareTo("af_status") == 0) {
                            if (conversionData.get(attrKey).toString().compareTo("Organic") == 0)
                                attrName = "Organic";
                            else {
                                attrName += "media_source:";
                                attrName += conversionData.get("media_source");
                                attrName += " campaign:";
                                attrName += conversionData.get("campaign");
                            }
                        }
                    }

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();        
                    editor.putString("attrName", attrName);
                    editor.putBoolean("installData", true);
                    editor.commit();

                    // Logs event 0 here only when consent exists and initSDK has already run;
                    // otherwise initSDK does it from the stored installData flag.
                    if (Callback.IsGDPRAccept() && bSDKInit)
                    {
                        tools.logEvents(0);
                    }        
                }
                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.d("AppsFlyer", "error getting conversion data: " + errorMessage);
                }
                @Override
                public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
                }
                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("AppsFlyer", "error onAttributionFailure : " + errorMessage);
                }
            };
            
            // Only registers the key and listener; data is not collected until AppsFlyerLib.start
            // runs in initSDK.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
                        
            // The same device identifier becomes the AppsFlyer customer id here and the Firebase
            // user id in initSDK.
            sAndroidID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            AppsFlyerLib.getInstance().setCustomerUserId(sAndroidID);

            // Holds the game back until onStart or the permission callback confirms storage
            // access.
            bIsGameCanStart = false;

            startTime = Calendar.getInstance().getTime();
            Log.d(TAG, "onCreate - end");
        }
        catch(Exception ex) {
            // A message-less exception still yields a readable log line through this fallback
            // text.
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onCreate failed!";
            }
            Log.e(TAG, "NeActivity - onCreate:" + sMsg);
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, errors.toString());
        }
    }

    /**
     * Logs the SKU carried by a purchase-started notification; the info object is cast to String,
     * so any other type throws ClassCastException.
     */
    public void _handlePurchaseStarted(NotificationCenter.Notification notification) {
        Log.d(TAG, "_handlePurchaseStarted");
        String sku = (String) notification.getInfo();
        Log.d(TAG, "_handlePurchaseStarted sku = " + sku);        
    }

    @Override
    protected void onResume() {       
        Log.d(TAG, "onResume");        
        // Cleared before super.onResume so the flag is already false if anything below throws.
        isPaused = false;

        try {
            super.onResume();

            // Consumes the flag set by a granted permission result exactly once, so
            // Callback.acceptPermisionNextStep runs after the activity is brought back to the
            // front.
            if (bNeedCallNextStepPermission) {
                bNeedCallNextStepPermission = false;
                Callback.acceptPermisionNextStep();
            }

            PurchaseController.getInstance().resumeUsingService();

            // Shows the loading overlay again on each resume while the full expansion file is
            // present.
            if (obbExists())
            {
                showLoading();
            }

            // Reconnects a downloader stub created by startObbDownload, pairing with the
            // disconnect in onStop.
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub.connect(this);
            }
        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onResume failed!";
            }
            Log.e("NE", "NeActivity - onResume:" + sMsg);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");        
        // Set before super.onPause so the flag reads true even if the calls below throw.
        isPaused = true;
        try {
            super.onPause();
            PurchaseController.getInstance().pauseUsingService();
            if (mBillingAvailable) {
                PurchaseController.getInstance().pauseUsingService();
            }
        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onPause failed!";
            }
            Log.e("NE", "NeActivity - onPause:" + sMsg);
        }
    }

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;
    /**
     * Filled in by onStart; until then it is 0, so execute's reason 1 branch skips the permission
     * check entirely.
     */
    private int sdkInt = 0;
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");        
        
        try {
            super.onStart();

            String packageName = getPackageName();
            sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);

            // Runs once per activity instance: the stored session count goes up by one, and the
            // SDKs start now if consent was already given, or tryRunSDK polls each second until it
            // is.
            if (_firstRun) {
                int nCountSession = Callback.GetCountSession();
                ++nCountSession;
                Callback.SetCountSession(nCountSession);

                if (Callback.IsGDPRAccept()) {                 
                    sNeActivity.initSDK();
                 }
                else
                {
                    sNeActivity.tryRunSDK();                    
                }

                _firstRun = false;
            }

            // From API 23 storage permissions are granted at run time, so both must be checked and
            // requested together; earlier versions grant them at install, so the flags are set
            // directly.
            if (sdkInt >= Build.VERSION_CODES.M) {

                if ((ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) )
                {
                        Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                        bPermissionGranted = true;
                        bIsGameCanStart = true;
                }
                else
                {
                    Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                    // The result arrives asynchronously in onRequestPermissionsResult;
                    // bIsGameCanStart stays false until then.
                    ActivityCompat.requestPermissions(sNeActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                bPermissionGranted = true;            
                bIsGameCanStart = true;
            }

            PurchaseController.getInstance().startUsingService();

            // Marked started only after the checks above, so a failure earlier in the try block
            // leaves bStopped and isStarted unchanged.
            bStopped = false;
            isStarted = true;

            Log.d(TAG, "onStart IsPortIapPur:" + Callback.IsPortIapPur());

        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onStart failed!";
            }
            Log.e("NE", "NeActivity - onStart:" + sMsg);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Cleared before disconnecting so a download started after this point does not connect its
        // stub; onResume connects it later.
        isStarted = false;
        super.onStop();
        PurchaseController.getInstance().stopUsingService();

        try {
            // The disconnect is wrapped separately so a failure here still lets bStopped be set to
            // true.
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub.disconnect(this);
            }
        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onStop failed disconnect downloader";
            }
            Log.e("NE", "NeActivity - onStop:" + sMsg);
        }

        Log.d(TAG, "Stopped");
        bStopped = true;
    }  
  
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }
  
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        try {
            // super.onDestroy runs first; the purchase service is then torn down, with any
            // exception only logged.
            PurchaseController.getInstance().destroyUsingService();
            unregisterReceiver(screenReceiver);           
        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onDestroy failed!";
            }
            Log.e("NE", "NeActivity - onDestroy:" + sMsg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }
  
  
    public void onBackPressed() {
        super.onBackPressed();
    }
  
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "onNewIntent");
        try {
            super.onNewIntent(intent);
        } catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "onNewIntent failed!";
            }
            Log.e("NE", "NeActivity - onNewIntent: " + sMsg);
        }
    }

    /**
     * Every key event is logged; the menu key is consumed and returns true, so it never reaches
     * the native code.
     */
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent event:" + event.getKeyCode());

        // the menu key sends the app to the home screen
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            Log.d(TAG, "dispatchKeyEvent KeyEvent.KEYCODE_MENU");
            
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts the home screen in a new task, sending the game to the background without
            // finishing it.
            sNeActivity.startActivity(startMain);
            
            return true;
        }
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first and last entries are checked because the request lists READ_EXTERNAL_STORAGE then
     * WRITE_EXTERNAL_STORAGE. On grant the flags are set and the activity is brought to the front,
     * which leads to onResume running the next permission step. On denial a dialog appears whose
     * button calls execute with reason 1 (ask again) when a rationale may be shown, or reason 0
     * (open app settings) when the system will no longer prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);                
                // Both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE must be granted; an empty
                // array, as after a cancelled request, does nothing.
                if (grantResults.length > 0) {
                Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                        bPermissionGranted = true;
                        bIsGameCanStart = true;
                        bNeedCallNextStepPermission = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(NeActivity.this, NeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // FLAG_ACTIVITY_REORDER_TO_FRONT moves the existing instance
                                // forward instead of creating a new one, so onResume runs on this
                                // same activity and consumes bNeedCallNextStepPermission.
                                NeActivity.this.startActivityIfNeeded(intent, 0);
                            }
                        });
                    }
                    else {
                        boolean showRationale = false;
                        Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Before API 23 there is no rationale query, so showRationale stays
                            // false and the settings-page variant of the dialog is chosen.
                            showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                        }

                        if (showRationale)
                        {
                            // The trailing 1 is the reason AlertDialogBuilder passes back to
                            // execute, which then repeats the permission request.
                            AlertDialogBuilder.showFailedDialog(sNeActivity, tools.getStringResourceByName("permlab_denied_extStorage"), tools.getStringResourceByName("permdesc_denied_extStorage"), "OK", sNeActivity, 1);
                            
                        }
                        else
                        {
                            // Reason 0 makes execute open this app's details page in system
                            // settings, the only way to grant after the user has blocked further
                            // prompts.
                            AlertDialogBuilder.showFailedDialog(sNeActivity, tools.getStringResourceByName("permlab_denied_extStorage"), tools.getStringResourceByName("permdesc_denied_extStorage") + " Go to the Application Manager and allow the permission for this game", "OK", sNeActivity, 0);   
                        }
                    }
                }
            }
        }
    }

    /**
     * Static so it survives across the reorder-to-front that follows a grant; set in
     * onRequestPermissionsResult and cleared in onResume.
     */
    private static boolean bNeedCallNextStepPermission = false;
    /**
     * Dialog button callback: reason 1 re-requests the storage permissions if they are still
     * missing, reason 0 opens the app settings page, and any other reason does nothing.
     */
    public void execute(int reason) {
        Log.d(TAG, "execute: reason = " + reason);
        switch (reason) {
            case 1: {               
                    if (sdkInt >= Build.VERSION_CODES.M) {
                        if ((ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            && (ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) )
                        {
                           Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                           // Only bPermissionGranted is set in this branch; bIsGameCanStart is
                           // left as it was.
                           bPermissionGranted = true;                           
                        }
                        else
                        {
                            Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                            
                            ActivityCompat.requestPermissions(sNeActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }
                break;
            case 0: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a package URI for this app, for example package:com.example.game, so the
                // settings screen opens on its details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
                break;
        }
    }

    public  void onWindowFocusChanged(boolean hasFocus) 
    {
        Log.d(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies the screen manager's full-screen flags, which the system may
        // have cleared while a dialog or the shade had focus.
        if (hasFocus && appScreenManager != null) appScreenManager.run();      
    }
    

    public void onTrimMemory(int level) {        
        Log.d(TAG, "onTrimMemory");        
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level, including the UI-hidden and background
        // levels, ask native code to release resources; TRIM_MEMORY_RUNNING_MODERATE and below
        // only log.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                Log.d(TAG, "cleanResource");
                Callback.cleanResource();
            }
            catch(Exception ex) {
                String sMsg = ex.getMessage();
                if (sMsg == null)
                {
                    sMsg = "onTrimMemory failed!";
                }
                Log.e("NE", "NeActivity - onTrimMemory:" + sMsg);
            }
        }
    }

    /**
     * The four surface callbacks only log the holder and size, then hand the event on to
     * NativeActivity, which forwards it to the native code.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged holder: " + holder.toString() + " format:" + format + " width = " + width + "; height = " + height);
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder = " + holder.toString());
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed holder = " + holder.toString());
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        Log.d(TAG, "surfaceRedrawNeeded holder = " + holder.toString());
        super.surfaceRedrawNeeded(holder);
    }
    

    /**
     * Returns null until onCreate has run in this process.
     */
    public static NeActivity getInstance() {
        return sNeActivity;
    }

    /**
     * Only writes a log line; it performs no other work.
     */
    public static void onGameStart() {
        Log.d("NE", "onApplicationStart" );
    }

    /**
     * Same home-screen launch as the menu key, but static so native code can call it; failures are
     * only logged.
     */
    public static void goHome() {
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);        
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sNeActivity.startActivity(startMain);
        }
        catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null) {
                sMsg = "goHome failed!";
            }
            Log.e("NE", "goHome:" + sMsg);
        }
    }

    /**
     * Opens the home screen with an isExitAction extra and finishes every activity in this task's
     * affinity; if that throws, the process is killed outright and System.exit follows as a second
     * step.
     */
    public static void exit() {
        Log.d(TAG, "exit");                
        try {                        
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isExitAction", true);            
            sNeActivity.startActivity(intent);
            sNeActivity.finishAffinity();
        }
        catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null) {
                sMsg = "exit failed!";
            }
            Log.e("NE", "exit:" + sMsg);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);    
        }
    }

    public Date getStartTime() { return startTime; }

    /**
     * This and the static wrappers that follow forward calls from native code to
     * PurchaseController or the ExternalTools instance made in onCreate; the tools wrappers
     * dereference it directly, so calling them before onCreate throws NullPointerException.
     */
    public static void ResetAndroidBuy() {
        PurchaseController.getInstance().resetAndroidBuy();
    }

    public static void openURL(String sURL) {
        tools.openURL(sURL);
    }

    public static void showPrivacy() {
        tools.showPrivacy();
    }

    public static void showTerms() {
        tools.showTerms();
    }

    public static void showSupport() {
        tools.showSupport();
    }

    public static void moreGamesPress() {
        tools.moreGamesPress();
    }

    public static void ratePress() {
        tools.ratePress();
    }

    public static boolean isRatedFunc() {
        return tools.isRatedFunc();
    }

    public static void AndroidNoSleep(int optVal) {
        tools.AndroidNoSleep(optVal);
    }    

    public static void EnableMultiTouchAndroid(boolean isEnable) {
        tools.EnableMultiTouchAndroid(isEnable);
    }

    public static boolean isFullBought() {
        return tools.isFullBought();
    }

    public static void buyPress() {
        tools.buyPress();
    }

    public static void testBuyPress() {
        tools.testBuyPress();
    }

    public static void restorePurchase() {
        tools.restorePurchase();
    }

    public static void firstLaunch() {
        tools.firstLaunch();
    }

    public static void logEvents(int nEventId) {
        tools.logEvents(nEventId);
    }
    
    public static void logEventsWithOneParam(int nEventId, String sParam)
    {
        tools.logEventsWithOneParam(nEventId, sParam);
    }

    public static void logEventsWithTwoParam(int nEventId, String sParam1, String asParam2)
    {
        tools.logEventsWithTwoParam(nEventId, sParam1, asParam2);
    }

    public static void logEventsWithThreeParam(int nEventId, String sParam1, String asParam2, String asParam3)
    {
        tools.logEventsWithThreeParam(nEventId, sParam1, asParam2, asParam3);
    }

    public static void AndroidSaveToPhotos(String sImageValue, byte[] imageBytes) throws IOException {
        tools.AndroidSaveToPhotos(sImageValue, imageBytes);
    }

    public static void AndroidSaveToMusics(String sMusicValue, byte[] musicBytes) throws IOException {
        tools.AndroidSaveToMusics(sMusicValue, musicBytes);
    }

    public static void enableMultitouch(boolean bEnable) {
        tools.enableMultitouch(bEnable);
    }

    /**
     * Prefers ExternalTools' answer; before onCreate it falls back to the default locale's
     * language code, and returns "en" only when the platform reports no available locales.
     */
    public static String getLang() {
        if (tools != null) {
            return tools.getLang();
        }
        
        if (Locale.getAvailableLocales().length > 0) {
            Locale locale = Locale.getDefault();
            return locale.getLanguage();
        }

        return "en";
    }

    public static boolean internetConnection()
    {
        return tools.internetConnection();
    }

    public static boolean checkEnableInAppPurchase() {
        return tools.checkEnableInAppPurchase();
    }

    public static void SetGDPRAccept(boolean bSet)
    {
        // Consent turns on Facebook auto logging and init before initSDK calls fullyInitialize;
        // a declined consent turns them off and starts nothing.
        FacebookSdk.setAutoLogAppEventsEnabled(bSet);
        FacebookSdk.setAutoInitEnabled(bSet);
        // Only a granted consent starts the SDKs; initSDK itself ignores repeat calls through
        // bSDKInit.
        if (bSet)
            sNeActivity.initSDK();
    }

    /**
     * Polls consent once per second: each run posts a 1000 ms delayed task on the UI thread that
     * either calls initSDK or schedules the next check, so polling stops only when consent is
     * found.
     */
    public void tryRunSDK () {
        sNeActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Created inside the UI-thread runnable, so the Handler binds to the main looper
                // and the delayed check also runs on the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                @Override
                public void run() {                   
                    if (Callback.IsGDPRAccept()) {
                         sNeActivity.initSDK();
                    }
                    else
                    {
                        sNeActivity.tryRunSDK();
                    }
                }
            }, 1000); 
        }});
    }

    /**
     * Starts AppsFlyer tracking, fully initialises the Facebook SDK and turns on Firebase
     * collection with the device id as user id, then marks the SDKs ready. Event 0 is logged when
     * the attribution listener already stored install data, and event 1 is logged on every first
     * initialisation.
     */
    public void initSDK() {
        if (!bSDKInit) {
            AppsFlyerLib.getInstance().start(sNeActivity.getApplication());

            FacebookSdk.fullyInitialize();            
                    
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sNeActivity);
            FirebaseAnalytics.getInstance(sNeActivity).setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setUserId(sAndroidID);
            // Set before logging so the attribution listener, if it fires now, logs event 0 itself
            // instead of relying on the stored flag.
            bSDKInit = true;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean bInstallData = sharedPreferences.getBoolean("installData", false);
            
            if (bInstallData)
            {
                tools.logEvents(0);
            }

            logEvents(1);
        }
    }

    public static void GDPRDeleteData()
    {
        tools.GDPRDeleteData();
    }

    public static String GDPRLoadData()
    {
        return tools.GDPRLoadData();
    }

    public static String GetBuildVersion()
    {
        return tools.GetBuildVersion();
    }

    /**
     * Read by native code to know whether storage permissions allow the game to proceed.
     */
    public static boolean IsGameCanStart() { return bIsGameCanStart; }

    /**
     * Reports false until onCreate has created the screen manager.
     */
    public static boolean isTablet() {
        boolean bTablet = false;
        if (appScreenManager != null) {
            bTablet = appScreenManager.isTablet();
        }

        return bTablet;
    }
    
    /**
     * Per-instance, so a recreated activity counts another session and repeats the SDK start-up
     * check in onStart.
     */
    private boolean _firstRun = true;
  
    // used to connect to the service
    private IStub mDownloaderClientStub;

    public boolean mBillingAvailable = false; 

    static {
        System.loadLibrary("bass");
        System.loadLibrary("notgame");
    }

    private View mDecorView;
    private static Window currentWindow;

    /**
     * True only when the file at getObbFilePath exists and is at least OBB_SIZE bytes; a missing
     * file, a short file, an empty path or any exception yields false.
     */
    private static boolean obbExists() {
        boolean b = false;
        try {
            File f = new File(getObbFilePath());
            if (f.exists()) {
                long len = f.length();

                Log.d(TAG, "obbExists len = " + len);

                b = len >= OBB_SIZE;
            }
            else {                               
                Log.d(TAG, "obbExists f.exists() false");
            }
        }
        catch(Exception ex)
        {
            String sMsg = ex.getMessage();
            if (sMsg == null)
            {
                sMsg = "obbExists failed!";
            }
            Log.e(TAG, "obbExists:" + sMsg);
        }

        return b;
    }

    /**
     * False while no Progressor exists; otherwise the Progressor decides.
     */
    public static boolean isDialogShow() {
        Log.d(TAG, "isDialogShow isPaused = " + isPaused);
        if (progressor == null) {
            return false;
        }

        return progressor.isDialogShow();
    }

    public static void showLoading() {       
        if (progressor != null) {
            progressor.showLoading();
        }
    }

    /**
     * Same as showLoading but uses the Progressor's asynchronous variant.
     */
    public static void showLoading2() {       
        if (progressor != null) {
            progressor.showLoadingAsync();
        }
    }

    public static void hideLoading() {
        if (progressor != null) {
            progressor.hideLoading();
        }
    }

    /**
     * Both screen queries return "undefined" until onCreate has created the screen manager.
     */
    public static String getParadigm() {
        if (appScreenManager != null)
        {
            return appScreenManager.getParadigm();
        }

        return "undefined";
    }

    public static String getOrientation() {
        if (appScreenManager != null)
        {
            return appScreenManager.getOrientation();
        }

        return "undefined";
    }
    
    /**
     * Reads versionCode from the package manager and returns 0 if the lookup throws.
     */
    public static int getBuildVersion() {
        try {
            return sNeActivity.getPackageManager().getPackageInfo(sNeActivity.getPackageName(), 0).versionCode;
        }
        catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null) {
                sMsg = "getBuildVersion failed!";
            }
            Log.e("NE", "getBuildVersion:" + sMsg);
        }

        return 0;
    }

    /**
     * Builds the expansion file path as obbDir/main.versionCode.packageName.obb, for example
     * versionCode 12 and package com.example.game give .../main.12.com.example.game.obb; returns
     * an empty string if the lookup throws.
     */
    public static String getObbFilePath() {
        try {
            PackageInfo info = sNeActivity.getPackageManager().getPackageInfo(sNeActivity.getPackageName(), 0);            
            return sNeActivity.getObbDir().getAbsolutePath() + "/main." + info.versionCode + "." + sNeActivity.getPackageName() + ".obb";
        }
        catch(Exception ex) {
            String sMsg = ex.getMessage();
            if (sMsg == null) {
                sMsg = "getObbFilePath failed!";
            }
            Log.e("NE", "getObbFilePath:" + sMsg);            
        }

        return "";
    }

    public static void obbProgressHide() {
        if (progressor != null) {
            progressor.obbProgressHide();
        }
    }

    /**
     * Free bytes on the data partition; the cast to long happens before multiplying, so 4096-byte
     * blocks times 1,000,000 free blocks give 4,096,000,000 instead of overflowing int.
     */
    public static long hasFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * Runs on the UI thread. It copies the launch intent's action and categories into a
     * notification intent, asks the downloader to start, and when a download is needed creates the
     * client stub, connecting it at once only if the activity is started; otherwise onResume
     * connects it.
     */
    public static void startObbDownload() {
        Log.i(TAG, "startObbDownload::obb does not exist");

        sNeActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent launchIntent = sNeActivity.getIntent();
                Intent intentToLaunchThisActivityFromNotification = new Intent(sNeActivity, sNeActivity.getClass());
                // NEW_TASK with CLEAR_TOP makes a notification tap return to an existing instance
                // rather than stacking a second one.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());           
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity when user
                // taps the notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    sNeActivity.getApplicationContext(), 0, intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);          

                try {
                    // Request to start the download
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(sNeActivity.getApplicationContext(), pendingIntent, NotDownloaderService.class);
                    Log.i(TAG, "startResult: " + startResult);

                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // The DownloaderService has started downloading the files
                        Log.i(TAG, "obb downloading is started sNeActivity.isStarted = " + sNeActivity.isStarted);
                        sNeActivity.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(sNeActivity, NotDownloaderService.class);
                        if (sNeActivity.isStarted) {
                            sNeActivity.mDownloaderClientStub.connect(sNeActivity);
                        }
                    }
                }
                catch(Exception ex) {
                    String sMsg = ex.getMessage();
                    if (sMsg == null) {
                        sMsg = "obb downloaderException failed!";
                    }
                    Log.e("NE", "downloaderException: " + sMsg);
                }
            }
        });
    }

    /**
     * Builds a display name such as "Acme X1" from manufacturer "acme" and model "X1"; when the
     * model already starts with the manufacturer (case-sensitive) only the capitalised model is
     * used, and HTC devices keep the uppercase brand.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Uppercases the first letter after the start or any whitespace and leaves the rest untouched;
     * non-letters keep the pending capital, so "acme phone 2" becomes "Acme Phone 2" and "1abc"
     * becomes "1Abc". Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Called when the Downloader Client service creates a binding with the
     * service.
     *
     * @param m Messenger to use to communicate with the service.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        Log.i(TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this activity's stub messenger so state and progress updates reach
        // onDownloadStateChanged and onDownloadProgress; this requires the stub created in
        // startObbDownload.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Reports a download state change from the Downloader service.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // Each state is logged with its text and forwarded to Callback, so native code sees paused
        // and failed states as well as progress.
        Log.i(TAG, "onDownloadStateChanged - newState: " + newState);
        // states above 14 are failures
        if (newState  > 14) {
            Log.e(TAG, "onDownloadStateChanged - message = " + getDownloaderStringFromState(newState));
        }
        else {
            Log.i(TAG, "onDownloadStateChanged - message = " + getDownloaderStringFromState(newState));
        }        
        
        Callback.onObbDownloadStateChanged(newState);

        // download finished
        if (newState == 5)
        {
            Callback.onObbDownloadCompleted();
            obbProgressHide();
        }
    }

    /**
     * Reports download progress from the Downloader service.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Updates the on-screen progress text only when the activity and Progressor exist, but
        // always forwards total, done, remaining time and speed to Callback.
        Log.i(TAG, "onDownloadProgress - progress.mOverallTotal = " + progress.mOverallTotal + "; progress.mOverallProgress = " + progress.mOverallProgress);
        
        if (sNeActivity != null && progressor != null) {
            String sMsg = Helpers.getDownloadProgressStringNotification(progress.mOverallProgress, progress.mOverallTotal);
            Log.i(TAG, "onDownloadProgress sMsg = " + sMsg);
            progressor.setObbProgress(sMsg);
        }
        
        Callback.onObbDownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);
    }
  
    /**
     * Maps downloader state numbers 1 to 18 to user-facing text; states 8 and 10 share one
     * message, as do 9 and 11, and any other value, including 0, gives "Starting...".
     */
    static String getDownloaderStringFromState(int state) {
        switch(state) {
            case 1: {
                return "Waiting for download to start";
            }
            case 2: {
                return "Looking for resources to download";
            }
            case 3: {
                return "Connecting to the download server";
            }
            case 4: {
                return "Downloading resources";
            }
            case 5: {
                return "Download finished";
            }
            case 6: {
                return "Download paused because no network is available";
            }
            case 7: {
                return "Download paused";
            }
            case 8: {
                return "Download paused because wifi is disabled";
            }
            case 9: {
                return "Download paused because wifi is unavailable";
            }
            case 10: {
                return "Download paused because wifi is disabled";
            }
            case 11: {
                return "Download paused because wifi is unavailable";
            }
            case 12: {
                return "Download paused because you are roaming";
            }
            case 13: {
                return "Download paused. Test a website in browser";
            }
            case 14: {
                return "Download paused because the external storage is unavailable";
            }
            case 15: {
                return "Download failed because you may not have purchased this app";
            }
            case 16: {
                return "Download failed because the resources could not be found";
            }
            case 17: {
                return "Download failed because the external storage is full";
            }
            case 18: {
                return "Download cancelled";
            }

            default: {
                return "Starting...";
            }
        }
    }

    private static int getNearestPOT(int x) {
        int p = 1;
        while (x > p)
            p <<= 1;
        return p;
    }   
}
