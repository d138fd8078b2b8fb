/*
 * Stand-in for the VPN engine (a device, not served here). Its service opens no tunnel: started or
 * reloaded it goes Connecting, then Connected a second later; stopped, Stopping, then Stopped; and
 * bound clients read that state from its binder.
 */
package com.github.shadowsocks.bg

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import connection.ServiceBinder

object BaseService {
    /**
     * The binder reports the ordinal, so the order stays.
     */
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}

class VpnService : Service() {
    private val binder = ServiceBinder()
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?) = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val stop = intent?.action == ACTION_STOP
        if (!stop) binder.profileName = intent?.getStringExtra(EXTRA_PROFILE)
        binder.state = (if (stop) BaseService.State.Stopping else BaseService.State.Connecting).ordinal
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            binder.state = (if (stop) BaseService.State.Stopped else BaseService.State.Connected).ordinal
        }, 1000)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_STOP = "stop"
        const val EXTRA_PROFILE = "profile"
    }
}
