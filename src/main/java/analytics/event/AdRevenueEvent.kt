/*
 * Describes one ad-revenue report for a session and renders it two ways: json builds the payload
 * sent under code "adrv", and toString builds a tab-indented multi-line dump for logs. Both skip a
 * null or empty inProgress list, and toString also skips a null placement or ad unit. equals and
 * hashCode compare the constructor values plus source but never timestamp, so two reports built at
 * different moments with the same values are equal.
 */
package analytics.event

import org.json.JSONArray
import org.json.JSONObject

class AdRevenueEvent(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val placement: String?,
    val adUnit: String?,
    val inProgress: List<String>?,
) : AnalyticsEvent {
    /**
     * Captured once at construction, so every read of json carries the same value.
     */
    private val timestamp = System.currentTimeMillis()
    private val source = "sdk"
    override val code: String = "adrv"

    /**
     * An empty inProgress list is dropped just like null, so json cannot tell the two apart,
     * although equals does.
     */
    override val json: String
        get() = JSONObject()
            .accumulate("code", code)
            .accumulate("timestamp", timestamp)
            .accumulate("sessionId", sessionId)
            .accumulate("ad_network", network)
            .accumulate("revenue", revenue)
            .accumulate("source", source)
            .accumulate("placement", placement)
            .accumulate("ad_unit", adUnit)
            .also { obj -> inProgress?.takeIf { it.isNotEmpty() }?.let { inProgress -> obj.accumulate("inProgress", JSONArray().apply { inProgress.forEach { put(it) } }) } }
            .toString()

    /**
     * Folds each field into result with the usual multiply-by-31 step and uses 0 for nulls; it
     * covers exactly the fields that equals checks.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + network.hashCode()
        result = 31 * result + revenue.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + (placement?.hashCode() ?: 0)
        result = 31 * result + (adUnit?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdRevenueEvent) return false

        if (sessionId != other.sessionId) return false
        if (network != other.network) return false
        // Using compareTo instead of != keeps equality consistent with Double.hashCode: NaN equals
        // NaN, while 0.0 and -0.0 are unequal and hash differently.
        if (revenue.compareTo(other.revenue) != 0) return false
        if (source != other.source) return false
        if (placement != other.placement) return false
        if (adUnit != other.adUnit) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun toString(): String {
        val sb = StringBuffer()
            .append("\n").append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n")
            .append("\t ad_network: ").append(network).append("\n")
            .append("\t revenue: ").append(revenue).append("\n")
            .append("\t source: ").append(source).append("\n")
        if (placement != null) {
            sb.append("\t placement: ").append(placement).append("\n")
        }
        if (adUnit != null) {
            sb.append("\t ad_unit: ").append(adUnit).append("\n")
        }
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: ").append(inProgress).append("\n")
        }
        return sb.toString()
    }
}
