/*
 * Runnable that sends either a one-time referrer event (kind 0) or a level-balance event (any
 * other kind) from a parameter map. Each path needs an initialized core, passing validation, no
 * exclusion and an active session. Each is guarded by a flag, the project service's referrer flag
 * or the user service's balance mark, which is set only after the event is queued.
 */
package analytics.actions

import analytics.event.InstallReferrerEvent
import analytics.event.LevelBalanceEvent
import analytics.event.Resources
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** referrer + currentBalance — one-shot referrer and level-balance events. */
internal class ReferrerAndBalanceActions(private val kind: Int, private val sdk: SdkHolder, private val params: Map<*, *>) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("referrer"); return }
                // The validated map shadows the constructor map; a null result ends the call.
                val params = ValidatorRules.validateReferrer(params) ?: return
                if (Validator.isExcluded("rf", null)) return
                val ps = c.getProjectService()
                if (ps.isRefererSent) { Logger.info("The referrer has been sent"); return }
                // Returning here leaves isRefererSent false, so a later call can still send the
                // referrer.
                val asVal = c.getActivityService().getSessionId() ?: return
                val referrerEvent =
                    InstallReferrerEvent(
                        sessionId = asVal,
                        source = params[DTDReferralProperty.Source] as String?,
                        campaign = params[DTDReferralProperty.Campaign] as String?,
                        content = params[DTDReferralProperty.Content] as String?,
                        medium = params[DTDReferralProperty.Medium] as String?,
                        term = params[DTDReferralProperty.Term] as String?
                    )
                c.getEventService().addEvent(referrerEvent)
                c.sendPeopleUpdate(isEpilog = false)
                c.getReportService().sendBufferedEvents()
                ps.isRefererSent = true
            }
            else -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("currentBalance"); return }
                val params = ValidatorRules.validateCurrentBalance(Resources(params))
                if (Validator.isExcluded("cb", null) || params == null) return
                val sessionId = c.getActivityService().getSessionId() ?: return
                val us = c.getUserService()
                if (us.isBalanceSentForActiveUser()) {
                    Logger.warning("The CurrentBalance event is already sent, in this game session", null); return
                }
                val levelBalanceEvent = LevelBalanceEvent(sessionId, params, us.getUserLevel())
                c.getEventService().addEvent(levelBalanceEvent)
                // The mark is set after queuing, so a second call while it holds logs a warning
                // and sends nothing.
                us.changeCurBalanceSentMark(true)
            }
        }
    }
}
