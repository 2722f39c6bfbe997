/*
 * Immutable record of a continuation's result with optional cancellation handler, callback,
 * idempotentResume token and cancel cause.
 */
package coroutines

internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
)
