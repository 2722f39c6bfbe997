/*
 * Runnable that performs one timer-driven step on the core, chosen by kind: flushing after a
 * normal or epilog people update, resetting request and alive timers, sending due currency
 * accruals, updating the last background time, flushing buffered events with a log, or sending a
 * session-start event directly.
 */
package analytics.actions

import analytics.event.SessionStartEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

/**
 * Timer and dispatch actions posted to the incoming queue.
 */

internal class TimerActions(private val core: SdkCore, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                core.sendPeopleUpdate(isEpilog = false)
                core.getReportService().sendBufferedEvents()
            }
            1 -> {
                core.sendPeopleUpdate(isEpilog = true)
                core.getReportService().sendBufferedEvents()
            }
            2 -> { // reset timers while tracking is available and the session is active
                val ps = core.getProjectService()
                if (ps.getTrackingAvailable() && core.getActivityService().isActive) {
                    val ts = core.getTimerService()
                    ts.resetRequestTimer()
                    ts.resetAliveTimer()
                }
            }
            // Kinds 3, 4, 6, 8 and 10 do no work themselves; each posts another kind onto the
            // incoming queue, for example 3 runs 2 and 6 runs 5.
            3 -> QueueManager.runIncoming(TimerActions(core, 2))
            // 12 matches no branch, so the posted task runs the else branch and sends the
            // session-start event.
            4 -> QueueManager.runIncoming(TimerActions(core, 12))
            5 -> { Logger.debug("Currency accrual timer tick"); core.sendCurrencyAccrualIfNeeded() }
            6 -> QueueManager.runIncoming(TimerActions(core, 5))
            7 -> {
                core.sendPeopleUpdate(isEpilog = false)
                core.getReportService().sendBufferedEvents()
            }
            8 -> QueueManager.runIncoming(TimerActions(core, 7))
            9 -> core.getServicesFactory().getActivityService().updateLastBackgroundTime()
            10 -> QueueManager.runIncoming(TimerActions(core, 9))
            11 -> { Logger.debug("There are enough events for dispatching"); core.getReportService().sendBufferedEvents() }
            else -> {
                if (!Validator.isExcluded("al", null)) {
                    val sessionId = core.getActivityService().getSessionId()
                    if (sessionId != null) {
                        // The event goes through sendFlashEvent rather than addEvent, and is
                        // skipped when excluded or when there is no session id.
                        core.getReportService().sendFlashEvent(SessionStartEvent(sessionId))
                    }
                }
            }
        }
    }
}
