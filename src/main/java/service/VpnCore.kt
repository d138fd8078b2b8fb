package service

import android.content.Context
import android.content.Intent
import com.github.shadowsocks.bg.VpnService
import profiles.ProfileStore

/**
 * Starts, reloads and stops the VPN service on the server that ProfileStore.prepare() fixed.
 * Nothing is reloaded or stopped before a first start.
 */
object VpnCore {
    private var context: Context? = null

    fun startService(context: Context) {
        // The application context is kept, so no activity is held.
        this.context = context.applicationContext
        send(null)
    }

    fun reloadService() = send(null)

    fun stopService() = send(VpnService.ACTION_STOP)

    private fun send(action: String?) {
        val context = context ?: return
        // The profile is read at send time, so prepare() must run before a reload to switch
        // servers.
        context.startService(
            Intent(context, VpnService::class.java).setAction(action)
                .putExtra(VpnService.EXTRA_PROFILE, ProfileStore.prepared?.level)
        )
    }
}
