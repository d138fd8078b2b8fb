/*
 * End-to-end Robolectric tests of the main screen, run through Device. Each connection test starts
 * at the launcher, waits for MainHotActivity and taps play_center to connect. It then checks the
 * service binder's state and profile name, the switch text and the banner. A third test drives
 * ServiceClient directly against VpnCore's start and stop.
 */
package com.player.hotspot.free

import android.view.ViewGroup
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService.State
import com.player.hotspot.free.android.MainHotActivity
import com.player.hotspot.free.android.R
import com.player.hotspot.free.player.PlayFreeActivity
import connection.ServiceBinder
import connection.ServiceClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import profiles.ProfileStore
import service.VpnCore

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val device = Device()
    /**
     * Each read asks the running service for its binder, which is used only to read its state and
     * profile name.
     */
    private val vpn get() = device.service.get().onBind(null)

    /**
     * A view that is not shown reads as null, so a hidden switch_text gives null.
     */
    private fun text(id: Int) = device.top.findViewById<TextView>(id).run { if (isShown) text.toString() else null }

    /**
     * From the launcher to the main screen, then connected by a tap on play_center.
     */
    private fun connect() {
        // The settings give the Win and GameWin units, and the servers default to SERVERS.
        settings("""{"Win": "unit-win", "GameWin": "unit-banner"}""")
        device.open(PlayFreeActivity::class.java)
        device.run(5000)
        assertEquals(MainHotActivity::class.java, device.top.javaClass)
        device.tap("play_center")
        device.run(8000)
    }

    @Test
    fun connectsThenDisconnects() {
        // Clearing the saved choice makes prepare fall back to the first server, Frankfurt.
        ProfileStore.select(null)
        connect()
        assertEquals(State.Connected.ordinal to "Frankfurt", vpn.state to vpn.profileName)
        assertEquals("Connected", text(R.id.switch_text))
        assertEquals("unit-banner", (device.top.findViewById<ViewGroup>(R.id.hot_bottom).getChildAt(0) as TextView).text)
        device.tap("play_center")
        device.run(8000)
        // A second tap on play_center stops the service and hides switch_text.
        assertEquals(State.Stopped.ordinal, vpn.state)
        assertEquals(null, text(R.id.switch_text))
    }

    @Test
    fun restartsOnTheChosenServer() {
        connect()
        // play_bottom opens the server list, and then the row with the text Tokyo is tapped.
        device.tap("play_bottom")
        device.run(1000)
        device.tap("Tokyo")
        device.run(8000)
        // Choosing a server while connected brings the service up again on that server.
        assertEquals(State.Connected.ordinal to "Tokyo", vpn.state to vpn.profileName)
        assertEquals("Tokyo", text(R.id.name_player))
    }

    @Test
    fun clientPollsUntilTheIntervalIsZero() {
        val states = mutableListOf<State>()
        val client = ServiceClient()
        client.attach(device.app, object : ServiceClient.ServiceCallback {
            override fun onServiceConnected(service: ServiceBinder) {}
            override fun onStateChanged(state: State, profileName: String?, msg: String?) {
                states += state
            }
        })
        // Polls every 500 ms, so the 2000 ms run sees Connecting and then Connected.
        client.setInterval(500)
        VpnCore.startService(device.app)
        device.run(2000)
        // Polling stops before the stop, so Stopped is never reported even though the service
        // reaches it.
        client.setInterval(0)
        VpnCore.stopService()
        device.run(2000)
        assertEquals(listOf(State.Connecting, State.Connected), states)
        assertEquals(State.Stopped.ordinal, vpn.state)
    }
}
