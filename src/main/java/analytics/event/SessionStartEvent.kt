/*
 * Marks the start of a session under code "al" and carries only the session id. json and toString
 * add the creation timestamp, while equals and hashCode use the session id alone, so two start
 * events for the same session are equal no matter when each was built.
 */
package analytics.event

import org.json.JSONObject

class SessionStartEvent(val sessionId: Long): AnalyticsEvent {
    private val timestamp = System.currentTimeMillis()
    override val code: String = "al"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStartEvent) return false

        return sessionId == other.sessionId
    }

    override fun hashCode(): Int {
        return sessionId.hashCode()
    }

    override val json: String
        get() = JSONObject()
            .accumulate("code", code)
            .accumulate("timestamp", timestamp)
            .accumulate("sessionId", sessionId)
            .toString()

    override fun toString(): String =
        StringBuffer()
            .append("\n").append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n").toString()
}
