/*
 * Offers the public people-value calls. Each call wraps its arguments in an action and hands it to
 * QueueManager.runIncoming instead of acting directly. components stays null until it is assigned,
 * and the queued actions test it through checkInitialized when they run.
 */
package analytics.people

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.PeopleValidatorRules.ValidPeopleParameter
import com.eltenix.analytics.internal.validator.Validator
import sdk.SdkComponents
import values.PeopleValue

class PeopleTracker {
    var components: SdkComponents? = null

    fun getValue(methodName: String, key: String, handler: (Any?) -> Unit) {
        QueueManager.runIncoming(DeferredAction(this, methodName, handler, key))
    }

    fun setValue(methodName: String, key: String, value: PeopleValue) {
        QueueManager.runIncoming(DeferredAction(this, methodName, key, value, 1))
    }

    fun setValueByKey(key: String, value: PeopleValue) {
        QueueManager.runIncoming(PeopleSetAction(this, key, value, 1))
    }

    fun validateParameter(
        key: String,
        value: PeopleValue,
        methodName: String
    ): ValidPeopleParameter? {
        var validKey = key
        // Reserved keys match regardless of letter case. A matching key must pass the reserved
        // value-type check, and is then renamed to its canonical keyName.
        val reserveKey = ReservedPeopleKey.values().firstOrNull { it.keyName.equals(key, true) }

        reserveKey?.let {
            if (!PeopleValidatorRules.validateReservedValueType(it, value)) {
                return null
            } else {
                validKey = it.keyName
            }
        }

        val validParameter = PeopleValidatorRules.validateSet(methodName, validKey, value)

        // validateSet runs even for an excluded key, but its result is dropped and null is
        // returned.
        return if (!Validator.isExcluded("pl", validKey)) {
            validParameter
        } else {
            null
        }
    }

    fun checkInitialized(method: String): Boolean {
        val initialized = components != null
        if (!initialized) {
            Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
        }
        return initialized
    }

}
