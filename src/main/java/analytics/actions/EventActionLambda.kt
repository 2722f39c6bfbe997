/*
 * Runs one of several deferred SDK operations chosen by an integer id: renaming a user, recording
 * a social network post, starting a progression, recording a custom event, or finishing a
 * progression. Each branch casts the holder to ContextHolder and reports through reportNotStarted
 * when the SDK core is absent. Otherwise it validates its inputs through ValidatorRules and, for
 * event branches, checks Validator exclusion before changing state or queueing an event. Start and
 * finish progression work together through the user service's location: starting activates it, and
 * finishing reads its name, start time, difficulty and source, then clears it.
 */
package analytics.actions

import analytics.custom.CustomEvent2
import analytics.event.Resources
import analytics.progression.FinishProgressionEvent
import analytics.progression.Location
import analytics.progression.ProgressionCompletion
import app.social.SocialNetworkPostEvent
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import kotlin.math.ceil

/**
 * The types of param1 and param2 depend on id and are only cast inside invoke, so a mismatched
 * pairing fails with ClassCastException when the task runs, not when it is built.
 */
class EventActionLambda(
    private val holder: Any,
    private val param1: Any?,
    private val param2: Any?,
    private val id: Int
) : () -> Unit {

    override fun invoke() {
        // id selects which deferred SDK call this task performs
        when (id) {
            1 -> {
                val core = (holder as ContextHolder).sdkCore
                if (core == null) {
                    ContextHolder.reportNotStarted("replaceUserId")
                } else {
                    // A null result means validation failed, and the else branch reports the
                    // cancelled call instead of changing any user.
                    val replaceData = ValidatorRules.validateReplaceUserId("replaceUserId", param1 as String, param2 as String)
                    if (replaceData != null) {
                        val fromUserId = replaceData.prevUserName
                        val toUserId = replaceData.userName
                        val userService = core.userService
                        val users = userService.allUsers
                        // The source user must already exist among all users; otherwise the rename
                        // stops here with only a warning.
                        val found = users.find { it.userId == fromUserId }
                        if (found == null) {
                            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!", null)
                            return
                        }
                        val projectService = core.projectService
                        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
                        if (toUserId == deviceId) {
                            Logger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!", null)
                            return
                        }
                        if (fromUserId == toUserId) {
                            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!", null)
                            return
                        }
                        // The active user id is read before any change, so the check further down
                        // can tell whether this rename changed which user is active.
                        val preference = userService.activeUserId
                        // If a user already holds the target id, that user is removed. When it is
                        // also the active user, the source user is activated first. For example,
                        // renaming A to B while B is active activates A, removes B, and then
                        // renames A to B.
                        val itemToDelete = users.find { it.userId == toUserId }
                        if (itemToDelete != null) {
                            if (preference == toUserId) {
                                userService.activateUser(fromUserId)
                            }
                            core.removeInactiveUsers(listOf(itemToDelete))
                        }

                        userService.replaceUserId(found, toUserId)

                        // Read as (no backend ids and tracking available) or alwaysNeedRequest,
                        // because && binds tighter than ||.
                        val needBackend = !userService.hasBackendIds() && projectService.trackingAvailable || userService.alwaysNeedRequest()
                        if (needBackend) {
                            core.analyticsConfigService.receiveUserBackendIds()
                        }
                        // The location is cleared only when the active user id differs from the
                        // one captured before the rename, the user is not the default one, and
                        // user counting is on.
                        if (!userService.isDefaultUser() && projectService.isUserCounting() && preference != userService.activeUserId) {
                            userService.clearLocation(true)
                        }
                        // Once the id is replaced, device info and a people update are sent again
                        // and buffered events are flushed.
                        core.sendDeviceInfo()
                        core.sendPeopleUpdate(reportHistory = false)
                        core.reportService.sendBufferedEvents()
                        Logger.info("User: [$fromUserId] renamed to [${replaceData.userName}]")
                    } else {
                        ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
                    }
                }
            }
            2 -> {
                val core = (holder as ContextHolder).sdkCore
                if (core == null) {
                    ContextHolder.reportNotStarted("socialNetworkPost")
                } else {
                    val foundItem = ValidatorRules.validateSocialNetworkPost(param1 as DTDSocialNetwork, param2 as String)
                    // A failed validation or an exclusion under this key drops the call with no
                    // log here.
                    if (foundItem != null && !Validator.isExcluded("sp", foundItem)) {
                        val sessionId = core.activityService.sessionId
                        // Without a current session, the event is dropped silently.
                        if (sessionId != null) {
                            val level = core.userService.userLevel
                            val network = foundItem.name
                            val postType = foundItem.reason
                            core.eventsService.addEvent(SocialNetworkPostEvent(level, sessionId, network, postType, core.getLocationList()))
                        }
                    }
                }
            }
            3 -> {
                val core = (holder as ContextHolder).sdkCore
                if (core == null) {
                    ContextHolder.reportNotStarted("startProgressionEvent")
                } else {
                    // Validation works on a clone of the caller's parameters rather than the
                    // object that was passed in.
                    val params = (param1 as DTDStartProgressionEventParameters).clone()
                    val eventName = param2 as String
                    val progressionParams = ValidatorRules.validateStartProgressionEvent(eventName, params)
                    if (progressionParams != null && !Validator.isExcluded("pe", eventName)) {
                        val location = Location(eventName, progressionParams.source, progressionParams.difficulty)
                        // The activated location carries the name, source and difficulty that the
                        // finish branch later checks and copies into its event.
                        core.userService.activateLocation(location)
                    }
                }
            }
            4 -> {
                val core = (holder as ContextHolder).sdkCore
                if (core == null) {
                    ContextHolder.reportNotStarted("customEvent")
                } else {
                    // In this branch param1 is the name and param2 the parameters, which is the
                    // reverse of the order used by the progression branches.
                    val params = (param2 as DTDCustomEventParameters).params
                    val eventName = param1 as String
                    val validatedCustomEvent = ValidatorRules.validateCustomEvent(eventName, params)
                    if (validatedCustomEvent != null && !Validator.isExcluded("ce", eventName)) {
                        val name = validatedCustomEvent.name
                        val customParams = validatedCustomEvent.params
                        val sessionId = core.activityService.sessionId
                        if (sessionId != null) {
                            val level = core.userService.userLevel
                            core.eventsService.addEvent(CustomEvent2(level, sessionId, name, customParams, core.getLocationList()))
                        }
                    }
                }
            }
            else -> {
                val core = (holder as ContextHolder).sdkCore
                if (core == null) {
                    ContextHolder.reportNotStarted("finishProgressionEvent")
                } else {
                    // This branch handles every id that is not 1 to 4.
                    val params = (param1 as DTDFinishProgressionEventParameters).clone()
                    val progressionEventName = param2 as String
                    val progressionParams = ValidatorRules.validateFinishProgressionEvent(progressionEventName, params)
                    if (progressionParams != null && !Validator.isExcluded("pe", progressionEventName)) {
                        val eventName = progressionParams.eventName
                        val eventParams = progressionParams.parameters
                        val userService = core.userService
                        val location = userService.location
                        if (location == null) {
                            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events", null)
                        } else {
                            // A name mismatch leaves the started progression active, so a finish
                            // with the matching name can still close it later.
                            if (location.name != eventName) {
                                Logger.warning("Progression event can't be finished!\n\tStarted progression event name is [${location.name}]\n\tCurrent event name is [$eventName]", null)
                                return
                            }
                            val sessionId = core.activityService.sessionId
                            // Without a session, nothing is sent and the started location is not
                            // cleared, so a later finish can still succeed.
                            if (sessionId != null) {
                                val now = System.currentTimeMillis()
                                var duration = eventParams.duration
                                // When no positive duration is given, it is computed as whole
                                // seconds rounded up. For example, 2,500 ms elapsed gives
                                // ceil(2.5) = 3. An elapsed time of exactly 0 ms gives 0, which is
                                // passed as null below.
                                if (duration <= 0) {
                                    // no explicit duration: seconds since the progression started
                                    duration = ceil((now - location.startTime).toDouble() / 1000).toInt()
                                }
                                core.eventsService.addEvent(
                                    FinishProgressionEvent(
                                        sessionId,
                                        userService.userLevel,
                                        eventName,
                                        ProgressionCompletion(
                                            eventParams.successfulCompletion,
                                            if (duration == 0) null else duration,
                                            location.difficulty,
                                            location.source
                                        ),
                                        Resources(eventParams.spent),
                                        Resources(eventParams.earned)
                                    )
                                )
                                // After the event is queued, a people update is sent and buffers
                                // are flushed, and only then is the location cleared so a new
                                // progression can start.
                                core.sendPeopleUpdate(reportHistory = false)
                                core.reportService.sendBufferedEvents()
                                userService.clearLocation(false)
                                Logger.info("The ProgressionEvent: [$eventName] is finished")
                            }
                        }
                    }
                }
            }
        }
    }
}
