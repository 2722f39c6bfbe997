/*
 * Pairs a result with a required onCancellation callback that receives the cause.
 */
package coroutines

public data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
