/*
 * Reads the token from the holder's tokenSource and copies its id, limit-tracking flag and
 * exception into HuaweiTokenData.
 */
package device.info

import com.eltenix.analytics.internal.platform.HuaweiTokenData
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class HuaweiTokenTask(
    private val environment: DeviceEnvironment
) : Lambda<HuaweiTokenData>(0), Function0<HuaweiTokenData> {
    override fun invoke(): HuaweiTokenData =
        environment.components.huaweiTokenHolder.value.run { tokenSource.token }.run { HuaweiTokenData(tokenId, isLimitAdTrackingEnabled, exception) }
}
