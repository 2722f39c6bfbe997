package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Both shared instances pass arity 2, which matches the two-argument invoke.
 */
internal class ContextOperator(arity: Int, private val kind: Int) : Lambda<Any?>(arity), Function2<Any?, Any?, Any?> {
    // kind 1 passes the boolean accumulator through unchanged; any other kind adds the element to the context
    override fun invoke(accumulator: Any?, element: Any?): Any? =
        when (kind) {
            // Throws ClassCastException if the accumulator is not a Boolean.
            1 -> accumulator as Boolean
            else -> (accumulator as CoroutineContext).plus(element as CoroutineContext.Element)
        }

    /**
     * These are shared stateless instances: kind 0 folds elements in with plus, and kind 1 keeps
     * the flag.
     */
    companion object {
        @JvmField
        val PLUS = ContextOperator(2, 0)

        @JvmField
        val KEEP_FLAG = ContextOperator(2, 1)
    }
}
