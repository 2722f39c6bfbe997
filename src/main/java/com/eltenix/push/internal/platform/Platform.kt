/*
 * Adapts the Firebase repository to IPlatform by turning repository result types into this
 * package's GoogleData and GoogleFirebaseToken types. The repository is created lazily on first
 * use and then shared by every call on this instance. Options building passes straight through,
 * and the Play services check is mapped synchronously. Token loading is asynchronous, so the
 * caller's handler runs whenever the repository reports back.
 */
package com.eltenix.push.internal.platform

import android.content.Context
import com.eltenix.push.internal.platform.repository.FirebaseTokenRepository
import com.eltenix.push.internal.platform.repository.PlayServicesAvailable
import com.eltenix.push.internal.platform.repository.PlayServicesNotFound
import com.eltenix.push.internal.platform.repository.TokenFailure
import com.eltenix.push.internal.platform.repository.TokenSuccess
import com.google.firebase.FirebaseOptions

class Platform(val context: Context) : IPlatform {

    /**
     * Built only when a method first needs it, so constructing Platform does not touch any
     * Firebase or Play services API.
     */
    private val repository : FirebaseTokenRepository by lazy {
        FirebaseTokenRepository(context)
    }

    override fun loadFirebaseOptions(
        mobilesdkIdApp: String,
        currentKey: String,
        projectId:  String,
        senderId: String
    ): FirebaseOptions? {
        // The repository takes the sender id first, so the arguments are reordered here to match
        // its parameter order.
        return repository.loadFirebaseOptions(
            senderId,
            projectId,
            mobilesdkIdApp,
            currentKey)
    }

    override fun searchGoogleServices(): GoogleData {
        val result = repository.checkPlayServices()

        // There is no else branch, so this relies on these two being the only result kinds the
        // check can return.
        return when (result) {
            is PlayServicesAvailable -> GoogleData.GoogleServicesIsFound
            is PlayServicesNotFound -> GoogleData.GoogleServicesNotFound(
                message = result.message,
                exception = result.exception
            )
        }
    }

    /**
     * Load Firebase token
     * @param fireBaseToken token handler
     **/
    override fun loadFirebaseToken(fireBaseToken: (GoogleFirebaseToken) -> Unit) {
        // The handler is called once per repository report, and failures arrive as a Failed value
        // rather than as an exception.
        repository.fetchToken { result ->
            when (result) {
                is TokenSuccess -> {
                    val token = GoogleFirebaseToken.Success(token = result.token)
                    fireBaseToken(token)
                }

                is TokenFailure -> {
                    val failure = GoogleFirebaseToken.Failed(message = result.message)
                    fireBaseToken(failure)
                }
            }
        }
    }
}
