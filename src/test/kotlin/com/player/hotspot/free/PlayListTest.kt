/*
 * Drives the server-list screen on a simulated device. A plain server is chosen at once and kept,
 * a special one needs the rewarded video first, and the header entry clears the choice. openList
 * walks from the launcher through the main screen into the list. chosen then reads the stored
 * choice once the list has closed. The first two tests first set the selection to null so they
 * start from nothing chosen.
 */
package com.player.hotspot.free

import android.app.Activity
import android.widget.TextView
import com.github.shadowsocks.database.Profile
import com.player.hotspot.free.android.MainHotActivity
import com.player.hotspot.free.android.R
import com.player.hotspot.free.play.PlayListActivity
import com.player.hotspot.free.player.PlayFreeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import profiles.ProfileStore

@RunWith(RobolectricTestRunner::class)
class PlayListTest {
    private val device = Device()

    /**
     * From the launcher to the server list, through the main screen.
     */
    private fun openList(ads: String = "{}") {
        settings(ads)
        device.open(PlayFreeActivity::class.java)
        // The splash needs about five seconds before it opens the main screen, as SplashTest
        // measures.
        device.run(5000)
        device.tap("play_bottom")
        device.run(1000)
        assertEquals(PlayListActivity::class.java, device.top.javaClass)
    }

    private fun chosen(): String? {
        // The list must have closed back to the main screen before the choice is read.
        assertEquals(MainHotActivity::class.java, device.top.javaClass)
        ProfileStore.load()
        return ProfileStore.current()?.level
    }

    @Test
    fun choosesAPlainServerAndKeepsIt() {
        ProfileStore.select(null)
        openList()
        device.tap("Tokyo")
        device.run(1000)
        assertEquals("Tokyo", chosen())
        // The main screen shows the chosen server's name in name_player.
        assertEquals("Tokyo", device.top.findViewById<TextView>(R.id.name_player).text)
    }

    @Test
    fun unlocksASpecialServerWithTheVideo() {
        ProfileStore.select(null)
        // A Video ad unit is needed; an empty unit name makes the rewarded ad fail to load.
        openList("""{"Video": "unit-video"}""")
        device.tap("Singapore")
        device.run(1000)
        // Tapping a special server does not close the list; it waits for player_look to start the
        // video.
        assertEquals(PlayListActivity::class.java, device.top.javaClass)
        device.tap("player_look")
        // The ad reports shown, reward and closed in one main-looper post, so one second is
        // enough.
        device.run(1000)
        assertEquals("Singapore", chosen())
    }

    @Test
    fun headerClearsTheChoice() {
        ProfileStore.select(Profile().apply { levelInfo = "de-1" })
        val list = device.open(PlayListActivity::class.java)
        // The header is found by its shown text, not an id.
        device.tap(list.getString(R.string.fast_player))
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertNull(ProfileStore.current())
    }
}
