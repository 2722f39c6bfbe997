/*
 * Runs one of four A/B-test actions on the manager reached through holder, chosen by kind. Kind 0
 * stops the run and tears down a pending offer. Kind 1 resumes the run and may attach an event
 * provider. Kind 2 cancels involvement. Any other kind activates the cached experiment. When the
 * manager is null, kinds 0 and 1 do nothing, and the other kinds log an error.
 */
package analytics.actions

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

class ExperimentTask(
    val holder: SdkHolder,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            // Kind 0 clears the running flag before anything else, whether or not an activation is
            // pending.
            0 -> {
                holder.manager?.let { manager ->
                    manager.isRunning = false

                    // The offer is torn down only while the activation timeout is still valid;
                    // otherwise only the running flag and the event provider change.
                    if (manager.taskService.activationTask.isTimeoutValid()) {
                        manager.taskService.activationTask.stopTask()

                        manager.updateConfig()
                        manager.remoteConfigStore.clearRemoteConfigParameters()

                        manager.suitableExperimentsService.markAsProcessed(
                            manager.suitableExperimentsService.suitableExperiments
                        )

                        // Failure is reported only when no experiment marker is cached, and the
                        // marker is cleared afterwards in both cases.
                        if (manager.involvedExperiments.cacheExperimentMarker == null) {
                            manager.remoteConfigListener?.onChanged(
                                DTDRemoteConfigChangeResult.Failure,
                                Exception("[A/B-Test Module] Offer refused, because application enter background")
                            )
                        }

                        manager.involvedExperiments.clearExperimentMarker()
                    }

                    // This runs outside the timeout check, so kind 0 detaches the event provider
                    // whenever a manager exists.
                    manager.eventController.setEventProvider(null)
                }
            }

            1 -> {
                holder.manager?.let { manager ->
                    manager.isRunning = true

                    // A provider is installed only when no marked experiment is found and none is
                    // already set, so an existing provider is kept rather than replaced.
                    if (!manager.involvedExperiments.isMarkedExperimentFound()) {
                        if (manager.eventController.eventProvider == null) {
                            manager.eventController.setEventProvider(ExperimentEventProvider(manager, 0))
                        }
                    }
                }
            }

            2 -> {
                val manager = holder.manager

                if (manager == null) {
                    Logger.error("In the resetConfig method error has occurred: The SDK is not initialized yet!")
                } else {
                    val marker = manager.involvedExperiments.tryLoadExperimentMarker()
                    val suitable = manager.suitableExperimentsService.suitableExperiments

                    // A loaded marker takes priority, and only its id is cancelled; the suitable
                    // list is cancelled only when there is no marker; when both are absent only a
                    // warning is logged.
                    if (marker != null) {
                        val id = marker.id

                        manager.cancelInvolved(listOf(id))

                        Logger.warning("[A/B-Test Module] Involved experiment [$id] canceled!")
                    } else if (suitable.isNotEmpty()) {
                        manager.cancelInvolved(suitable)

                        Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitable] canceled!")
                    } else {
                        Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
                    }
                }
            }

            else -> {
                val manager = holder.manager

                if (manager == null) {
                    Logger.error("In the applyConfig method error has occurred: The SDK is not initialized yet!")
                } else {
                    val service = manager.involvedExperiments

                    // Activation happens once: a missing cached marker and an already started
                    // experiment each end in a warning without changing state.
                    if (service.cacheExperimentMarker == null) {
                        Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
                    } else if (!service.isActiveExperimentStarted) {
                        manager.taskService.activationTask.stopTask()

                        service.startActiveExperiment()
                        service.activateExperimentMarker()

                        // The marker is reloaded after starting and activating, so the event
                        // controller receives it as it stands after those calls, and the provider
                        // is removed before the config update.
                        val marker = service.tryLoadExperimentMarker()

                        manager.eventController.setExperimentMarker(marker)
                        manager.eventController.setEventProvider(null)

                        manager.updateConfig()
                    } else {
                        Logger.warning("[A/B-Test Module] Involved experiment is already active")
                    }
                }
            }
        }
    }
}
