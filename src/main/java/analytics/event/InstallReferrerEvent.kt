/*
 * Describes an install-referrer event with code "rf". The session and campaign fields are optional
 * and come from the constructor, and the timestamp is fixed when the object is built. json
 * serializes the event for sending, and toString gives a form for logs.
 */
package analytics.event

import org.json.JSONObject

data class InstallReferrerEvent(
    val sessionId: Long? = null,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null
) : AnalyticsEvent {
    override val code = "rf"
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy takes a
     * new time.
     */
    val timestamp = System.currentTimeMillis()
    override val json: String
        get() {
            val jsonObject = JSONObject()
            // Each key goes once into a fresh object, so accumulate acts as put here. A null value
            // adds no key, so unset fields are left out of the output.
            jsonObject.accumulate("code", code)
            jsonObject.accumulate("timestamp", timestamp)
            jsonObject.accumulate("sessionId", sessionId)
            jsonObject.accumulate("source", source)
            jsonObject.accumulate("encrypted_source", encryptedSource)
            jsonObject.accumulate("campaign", campaign)
            jsonObject.accumulate("content", content)
            jsonObject.accumulate("medium", medium)
            jsonObject.accumulate("term", term)
            return jsonObject.toString()
        }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        // sessionId is printed even when null, while the fields below are printed only when set.
        result.append("\t sessionId: $sessionId\n")
        if (source != null) result.append("\t source: $source\n")
        if (encryptedSource != null) result.append("\t encrypted_source: $encryptedSource\n")
        if (campaign != null) result.append("\t campaign: $campaign\n")
        if (content != null) result.append("\t content: $content\n")
        if (medium != null) result.append("\t medium: $medium\n")
        if (term != null) result.append("\t term: $term\n")
        return result.toString()
    }

}
