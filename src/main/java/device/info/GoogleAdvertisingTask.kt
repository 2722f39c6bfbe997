/*
 * Fetches the advertising ID through the holder's context and converts the library result into the
 * analytics result type.
 */
package device.info

import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class GoogleAdvertisingTask(
    private val environment: DeviceEnvironment
) : Lambda<GoogleAdvertisingIdResult>(0), Function0<GoogleAdvertisingIdResult> {
    override fun invoke(): GoogleAdvertisingIdResult =
        environment.components.googleAdvertisingHolder.value.run { GoogleAdvertising(context).advertisingId }.run {
            // The when covers the two shown variants. An ID maps to AdvertisingId with the token
            // and limit-tracking flag, and an error maps to ExceptionData carrying only its
            // message.
            when (this) {
                is AdvertisingData.GoogleAdvertisingId -> GoogleAdvertisingIdResult.AdvertisingId(token, isLimitAdTrackingEnabled)
                is AdvertisingData.ExceptionData -> GoogleAdvertisingIdResult.ExceptionData(message)
            }
        }
}
