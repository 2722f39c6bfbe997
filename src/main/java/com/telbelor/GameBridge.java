/*
 * Static facade for code that has no activity reference. It returns the NeActivity singleton and
 * its base context, starts a purchase through PurchaseController, and forwards a purchase status
 * to native code through Callback. Only the status is forwarded, not the sku, and a null status
 * throws when unboxed.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;

public class GameBridge {
	public static Activity getParentViewController() {
		return NeActivity.getInstance();
	}

	public static Context getBaseContext() {
		return NeActivity.getInstance().getBaseContext();
	}

	public static void displayAlertWithTitle(String title, String message) {
	}

	public static void buy() {
		PurchaseController.getInstance().buy();
	}

	public static void purchaseResult(Boolean status, String sku) {
		Callback.purchaseResult(status);
	}

	public static void productInformationAvailable() {
	}

	public static void persistentInventoryUpdated() {
	}
}
