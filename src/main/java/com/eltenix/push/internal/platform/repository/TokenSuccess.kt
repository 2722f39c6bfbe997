/*
 * Successful token fetch holding the token, which toString includes in full.
 */
package com.eltenix.push.internal.platform.repository

data class TokenSuccess(
    val token: String
) : TokenResult() {
    override fun toString() = "Token(token=$token)"
}
