/*
 * Declares the push logic contract: storing and reading the device push token, setting a listener
 * and an intent, starting the push service, setting and reading whether push is allowed, and
 * building Firebase options from FirebaseData.
 */
package com.eltenix.push.internal.logic;

import android.content.Intent;

import com.google.firebase.FirebaseOptions;

import com.eltenix.push.external.DTDPushListener;

import org.json.JSONException;

public interface IUserPushLogic {

    void setDevicePushToken(String token);

    void setPushListener(DTDPushListener listener);

    void setIntent(Intent intent);

    void startPushService() throws JSONException;

    void initUserPushLogic(boolean isPushAllowed);

    void pushIsAllowed(boolean isPushAllowed);

    boolean getPushState();

    String getDevicePushToken();

    FirebaseOptions initFirebaseOptions(FirebaseData firebaseData);
}
