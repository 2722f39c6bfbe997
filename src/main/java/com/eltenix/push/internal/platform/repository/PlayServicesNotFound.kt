/*
 * Not-found outcome of the Play services check, holding a message and an optional exception.
 */
package com.eltenix.push.internal.platform.repository

data class PlayServicesNotFound(
    val message: String,
    val exception: Exception?
) : PlayServicesResult()
