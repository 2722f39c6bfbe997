/*
 * Snapshots device and display properties plus identifiers into one event with code "di". json and
 * toString apply the same filtering: androidId and instanceId appear only when set, and
 * advertisingId only when it is non-null and isInvalidAdvertisingId returns false. androidId and
 * instanceId are assigned outside the constructor, and both feed equals and hashCode, so changing
 * them after the event is placed in a hash-based collection means it can no longer be found there.
 * The creation timestamp is excluded from equality.
 */
package analytics.event

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId

import org.json.JSONObject

class DeviceInfoEvent(val osVersion: String,
                      val os: String,
                      val displayPpi: Int,
                      val displayResolution: String,
                      val displayDiagonal: Double,
                      val manufacturer: String,
                      val model: String,
                      val timeZoneOffset: Int,
                      val displayWidth: Int,
                      val limitAdTrackingEnabled: Boolean,
                      val userAgent: String,
                      val advertisingId: String?,
                      val uuid: String) : AnalyticsEvent {
    private val timestamp = System.currentTimeMillis()
    /**
     * Set outside the constructor; null leaves the key out of json and the line out of toString.
     */
    var androidId: String? = null
    var instanceId: String? = null
    override val code: String = "di"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfoEvent) return false

        if (osVersion != other.osVersion) return false
        if (os != other.os) return false
        if (displayPpi != other.displayPpi) return false
        if (displayResolution != other.displayResolution) return false
        // compareTo keeps equality consistent with Double.hashCode, so a NaN diagonal equals
        // another NaN diagonal, while 0.0 differs from -0.0.
        if (displayDiagonal.compareTo(other.displayDiagonal) != 0) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (timeZoneOffset != other.timeZoneOffset) return false
        if (displayWidth != other.displayWidth) return false
        if (limitAdTrackingEnabled != other.limitAdTrackingEnabled) return false
        if (userAgent != other.userAgent) return false
        if (androidId != other.androidId) return false
        // Compares the raw identifier, so two events can be unequal here even when json omits
        // advertisingId from both because isInvalidAdvertisingId rejects each value.
        if (advertisingId != other.advertisingId) return false
        if (uuid != other.uuid) return false
        if (instanceId != other.instanceId) return false

        return true
    }

    /**
     * Combines every field that equals checks, using 0 for null identifiers; timestamp stays out
     * so hash and equality agree.
     */
    override fun hashCode(): Int {
        var result = osVersion.hashCode()
        result = 31 * result + os.hashCode()
        result = 31 * result + displayPpi.hashCode()
        result = 31 * result + displayResolution.hashCode()
        result = 31 * result + displayDiagonal.hashCode()
        result = 31 * result + manufacturer.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + timeZoneOffset.hashCode()
        result = 31 * result + displayWidth.hashCode()
        result = 31 * result + (if (limitAdTrackingEnabled) 1 else 0)
        result = 31 * result + userAgent.hashCode()
        result = 31 * result + (androidId?.hashCode() ?: 0)
        result = 31 * result + (advertisingId?.hashCode() ?: 0)
        result = 31 * result + uuid.hashCode()
        result = 31 * result + (instanceId?.hashCode() ?: 0)
        return result
    }

    override val json: String
        get() {
            // Built in two chains because the advertisingId check sits between them; the flag is
            // written under the key isLimitAdTrackingEnabled, not under the property name.
            val obj = JSONObject()
                .accumulate("code", code)
                .accumulate("timestamp", timestamp)
                .accumulate("osVersion", osVersion)
                .accumulate("os", os)
                .accumulate("displayPpi", displayPpi)
                .accumulate("displayResolution", displayResolution)
                .accumulate("displayDiagonal", displayDiagonal)
                .accumulate("manufacturer", manufacturer)
                .accumulate("model", model)
                .accumulate("timeZoneOffset", timeZoneOffset)
                .accumulate("isLimitAdTrackingEnabled", limitAdTrackingEnabled)
                .accumulate("userAgent", userAgent)
                .also { obj -> if (androidId != null) { obj.accumulate("androidId", androidId) } }
            // advertisingId is a val, so the null check smart-casts it for the extension call; a
            // value that isInvalidAdvertisingId rejects is left out entirely rather than written.
            if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
                obj.accumulate("advertisingId", advertisingId)
            }
            return obj
                .accumulate("uuid", uuid)
                .also { obj -> if (instanceId != null) { obj.accumulate("instanceId", instanceId) } }
                .toString()
        }

    /**
     * Mirrors json's inclusion rules, so log output shows the same optional fields that the
     * payload carries.
     */
    override fun toString(): String {
        val sb = StringBuffer()
            .append("\n").append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t osVersion: ").append(osVersion).append("\n")
            .append("\t os: ").append(os).append("\n")
            .append("\t displayPpi: ").append(displayPpi).append("\n")
            .append("\t displayResolution: ").append(displayResolution).append("\n")
            .append("\t displayDiagonal: ").append(displayDiagonal).append("\n")
            .append("\t manufacturer: ").append(manufacturer).append("\n")
            .append("\t model: ").append(model).append("\n")
            .append("\t timeZoneOffset: ").append(timeZoneOffset).append("\n")
            .append("\t isLimitAdTrackingEnabled: ").append(limitAdTrackingEnabled).append("\n")
            .append("\t userAgent: ").append(userAgent).append("\n")
            .apply {
                androidId?.let { androidId -> append("\t androidId: ").append(androidId).append("\n") }
                // Same condition as in json, so an identifier rejected there is also hidden from
                // logs.
                if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
                    append("\t advertisingId: ").append(advertisingId).append("\n")
                }
                append("\t uuid: ").append(uuid).append("\n")
                instanceId?.let { instanceId -> append("\t instanceId: ").append(instanceId).append("\n") }
            }.toString()
        return sb
    }
}
