/*
 * Records an ad-revenue event as a deferred action. When invoked, it checks that the SDK core
 * exists and runs the impression fields through the validator. It then checks the "adrv" exclusion
 * key and queues an AdRevenueEvent, built from the validated values, under the current session.
 */
package analytics.actions

import analytics.event.AdRevenueEvent
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class AdImpressionTask(
    private val owner: SdkHolder,
    private val network: String,
    private val revenue: Double,
    private val placement: String,
    private val unit: String
) : () -> Unit {

    override fun invoke() {
        val sdk = owner.sdk
        if (sdk == null) SdkHolder.reportNotInitialized("adImpression")
        else {
            val result = ValidatorRules.validateAdImpression(
                network = network,
                revenue = revenue,
                placement = placement,
                unit = unit
            )

            // A null result means validation rejected the input, and an excluded "adrv" key also
            // drops the event; neither case is reported by this method.
            if (result != null && !Validator.isExcluded("adrv", null)) {
                val sessionId = sdk.activityService.getSessionId()
                // No event is queued without a session id, so an impression arriving outside a
                // session is lost.
                if (sessionId != null) {
                    val disNetwork = result.getNetwork()
                    val disRevenue = result.getRevenue()

                    val disAdRevenueEvent = AdRevenueEvent(
                        sessionId,
                        disNetwork,
                        disRevenue,
                        result.getPlacement(),
                        result.getUnit(),
                        sdk.getLocationList()
                    )
                    sdk.eventsService.addEvent(disAdRevenueEvent)
                }
            }
        }
    }
}
