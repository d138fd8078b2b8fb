package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import service.VpnCore

/**
 * Asks for the VPN permission and starts the VPN once it is granted; the result tells whether it
 * was.
 */
class StartVpnContract : ActivityResultContract<Void?, Boolean>() {
    private lateinit var context: Context

    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        this.context = context
        // A non-null intent means consent is needed; returning null makes the launcher call
        // createIntent.
        if (VpnService.prepare(context) != null) return null
        VpnCore.startService(context)
        return SynchronousResult(true)
    }

    /**
     * Reached only after getSynchronousResult returned null, so prepare still gives an intent
     * here.
     */
    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        val granted = resultCode == Activity.RESULT_OK
        // Uses the context saved by getSynchronousResult, which runs before the intent is
        // launched.
        if (granted) VpnCore.startService(context)
        return granted
    }
}
