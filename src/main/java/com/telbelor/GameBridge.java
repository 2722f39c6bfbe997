package com.telbelor;

import android.app.Activity;
import android.content.Context;

public class GameBridge {
	/**
	 * Calls itself with no exit, so any call ends in StackOverflowError.
	 */
	public static Activity getParentViewController() {
		return getParentViewController();
	}

	/**
	 * Calls itself as well and overflows the stack.
	 */
	public static Context getBaseContext() {
		return getBaseContext();
	}

	public static void displayAlertWithTitle(String title, String message) {
	}

	public static void buy() {
		PurchaseController.getInstance().buy();
	}

	public static void purchaseResult(Boolean status, String sku) {
		// The sku is not passed to native code; only the status is, and a null status throws on
		// unboxing.
		Callback.purchaseResult(status);
	}

	public static void productInformationAvailable() {
	}

	public static void persistentInventoryUpdated() {
	}
}
