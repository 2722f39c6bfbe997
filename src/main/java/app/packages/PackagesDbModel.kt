/*
 * Stores a list of package records as an analytics event row. getJson serializes the packages
 * through PackageJsonMapper, while toList, updateData and getModelColumnsTypes describe the
 * persisted columns, which include packagesJson but not packages itself. The secondary constructor
 * creates an unsaved row with rowId -1 and a fresh random UUID, and setIdKey later stores the row
 * id.
 */
package app.packages

import analytics.event.AnalyticsEvent
import app.database.JsonColumnType
import app.database.LongColumnType
import app.database.LongParam
import app.database.SelectParameter
import app.database.StringOrNull
import app.database.StringValue
import app.database.UuidColumnType
import app.mapping.PackageJsonMapper
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PackagesDbModel(
    @JvmField var rowId: Long,
    @JvmField var userId: Long,
    @JvmField var packagesJson: String?,
    @JvmField val packages: List<PackageInfo>,
    @JvmField var uuid: String
) : AnalyticsEvent, DbModel() {

    @JvmField var label: String? = null
    @JvmField var identifiers: Identifiers? = null

    constructor(
        userId: Long = -1L,
        packages:List<PackageInfo>
    ) : this(-1L, userId, null, packages, UUID.randomUUID().toString())

    override fun getJson(): String {
        val list = JSONArray();

        packages.forEach {
            list.put(PackageJsonMapper.toJson(it))
        }

        val obj = JSONObject();
        // On a fresh object, accumulate just puts the array under the key, giving
        // {"packages":[...]}, or {"packages":[]} for an empty list.
        obj.accumulate("packages", list)
        return obj.toString();
    }

    override fun getCode(): String {
        return "";
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", LongParam(userId)),
            EventParam("packagesJson", StringOrNull(packagesJson)),
            EventParam("uuid", StringValue(uuid))
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        val existed = toList();

        // copy changed values onto the own params, then read them back into the fields
        eventParams.forEach { item ->
            existed.firstOrNull { it.name == item.name && it.value != item.value }.apply {
                this?.value = item.value
            }
        }

        // Each cast expects the incoming value to use the same wrapper type that toList produces
        // for that name; any other type throws ClassCastException.
        containsName(existed, "userId")?.apply {
            userId = (value as LongParam).value
        }
        containsName(existed, "packagesJson")?.apply {
            packagesJson = (value as StringOrNull).string
        }
        containsName(existed, "uuid")?.apply {
            uuid = (value as StringValue).string
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        // _id corresponds to rowId through getIdKey and setIdKey, and the remaining names match
        // those used in toList.
        return listOf(
            SelectParameter("_id", LongColumnType),
            SelectParameter("userId", LongColumnType),
            SelectParameter("packagesJson", JsonColumnType),
            SelectParameter("uuid", UuidColumnType)
        )
    }

    override fun getIdKey(): Long {
        return rowId
    }

    override fun setIdKey(id: Long) {
        rowId = id
    }
}
