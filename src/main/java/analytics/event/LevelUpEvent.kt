/*
 * Reports reaching a level within a session under code "lu". It carries an optional balance,
 * optional spent, earned and bought resource sets that are assigned after construction, and an
 * optional inProgress string list. json writes each non-null resource set as a nested object and
 * drops an empty inProgress list; toString also drops empty resource sets. Every field except the
 * creation timestamp feeds equals and hashCode, so assigning spent, earned or bought changes both.
 */
package analytics.event

import org.json.JSONArray
import org.json.JSONObject

class LevelUpEvent(
    val level: Int,
    val sessionId: Long,
    val balance: Resources?,
    val inProgress: List<String>?,
) : AnalyticsEvent {
    private val timestamp = System.currentTimeMillis()
    override val code: String = "lu"
    /**
     * These three are vars, so Kotlin cannot smart-cast them after a null check, and later reads
     * go through ?. again.
     */
    var spent: Resources? = null
    var earned: Resources? = null
    var bought: Resources? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelUpEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + (spent?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    /**
     * A resource set that is non-null but empty still produces an empty nested object, whereas
     * inProgress is omitted when it is empty.
     */
    override val json: String
        get() = JSONObject()
            .accumulate("code", code)
            .accumulate("timestamp", timestamp)
            .accumulate("level", level)
            .also { obj -> balance?.let { obj.put("balance", JSONObject(balance.resource)) } }
            .also { obj -> spent?.let { obj.put("spent", JSONObject(spent?.resource)) } }
            .also { obj -> earned?.let { obj.put("earned", JSONObject(earned?.resource)) } }
            .also { obj -> bought?.let { obj.put("bought", JSONObject(bought?.resource)) } }
            .accumulate("sessionId", sessionId)
            .also { obj -> inProgress?.takeIf { it.isNotEmpty() }?.let { inProgress -> obj.accumulate("inProgress", JSONArray().apply { inProgress.forEach { put(it) } }) } }
            .toString()

    override fun toString(): String {
        val sb = StringBuffer()
            .append("\n").append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t level: ").append(level).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n")
        if (balance != null && balance.resource.isNotEmpty()) {
            sb.append("\t balance: ").append("\n")
            balance.resource.forEach { (key, value) ->
                sb.append("\t\t").append("resource: ").append(key).append(" amount: ").append(value).append(" \n")
            }
        }
        // The first check reads spent, and ?.resource!! reads it again because the var cannot be
        // smart-cast; !! asserts that the resource map is present, and an empty map suppresses the
        // header.
        if (spent != null && spent?.resource!!.isNotEmpty()) {
            sb.append("\t spent: ").append("\n")
            spent?.resource?.forEach { (key, value) ->
                sb.append("\t\t").append("resource: ").append(key).append(" amount: ").append(value).append(" \n")
            }
        }
        if (earned != null && earned?.resource!!.isNotEmpty()) {
            sb.append("\t earned: ").append("\n")
            earned?.resource?.forEach { (key, value) ->
                sb.append("\t\t").append("resource: ").append(key).append(" amount: ").append(value).append(" \n")
            }
        }
        if (bought != null && bought?.resource!!.isNotEmpty()) {
            sb.append("\t bought: ").append("\n")
            bought?.resource?.forEach { (key, value) ->
                sb.append("\t\t").append("resource: ").append(key).append(" amount: ").append(value).append(" \n")
            }
        }

        // Printed with the list's own toString, for example [a, b]; an empty list is skipped just
        // like null.
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: ").append(inProgress).append("\n")
        }

        return sb.toString()
    }
}
