/*
 * Creates an asynchronous Handler on the main looper, reaching the async factory or constructor by
 * reflection.
 */
package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThread {

    /**
     * Any failure while building the handler, including a reflection error on API 28 and later,
     * leaves handler null instead of failing object initialisation.
     */
    private val handler = runCatching { HandlerWrapper(createHandler(Looper.getMainLooper())) }.getOrNull()

    @Volatile private var choreographer: Choreographer? = null


    @JvmStatic
    fun createHandler(lo: Looper): Handler {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, lo) as Handler
            else -> {
                // Before API 28 the non-public (Looper, Callback, boolean) constructor is tried
                // with async set to true. If that constructor does not exist, a plain synchronous
                // Handler is used.
                try {
                    val factory =
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.java
                        )
                    factory.newInstance(lo, null, true)
                } catch (e: NoSuchMethodException) {
                    Handler(lo)
                }

            }

        }
    }

}
