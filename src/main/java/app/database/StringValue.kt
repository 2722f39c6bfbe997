/*
 * Wraps a non-null String as a ParamValue. It is equal only to another StringValue with the same
 * text, never to a StringOrNull.
 */
package app.database

class StringValue(val string: String) : ParamValue() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StringValue) return false

        if (string != other.string) return false

        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    override fun toString(): String {
        return "String(string=$string)"
    }
}
