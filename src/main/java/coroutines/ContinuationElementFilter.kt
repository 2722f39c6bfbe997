/*
 * Narrows a context element to an InterceptorElement, returning null for a null element or any
 * other element type.
 */
package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ContinuationElementFilter : Lambda<InterceptorElement?>(1), Function1<CoroutineContext.Element?, InterceptorElement?> {
    override fun invoke(element: CoroutineContext.Element?): InterceptorElement? =
        element as? InterceptorElement
}
