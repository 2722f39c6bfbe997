/*
 * Runs a queued people update. After checking that the SDK is initialized, it validates the key
 * and value through PeopleTracker.validateParameter. In mode 0 it then increments the value
 * through the people service, and in any other mode it stores it through setPeopleValue.
 */
package analytics.people

import values.PeopleValue

/**
 * Queued people update: [mode] 0 increments the value, any other mode sets it.
 */
class PeopleSetAction(
    val tracker: PeopleTracker,
    val key: String,
    val value: PeopleValue,
    val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                // The method name given here appears in the error log and is passed on to
                // validation.
                if (tracker.checkInitialized("increment")) {
                    val validParameter = tracker.validateParameter(key, value, "increment")
                    if (validParameter != null) {
                        tracker.components?.let { components ->
                            components.peopleService.increment(validParameter.key, validParameter.peopleParameter)
                        }
                    }
                }
            }
            else -> {
                if (tracker.checkInitialized("set")) {
                    val validParameter = tracker.validateParameter(key, value, "set")
                    if (validParameter != null) {
                        tracker.components?.setPeopleValue(validParameter.key, validParameter.peopleParameter)
                    }
                }
            }
        }
    }
}
