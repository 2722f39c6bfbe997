/*
 * Holds one result row as a list of EventParam entries that can be looked up by name.
 */
package app.database

import com.eltenix.analytics.internal.storage.EventParam

class SelectRecords(data: ArrayList<EventParam>) {

    val data: List<EventParam> = data

    /**
     * Returns the value of the first entry whose name matches, or null when none matches. Later
     * entries with the same name are ignored.
     */
    fun findValue(name: String) = data.find { it.name == name }?.value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectRecords) return false

        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "SelectRecords(data=$data)"
    }
}
