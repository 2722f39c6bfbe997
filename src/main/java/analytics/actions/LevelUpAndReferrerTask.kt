/*
 * Runnable with two unrelated jobs chosen by constructor. The level-up job validates the new level
 * and resources, flushes pending currency accruals and queues a LevelUpEvent. It then advances the
 * stored level, sends a people update and buffered events, and clears the stored resources and
 * accruals. The referrer job turns an install-referrer connection status into a
 * ReferrerDetailsTask or a ReferrerErrorTask on the incoming queue.
 */
package analytics.actions

import analytics.event.LevelUpEvent
import analytics.event.Resources
import analytics.referrer.ReferrerDetailsTask
import analytics.referrer.ReferrerErrorTask
import app.core.DispatchHolder
import app.core.ReferrerClientHolder
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/**
 * Level-up event and install-referrer dispatch.
 */

internal class LevelUpAndReferrerTask private constructor(
    private val kind: Int, private val levelId: Int,
    private val holder: Any, private val resHolder: Any
) : () -> Unit {
    constructor(levelId: Int, sdkHolder: SdkHolder, resources: Map<*, *>) :
        this(0, levelId, sdkHolder, resources)

    /**
     * Referrer form: levelId carries the connection status and resHolder carries the
     * DispatchHolder.
     */
    constructor(status: Int, holder: ReferrerClientHolder, ctx: DispatchHolder) :
        this(1, status, holder, ctx)

    override fun invoke() {
        when (kind) {
            0 -> {
                val c = (holder as SdkHolder).core
                if (c == null) { SdkHolder.reportNotInitialized("levelUp"); return }
                val params = ValidatorRules.validateLevelUp(levelId, Resources(resHolder as Map<*, *>))
                if (!Validator.isExcluded("lu", null) && params != null) {
                    val sessionId = c.getActivityService().getSessionId()
                    if (sessionId != null) {
                        // Pending currency accruals are sent first, while the old level is still
                        // stored.
                        c.sendCurrencyAccrualIfNeeded()
                        val numberOfCurrencies = c.getProjectService().getNumberOfCurrencies()
                        val us = c.getUserService()
                        val curLevel = us.getUserLevel()
                        val levelUpEvent = LevelUpEvent(levelId, sessionId, params, c.getLocationList())
                        val ls = c.getLevelResourceService()

                        // resources are attached only when the level goes up by exactly one
                        if (levelId == curLevel + 1) {
                            // Example: with stored level 3, levelId 4 attaches the spent, earned
                            // and bought lists; levelId 5 or 3 leaves them unset.
                            levelUpEvent.spent = ls.getSpendResources(numberOfCurrencies)
                            levelUpEvent.earned = ls.getEarnedResources(numberOfCurrencies)
                            levelUpEvent.bought = ls.getBoughtResources(numberOfCurrencies)
                        }

                        us.resourceAggregation(true)
                        // curLevel was read above, so the exactly-one check compares against the
                        // level before this update.
                        us.setUserLevel(levelId)
                        c.getEventService().addEvent(levelUpEvent)
                        c.sendPeopleUpdate(isEpilog = false)
                        c.getReportService().sendBufferedEvents()
                        // Stored resources and accruals for the active user are removed only after
                        // the event has been queued and the buffer flushed.
                        ls.removeResourcesForActiveUser()
                        c.getCurrencyAccrualService().removeResourcesForActiveUser()
                    }
                }
            }
            else -> {
                val ctx = resHolder as DispatchHolder
                try {
                    // Status 0 posts details when a referrer is available and error 1 otherwise, 1
                    // maps to error 3 and 2 to error 2; any other status posts nothing, and a
                    // thrown exception posts error 4.
                    when (levelId) {
                        0 -> {
                            val client = (holder as ReferrerClientHolder).client
                            val rref = client?.installReferrer
                            if (rref != null) {
                                QueueManager.runIncoming(
                                    ReferrerDetailsTask(ctx, rref.installReferrer,
                                        rref.googlePlayInstantParam, rref.installBeginTimestampSeconds,
                                        rref.referrerClickTimestampSeconds)
                                )
                            } else {
                                QueueManager.runIncoming(ReferrerErrorTask(ctx, 1))
                            }
                        }
                        1 -> QueueManager.runIncoming(
                            ReferrerErrorTask(ctx, 3))
                        2 -> QueueManager.runIncoming(
                            ReferrerErrorTask(ctx, 2))
                    }
                } catch (e: Exception) {
                    QueueManager.runIncoming(ReferrerErrorTask(ctx, 4))
                }
            }
        }
    }
}
