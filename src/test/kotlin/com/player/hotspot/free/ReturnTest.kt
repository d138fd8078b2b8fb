/*
 * Leaves the list for a while and brings it back, checking when the splash is opened again on
 * return.
 */
package com.player.hotspot.free

import com.player.hotspot.free.play.PlayListActivity
import com.player.hotspot.free.playad.PlayAd
import com.player.hotspot.free.player.PlayFreeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * On its own, as the process lifecycle counts every started activity of the run.
 */
@RunWith(RobolectricTestRunner::class)
class ReturnTest {
    @Test
    fun returnAfterThreeSecondsOpensTheSplashUnlessControlsAreLocked() {
        val device = Device()
        device.open(PlayListActivity::class.java)
        // One second away is under the three-second limit, so the list stays on top.
        device.background(1000)
        assertEquals(PlayListActivity::class.java, device.top.javaClass)
        // While videoShown is set, even a four-second absence must not open the splash.
        PlayAd.videoShown = true
        device.background(4000)
        assertEquals(PlayListActivity::class.java, device.top.javaClass)
        PlayAd.videoShown = false
        // With the flag cleared, the same four seconds now brings PlayFreeActivity to the top.
        device.background(4000)
        assertEquals(PlayFreeActivity::class.java, device.top.javaClass)
    }
}
