/*
 * Play services check outcome: found, or not found with a reason and an optional exception.
 */
package com.eltenix.push.internal.platform

sealed class GoogleData {
    object GoogleServicesIsFound : GoogleData()

    data class GoogleServicesNotFound(
        val message: String,
        val exception: Exception?): GoogleData()
}
