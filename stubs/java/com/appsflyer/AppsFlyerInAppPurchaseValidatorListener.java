/*
 * Stand-in for the AppsFlyer attribution SDK, which can't be had here: the listener that hears
 * how a purchase validation ended.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();
    void onValidateInAppFailure(String error);
}
