/*
 * Runs coroutines on an Android Handler. Dispatch posts each block to the handler. A delay posts a
 * resume runnable, and cancelling the delay removes that runnable again. The immediate form skips
 * dispatch when the caller is already on the handler's looper.
 */
package app.handler

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Dispatches on its handler; the immediate form runs in place when already on the handler's
 * looper.
 */
internal class MainHandlerDispatcher(
    private val handler: Handler,
    private val invokeImmediately: Boolean = false
) : ChoreographerDispatcher() {
    /**
     * Each read on a non-immediate dispatcher builds a new immediate instance that shares the same
     * handler.
     */
    override val immediate: MainCoroutineDispatcher
        get() = if (invokeImmediately) this else MainHandlerDispatcher(handler, true)

    /**
     * The plain form always dispatches; the immediate form dispatches only when called off the
     * handler's looper.
     */
    override fun isDispatchNeeded(context: CoroutineContext) =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val resume = Runnable { continuation.resume(Unit) }
        handler.postDelayed(resume, timeMillis)
        // Without this removal, a cancelled delay would leave its resume queued on the looper.
        continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
    }
}
