/*
 * Records whether tracking is allowed as an event with code "ts", stamped with the time of
 * construction. It serializes to JSON for sending, or to a tab-indented form for logs.
 */
package analytics.event

import org.json.JSONObject

data class TrackingStatusEvent(
    val trackingAllowed: Boolean
) : AnalyticsEvent {

    override val code: String = "ts"
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val jsonObject = JSONObject()
            jsonObject.accumulate("code", code)
            jsonObject.accumulate("timestamp", timestamp)
            jsonObject.accumulate("trackingAllowed", trackingAllowed)
            return jsonObject.toString()
        }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t trackingAllowed: $trackingAllowed\n")
        return result.toString()
    }

}
