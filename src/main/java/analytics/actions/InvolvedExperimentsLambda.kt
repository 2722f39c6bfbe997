/*
 * Handles the server's answer about whether the user is involved in a candidate experiment, doing
 * its work on the task passed to QueueManager.runIncoming. An empty involvement list counts as a
 * refusal: the listener gets a failure, the activation task stops, the experiment is marked
 * refused and experiments are refreshed. While the activation timeout is still valid, the first
 * involvement is turned into a marker, which is cached and then accepted. If the timeout has
 * lapsed while an offer is still awaited, the experiment is marked processed instead. If neither
 * holds, nothing happens.
 */
package analytics.actions

import analytics.experiments.Experiment
import analytics.experiments.ExperimentMarker
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import userdata.ExperimentInvolvement

internal class InvolvedExperimentsLambda(private val abTestManager: ABTestManager) :
    (List<ExperimentInvolvement>, Experiment) -> Unit {

    override fun invoke(involvedRoles: List<ExperimentInvolvement>, suitableRole: Experiment) {
        QueueManager.runIncoming(task@ {
            if (involvedRoles.isEmpty()) {
                val error = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                abTestManager.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
                abTestManager.remoteConfig.activationTask.stopTask()
                abTestManager.refusedRepository.markAsRefused(suitableRole.id)
                abTestManager.refreshExperiments()
                Logger.error("[A/B-Test Module] Suitable experiments [${suitableRole.id}] marked as refused")
                return@task
            }
            if (abTestManager.remoteConfig.activationTask.isTimeoutValid()) {
                // Only the first involvement is used; its id and group form the marker.
                val role = involvedRoles.firstOrNull { true }
                if (role == null) return@task
                val experimentId = role.id
                val roleId = role.group
                val experimentMarker = ExperimentMarker(experimentId, roleId)
                Logger.info("[A/B-Test Module] Offer accept experiment id:[$experimentId] group:[$roleId]")
                // The marker is cached before acceptExperiment is called.
                abTestManager.markerCache.cacheExperimentMarker(experimentMarker)
                abTestManager.acceptExperiment(experimentMarker)
                return@task
            }
            // Runs only when waitingForOffer is true. Unlike the refusal path, it marks the
            // experiment processed rather than refused and does not stop the activation task.
            if (!(!abTestManager.waitingForOffer)) {
                val error = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${abTestManager.remoteConfig.activationTask.holdUpTime} seconds")
                abTestManager.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
                abTestManager.processedRepository.markAsProcessed(suitableRole.id)
                Logger.info("[A/B-Test Module] Suitable experiments [${suitableRole.id}] marked as refused")
                abTestManager.refreshExperiments()
            }
        })
    }
}
