/*
 * Wraps a map of resources, and equality compares the whole map.
 */
package analytics.event

data class Resources(
    val resource: Map<out Any, Any>
)
