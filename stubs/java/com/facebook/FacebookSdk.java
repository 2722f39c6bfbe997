/*
 * Stand-in for the Facebook SDK, which can't be had here: it keeps the flags it is given and reads
 * the client token from the manifest's meta-data when there is one.
 */
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    private static boolean autoLogAppEventsEnabled = false;
    private static boolean autoInitEnabled = false;

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    /**
     * Only logs the flags; the Facebook SDK initializes itself here.
     */
    public static void fullyInitialize() {
        Log.d(TAG, "fullyInitialize autoLogAppEvents = " + autoLogAppEventsEnabled + "; autoInit = " + autoInitEnabled);
    }

    public static String getClientToken() {
        Application application = ActivityThread.currentApplication();
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ClientToken");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
