/*
 * Holds the services built by ServicesFactory and drives the session life cycle. start replays
 * pending currency accruals for every stored user, sends device info, opens a session, requests
 * referrer data once and pushes a forced people update. It then fetches config and backend ids
 * before setting isRunning. startSession and stopSession bracket an activity with start and end
 * events, timers and the session service; stopSession first queues currency accrual and people
 * changes so they belong to the ending session. Most event builders read the session id from
 * activityService and return without an event when it is null.
 */
package analytics.actions

import android.content.Context
import analytics.accrual.TextBuilderCurrencyAccrual
import analytics.event.DeviceInfoEvent
import analytics.people.PeopleUpdateEvent
import analytics.session.SessionEndEvent
import analytics.session.SessionStartEvent
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ISubscriptionService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.utils.Services
import com.eltenix.analytics.internal.validator.Validator

class SdkCore(
    @JvmField val servicesFactory: ServicesFactory,
    context: Context
) {
    @JvmField
    val projectService: IProjectService = servicesFactory.projectService
    @JvmField
    val userService: IUserService = servicesFactory.userService
    @JvmField
    val activityService: IActivityService = servicesFactory.activityService
    @JvmField
    val analyticsConfigService: IAnalyticsConfigService = servicesFactory.analyticsConfigService
    @JvmField
    val currencyAccrualService: ICurrencyAccrualService = servicesFactory.currencyAccrualService
    @JvmField
    val eventsService: IEventsService = servicesFactory.eventsService
    @JvmField
    val reportService: IReportService = servicesFactory.reportService
    @JvmField
    val levelResourceService: ILevelResourceService = servicesFactory.levelResourceService
    @JvmField
    val timerService: ITimerService = servicesFactory.timerService
    @JvmField
    val peopleService: IPeopleService = servicesFactory.peopleService
    @JvmField
    val subscriptionService: ISubscriptionService = servicesFactory.subscriptionService
    /**
     * Services takes the application context, which lives as long as the process, rather than the
     * context passed in.
     */
    @JvmField
    val services: Services = Services(context.applicationContext)

    /**
     * Set to true only at the very end of start(); SetTrackingAvailabilityTask reads it to choose
     * between a full start and just resuming the session.
     */
    @JvmField
    var isRunning: Boolean = false
    @JvmField
    var referrerCallback: ((referrerData: Any) -> Unit)? = null

    /**
     * Builds one accrual event from the bought and earned resources over projectService's currency
     * count, queues it, then removes those resources so they are not reported again. With a user,
     * both the event and the removal target that user; with null, they target the active user. A
     * non-null lastCreatedTime overrides the event timestamp, so replayed accruals keep their
     * stored time.
     */
    fun addCurrencyAccrualEvent(sessionId: Long, level: Int, lastCreatedTime: Long?, user: User?) {
        val currencyCount = projectService.getNumberOfCurrencies()
        val earnedResources = currencyAccrualService.getEarnedResources(currencyCount, user)
        val boughtResources = currencyAccrualService.getBoughtResources(currencyCount, user)

        val currencyAccrualEvent = TextBuilderCurrencyAccrual(
            levelId = level,
            currencies = boughtResources,
            receipt = earnedResources,
            sessionId = sessionId
        )

        if (lastCreatedTime != null) {
            currencyAccrualEvent.timestamp = lastCreatedTime
        }

        if (user != null) {
            eventsService.addEvent(currencyAccrualEvent, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(currencyAccrualEvent)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    /**
     * sendCurrencyAccrualIfNeeded reads getUserLevel, so it must run before setUserLevel for the
     * accrual to carry the old level. The buffer is flushed and level resources cleared under the
     * old level too. Setting the same level skips all of that and just re-stores and logs it.
     */
    fun setUserLevel(level: Int) {
        val userId = userService.getActiveUserId()
        val oldLevel = userService.getUserLevel()
        if (level != oldLevel) {
            sendCurrencyAccrualIfNeeded()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.setUserLevel(level)
        Logger.info("Set level [$level] for user [${userId ?: ""}]")
    }

    /**
     * An empty list returns before logging; otherwise each of the six services drops the data of
     * these users.
     */
    fun removeInactiveUsers(inactiveUsers: List<User>) {
        if (inactiveUsers.isEmpty()) return
        Logger.debug("Remove inactive users ${inactiveUsers.map { it.userId ?: "" }}", null)

        userService.removeInactiveUsersData(inactiveUsers)
        eventsService.removeInactiveUsers(inactiveUsers)
        currencyAccrualService.removeInactiveUsers(inactiveUsers)
        levelResourceService.removeInactiveUsers(inactiveUsers)
        reportService.removeInactiveUsers(inactiveUsers)
        peopleService.removeInactiveUsers(inactiveUsers)
    }

    /**
     * Tracking off always returns first; without force, nothing is sent unless peopleService
     * reports a pending change, and a null session id also stops it.
     */
    fun sendPeopleUpdate(force: Boolean) {
        if (!projectService.getTrackingAvailable()) return
        if (!peopleService.isNeedToSend() && !force) return

        val sessionId = activityService.getSessionId() ?: return

        val userLevel = userService.getUserLevel()
        // A pending clear sends the event with null parameters and reads no parameters. Otherwise
        // the changed keys are cleared right after reading, so an empty map returns here with
        // those keys already dropped.
        val parameters = when {
            peopleService.isNeedToClear() -> null
            else -> {
                val params = peopleService.getParameters(force)
                peopleService.clearChangedKeys()

                if (params.isEmpty()) {
                    return
                } else {
                    params
                }
            }
        }

        val peopleUpdateEvent = PeopleUpdateEvent(
            levelId = userLevel,
            sessionId = sessionId,
            parameters = parameters,
            formatLocation = getLocationList()
        )

        eventsService.addEvent(peopleUpdateEvent)

        // These resets run only after the event is queued, so any early return above leaves the
        // updated and cleared marks in place.
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
        peopleService.unmarkCleared()
    }

    fun sendCurrencyAccrualIfNeeded() {
        val sessionId = activityService.getSessionId() ?: return
        if (currencyAccrualService.isContainsCurrencyAccrual()) {
            val level = userService.getUserLevel()
            addCurrencyAccrualEvent(sessionId, level, null, null)
        }
    }

    fun getLocationList(): List<*>? {
        val location = userService.getLocation()
        // Wraps the stored location's value in a one-element list, or returns null when no
        // location is stored.
        return if (location != null) listOf(location.value) else null
    }

    fun sendDeviceInfo() {
        // An excluded "di" key skips the whole device-info event.
        if (Validator.isExcluded("di", null)) return

        val deviceConstants = projectService.getDeviceConstants()
        val deviceResolution = projectService.getDeviceResolution()

        val advertisingId = projectService.getAdvertisingId()
        val deviceIdentifiers = projectService.getDeviceIdentifiers()

        val isNoAd: Boolean
        val adId: String?

        when (advertisingId) {
            is AdvertisingIdResult.AdvertisingId -> {
                // Only a resolved advertising id yields a token; any other result sends a null id
                // with isNoAd true.
                isNoAd = advertisingId.isLimitAdTrackingEnabled()
                adId = advertisingId.getToken()
            }
            else -> {
                adId = null
                isNoAd = true
            }
        }

        val deviceInfo = DeviceInfoEvent(
            deviceVersion = deviceConstants.getDeviceVersionKey(),
            os = deviceConstants.getOsKey(),
            screenDpi = deviceResolution.getScreenDPI(),
            screenResolution = deviceResolution.getScreenResolution(),
            screenInches = deviceResolution.getScreenInches(),
            manufacturer = deviceConstants.getManufacturer(),
            model = deviceConstants.getModel(),
            timeZone = deviceConstants.getTimezoneOffset(),
            jailbreak = if (deviceConstants.isRooted()) 1 else 0,
            isNoAd = isNoAd,
            userAgent = deviceConstants.getUserAgent(),
            adId = adId,
            uuId = deviceIdentifiers.getUuid()
        )

        if (projectService.getDeviseOwner() != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.getAndroidId()
            deviceInfo.odin = deviceConstants.getOdin()
        }

        eventsService.addEvent(deviceInfo)
    }

    fun start() {
        // A second start only logs an error and carries on; the active-activity check below is the
        // one that returns.
        if(isRunning)
            Logger.error("The SDK is already running!")
        if (activityService.isActive()) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        // Sorting by session id replays older sessions first. Users with no session id or no
        // last-created time produce no accrual; null ids sort first but are skipped.
        userService.getAllUsers().sortedBy { it.getSessionId() }.forEach { user ->
            user.getSessionId()?.let { sessionId ->
                currencyAccrualService.getLastCreatedTime(user)?.let { lastCreated ->
                    addCurrencyAccrualEvent(sessionId, user.getLevel(), lastCreated, user)
                }
            }
        }

        sendDeviceInfo()
        startSession()

        // Referrer data is requested only when the "rf" key is not excluded and the project
        // service reports the referrer as not yet sent.
        if (!Validator.isExcluded("rf", null) && !projectService.isRefererSent()) {
            projectService.getReferrerData(ConfigReferrerTask(this, 1))
        }

        // Forced, so people parameters go out regardless of the change flag; the flush then sends
        // everything queued so far, including device info and the session start.
        sendPeopleUpdate(true)
        reportService.sendBufferedEvents()

        projectService.updateValidator()

        analyticsConfigService.receiveAnalyticsConfig()

        // Backend ids are requested when none are stored, or when the user service asks for a
        // request every time.
        if (!userService.hasBackendIds() || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }

        // all system are ready for work
        isRunning = true;
    }

    /**
     * The session service starts even if an activity is already active or tracking is off. The
     * activity, the start event and the timers run only when no activity is active and tracking is
     * on; the timers also start when startActivity returns false.
     */
    fun startSession() {
        services.startSessionService()

        if (activityService.isActive()) return

        if (!projectService.getTrackingAvailable()) {
            Logger.info("SDK not active!\n\t Tracking status is Disable!");
            return
        }

        Logger.debug("Start activity")
        if (activityService.startActivity()) {
            // The session id value is used as the event time as well as the session id.
            activityService.getSessionId()?.let { session ->
                val sessionStartEvent = SessionStartEvent(
                    time = session,
                    sessionId = session,
                    levelId = userService.getUserLevel(),
                    formatLocation = getLocationList()
                )

                eventsService.addEvent(sessionStartEvent)
                reportService.sendBufferedEvents()
            }
        }
        timerService.startTimers()
    }

    fun stopSession() {
        // Everything here is skipped when no activity is active, so a second stop does nothing.
        if (activityService.isActive()) {
            Logger.debug("Stop activity")

            // Accrual and people changes are queued before stopActivity, so they belong to the
            // session that is ending.
            sendCurrencyAccrualIfNeeded()
            sendPeopleUpdate(false)

            val sessionId = activityService.getSessionId()
            val baseTime = activityService.stopActivity()

            if (sessionId != null && baseTime != null) {
                // A base time of zero or less queues no end event, but the buffer is still
                // flushed, the timers stopped and the session service stopped.
                if (baseTime > 0L) {
                    val level = userService.getUserLevel()
                    val formatLocation = getLocationList()

                    val sessionEndEvent = SessionEndEvent(
                        sessionId = sessionId,
                        baseTime = baseTime,
                        levelId = level,
                        formatLocation = formatLocation
                    )

                    eventsService.addEvent(sessionEndEvent)
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }

            reportService.sendBufferedEvents()
            timerService.stopTimers()
            services.stopSessionService()
        }
    }
}
