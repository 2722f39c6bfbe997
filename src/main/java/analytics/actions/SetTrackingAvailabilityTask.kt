/*
 * Turns tracking on or off as a deferred task. Enabling stores the flag before queuing the status
 * event, then either resumes a running core or runs a full start. Disabling wipes queued events,
 * reports and resources and ends the session. It stores the off flag only after the final status
 * event, people update and flush.
 */
package analytics.actions

import analytics.event.TrackingStatusEvent
import com.eltenix.analytics.internal.logger.Logger

/**
 * A class that sets the tracking availability.
 *
 * @constructor Creates a new instance of [SetTrackingAvailabilityTask].
 *
 * @param owner The [SdkHolder] that holds the [SdkCore] object.
 * @param enable A flag indicating to enable or disable tracking.
 */
class SetTrackingAvailabilityTask(
    private val owner: SdkHolder,
    private val enable: Boolean
) : () -> Unit {

    override fun invoke() {
        val sdk = owner.sdk
        if (sdk == null) SdkHolder.reportNotInitialized("setTrackingAvailability")
        else {
            val sdkProjectService = sdk.projectService
            // Repeating the current state only logs; re-enabling still queues a true status event,
            // while re-disabling queues nothing.
            if (sdkProjectService.getTrackingAvailable() == enable) {
                val sdkEventsService = sdk.eventsService
                Logger.info("Tracking status is already ${if (enable) "Enable" else "Disable"}")
                if (enable) sdkEventsService.addEvent(TrackingStatusEvent(true))
            } else {
                val sdkEventsService = sdk.eventsService
                val sdkReportService = sdk.reportService
                val sdkAnalyticsConfigService = sdk.analyticsConfigService
                if (enable) {
                    // The flag must be set first because startSession and sendPeopleUpdate, also
                    // reached through start(), return early while tracking reads as off.
                    sdkProjectService.setTrackingAvailable(enable)

                    sdkEventsService.addEvent(TrackingStatusEvent(true))
                    if (sdk.isRunning) {
                        sdkReportService.sendBufferedEvents()
                        sdk.startSession()
                        sdkAnalyticsConfigService.receiveAnalyticsConfig()
                        sdkAnalyticsConfigService.receiveUserBackendIds()
                    } else {
                        sdk.start()
                    }
                } else {
                    // Stored events, reports and resources are cleared before stopSession, so the
                    // flush below sends only what stopSession and the following lines queue.
                    sdkEventsService.removeAllEvents()
                    sdkReportService.removeAllReports()

                    sdk.levelResourceService.removeAllResources()
                    sdk.currencyAccrualService.removeAllResources()

                    sdk.stopSession()
                    sdkEventsService.addEvent(TrackingStatusEvent(false))
                    sdk.sendPeopleUpdate(false)
                    sdkReportService.sendBufferedEvents()
                    // Tracking is marked off last because sendPeopleUpdate returns immediately
                    // once it reads as off.
                    sdkProjectService.setTrackingAvailable(enable)
                    sdkAnalyticsConfigService.resetUserBackendIds()
                }
            }
        }
    }
}
