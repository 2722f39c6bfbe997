/*
 * Wraps a nullable String as a ParamValue with value equality, so wrappers holding null are equal
 * and hash to 0.
 */
package app.database

class StringOrNull(val string: String?) : ParamValue() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StringOrNull) return false

        if (string != other.string) return false

        return true
    }

    override fun hashCode(): Int {
        return string?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "StringOrNull(string=$string)"
    }
}
