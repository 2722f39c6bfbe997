/*
 * Stand-in for Firebase Analytics, which can't be had here: while collection is enabled, the
 * user id and each event are logged through android.util.Log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    /**
     * Starts disabled here, unlike Firebase Analytics, which collects by default.
     */
    private boolean collectionEnabled = false;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
        if (collectionEnabled) {
            Log.i(TAG, "setUserId " + id);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "logEvent " + name + " " + params + " userId = " + userId);
        }
    }
}
