/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not served here. It shows nothing:
 * a request that names an ad unit is filled and one that names none fails, and a shown ad reports
 * shown, a rewarded one its reward, and closed, on the main looper.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    internal var initialized = false

    /**
     * Sets the flag at once; the SDK initializes asynchronously.
     */
    fun initialize(context: Context) {
        initialized = true
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class Ad private constructor(val adUnitId: String, private val rewarded: Boolean) {
    interface Listener {
        fun onShown()
        fun onReward()
        fun onClosed()
    }

    fun show(activity: Activity, listener: Listener) {
        handler.post {
            listener.onShown()
            if (rewarded) listener.onReward()
            listener.onClosed()
        }
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Hands the loaded ad, or null when the request can't be filled, to the callback.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, rewarded: Boolean, callback: (Ad?) -> Unit) {
            handler.post {
                callback(if (MobileAds.initialized && adUnitId.isNotEmpty()) Ad(adUnitId, rewarded) else null)
            }
        }
    }
}
