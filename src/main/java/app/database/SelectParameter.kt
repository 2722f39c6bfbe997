/*
 * Pairs a column name with its ColumnType and compares by both, so equal pairs match as keys in
 * hash-based collections.
 */
package app.database

class SelectParameter(val columnName: String, val columnType: ColumnType) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectParameter) return false

        if (columnName != other.columnName) return false
        if (columnType != other.columnType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = columnName.hashCode()
        // Combines the two hashes with the usual multiplier of 31, so an equal name and type
        // always give an equal hash.
        result = 31 * result + columnType.hashCode()
        return result
    }

    override fun toString(): String {
        return "SelectParameter(columnName=$columnName, columnType=$columnType)"
    }
}
