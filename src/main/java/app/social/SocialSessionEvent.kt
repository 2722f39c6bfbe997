/*
 * Builds an analytics event for a social session from a level, a session id, a network name and an
 * optional list of in-progress player strings, stamped with its creation time. getJson writes
 * every field as JSON under the fixed code "sc" and leaves out inProgress when it is null or
 * empty. equals and hashCode compare the four constructor values but ignore timestamp, so two
 * events built at different moments still count as equal.
 */
package app.social

import analytics.event.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class SocialSessionEvent(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?
) : AnalyticsEvent {

    /**
     * Captured once at construction, so repeated getJson and toString calls report the same time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getCode(): String {
        return "sc"
    }

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", "sc")
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("socialNetwork", socialNetwork)
        // Null and empty lists both omit the key entirely rather than writing an empty array.
        if (!inProgress.isNullOrEmpty()) {
            val players = JSONArray()
            for (player in inProgress) {
                players.put(player)
            }
            json.accumulate("inProgress", players)
        }
        return json.toString()
    }

    override fun hashCode(): Int {
        var result = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + socialNetwork.hashCode()
        // A null list adds 0, consistent with equals, where null matches only null.
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialSessionEvent) return false

        return level == other.level
                && sessionId == other.sessionId
                && socialNetwork == other.socialNetwork
                && inProgress == other.inProgress
    }

    override fun toString(): String {
        val buf = StringBuffer()

        buf.append("\n")
            .append("\t code: ").append("sc").append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t level: ").append(level).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n")
            .append("\t socialNetwork: ").append(socialNetwork).append("\n")

        if (!inProgress.isNullOrEmpty()) {
            buf.append("\t inProgress: ").append(inProgress).append("\n")
        }

        return buf.toString()
    }
}
