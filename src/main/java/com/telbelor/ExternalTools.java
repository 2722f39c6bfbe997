/*
 * Connects a game engine to Android and to third-party libraries. It sends analytics events to
 * AppsFlyer, routes purchase buttons to PurchaseController or DebugPurchase, opens pages in a
 * browser, saves images and audio to public storage, and toggles window flags for keeping the
 * screen on and for split touch. Every method works through the NeActivity given to the
 * constructor, which supplies the context, the UI thread, the window and the SDK-ready flag. The
 * logEvents family returns early until that flag is set. onPlacementContentClosed drains one
 * queued PlacementEvent per call and replays it on the UI thread. Two pieces of state persist
 * between calls: bPlacementStarting and flagNoSleepAndroid.
 */
package com.telbelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.zalsaren.detunitimelessvoyage.R;
import com.facebook.FacebookSdk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ExternalTools
{
	/**
	 * Tag for every Log call here, so all output from this class can be filtered under one name.
	 */
	private final String TAG = "ExternalTools";
	/**
	 * Activity set once in the constructor. Every Android call in the class goes through it:
	 * context, resources, window, runOnUiThread and startActivity.
	 */
	private NeActivity sNeActivity;
	/**
	 * Set to true by logEvents after a recognised event id is sent, and cleared by
	 * onPlacementContentClosed. Elsewhere it is only read, in the debug log lines.
	 */
	private boolean bPlacementStarting = false;
	/**
	 * First-in, first-out queue of deferred calls. onPlacementContentClosed takes and removes only
	 * index 0, so each close event replays at most one entry.
	 */
	private Vector <PlacementEvent> placementEvents = new Vector<PlacementEvent>();

	/**
	 * Maps the function name stored in PlacementEvent.funcName to a constant. Each constant's
	 * typeValue is the same text as its own name, so lookup is an exact, case-sensitive string
	 * match.
	 */
	public enum RequestType
	{
		logCustomEvent("logCustomEvent"),
		logEvents("logEvents"),
		logEventsWithOneParam("logEventsWithOneParam"),
		logEventsWithTwoParam("logEventsWithTwoParam"),
		logEventsWithThreeParam("logEventsWithThreeParam");
		
		private String typeValue;
		
		RequestType (String pTypeValue)
		{
			typeValue = pTypeValue;
		}
		
		/**
		 * Linear scan over all constants. A name that matches none, including null (equals(null)
		 * is false), ends in the RuntimeException below rather than a null return.
		 */
		public static RequestType getType (String pType)
		{
			for (RequestType mType : RequestType.values())
				if (mType.getTypeValue ().equals(pType))
					return mType;
			throw new RuntimeException ("unknown type");
		}
		
		public String getTypeValue ()
		{
			return typeValue;
		}
	}
	
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198; 

	
	/**
	 * Deferred call record holding a function name plus zero to seven arguments, kept in the order
	 * they were passed. The overloads differ only in how many arguments they append.
	 */
	private class PlacementEvent
	{
	    public PlacementEvent (String funcName)
	    {
	        this.funcName = funcName;
	    }
	    public PlacementEvent (String funcName, Object withArg1)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	    }
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	    }
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2, Object withArg3)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	        this.args.add (withArg3);
	    }
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2, Object withArg3, Object withArg4)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	        this.args.add (withArg3);
	        this.args.add (withArg4);
	    }
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2, Object withArg3, Object withArg4, Object withArg5)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	        this.args.add (withArg3);
	        this.args.add (withArg4);
	        this.args.add (withArg5);
	    }
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2, Object withArg3, Object withArg4, Object withArg5, Object withArg6)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	        this.args.add (withArg3);
	        this.args.add (withArg4);
	        this.args.add (withArg5);
	        this.args.add (withArg6);
	    }    
	    public PlacementEvent (String funcName, Object withArg1, Object withArg2, Object withArg3, Object withArg4, Object withArg5, Object withArg6, Object withArg7)
	    {
	        this.funcName = funcName;
	        this.args.add (withArg1);
	        this.args.add (withArg2);
	        this.args.add (withArg3);
	        this.args.add (withArg4);
	        this.args.add (withArg5);
	        this.args.add (withArg6);
	        this.args.add (withArg7);
	    }
	    private String funcName;
	    /**
	     * Field initialisers run before any constructor body, so the list already exists when the
	     * constructors call add.
	     */
	    private ArrayList <Object> args = new ArrayList<Object> ();
	    
	    /**
	     * Positional access to the stored arguments. Asking for a position at or past the number
	     * stored throws IndexOutOfBoundsException.
	     */
	    public Object get (int pos)
	    {
	        return args.get (pos);
	    }
	}

	public static String EXTRA_MESSAGE = "rating";
    /**
     * Only stores the activity. Nothing else is initialised, and later calls assume it is
     * non-null.
     */
    public ExternalTools(NeActivity context) 
    {
    	sNeActivity = context;
    	
    }
    
    /**
     * Clears bPlacementStarting, then pops the oldest queued event and replays it on the UI
     * thread. Of the RequestType cases, only logEvents is acted on; every other type falls to
     * default and is dropped. An unknown funcName throws inside the Runnable, on the UI thread
     * rather than in the caller.
     */
    public void onPlacementContentClosed ()
    {
        Log.i(TAG, "onPlacementContentClosed");
        bPlacementStarting = false;
        if (!placementEvents.isEmpty ())
        {
        	// Reading index 0 and removing it are two separate Vector calls. plEv is final so the
        	// anonymous Runnable can capture it.
        	final PlacementEvent plEv = placementEvents.elementAt (0);
            placementEvents.remove (0);
            
            // A null entry has already been removed by this point, so it is discarded without any
            // dispatch.
            if (plEv == null)
                return;
    
            Log.i(TAG, "onPlacementContentClosed plEv.funcName = " + plEv.funcName);
            sNeActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	Log.i(TAG, "onPlacementContentClosed::runOnUiThread plEv.funcName = " + plEv.funcName);
                	RequestType type = RequestType.getType(plEv.funcName);
                    switch (type) {
                        case logEvents:
                            // Unboxing cast: the stored argument must be an Integer, or this
                            // throws ClassCastException.
                            logEvents ((int)plEv.get (0));
                            break;    
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Wraps the string in an ACTION_VIEW intent, so the system picks the app that handles the URI
     * scheme. startActivity throws ActivityNotFoundException when no app can handle it.
     */
    public void openURL(String sURL)
    {
        Log.d(TAG, "sURL = " + sURL);
        Intent feedback = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        sNeActivity.startActivity(feedback);
    }

    /**
     * Opens the fixed privacy-policy page the same way as openURL. showTerms and showSupport below
     * differ only in the address they open.
     */
    public void showPrivacy()
    {
        Log.d(TAG, "showPrivacy");
        Intent feedback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/privacy-policy/"));
        sNeActivity.startActivity(feedback);
    }

    public void showTerms()
    {
        Log.d(TAG, "showTerms");
        Intent feedback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/terms-of-use"));
        sNeActivity.startActivity(feedback);
    }

    public void showSupport()
    {
        Log.d(TAG, "showSupport");
        Intent feedback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/game-support/"));
        sNeActivity.startActivity(feedback);
    }

    public void moreGamesPress()
    {
        Log.d(TAG, "moreGamesPress");

    }

    public void ratePress()
    {
        Log.d(TAG, "ratePress");
    }

    /**
     * Offline, it shows a failure dialog and hides the wait indicator. Online, it starts a
     * purchase only if billing initialised, and otherwise shows the purchase-failure dialog and
     * hides the indicator. Both failure paths call fullHideWait so the wait overlay does not stay
     * up.
     */
    public void buyPress()
    {
        Log.d(TAG, "buyPress");

        if (!internetConnection())
        {
            Log.d(TAG, "buyPress no internet");
            sNeActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // All three texts come from string ids resolved through Callback. Any
                        // exception from the lookup or the dialog is caught and logged, so the UI
                        // thread keeps running.
                        AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));
                    }
                    catch(Exception e)
                    {
                        // getMessage can be null, so a fixed fallback text keeps the log line
                        // readable.
                        final String message = e.getMessage() == null ? "no_internet_connection failed!" : e.getMessage();
                        Log.e(TAG, "no_internet_connection:" + message);
                    }
                }
            });

            // Runs on the calling thread straight after the dialog is posted, not after it
            // appears.
            Callback.fullHideWait();
        }
        else
        {
            Log.d(TAG, "getAppstoreName:" + PurchaseController.getStoreName());
            // Reads the public flag that PurchaseController sets; checkEnableInAppPurchase returns
            // the same field.
            if(PurchaseController.getInstance()._billing_initialize_succeeded)
            {
                PurchaseController.getInstance().buy();
            }
            else
            {
                Log.e(TAG, "_billing_initialize_succeeded is false");
                PurchaseController.getInstance().purchaseFailedDialog();
                Callback.fullHideWait();
            }
        }
    }

    /**
     * Goes straight to DebugPurchase with the real buy-wall SKU, skipping the connectivity and
     * billing checks that buyPress makes.
     */
    public void testBuyPress()
    {
        DebugPurchase.getInstance().buy(sNeActivity, PurchaseController.getInstance().getBuyWallSku());
    }

    public void restorePurchase()
    {
        Log.d(TAG, "restorePurchase");
    }

    /**
     * True if either the real store purchase or the debug purchase is recorded, so a debug buy
     * also unlocks full content.
     */
    public boolean isFullBought()
    {
        return PurchaseController.getInstance().isBuyWallPurchased() || isTestBought();
    }

    public boolean isTestBought()
    {
        return DebugPurchase.getInstance().isBought();
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException, so the name must match a string resource.
     */
    public String getStringResourceByName(String aString)
    {
        String packageName = sNeActivity.getPackageName();
        int resId = sNeActivity.getResources().getIdentifier(aString, "string", packageName);
        return sNeActivity.getString(resId);
    }

    /**
     * Builds the base parameter map that every logEvents variant starts from before adding
     * event-specific keys. A fresh HashMap is made on each call, so callers can add keys freely.
     */
    public Map<String, Object> getEventParam()
    {
        Map<String, Object> eventParams = new HashMap<>();
        // user_id is the AppsFlyer UID, through GDPRLoadData.
        eventParams.put("user_id", GDPRLoadData());
        eventParams.put("session", Callback.GetCountSession());
        Date currentDate = Calendar.getInstance().getTime();
        // Milliseconds since the activity's recorded start time.
        long different = currentDate.getTime() - sNeActivity.getStartTime().getTime();
        // 1000*60*60*24 is 86,400,000, which fits in an int and is widened to long for the
        // division.
        long days = different / (1000 * 60 * 60 * 24);
        long hours = (different % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = ((different % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (((different % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        // Whole days are left out of the string. For example, 90,061,000 ms is 1 day, 1 h, 1 m and
        // 1 s, and it becomes "1h:1m:1s".
        String sTime = hours + "h:" + minutes +  "m:" + seconds + "s";
        eventParams.put("game_time", sTime);
        // A new formatter on each call, using the device's default locale and time zone.
        eventParams.put("timestamp", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(currentDate));
        eventParams.put("profile_name", Callback.GetCurrentProfile());
        return eventParams;
    }

    public String getIPAdress()
    {
        WifiManager wifiMgr = (WifiManager) sNeActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * Sends one AppsFlyer event chosen by id, on top of the base map. Any id without a case
     * returns before bPlacementStarting is touched. Every matched case sets it true, including
     * case 0 when FirstOpen was already sent and nothing goes out.
     */
    @SuppressWarnings("deprecation")
    public void logEvents(int iEvent)
    {
        Log.d(TAG, "logEvents iEvent = " + iEvent + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
        if(!sNeActivity.getSDKInit())
            return;
        Map<String, Object> eventValue = getEventParam();
        switch(iEvent)
        {
            case 1://string StartGame
                // Same preferences file that case 0 uses. sMediaSource is only read here and
                // defaults to an empty string when absent.
                SharedPreferences settings = sNeActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String sMediaSource = settings.getString("sMediaSource", "");
                eventValue.put("device_id", sNeActivity.getAndroidID());
                eventValue.put("ip", getIPAdress());
                // firebase_id carries the same Android ID value as device_id.
                eventValue.put("firebase_id", sNeActivity.getAndroidID());
                eventValue.put("country_code", sNeActivity.getApplicationContext().getResources().getConfiguration().locale.getCountry());
                eventValue.put("mediasource", sMediaSource);
                eventValue.put("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(sNeActivity.getApplicationContext()));
                try
                {
                    // versionCode is deprecated on newer APIs, hence the SuppressWarnings. For
                    // example, versionName "1.2" with code 15 gives "1.2_15". If the package
                    // lookup fails, the key is simply left out and the event is still sent.
                    PackageInfo pInfo = sNeActivity.getPackageManager().getPackageInfo(sNeActivity.getApplicationContext().getPackageName(), 0);
                    eventValue.put("game_version", pInfo.versionName + "_" + pInfo.versionCode);
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, errors.toString());
                }
                DisplayMetrics dm = sNeActivity.getResources().getDisplayMetrics();
                eventValue.put("screen", "w:" + dm.widthPixels + " h:" + dm.heightPixels);
                // For example, "33(13)": the API level first, then the release name.
                String sOSVersion = Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")";
                eventValue.put("os_version", sOSVersion);
                eventValue.put("platform", "google");
                // fb_id holds the client token configured for FacebookSdk.
                eventValue.put("fb_id", FacebookSdk.getClientToken());
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "StartGame", eventValue);
            break;
            case 0:
            {
                SharedPreferences settings1 = sNeActivity.getApplicationContext().getSharedPreferences ("MyPreferences", Context.MODE_PRIVATE);
                // Defaults to false, so a fresh install sends FirstOpen on its first call with id
                // 0.
                boolean isSendEvent0 = settings1.getBoolean ("sendEvent0", false);
                // FirstOpen is sent only once; the flag is stored afterwards
                if(!isSendEvent0)
                {
                    String sMediaSource1 = settings1.getString("sMediaSource", "");
                    eventValue.put("mediasource", sMediaSource1);
                    AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "FirstOpen", eventValue);
                    Bundle firebase_params = new Bundle();
                    firebase_params.putString("item_id", "id-" + sNeActivity.getPackageName());
                    firebase_params.putString("item_name", sNeActivity.getPackageName());

                    // Besides AppsFlyer, FirstOpen also goes to the activity's analytics object,
                    // with the package name as item name and "id-" plus the package as item id.
                    sNeActivity.getAnalytics().logEvent("FirstOpen", firebase_params);
                    SharedPreferences.Editor editor = settings1.edit();
                    editor.putBoolean("sendEvent0", true);
                    // The flag is written only after both events are logged. If either logEvent
                    // throws, the flag stays false and a later call retries. commit writes
                    // synchronously on this thread.
                    editor.commit();
                }
            }
            break;
            case 2://string StartIntro
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "StartIntro", eventValue);
                break;
            case 4://string ShowWindowName
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "ShowWindowName", eventValue);
                break;
            case 6://string PlayDown
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "PlayDown", eventValue);
                break;
            case 9:
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "CloseRmUnlock", eventValue);
                break;
            case 18://string ClickTask
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "ClickTask", eventValue);
                break;
            case 17://string OpenStrategyGuide
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "OpenStrategyGuide", eventValue);
                break;
            case 22://string EndGame
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EndGame", eventValue);
                break;
            case 24://string StartBG
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "StartBG", eventValue);
                break;
            case 25://string FinishBG
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "FinishBG", eventValue);
                break;
            case 32://string EndContent
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EndContent", eventValue);
                break;
            default:
                return;
        }
        bPlacementStarting = true;
    }

    /**
     * Same SDK guard and base map as logEvents. sOne is stored under a key chosen per event, for
     * example "skip" for EndIntro or "name" for EnterName. Ids without a case send nothing, and
     * bPlacementStarting is never changed here.
     */
    public void logEventsWithOneParam(int iEvent, String sOne)
    {
        Log.d(TAG, "logEventslogEventsWithOneParam iEvent = " + iEvent + "; sOne = " + sOne + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
        if(!sNeActivity.getSDKInit())
            return;
        Map<String, Object> eventValue = getEventParam();
        switch(iEvent)
        {
            case 3://string EndIntro
                eventValue.put("skip", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EndIntro", eventValue);
                break;
            case 5://string EnterName
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EnterName", eventValue);
                break;
            case 11://string StartCutScene
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "StartCutScene", eventValue);
                break;
            case 16://string GetItem
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "GetItem", eventValue);
                break;
            case 19://string ClickHint
                eventValue.put("hint_counter", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "ClickHint", eventValue);
                break;
            case 26:
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "GotAchievs", eventValue);
                break;
            case 30://string PuzzleCollected
                eventValue.put("id_complete", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "PuzzleCollected", eventValue);
                break;
            case 7://string ChangeDifficulty
                eventValue.put("dificulty", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "ChangeDifficulty", eventValue);
                break;
            case 8://string EnterRmUnlock
                eventValue.put("from_game", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EnterRmUnlock", eventValue);
                break;
            case 13://string UnlockLocation
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "UnlockLocation", eventValue);
                break;
            case 14://string CompleteHO
                eventValue.put("name", sOne);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "CompleteHO", eventValue);
                break;
        }
    }

    /**
     * Two-string variant of the same pattern. The order of sOne and sTwo matters: PlayPG stores
     * sOne as "type" and sTwo as "name", while the other cases put the name first.
     */
    public void logEventsWithTwoParam(int iEvent, String sOne, String sTwo)
    {
        Log.d(TAG, "logEventslogEventsWithTwoParam iEvent = " + iEvent + "; sOne = " + sOne + "; sTwo = " + sTwo + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
        if(!sNeActivity.getSDKInit())
            return;
        Map<String, Object> eventValue = getEventParam();
        switch(iEvent)
        {
            case 12://string EndCutScene
                eventValue.put("name", sOne);
                eventValue.put("skip", sTwo);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "EndCutScene", eventValue);
                break;
            case 15://string CompleteMiniGame
                eventValue.put("name", sOne);
                eventValue.put("skip", sTwo);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "CompleteMiniGame", eventValue);
                break;
            case 27://string PlayPG
                eventValue.put("type", sOne);
                eventValue.put("name", sTwo);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "PlayPG", eventValue);
                break;
        }

    }

    /**
     * Three-string variant. The three values are stored as strings even where the keys suggest
     * counts or times, so any formatting happens in the caller.
     */
    public void logEventsWithThreeParam(int iEvent, String sOne, String sTwo, String sThree)
    {
        Log.d(TAG, "logEventslogEventsWithThreeParam iEvent = " + iEvent + "; sOne = " + sOne + "; sTwo = " + sTwo + "; sThree = " + sThree + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
        if(!sNeActivity.getSDKInit())
            return;
        Map<String, Object> eventValue = getEventParam();
        switch(iEvent)
        {
            case 28://string ExpRoom
                eventValue.put("name", sOne);
                eventValue.put("find_collectible", sTwo);
                eventValue.put("all_collectible", sThree);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "ExpRoom", eventValue);
                break;
            case 29://string PuzzleInfo
                eventValue.put("index", sOne);
                eventValue.put("find_puzzle", sTwo);
                eventValue.put("all_puzzle", sThree);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "PuzzleInfo", eventValue);
                break;
            case 31://string SecretRoom
                eventValue.put("stage", sOne);
                eventValue.put("counts", sTwo);
                eventValue.put("time_secretroom", sThree);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "SecretRoom", eventValue);
                break;
            case 20://string Changelocation
                eventValue.put("name_out", sOne);
                eventValue.put("name_input", sTwo);
                eventValue.put("current_progress", sThree);
                AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), "Changelocation", eventValue);
                break;
        }
    }

    public boolean checkEnableInAppPurchase()
    {
        Log.d(TAG, "checkEnableInAppPurchase Android");
        return PurchaseController.getInstance()._billing_initialize_succeeded;
    }

    /**
     * Always returns true, whatever the state.
     */
    public boolean IsGameCanStart()
    {
        Log.d(TAG, "IsGameCanStart Android");
        return true;
    }

    public void GDPRDeleteData()
    {
        Log.d(TAG, "GDPRDeleteData Android");
    }

    /**
     * Returns the AppsFlyer UID for the activity. getEventParam also uses this value as user_id.
     */
    public String GDPRLoadData()
    {
        Log.d(TAG, "GDPRLoadData Android");
        return AppsFlyerLib.getInstance().getAppsFlyerUID(sNeActivity);
    }

    public String GetBuildVersion()
    {
        Log.d(TAG, "GetBuildVersion Android");
        // Appending "" turns whatever getBuildVersion returns into a String, for example 42 into
        // "42".
        return NeActivity.getBuildVersion() + "";
    }

    /**
     * Returns the default locale's language code, such as "en" or "de". The fixed "en" is returned
     * only when the available-locale array is empty.
     */
    public String getLang()
    {
        if(Locale.getAvailableLocales().length > 0)
        {
            return Locale.getDefault().getLanguage();
        }
        return "en";
    }

    public boolean internetConnection()
    {
        if (isOnline())
            return true;
        else
            return  false;
    }

    /**
     * Uses the deprecated NetworkInfo API. It counts a network that is still connecting as online
     * and does not test that any host is reachable. A null active network, for example in airplane
     * mode, gives false.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm =(ConnectivityManager)sNeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    /**
     * Saves the file as "<app_name>_<last path segment>.jpg" in the public Pictures folder,
     * overwriting any file with that name. The bytes are decoded into a Bitmap and re-encoded as
     * JPEG at quality 85, whatever their original format. Every exception inside the try is caught
     * and logged, so only a null sID (failing before the try) reaches the caller despite the
     * throws clause.
     */
    public void AndroidSaveToPhotos(String sID, byte[] data) throws IOException
    {
        Log.d(TAG, "androidSaveToPhotos sID = " + sID);
        // lastIndexOf gives -1 when there is no '/', so +1 keeps the whole string. For example,
        // "gallery/pic01" becomes "pic01", and "pic01" stays "pic01".
        final String sFileName = sID.substring(sID.lastIndexOf('/') + 1);
        try
        {
            String sdpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            // The app_name string resource prefixes the file name, which groups saved files by app
            // in the shared folder.
            int resId = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());
            String sFolderName = sNeActivity.getResources().getString(resId);
            String name = sFolderName + "_" + sFileName; 
            File file = new File(sdpath, name + ".jpg");
            // try-with-resources closes the stream even when decoding or compressing fails. The
            // file can then be left empty or partly written.
            try (OutputStream fOut = new FileOutputStream( file )) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeStream returns null for bytes that are not an image, and the compress call
                // then throws, which the catch below logs once the file is closed.
                Bitmap pushImage = BitmapFactory.decodeStream(new ByteArrayInputStream(data, 0, data.length), null, options);
                pushImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
            }

            // Asks the media scanner to index the new file so gallery apps can list it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sNeActivity.sendBroadcast(intent);
        }
        catch(Exception e)
        {
            final String message = e.getMessage() == null ? "AndroidSaveToPhotos failed!" : e.getMessage();
            Log.d(TAG, "AndroidSaveToPhotos error = " + message);

            final String message1 = e.getMessage() == null ? "onCreate failed!" : e.getMessage();
            Log.e(TAG, "ExternalTools - onCreate:" + message1);

            // The full stack trace is logged at error level, after the two summary lines above.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, errors.toString());
        }
    }
    
    /**
     * Same naming and folder scheme as AndroidSaveToPhotos, but with the Music folder and a .mp3
     * extension. The bytes are written unchanged with no format check. Failures are logged at
     * debug level only, with no stack trace.
     */
    public void AndroidSaveToMusics(String sID, byte[] data) throws IOException
    {
        Log.d(TAG, "AndroidSaveToMusics sID = " + sID);
        final String sFileName = sID.substring(sID.lastIndexOf('/') + 1);
        try
        {
            String sdpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
            int resId = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());
            String sFolderName = sNeActivity.getResources().getString(resId);
            if (sFolderName == null) 
            {
                sFolderName = "art";
            }
            String name = sFolderName + "_" + sFileName; 
            File file = new File(sdpath, name + ".mp3");
            try (OutputStream fOut = new FileOutputStream( file )) {
                // A null data array throws here, and the outer catch logs it.
                Log.d(TAG, "AndroidSaveToMusics data.length = " + data.length);
                fOut.write(data);
                fOut.flush();
            }
            
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sNeActivity.sendBroadcast(intent);
        }
        catch(Exception e)
        {
            final String message = e.getMessage() == null ? "AndroidSaveToMusics failed!" : e.getMessage();
            Log.d(TAG, "AndroidSaveToMusics error = " + message);
        }
    }
    
    /**
     * Turns keep-screen-on on for flag 1 and off for any other value. flagNoSleepAndroid remembers
     * the last value applied, so repeating a value does nothing. Starting from 0, a first call
     * with 0 is skipped, 1 turns it on, then 2 turns it off and stores 2, and a later 0 still runs
     * the off branch because 0 differs from 2.
     */
    public void AndroidNoSleep(int flag)
    {
        Log.d(TAG, "AndroidNoSleep flag = " + flag + " flagNoSleepAndroid:"+ flagNoSleepAndroid);
        if(flag == 1 && flag != flagNoSleepAndroid)
        {
            sNeActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sNeActivity.getWindow().getDecorView().getRootView();
                    // Each toggle inflates main_layout afresh and installs it with setContentView,
                    // replacing whatever view tree the activity was showing.
                    View mLayout = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    mLayout.setKeepScreenOn(true);
                    sNeActivity.setContentView(mLayout);
                }
            });
            // Updated on the calling thread right after posting, so the next call compares against
            // the new value before the Runnable has run.
            flagNoSleepAndroid = flag;
        }
        else if(flag != flagNoSleepAndroid)
        {
            sNeActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sNeActivity.getWindow().getDecorView().getRootView();
                    View mLayout = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    mLayout.setKeepScreenOn(false);
                    sNeActivity.setContentView(mLayout);
                }
            });
            flagNoSleepAndroid = flag;
        }
    }
    
    /**
     * Sets or clears the window's split-touch flag, which lets touches be split across several
     * windows. Unlike AndroidNoSleep it keeps no memo, so every call re-inflates main_layout and
     * replaces the content view, even when the flag does not change.
     */
    public void EnableMultiTouchAndroid (boolean bVal)
    {
        Log.d(TAG, "EnableMultiTouch bVal = " + bVal);
        if(bVal)
        {
            Log.d(TAG, "EnableMultiTouch bVal = " + bVal + " addFlag");
            sNeActivity.runOnUiThread(new Runnable ()
            {
                @Override
                public void run ()
                {
                    sNeActivity.getWindow().getDecorView().getRootView();
                    View mLayout = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                    sNeActivity.setContentView(mLayout);
                }
            });
        }
        else
		{
            Log.d(TAG, "EnableMultiTouch bVal = " + bVal +" cleaRFlag");
            sNeActivity.runOnUiThread(new Runnable ()
            {
                @Override
                public void run ()
                {
                    sNeActivity.getWindow().getDecorView().getRootView();
                    View mLayout = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                    sNeActivity.setContentView(mLayout);
                }
            });
        }
    }

    /**
     * Last keep-screen-on value applied by AndroidNoSleep. It starts at 0, which matches the
     * screen-on flag being off.
     */
    public int flagNoSleepAndroid=0;

    public void enableMultitouch(boolean enabled)
    {
    }

    public void requestPurchaseStateUpdate()
    {
    }

    /**
     * Always returns false.
     */
    public boolean isRatedFunc ()
    {
        return false;
    }

    public void firstLaunch()
    {
    }
}
