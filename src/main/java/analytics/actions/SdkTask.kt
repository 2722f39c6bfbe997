/*
 * Runs one SDK action chosen by kind, casting the untyped owner and argument to the types that
 * kind expects. Kind 0 applies a received experiments payload to an ABTestManager, and kind 1
 * applies a ConfigEntry to SdkCore. Kinds 2 to 4 handle a user id change, a social network connect
 * and a subscription history through a ContextHolder's core; when core is null, each only logs.
 * Kind 5 stores an identifiers listener, kind 6 unsets people properties, and any other kind
 * deletes one stored packages row.
 */
package analytics.actions

import analytics.identifiers.IdentifiersHolder
import analytics.people.PeopleTracker
import analytics.people.ReservedPeopleKey
import analytics.subscriptions.PurchaseEvent
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import kotlin.text.equals
import userdata.ExperimentsPayload
import app.database.Kind
import app.database.LongParam
import app.packages.PackagesDbModel
import app.social.SocialSessionEvent

/**
 * Every kind casts owner and argument to non-null types, so a mismatched kind or a null argument
 * fails at the cast.
 */
class SdkTask(
    val owner: Any,
    val argument: Any?,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            // Success is reported only when no marker is loaded and the config task's timeout is
            // valid or its hold-up time is zero.
            0 -> (owner as ABTestManager).let { manager ->
                if (manager.involvedExperiments.tryLoadExperimentMarker() == null) {
                    with(manager.taskService.configTask) {
                        if (isTimeoutValid() || holdUpTime == 0.0) {
                            stopTask()
                            manager.remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
                        }
                    }
                }

                // The config task is stopped whether or not the callback fired.
                manager.taskService.configTask.stopTask()

                val version = manager.configService.abTestsProjectVersion
                val payload = argument as ExperimentsPayload
                val hasActive = payload.experiments.any { it.isActive }

                // The payload is applied when no project version is stored, when the versions
                // differ, or when any experiment is active. For example, stored 3 with payload 3
                // and nothing active skips it, while stored 3 with payload 4 applies it.
                if (version != null) {
                    if (version != payload.version || hasActive) {
                        manager.configService.applyRemoteConfig(payload)
                        manager.configService.applyExperiments(payload.experiments)
                    }
                } else {
                    manager.configService.applyRemoteConfig(payload)
                    manager.configService.applyExperiments(payload.experiments)
                }

                // Experiment state is created and an offer requested even when the payload was
                // skipped.
                manager.configService.createExperimentState()
                manager.requestOffer(null)

                // Checked after requestOffer, so involvement is reset only if no marker can be
                // loaded once the offer has been requested.
                if (manager.involvedExperiments.tryLoadExperimentMarker() == null) {
                    manager.resetInvolved(null)
                }
            }

            1 -> (owner as SdkCore).let { core ->
                val changed = core.subscriptionService.isHistoryNeedReset(argument as ConfigEntry)

                core.projectService.applyConfig(argument)

                if (core.projectService.checkIfNeedRemoveUsersData(argument)) {
                    core.removeInactiveUsers(core.userService.inactiveUsers)
                }

                if (changed) {
                    core.subscriptionService.resetHistoryMark()
                }

                // Timers are reset at the end of every kind 1 run.
                core.timerService.resetTimers()
            }

            2 -> (owner as ContextHolder).let { holder ->
                val core = holder.core

                if (core == null) {
                    ContextHolder.log("SetUserId")
                } else {
                    val newUserId = ValidatorRules.validateUserId("SetUserId", argument as String)

                    // A null result from validation cancels the call with a notice.
                    if (newUserId != null) {
                        val currentId = core.userService.activeUserId

                        // With no active user id, nothing happens and nothing is logged.
                        if (currentId != null) {
                            if (currentId != newUserId) {
                                val devId = core.projectService.deviceIdentifiers.deviceIdentifier

                                // The guards run in order: the new id must differ from the current
                                // one, must not equal the device identifier, and an empty id is
                                // refused when the default user is already active.
                                if (newUserId != devId) {
                                    if (core.userService.isDefaultUser && newUserId == "") {
                                        Logger.warning("The current user is already a default user")
                                    } else {
                                        // When the current user is not the default and user
                                        // counting is on, the balance-sent mark is cleared. The
                                        // full switch then runs: the old user is closed and
                                        // detached, the new id is activated with its location
                                        // cleared, the new user is opened and attached, and
                                        // buffered events are sent. Otherwise only the active id
                                        // changes.
                                        if (!core.userService.isDefaultUser && core.projectService.isUserCounting) {
                                            core.userService.changeCurBalanceSentMark(false)
                                        }

                                        if (!core.userService.isDefaultUser && core.projectService.isUserCounting) {
                                            core.closeCurrentUser()
                                            core.detachCurrentUser()

                                            core.userService.activateUser(newUserId)
                                            core.userService.clearLocation(true)

                                            core.openNewUser()
                                            core.attachNewUser()
                                            core.reportService.sendBufferedEvents()
                                        } else {
                                            core.userService.activateUser(newUserId)
                                        }

                                        // Logs the id read back after activation, or empty text
                                        // when it is null.
                                        Logger.info("The userId [$currentId] changed to [${core.userService.activeUserId ?: ""}]!")

                                        if (core.userService.isDefaultUser) {
                                            Logger.debug("Default user activated!")
                                        }

                                        // Backend ids are requested when none are held and
                                        // tracking is available, or whenever alwaysNeedRequest
                                        // returns true.
                                        if ((!core.userService.hasBackendIds() && core.projectService.trackingAvailable)
                                            || core.userService.alwaysNeedRequest()
                                        ) {
                                            core.backendIdsService.receiveUserBackendIds()
                                        }
                                    }
                                } else {
                                    Logger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible")
                                }
                            } else {
                                Logger.warning("The current userId is equal to the new userId [$newUserId]!")
                            }
                        }
                    } else {
                        ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
                    }
                }
            }

            3 -> (owner as ContextHolder).let { holder ->
                val core = holder.core

                if (core == null) {
                    ContextHolder.log("socialNetworkConnect")
                } else {
                    val network = ValidatorRules.validateSocialNetworkConnect(argument as DTDSocialNetwork)

                    // An event is added only for a validated network not excluded under "sc" and
                    // only while a session id exists; otherwise it is dropped without a log.
                    if (network != null && !Validator.isExcluded("sc", network)) {
                        val sessionId = core.sessionService.sessionId

                        if (sessionId != null) {
                            val level = core.userService.userLevel
                            val pages = core.getPages()

                            val event = SocialSessionEvent(level, sessionId, network, pages)
                            core.eventsService.addEvent(event)
                        }
                    }
                }
            }

            4 -> (owner as ContextHolder).let { holder ->
                val core = holder.core

                if (core == null) {
                    ContextHolder.log("subscriptionHistory")
                } else {
                    val history = ValidatorRules.validateSubscriptionHistory(argument as List<*>)

                    if (history != null && !Validator.isExcluded("sbsr", null)) {
                        // Nothing is done unless the service reports that history needs restoring.
                        if (core.subscriptionService.isNeedRestoreHistory()) {
                            val sessionId = core.sessionService.sessionId

                            if (sessionId == null) {
                                Logger.error("Start subscription service is failed, sessionId is lost")
                            } else {
                                // The sent mark is set before the purchase list is filtered, so it
                                // is set even when the filtered list is empty and no event
                                // follows.
                                core.subscriptionService.markAsSendRestoredHistory()

                                val actual = core.projectService.gerActualPurchaseList(history)

                                // A non-empty list produces one PurchaseEvent, followed by a
                                // people update with false and a send of buffered events.
                                if (actual.isNotEmpty()) {
                                    val event = PurchaseEvent(actual, sessionId)
                                    core.eventsService.addEvent(event)
                                    core.sendPeopleUpdate(false)
                                    core.reportService.sendBufferedEvents()
                                }
                            }
                        }
                    }
                }
            }

            5 -> {
                val listener = argument as DTDIdentifiersListener
                val holder = owner as IdentifiersHolder

                // The listener is stored even without a core, while the referrer callback runs
                // only when a core exists.
                holder.listener = listener

                val core = holder.core

                core?.let {
                    val identifiers = it.projectService.deviceIdentifiers
                    it.referrerCallback?.invoke(identifiers.eltenixId)
                }
            }

            6 -> (owner as PeopleTracker).let { tracker ->
                if (PeopleTracker.checkInitialized(tracker, "unset")) {
                    // Each key that matches a reserved key ignoring case is replaced by the
                    // reserved key's own spelling; for example, if a reserved key "abc" exists,
                    // "ABC" becomes "abc". Unmatched keys are kept as given.
                    val mapped = (argument as List<*>).map {
                        // Each element is cast to String, so a non-string element throws.
                        val item = it as String
                        ReservedPeopleKey.values()
                            .firstOrNull { r -> r.key.equals(item, ignoreCase = true) }
                            ?.key ?: item
                    }

                    val validated = PeopleValidatorRules
                        .validateUnset("unset", mapped)
                        .filter { !Validator.isExcluded("pl", it) }

                    // Nothing happens when validation and the "pl" exclusion leave no keys, or
                    // when components is null.
                    if (validated.isNotEmpty()) {
                        val components = tracker.components

                        if (components != null) {
                            // The cheater/tester entries are reset through their setters, so unset
                            // receives the validated list without them.
                            var keys = validated

                            // Cheater and tester flags are reset through their own setters as well
                            var statusChanged = false

                            // This comparison is exact and case-sensitive, so only keys that came
                            // out of the mapping as exactly "cheater" or "tester" take these
                            // paths.
                            if (keys.contains("cheater")) {
                                statusChanged = true

                                components.setCheater(isCheater = false)
                                keys = keys.filter { it != "cheater" }
                            }

                            if (keys.contains("tester")) {
                                statusChanged = true

                                components.setTester(isTester = false)
                                keys = keys.filter { it != "tester" }
                            }

                            // Buffered events are sent once if either flag was reset, before unset
                            // runs on the remaining keys, even when that list is empty.
                            if (statusChanged) {
                                (components.reportService as IReportService).sendBufferedEvents()
                            }

                            (components.peopleService as IPeopleService).unset(keys)
                        }
                    }
                }
            }

            else -> (owner as ReportService).let { service ->
                val model = argument as PackagesDbModel
                // The row is matched by the model's rowId under "_id".
                service.repository.delete(
                    listOf(model),
                    listOf(EventParam("_id", LongParam(model.rowId))),
                    Kind.JEST_ONE
                )
            }
        }
    }
}
