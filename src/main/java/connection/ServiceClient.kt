/*
 * Binds to the VPN service and, while an interval is set, reads the binder's state on the main
 * looper. It calls onStateChanged only when the ordinal differs from the last one seen. On
 * connection the binder's current state is recorded before onServiceConnected, so polls report
 * only later changes. Until a binder arrives, each poll just re-arms itself without reporting.
 */
package connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnService

/**
 * Binds to the VPN service and polls its state every interval, telling the callback of each
 * change.
 */
class ServiceClient {
    interface ServiceCallback {
        fun onServiceConnected(service: ServiceBinder)
        fun onStateChanged(state: BaseService.State, profileName: String?, msg: String?)
    }

    private lateinit var callback: ServiceCallback
    private var binder: ServiceBinder? = null
    /**
     * Holds the last ordinal reported or read at connect time; it starts at 0.
     */
    private var state = 0
    private var interval = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            binder?.let {
                if (it.state != state) {
                    state = it.state
                    // The ordinal is mapped back through BaseService.State.values(), and no
                    // message is ever passed.
                    callback.onStateChanged(BaseService.State.values()[state], it.profileName, null)
                }
            }
            // The poll re-arms itself on every run; only setInterval's removeCallbacks ends the
            // loop.
            handler.postDelayed(this, interval)
        }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the service to return a ServiceBinder in the same process.
            val binder = service as ServiceBinder
            this@ServiceClient.binder = binder
            state = binder.state
            callback.onServiceConnected(binder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    fun attach(context: Context, callback: ServiceCallback) {
        this.callback = callback
        context.bindService(Intent(context, VpnService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * A positive interval starts polling at that period, 0 stops it.
     */
    fun setInterval(interval: Long) {
        this.interval = interval
        // Removing first keeps repeated calls from stacking several polling loops.
        handler.removeCallbacks(poll)
        if (interval > 0) handler.postDelayed(poll, interval)
    }
}
