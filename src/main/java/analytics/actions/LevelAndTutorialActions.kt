/*
 * Runnable that uses its single int value either to set the current user level (kind 0) or to
 * record a tutorial step (any other kind). Both need an initialized core. The tutorial path also
 * needs a valid step, no exclusion and an active session, and it emits each step once per user.
 */
package analytics.actions

import analytics.tutorial.TutorialEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import text.TextBuilder

/** setCurrentLevel + tutorial. */
internal class LevelAndTutorialActions(private val sdk: SdkHolder, private val value: Int, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("setCurrentLevel"); return }
                // Bounds 1 and Int.MAX_VALUE - 1 are checked; a value such as 0 leaves the level
                // unchanged and reports the call as canceled.
                if (Validator.inInterval("SetCurrentLevel", "The level argument value", value, 1, Int.MAX_VALUE - 1)) {
                    c.setUserLevel(value)
                } else {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
                }
            }
            else -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("tutorial"); return }
                val stepAction = ValidatorRules.validateTutorial(value) ?: return
                if (Validator.isExcluded("tr", stepAction)) return
                val as2Val = c.getActivityService().getSessionId() ?: run { Logger.warning(TextBuilder.format(stepAction, "Tutorial step [", "] is already used")); return }
                val us = c.getUserService()
                if (!us.isTutorialStepMarked(stepAction)) {
                    c.getEventService().addEvent(TutorialEvent(us.getUserLevel(), as2Val, stepAction, c.getLocationList()))
                    // Marking the step after its event is queued makes a repeat of the same step
                    // take the warning branch instead.
                    us.markTutorialStep(stepAction)
                } else {
                    Logger.warning(TextBuilder.format(stepAction, "Tutorial step [", "] is already used"))
                }
            }
        }
    }
}
