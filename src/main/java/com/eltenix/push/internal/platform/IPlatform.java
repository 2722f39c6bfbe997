/*
 * Declares platform hooks that build Firebase options from app credentials and a sender id, fetch
 * a Firebase token asynchronously through a callback, and look up Google services data.
 */
package com.eltenix.push.internal.platform;

import com.google.firebase.FirebaseOptions;

import kotlin.jvm.functions.Function1;

public interface IPlatform {

    FirebaseOptions loadFirebaseOptions(String dtdAppId, String dtdApiKey, String dtdAppSecret, String pushSenderId);

    void loadFirebaseToken(Function1<GoogleFirebaseToken, kotlin.Unit> onComplete);

    GoogleData searchGoogleServices();
}
