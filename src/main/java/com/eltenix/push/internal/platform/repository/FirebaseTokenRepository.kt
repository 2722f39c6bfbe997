/*
 * Wraps the Google Play services and Firebase Messaging APIs behind plain result types.
 * loadFirebaseOptions and checkPlayServices answer synchronously and turn exceptions into null or
 * a not-found result. fetchToken initialises the default Firebase app, requests the messaging
 * token and reports through its callback. It reports immediately if no task could be obtained, or
 * later when the task completes. Errors are also logged through EventsRouter.
 */
package com.eltenix.push.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseTokenRepository(private val context: Context) {

    /**
     * Checked in fetchToken: when it equals "Native", the default app is initialised and
     * registration errors are logged.
     */
    private val tag = "Native"

    fun loadFirebaseOptions(
        senderId: String,
        projectId: String,
        mobilesdkIdApp: String,
        currentKey: String
    ): FirebaseOptions? {
        // Any exception from the builder is logged and becomes null, so callers must cope with
        // having no options.
        return try {
            FirebaseOptions.Builder()
                .setApplicationId(mobilesdkIdApp)
                .setApiKey(currentKey)
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
                .build()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "FirebaseOptionsLoader", e)
            null
        }
    }

    fun checkPlayServices(): PlayServicesResult {
        return try {
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            // Any code other than SUCCESS is reported with that numeric code in the message, so
            // the reason can be looked up.
            if (code == ConnectionResult.SUCCESS) {
                PlayServicesAvailable
            } else {
                PlayServicesNotFound("This device is not supported. Code: $code", null)
            }
        } catch (e: Exception) {
            // Exceptions from the availability lookup are carried in the result instead of being
            // thrown to the caller.
            PlayServicesNotFound("checkPlayServices:", e)
        }
    }

    fun fetchToken(token: (TokenResult) -> Unit) {
        // Stays null if initialisation or getInstance throws, which routes to the immediate
        // failure callback below.
        var result: Task<String>? = null
        try {
            if (tag.equals("Native")) {
                // The default app is initialised from the context before
                // FirebaseMessaging.getInstance is asked for its instance.
                FirebaseApp.initializeApp(context)
            }
            val service = FirebaseMessaging.getInstance()

            result = service.token
        } catch (e: Exception) {
            if (tag.equals("Native")) {
                EventsRouter.sendLog(DTDLogLevel.Error, "Firebase token registration error:", e)
            }
        }
        // Either the failure is delivered now, or the completion listener delivers one result
        // later, so each fetch calls back once.
        if (result == null) {
            val failure = TokenFailure("Firebase token not found")
            token(failure)
        }
        else {
            // Only the completion listener calls back, and it does so for success and failure
            // alike.
            result.addOnCompleteListener { task -> onTokenFetched(token, task) }
            result.addOnFailureListener { error -> ignoreError(error) }
        }

    }

    // The failure is reported through the completion listener; this result is not delivered.
    private fun ignoreError(error: Exception) {
        TokenFailure(error.toString())
    }

    private fun onTokenFetched(
        fetchResult: (TokenResult) -> Unit,
        task: Task<String>
    ) {
        // A failed task is logged as a warning and the text of its exception becomes the failure
        // message. On success, task.result is the token.
        val result = if (!task.isSuccessful) {
            EventsRouter.sendLog(DTDLogLevel.Warning, "Fetching FCM registration token failed", null)
            TokenFailure(task.exception.toString())
        } else {
            TokenSuccess(task.result)
        }
        fetchResult(result)
    }
}
