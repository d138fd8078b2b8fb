/*
 * Bridges a coroutine Job to a ListenableFuture: callers use the delegated future, the owner calls
 * setResult before the job ends, and the completion handler then cancels or fails the future or
 * checks that it is already done.
 */
package app.future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class JobFuture<R>(private val job: Job, private val future: SettableFuture<R> = SettableFuture.create()) : ListenableFuture<R> by future {
    fun setResult(v: R) {
        future.set(v)
    }

    init {
        job.invokeOnCompletion(JobCompletionHandler())
    }

    private inner class JobCompletionHandler : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) = onJobDone(cause)
        private fun onJobDone(e: Throwable?) {
            if (e == null) {
                // After a normal completion, setResult must already have run; otherwise require
                // throws IllegalArgumentException inside the handler.
                require(future.isDone)
            } else {
                when (e) {
                    is CancellationException -> {
                        future.cancel(true)
                    }
                    else -> {
                        // The wrapped cause is preferred, so callers see the underlying error.
                        future.setException(e.cause ?: e)
                    }
                }
            }
        }
    }
}
