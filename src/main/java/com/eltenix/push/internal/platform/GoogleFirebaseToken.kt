/*
 * Token fetch outcome handed to callers: either the token string or a failure message.
 */
package com.eltenix.push.internal.platform

sealed class GoogleFirebaseToken {
    data class Failed(val message: String): GoogleFirebaseToken()

    data class Success(
        val token: String
    ): GoogleFirebaseToken()
}
