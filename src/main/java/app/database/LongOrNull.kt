/*
 * Wraps a nullable Long as a ParamValue with value equality, so two instances that both hold null
 * are equal and hash to 0.
 */
package app.database

class LongOrNull(
        val value: Long?
) : ParamValue() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LongOrNull) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LongOrNull(aLong=$value)"
    }
}
