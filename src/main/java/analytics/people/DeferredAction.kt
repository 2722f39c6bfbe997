/*
 * Runs one deferred step, choosing the job by mode and casting its inputs out of the untyped
 * receiver, first, second and third slots. PeopleTracker builds the people read and write modes,
 * and each checks initialization and validates the key before it touches the SDK components. The
 * remaining mode checks that the user who asked for an A/B-test offer is still active, then hands
 * the offer or its failure to ConfigService. Each slot must hold the type its mode casts to.
 */
package analytics.people

import abtest.Experiment
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.ConfigService
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator
import config.ConfigServiceAction
import userdata.ConfigOffer
import userdata.ConfigOfferResult
import values.PeopleValue

/**
 * Queued work whose [mode] selects the job:
 * 0 reads a people value, 1 sets a people value, any other mode applies a received A/B-test offer.
 */
class DeferredAction(
    val receiver: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int
) : () -> Unit {

    /**
     * Builds a read action with mode 0. The key goes into second and the handler into third, the
     * reverse of their parameter order.
     */
    constructor(tracker: PeopleTracker, methodName: String, handler: (Any?) -> Unit, key: String) :
        this(tracker, methodName, key, handler, 0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (mode) {
            0 -> {
                val tracker = receiver as PeopleTracker
                val methodName = first as String
                val initialized = tracker.checkInitialized(methodName)
                val handler = third as (Any?) -> Unit
                // When the SDK is not initialized, validation is skipped and validKey stays null,
                // so the handler still receives null.
                val validKey = if (initialized) {
                    PeopleValidatorRules.validateKey(methodName, second as String)
                } else {
                    null
                }
                if (validKey != null) {
                    // A case-insensitive match on a reserved key swaps in its canonical keyName.
                    // For example, a key that differs from a keyName only in letter case is read
                    // under that keyName.
                    val reservedKey = ReservedPeopleKey.values().firstOrNull { it.keyName.equals(validKey, true) }
                    val key = reservedKey?.keyName ?: validKey
                    tracker.components?.let { components ->
                        // cheater and tester values are answered with null
                        if (key == "cheater" || key == "tester") {
                            handler(null)
                        } else {
                            components.peopleService.getValue(key, handler)
                        }
                    }
                } else {
                    handler(null)
                }
            }
            1 -> {
                val tracker = receiver as PeopleTracker
                val methodName = first as String
                if (tracker.checkInitialized(methodName)) {
                    val validParameter = PeopleValidatorRules.validateSet(
                        methodName,
                        second as String,
                        third as PeopleValue
                    )
                    // Unlike PeopleTracker.validateParameter, this path does no reserved-key
                    // lookup or type check, so the key returned by validateSet is used as it is.
                    if (validParameter != null && !Validator.isExcluded("pl", validParameter.key)) {
                        tracker.components?.setPeopleValue(validParameter.key, validParameter.peopleParameter)
                    }
                }
            }
            else -> {
                val configService = receiver as ConfigService
                // Compares the user captured when the offer was requested with the currently
                // active user. If the user has changed, the offer is canceled through
                // offerUserChanged.
                if (configService.a_2.activeUser.idKey != (first as User).idKey) {
                    val error = Exception("[A/B-Test Module]  In the process of receiving offer from the server, the user was changed. Offer has been canceled.")
                    configService.offerUserChanged?.invoke(error)
                } else {
                    val result = second as ConfigOfferResult
                    // Any result that is not a ConfigOffer is treated as a failure.
                    if (result is ConfigOffer) {
                        configService.offerUpdate?.invoke(result.value, third as Experiment)
                    } else {
                        Logger.debug("[A/B-Test Module] Failed to get A/B-Test offer")
                        val service = receiver as ConfigService
                        service.a(
                            service.f,
                            2L,
                            ConfigServiceAction(configService, 4),
                            "[A/B-Test Module] The query result was not applied. Tracking is Disabled"
                        )
                    }
                }
            }
        }
    }
}
