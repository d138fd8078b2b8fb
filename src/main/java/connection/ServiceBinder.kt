package connection

import android.os.Binder

/**
 * What the VPN service hands its clients: its state, as the ordinal of BaseService.State, and the
 * name of the server it runs.
 */
class ServiceBinder : Binder() {
    /**
     * Ordinal, so it indexes BaseService.State.values(); 0 is the first state.
     */
    var state = 0
    var profileName: String? = null
}
