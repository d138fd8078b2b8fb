package app.ads

import android.view.View

/**
 * An ad that can be bound into a layout; null when there is none to show.
 */
interface GameNativeAd {
    /**
     * Suspending, so call it from a coroutine; null means there is nothing to add.
     */
    suspend fun inflate(layoutId: Int): View?
}
