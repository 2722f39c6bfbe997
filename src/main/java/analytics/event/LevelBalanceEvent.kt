/*
 * Records a resource balance at a given level within a session under code "cb", serializing it to
 * a json payload and to a tab-indented log string. Equality covers session, balance and level, but
 * not the creation timestamp.
 */
package analytics.event

import org.json.JSONObject

class LevelBalanceEvent(val sessionId: Long, val balance: Resources?, val level: Int) : AnalyticsEvent {
    private val timestamp = System.currentTimeMillis()
    override val code: String = "cb"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelBalanceEvent) return false

        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (level != other.level) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + level.hashCode()
        return result
    }

    /**
     * balance.resource is converted with the JSONObject map constructor and stored with put, so a
     * balance that is non-null but empty still yields "balance": {}.
     */
    override val json: String
        get() = JSONObject()
            .accumulate("code", code)
            .accumulate("timestamp", timestamp)
            .accumulate("sessionId", sessionId)
            .accumulate("level", level)
            .also { obj -> balance?.let { obj.put("balance", JSONObject(balance.resource)) } }
            .toString()

    override fun toString(): String {
        val sb = StringBuffer()
            .append("\n").append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n")
            .append("\t level: ").append(level).append("\n")
        // Unlike json, an empty balance prints nothing here; each entry becomes one line, so an
        // entry gold with value 5 gives "resource: gold amount: 5".
        if (balance != null && balance.resource.isNotEmpty()) {
            sb.append("\t balance: ").append("\n")
            balance.resource.forEach { (key, value) ->
                sb.append("\t\t").append("resource: ").append(key).append(" amount: ").append(value).append(" \n")
            }
        }
        return sb.toString()
    }
}
