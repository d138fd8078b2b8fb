/*
 * Tracks the main screen while it is started. A lifecycle callback registered on the application
 * stores a started activity of the given class and clears it on stop. While it is null,
 * AdSlot.present reports fail instead of showing an ad.
 */
package com.player.hotspot.free.playad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlin.reflect.KClass

/**
 * Connects the ad layer to the app's activities: the slots show full-screen ads on the main screen
 * while it is started.
 */
object AdsAppSetup {
    var activity: Activity? = null
        private set

    fun register(app: Application, main: KClass<out Activity>) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // A different activity starting leaves the stored one as it is.
                if (main.isInstance(activity)) this@AdsAppSetup.activity = activity
            }

            override fun onActivityStopped(activity: Activity) {
                // The identity check means that stopping another instance, even one of the main
                // class, keeps the stored activity.
                if (activity === this@AdsAppSetup.activity) this@AdsAppSetup.activity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
