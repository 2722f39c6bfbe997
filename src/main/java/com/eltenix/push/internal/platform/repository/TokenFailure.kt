/*
 * Failed token fetch holding a message; toString labels it as an exception message.
 */
package com.eltenix.push.internal.platform.repository

data class TokenFailure(
    val message: String
) : TokenResult() {
    override fun toString() = "ExceptionMessage(message=$message)"
}
