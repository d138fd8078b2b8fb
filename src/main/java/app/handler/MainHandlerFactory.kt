package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates handlers, asynchronous where the platform allows, and the main-looper dispatcher.
 */
object MainHandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Built once at object init; any failure leaves it null instead of failing the class.
     */
    private val choreographerDispatcher: ChoreographerDispatcher? = try {
        MainHandlerDispatcher(createHandler(Looper.getMainLooper(), true))
    } catch (t: Throwable) {
        null
    }

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // Async handler
        if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return Handler(looper)
        // from P on, the public factory method is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so invoke gets a null receiver.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // below P, look up the constructor taking an async flag
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (ignored: NoSuchMethodException) {
            // fallback to the default constructor
            return Handler(looper)
        }
        // Arguments follow (Looper, Callback, boolean); true makes the handler's messages
        // asynchronous.
        return constructor.newInstance(looper, null, true)
    }
}
