/*
 * Sells and restores one non-consumable unlock product through Google Play Billing and reports the
 * outcome to the game through Callback. A lazily created singleton is set up once by setupService,
 * which builds the billing client and connects it; when setup finishes, it loads the product's
 * details into mSkuDetailsMap and grants the unlock if the product is already owned. buy launches
 * the billing flow from those cached details, and results come back through
 * purchasesUpdatedListener into readPurchase, which grants the unlock, sends analytics and
 * attribution events, and acknowledges the purchase. setupService must run before buy,
 * consumePurchase or resetAndroidBuy, because those use mBillingClient and _activity, which start
 * out null.
 */
package com.telbelor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.telbelor.NotificationCenter.Notification;
import com.telbelor.NotificationCenter.NotificationID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseController {
	/**
	 * Passed to AppsFlyer's validateAndLogInAppPurchase in sendSDKtransaction so the purchase
	 * signature can be checked outside sandbox mode.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA24eaGavOh+gCDLaDmwqDEk6HIB7FkJf2wllMzv+kjQNCw3ESW+oyqZcBq0HqSIQfYWshBRgZjDnws24tfZnL8NMaLwGRMxcS5elFoO3BBNostcBgRf1J11sy4Nfp0rH8WHw/lXyc8kVqeyBdB0UWmWDibP2cIyaD7i/vwbYQuHXkubFhFEUNQOQNyNdI/ofRLblt3TANm9Csd01xXV9rxqEpqP0jDWnOJOdRUkWD0bSITR48rkJgHjNUbENq8go7r4ycbbh3ks4isQlsNCKR6dop/N+mvd7i1LxJ4ulgQRfYRsFca7P1ryhnEH7WQ/MQQGRmdPcbvSCz7PtH7mH1MQIDAQAB";
    
	private static final String TAG = "PurchaseController";
	
	/**
	 * Static and null until setupService fills them; getBuyWallSku, getMergedSKUs and the restore
	 * handlers read them, so those need setupService to have run first.
	 */
	public static List<String> _consumable_skus;
	public static List<String> _nonconsumable_skus;
	private static PurchaseController instance = null;

	/**
	 * The one product this class handles: the details query, the billing flow, purchase matching
	 * and every analytics event all use this ID.
	 */
	public static String productId = "com.zalsaren.detunitimelessvoyage.unlock_content";
	private static final int REQUEST_CODE_BUY = 1234;

	private BillingClient mBillingClient;
	private static List<String> _skus;
	/**
	 * Purchase token of the last owned or bought item; the empty string means there is nothing for
	 * resetAndroidBuy to consume.
	 */
	private String tokenForReset = "";
	
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;
	private NeActivity _activity;
	
	/**
	 * Always false here, so the Analytics purchase event is logged and AppsFlyer validation runs
	 * instead of the direct sandbox event.
	 */
	private boolean isSandBoxMode = false;
	
	/**
	 * Set to true by buy and cleared by the purchase succeeded and failed notification handlers.
	 */
	private static boolean _user_triggered_purchase = false;
	
	/**
	 * Filled asynchronously by querySkuDetails and keyed by SKU; buy and sendSDKtransaction look
	 * up the entry for productId.
	 */
	private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<String, SkuDetails>();
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances; the constructor only
	 * logs, so setupService does the real setup.
	 */
	public static synchronized PurchaseController getInstance() {
        if (instance == null) {
            instance = new PurchaseController();
        }
        
        return instance;
    }
	
	private PurchaseController() {

		Log.d(TAG, "PurchaseController create instance");
		
	}
	
	/**
	 * getStoreName returns a fixed "Google", so this always returns true.
	 */
	public static boolean isStoreGoogle() {
		return getStoreName().equalsIgnoreCase("Google");
	}

	/**
	 * Set to true when setup finishes, whatever the response code, and set back to false on
	 * disconnect; buy refuses to start a flow while it is false.
	 */
	public boolean _billing_initialize_succeeded = false;
	
	public boolean IsInitializeBilling() {
		return _billing_initialize_succeeded;
	}
	
	private static boolean _buy_wall_sku_restored = false;
	
	private boolean _purchase_state_update_requested = false;
	
	/**
	 * Most response codes are only logged here. Whatever the code, the check after the switch
	 * sends any result other than OK with a non-null list to payCanceled. For example,
	 * ITEM_ALREADY_OWNED grants the unlock, calls fullBack, and then has its wait hidden by
	 * payCanceled. USER_CANCELED hides the wait twice, once in its case and once through
	 * payCanceled.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			
			int responseCode = billingResult.getResponseCode();
			
			Log.i(TAG, "onPurchasesUpdated responseCode = "+responseCode+"; purchases = "+purchases);
			
			try {
				switch(responseCode) {
					// The user canceled the purchase flow. 
					case BillingClient.BillingResponseCode.USER_CANCELED:
						Log.i(TAG, "responseCode USER_CANCELED");
						Callback.fullHideWait();
						break;
					case BillingClient.BillingResponseCode.OK:
						Log.i(TAG, "responseCode OK");
						break;
					case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
						Log.i(TAG, "responseCode SERVICE_TIMEOUT");
					break;
					case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
						Log.i(TAG, "responseCode FEATURE_NOT_SUPPORTED");
					break;
					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
						Log.i(TAG, "responseCode SERVICE_DISCONNECTED");
					break;
					case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
						Log.i(TAG, "responseCode SERVICE_UNAVAILABLE");
					break;
					case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
						Log.i(TAG, "responseCode BILLING_UNAVAILABLE");
					break;
					case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
						Log.i(TAG, "responseCode ITEM_UNAVAILABLE");
					break;
					// Invalid arguments provided to the API
					case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
						Log.i(TAG, "responseCode DEVELOPER_ERROR");
					break;
					// Fatal error during the API action
					case BillingClient.BillingResponseCode.ERROR:
						Log.i(TAG, "responseCode ERROR");
					break;
					// Failure to purchase since item is already owned
					case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
						Log.i(TAG, "responseCode ITEM_ALREADY_OWNED");
						
						// The store reports that the unlock is already owned, so it is granted
						// without reading a Purchase object.
						payComplete();
						Callback.fullBack();
						
					break;
					// Failure to consume since item is not owned
					case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
						Log.i(TAG, "responseCode ITEM_NOT_OWNED");
					break;
				}
			} catch (Exception e) {
				// Any exception thrown by the Callback calls above is logged and only hides the
				// wait; purchase processing below still runs.
				Log.e(TAG, "onPurchasesUpdated:" + (( e.getMessage() == null)? "onPurchasesUpdated failed!" : e.getMessage()));
				payCanceled();
			}
			
			// Each purchase in an OK result goes through readPurchase, which decides whether it
			// unlocks the product.
			if (purchases != null && responseCode == BillingClient.BillingResponseCode.OK) {
				for (Purchase mPurchases : purchases) {
					Log.i(TAG, "onPurchasesUpdated mPurchases.getSku() = "+mPurchases.getSku()+"; getPurchaseState = "+mPurchases.getPurchaseState());
					readPurchase(mPurchases);
				}

			}else {
				// Handle any other error codes.
				 payCanceled();
			}
		}
	};

	/*
	 * Creates the billing client, registers the SKUs and starts the connection.
	 */
	public final void setupService(NeActivity activity) {
		// The activity is kept for runOnUiThread, launchBillingFlow, dialogs, analytics and the
		// application context used by AppsFlyer.
		_activity = activity;

		Log.d(TAG, " - onCreate: setupService");

		// Setup InApp purchase SKUs.
		_consumable_skus = new ArrayList<String>();

		_nonconsumable_skus = new ArrayList<String>();

		// Only the unlock product is registered; the consumable list stays empty.
		_nonconsumable_skus.add(productId);

		Log.d(TAG, "_nonconsumable_skus[0]:" + _nonconsumable_skus.get(0));

		// Purchases from every flow, whatever their outcome, reach purchasesUpdatedListener.
		// Pending purchases are enabled here, and readPurchase treats them as not yet bought.
		mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override   
		    public void onBillingSetupFinished(BillingResult billingResult) {
				
		        // Set to true before the response code is checked, so a failed setup still counts
		        // as initialized and still posts the success notification.
		        _billing_initialize_succeeded = true;

		        Log.d(TAG, "onServiceConnected _billing_initialize_succeeded:"
		                + _billing_initialize_succeeded);
		      
		        // This instance observes this notification (it is registered at the end of
		        // setupService), so notification_billing_init_succeeded runs in response.
		        NotificationCenter.sharedInstance().postNotification(NotificationID.NotificationBillingInitSucceeded, null);
		  
		        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
		            // The details query is asynchronous, so mSkuDetailsMap may still be empty
		            // right after this line; queryPurchases answers synchronously.
		            querySkuDetails();
		            List<Purchase> purchasesList = queryPurchases();
		            if (purchasesList != null && !purchasesList.isEmpty()) {
		                
		                for (int i = 0; i < purchasesList.size(); i++ ){
	            		String strProducId = purchasesList.get(i).getSku();
		            	
	            		String strProducToken = purchasesList.get(i).getPurchaseToken();
		                // The token is overwritten for every purchase in the list, so the last
		                // entry wins, whatever its SKU.
		                tokenForReset = strProducToken;
		                
		                Log.d(TAG, " product purchase yet! :" + strProducId);
	
		                // compareTo returns 0 only for equal strings, so only the unlock product
		                // grants access here; other owned items are just logged.
		                if(productId.compareTo(strProducId) == 0){
		                	payComplete();
		                }
			          
		            }
		            }else {
		                Log.d(TAG, "onServiceDisconnected  purchasesList.isEmpty or null _billing_initialize_succeeded:"
		    	                + _billing_initialize_succeeded);
		            }
		        }
		    }
	        @Override    
	        public void onBillingServiceDisconnected() {
	            _billing_initialize_succeeded = false;
	             Log.d(TAG, "onServiceDisconnected _billing_initialize_succeeded:"
	                        + _billing_initialize_succeeded);
	            NotificationCenter.sharedInstance().postNotification(
	    				NotificationID.NotificationBillingInitFailed, null);
	        }
		});
		
		// Relies on the two SKU lists created above; calling it earlier would hit null lists.
		initializeInventory();

		// Observes by method name, so the handler must stay public and keep this exact name and
		// its Notification parameter.
		NotificationCenter.sharedInstance().addObserver(this, "notification_billing_init_succeeded",
				NotificationID.NotificationBillingInitSucceeded, null);


	}
	

	
	
	/**
	 * Reads the locally cached in-app purchases without a network round trip; the returned list
	 * may be null, which the caller checks.
	 */
	private List<Purchase> queryPurchases() {
		 Purchase.PurchasesResult purchasesResult =  mBillingClient.queryPurchases(BillingClient.SkuType.INAPP); 
		 return purchasesResult.getPurchasesList();
	}
	
	/*
	 * All service release functions are called inside this method.
	 */
	public final void destroyUsingService() {
		Log.d(TAG, "Call: destroyUsingService");
		
		// The client is null when setupService never ran, so destroying without setup only removes
		// observers.
		if (null != mBillingClient)
        {
			mBillingClient.endConnection();
        }

		// Unregisters this controller's notification handlers so that a destroyed instance no
		// longer receives billing events.
		NotificationCenter.sharedInstance().removeObserver(this.getClass());
	}

	/**
	 * These lifecycle hooks only log; the billing connection stays open until destroyUsingService.
	 */
	public final void pauseUsingService() {
		Log.d(TAG, "Call: pauseUsingService");
	}

	public final void resumeUsingService() {
		Log.d(TAG, "Call: resumeUsingService");
	}

	public final void stopUsingService() {
		Log.d(TAG, "Call: stopUsingService");
	}

	public final void startUsingService() {
		Log.d(TAG, "Call: startUsingService");
	}

	public final void cleanupService() {
		Log.d(TAG, "Call: cleanupService");
	}



	// /<summary>
	// /An initialization of SKU information.
	// / </summary>
	private void initializeInventory() {

		// This combines together non-consumable and consumable products.

		_skus = new ArrayList<String>();
		// Non-consumables come first here, while getMergedSKUs puts consumables first; with a
		// single product both orders give the same list.
		_skus.addAll(_nonconsumable_skus);
		_skus.addAll(_consumable_skus);

		Log.d(TAG, "initializeInventory end");
	}

	// /<summary>
	// /Returns concatenated _consumable_sku and _nonconsumable_sku
	// /</summary>
	private List<String> getMergedSKUs() {

		// A fresh list is built on each call, so callers can change it without touching the stored
		// lists.
		List<String> result = new ArrayList<String>();
		result.addAll(_consumable_skus);
		result.addAll(_nonconsumable_skus);

		return result;
	}

	// /<summary>
	// /Returns the sku for the buy wall item. This is just for convenience.
	// /</summary>
	public String getBuyWallSku() {
		// Returns the empty string instead of failing when no non-consumable is registered; the
		// restore handlers compare against this value.
		if (_nonconsumable_skus.size() == 0) {
			return "";
		}

		return _nonconsumable_skus.get(0);
	}
	
	  //available purchases
	private void querySkuDetails() {
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		 List<String> skuList = new ArrayList<String>();
		 // Only productId is queried, so the map will hold at most this one entry.
		 skuList.add(productId);
		 
		 builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
	    
	    SkuDetailsResponseListener skuDetailsResponseListener =new SkuDetailsResponseListener() {
			
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult,
					List<SkuDetails> skuDetailsList) {
				// On any other response code the map stays as it was; a later successful response
				// overwrites entries with the same SKU.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	                for (SkuDetails skuDetails : skuDetailsList) {
	                    mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
	                    Log.i(TAG, "mSkuDetailsMap skuDetails.getSku() = "+skuDetails.getSku() +"; getPrice = " + skuDetails.getPrice() + " state:");
	                }
	            }
				
			}
		};

	    // Now query Google Play with SkuDetailsParams
	    mBillingClient.querySkuDetailsAsync(builder.build(), skuDetailsResponseListener);
	}
	
	
	// /<summary>
	// /This returns true if the player has purchased the buy wall item.
	// /</summary>
	public boolean isBuyWallPurchased() {
		
		// Reads the flag that payComplete sets to 1 and resetAndroidBuy sets to 0, rather than
		// asking the store.
		return Callback.IsPortIapPur();
	}
	
	// /<summary>
	// /This triggers a buy event for the given platform.
	// /</summary>
	public void buy() {
		 Log.i(TAG,"buy ");
		
		 // Without an initialized client, no flow starts and the waiting UI is hidden right away.
		 if(_billing_initialize_succeeded) {
			_user_triggered_purchase = true;
			
			// The billing flow is launched on the UI thread. Any exception from building the
			// params or launching is logged and hides the wait, and the real result arrives later
			// in purchasesUpdatedListener.
			_activity.runOnUiThread(new Runnable() {
				
				@Override
	        	public void run() {
	                try {
		                 BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
		                         .setSkuDetails(mSkuDetailsMap.get(productId))
		                         .build();
		                 mBillingClient.launchBillingFlow(_activity, billingFlowParams);
		                 
	                } catch (Exception e) {
						Log.e(TAG, "buy:" + (( e.getMessage() == null)? "buy failed!" : e.getMessage()));
						payCanceled();
					}
	        	}
			});
			
		 } else {
			 payCanceled();
			 Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE"); 
		 }
		 
	}
	
	/**
	 * Shows a failure dialog with localized title, message and button text looked up through
	 * Callback; any exception is logged instead of thrown.
	 */
	public void purchaseFailedDialog() {
		_activity.runOnUiThread(new Runnable() {
			
			@Override
        	public void run() {
				try {
					AlertDialogBuilder.operationFailedDialog(_activity,
							Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_purchase_failed"), Callback.getStringById("common_cancel"));
                } catch (Exception e) {
					Log.e(TAG, "purchaseFailedDialog:" + (( e.getMessage() == null) ? "purchaseFailedDialog failed!" : e.getMessage()));
				}
        	}
    	});
		
	}
	
	/**
	 * Consuming the token lets the same product be bought again; the asynchronous result is only
	 * logged.
	 */
	public void consumePurchase(String purchaseToken) {
	
		Log.i(TAG,"consumePurchase purchaseToken:"+purchaseToken);
		 
			// Specify the mandatory parameter.
	    ConsumeParams consumeParams = ConsumeParams.newBuilder()
	            .setPurchaseToken(purchaseToken)
	            .build();

	    ConsumeResponseListener listener = new ConsumeResponseListener() {
	        @Override
	        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
	            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	                // Handle the success of the consume operation.
	            	 Log.i(TAG,"consumePurchase OK");
	            } else {
	            	Log.i(TAG,"consumePurchase Failed");
	            }
	        }
	    };

	    mBillingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Grants the unlock only when the SKU equals productId and the state is PURCHASED; a PENDING
	 * purchase or any other SKU takes the else branch and hides the wait. A granted purchase also
	 * sends its events and, if not yet acknowledged, is acknowledged.
	 */
	private void readPurchase(final Purchase purchaseData){
		
		Log.i(TAG,"readPurchase");
		 
		try {         
	        String sOrderId = purchaseData.getOrderId();
	        String sPackageName = purchaseData.getPackageName();
	        String sPurchaseId = purchaseData.getOrderId();
	        long purchasedTime = purchaseData.getPurchaseTime();
	        int purchaseState = purchaseData.getPurchaseState();
	        String sDeviceId = purchaseData.getDeveloperPayload();
	        String purchaseToken = purchaseData.getPurchaseToken();
	        String sPurchaseID = purchaseData.getSku();
	        Log.i(TAG, "readPurchase sPurchaseId:" + sPurchaseID+" purchaseState:"+purchaseState);
	        
	        // The state is only logged here; the decision is made by the condition below.
	        switch (purchaseData.getPurchaseState()) {
	                case Purchase.PurchaseState.PURCHASED:
	                	Log.i(TAG, "PurchaseState PURCHASED");
	                	break;
	                case Purchase.PurchaseState.PENDING:
	                   Log.i(TAG, "PurchaseState PENDING");
	                	break;
	                case Purchase.PurchaseState.UNSPECIFIED_STATE:
	                	 Log.i(TAG, "PurchaseState UNSPECIFIED_STATE");
	                	break;
	            }
	        
	        if (sPurchaseID.compareTo(productId) == 0 &&
		        		purchaseData.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
	        	
	            //success
	        	Log.i(TAG, "readPurchase setInUp true");
	        	
	        	// The unlock is granted before reporting, and sendSDKtransaction catches its own
	        	// exceptions, so a reporting failure cannot block acknowledgment.
	        	payComplete();
	        	sendSDKtransaction(purchaseData);
	        	
	        	// Keeps this token so that resetAndroidBuy can later consume the purchase.
	        	tokenForReset = purchaseToken;
	        	
	        	// Play Billing refunds purchases that stay unacknowledged, so a new purchase is
	        	// acknowledged once; purchases that are already acknowledged skip this.
	        	if(!purchaseData.isAcknowledged())
	        	{
	        	
		        AcknowledgePurchaseParams acknowledgePurchaseParams =  AcknowledgePurchaseParams.newBuilder()
		                 .setPurchaseToken(purchaseData.getPurchaseToken())
		                 .build();
		        
		     
		        AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		        	
		            @Override
		            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
		            	
		            	Log.i(TAG, "readPurchase onConsumeResponse onAcknowledgePurchaseResponse");
		            }
		        };
		        
		        // Asynchronous; the response is only logged, and a failed acknowledgment is not
		        // retried here.
		        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
	        	}
	        } else {
                payCanceled();
            }
		} catch (Exception e) {
			Log.e(TAG, "readPurchase:" + (( e.getMessage() == null)? "readPurchase failed!" : e.getMessage()));
			payCanceled();
		}

	}
	
	
	
	/**
	 * Reports a completed purchase to Analytics and AppsFlyer, using the cached product details
	 * for price and currency. Outside sandbox mode, the AppsFlyer BuyGame event is sent from the
	 * validator listener after validateAndLogInAppPurchase checks the signature, with af_validated
	 * set to true or false. Any exception is logged with its stack trace and does not reach
	 * readPurchase.
	 */
	private void sendSDKtransaction(Purchase purchaseData) {
        try {
        	SkuDetails skuDetail = mSkuDetailsMap.get(productId);

            /* Send purchase event to analytics */
        	Bundle purchaseParam = new Bundle();
            purchaseParam.putString("currency",
                    skuDetail.getPriceCurrencyCode());
            // Prices come in micros, so 1,990,000 micros gives a value of 1.99.
            double value = skuDetail.getPriceAmountMicros() / 1E06;
            Log.d(TAG, "PurchaseController - sendSDKtransaction:" + skuDetail.getOriginalJson());
			purchaseParam.putDouble("value", value);
		
			purchaseParam.putString("affiliation",
            		"GooglePlayMarket");

            // 영수증 아이디
            purchaseParam.putString("transaction_id",
        		    purchaseData.getOrderId());
			// 아이템 아이디
            purchaseParam.putString("item_id",
            		productId);
            // Only in non-sandbox mode, which is always the case with the current flag, is the
            // purchase event logged to Analytics.
            if(!isSandBoxMode) {
                _activity.getAnalytics().logEvent("purchase", purchaseParam);
            }

            // send transaction event to app flyer
            ExternalTools external_tools = _activity.getExternalTools();
            // Shared parameter map from ExternalTools; it is final so that the validator callbacks
            // below can add af_validated and log it later.
            final Map<String, Object> eventValue = external_tools.getEventParam();

            eventValue.put("iap_id", productId);
            eventValue.put("price", skuDetail.getPrice());
            eventValue.put("transaction_id", purchaseData.getOrderId());

            // AppsFlyer SDK InApp Event sending SKU
            Map<String, String> uvc = new HashMap<>();
            uvc.put("af_content_type", "full_content");
            uvc.put("af_content_id", productId);
            uvc.put("af_content", "full_game");
            uvc.put("af_price", "" + value);
            uvc.put("af_quantity", "1");
            uvc.put("af_currency", skuDetail.getPriceCurrencyCode());
            uvc.put("af_order_id", purchaseData.getOrderId());

            // A listener is registered on each call. Its callbacks run after the validation
            // started further down, and both outcomes log the same BuyGame event with a different
            // af_validated value.
            AppsFlyerLib.getInstance().registerValidatorListener( _activity.getApplicationContext(),
                    new AppsFlyerInAppPurchaseValidatorListener() {
                        @Override
                        public void onValidateInApp() {
                            Log.d(TAG, "Purchase validated successfully");
                            eventValue.put("af_validated", "true");
                            AppsFlyerLib.getInstance().logEvent(_activity.getApplicationContext(), "BuyGame", eventValue);

                            uvc.put("af_validated", "true");
                            uvc.put("af_revenue", "" + value);
                        }

                        @Override
                        public void onValidateInAppFailure( String error) {
                            Log.d(TAG, "onValidateInAppFailure called: " + error);
                            eventValue.put("af_validated", "false");
                            AppsFlyerLib.getInstance().logEvent(_activity.getApplicationContext(), "BuyGame", eventValue);

                            uvc.put("af_validated", "false");
                        }
                    });

            // In sandbox mode, validation is skipped and the event is logged at once as validated.
            if(isSandBoxMode ) {
                eventValue.put("af_validated", "true");
                AppsFlyerLib.getInstance().logEvent(_activity.getApplicationContext(), "BuyGame", eventValue);
            } else {
                Map<String, String> revenue_params = new HashMap<>();
                revenue_params.put("af_revenue", "" + value);
                // Sends the public key, the purchase signature and the original JSON so AppsFlyer
                // can validate, and passes the price as a string, such as "1.99".
                AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
                        _activity.getApplicationContext(),
                        BASE64_PUBLIC_KEY,
                        purchaseData.getSignature(),
                        purchaseData.getOriginalJson(),
                        "" + value,
                        skuDetail.getPriceCurrencyCode(),
                        revenue_params);
            }
        } catch (Exception e) {
			Log.e(TAG, "PurchaseController - sendSDKtransaction:" + (( e.getMessage() == null)? "sendSDKtransaction failed!" : e.getMessage()));
			// Captures the full stack trace as a string so that it fits in one log entry.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));

			Log.e(TAG, errors.toString());
		}
    }
	/**
	 * Sets the flag that isBuyWallPurchased reads, then tells the game that the purchase
	 * succeeded.
	 */
	private void payComplete() {
		Callback.SetPortIapPur(1);
		
        Callback.purchaseResult(true);
	}
	
	/**
	 * Reports failure to the game and then hides the waiting UI.
	 */
	private void payFailed() {
		Callback.purchaseResult(false);
		payCanceled();
	}
	
	/**
	 * Only hides the waiting UI; the purchase flag is left unchanged.
	 */
	private void payCanceled() {
		Callback.fullHideWait();
	}
	
	/**
	 * With a stored token, starts consuming it so the product can be bought again, and resets the
	 * local unlock state right away without waiting for the consume result. With an empty token,
	 * nothing happens.
	 */
	public void resetAndroidBuy() {
		if(tokenForReset.compareTo("")!=0) {
			consumePurchase(tokenForReset);
			
			Callback.SetPortIapPur(0);
			Callback.purchaseResult(false);
			tokenForReset = "";
		}
		
	}

	
	
	/**
	 * Runs in response to NotificationBillingInitSucceeded, which setupService registers, and sets
	 * the initialized flag again. The posted UI runnable only checks the flag.
	 */
	public void notification_billing_init_succeeded(
			final Notification notification) {
		Log.i(TAG, "Call: Notification billing init succeeded.");

		_billing_initialize_succeeded = true;
		
		_activity.runOnUiThread(new Runnable() {
			
			@Override
        	public void run() {
                try {
                    if (_billing_initialize_succeeded) {
                    }
                } catch (Exception e) {
					Log.e(TAG, "notification_billing_init_succeeded->getInAppPurchases:" + (( e.getMessage() == null)? "notification_billing_init_succeeded->getInAppPurchases failed!" : e.getMessage()));
				}
        	}
		});
	}

	/**
	 * Marks billing as unavailable, so buy will hide the wait instead of launching a flow.
	 */
	public void notification_billing_init_failed(
			final Notification notification) {
		Log.e(TAG, "Call: Notification billing init failed.");

		_billing_initialize_succeeded = false;
	}

	/**
	 * Clears the restored flag so the restore handlers that follow start again from false.
	 */
	public void notification_productinformation(
			final Notification notification) {
		Log.i(TAG, "Call: Notification product information");
		

		_buy_wall_sku_restored = false;

		Log.i(TAG, "Call: productInformation");

	}

	public void notification_productinformation_failed(
			final Notification notification) {
		Log.e(TAG, "Call: Notification product information failed");
	}

	public void notification_application_resumed(
			final Notification notification) {
		Log.i(TAG, "Call: Notification application resumed.");

	}

	/**
	 * Marks the unlock as restored when the notification's SKU matches the buy wall SKU, ignoring
	 * case. The flag only ever turns true here, so an earlier match still counts. While an
	 * activity exists, the result is reported and the wait is hidden.
	 */
	public void notification_restore_succeeded(final Notification notification) {
		Log.d(TAG, "Call: Notification restore succeeded.");

		// With no registered non-consumable, there is nothing to restore, and the game gets no
		// result.
		if (_nonconsumable_skus.size() == 0) {
			return;
		}

		String restoredSKU = (String) notification.getInfo();

		if (restoredSKU != null) {
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = "
					+ restoredSKU);

			if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) {
				_buy_wall_sku_restored = true;
			}
		}

		Log.d(TAG,
				"Call: Notification restore succeeded _buy_wall_sku_restored = "
						+ _buy_wall_sku_restored);

		if (NeActivity.getInstance() != null) {
			Callback.purchaseResult(_buy_wall_sku_restored);
			
			Callback.fullHideWait();
		}
		
	}

	/**
	 * Matches the restored SKU the same way as notification_restore_succeeded, then reports the
	 * current flag while an activity exists; unlike that handler, it leaves the waiting UI alone.
	 */
	public void notification_restore_completed(
			final Notification notification) {
		Log.i(TAG, "Call: Notification restore completed. _buy_wall_sku_restored:"+_buy_wall_sku_restored);

		if (_nonconsumable_skus.size() == 0) {
			return;
		}

		String restoredSKU = (String) notification.getInfo(); 
		Log.i(TAG, "restoredSKU:" + restoredSKU);
		Log.i(TAG, "getBuyWallSku():" + getBuyWallSku());
		
		if (restoredSKU != null) {
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = "
					+ restoredSKU);

			if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) {
				_buy_wall_sku_restored = true;
			}
		}

		Log.i(TAG, "_nonconsumable_skus.size() != 0 ");
 
		if(_buy_wall_sku_restored) {
			if (NeActivity.getInstance() != null) {
				Callback.purchaseResult(_buy_wall_sku_restored);
			}
		} else {
			if (NeActivity.getInstance() != null) {
				Callback.purchaseResult(_buy_wall_sku_restored);
				
			}
		}
	}

	/**
	 * Clears the user-triggered flag, reports success and hides the wait; the product ID from the
	 * notification is only logged.
	 */
	public void notification_purchase_succeeded(
			final Notification notification) {
		Log.d(TAG, "Purchase Succeeded.");

		String product_id = (String) notification.getInfo();
		_user_triggered_purchase = false;

		Log.d(TAG,
				"Call: Purchase Succeeded end _buy_wall_sku_restored = "
						+ _buy_wall_sku_restored);

		try {
			Log.d(TAG, "onPurchaseSucceeded: finish " + product_id);
		} catch (Exception e) {
			Log.d(TAG, "onPurchaseSucceeded: can't finish purchase");
		}
		
		Callback.purchaseResult(true);
		
		Callback.fullHideWait();
	}

	/**
	 * Clears the user-triggered flag and hides the wait without reporting a result to the game.
	 */
	public void notification_purchase_failed(final Notification notification) {

		Log.e(TAG, "Purchase Failed. product id: " + (String) notification.getInfo());
		_user_triggered_purchase = false;
		
		Callback.fullHideWait();
	}

	/**
	 * These handlers only log their event.
	 */
	public void notification_consume_succeeded(
			final Notification notification) {
		Log.i(TAG, "Notification consuming succeeded ");
	}

	public void notification_consume_failed(
			final Notification notification) {
		Log.i(TAG, "Notification consuming failed.");
	}

	public void notification_purchase_revorked(
			final Notification notification) {
		Log.i(TAG, "Notification purchase revorked.");
	}

	public void notification_purchase_cancelled(
			final Notification notification) {
		Log.i(TAG, "Notification purchase canceled.");
	}

	/**
	 * Fixed store name; isStoreGoogle compares against it, ignoring case.
	 */
	public static String getStoreName() {
		return "Google";
	}

}
