/*
 * Runs the launcher splash, PlayFreeActivity, on Robolectric's paused main looper. It checks what
 * the splash makes of the remote settings: ad unit names in PlayAd, servers in ProfileStore, and
 * exactly one start of MainHotActivity. splash builds the activity, advances the clock and hands
 * back the first activity it started. A second poll of the started queue then proves nothing else
 * was started.
 */
package com.player.hotspot.free

import android.content.Intent
import android.os.Looper
import com.github.shadowsocks.database.Profile
import com.player.hotspot.free.android.MainHotActivity
import com.player.hotspot.free.playad.PlayAd
import com.player.hotspot.free.playad.PlayAd.AdType
import com.player.hotspot.free.player.PlayFreeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import profiles.ProfileStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the splash for the given time; gives what it opened.
     */
    private fun splash(millis: Long = 5000): Intent? {
        val splash = Robolectric.buildActivity(PlayFreeActivity::class.java).setup().get()
        // The paused looper runs posted work only as this advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Before five seconds the splash may still be waiting, so its finishing is checked only
        // from then on.
        if (millis >= 5000) assertTrue(splash.isFinishing)
        // Polling takes the intent off the queue, so a later poll gives null unless something else
        // was started.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun loadsSettingsShowsOpeningAdAndOpensMainScreenOnce() {
        settings("""{"Play": "unit-play", "GameBegin": "unit-begin"}""")
        // The opening ad loads at once, is shown 3.9 s on, and then the main screen opens.
        assertNull(splash(3500))
        assertEquals(MainHotActivity::class.java.name, shadowOf(Looper.getMainLooper()).run {
            idleFor(Duration.ofSeconds(1))
            shadowOf(app).nextStartedActivity.component?.className
        })
        assertNull(shadowOf(app).nextStartedActivity)
        // Every AdType gets an entry, including the ones the settings leave out.
        assertEquals(AdType.values().toSet(), PlayAd.adNames.keys)
        assertEquals("unit-play", PlayAd.getAdName(AdType.Play))
        // Win is absent from the settings, and remote config gives "" for a missing key.
        assertEquals("", PlayAd.getAdName(AdType.Win))
        // Each entry reads level, levelInfo, levelItem; only Singapore is special.
        assertEquals(
            listOf("Frankfurt de-1 false", "Tokyo jp-1 false", "Singapore sg-1 true"),
            ProfileStore.all().map { "${it.level} ${it.levelInfo} ${it.levelItem}" }
        )
    }

    @Test
    fun failedFetchOpensMainScreenOnce() {
        // With no file, the fetch fails with an exception, yet the main screen must still open
        // once.
        System.setProperty("remoteconfig.file", "target/no-such-settings.json")
        assertEquals(MainHotActivity::class.java.name, splash()?.component?.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun malformedServersKeepTheEarlierOnes() {
        ProfileStore.profiles.clear()
        ProfileStore.profiles += Profile().apply { level = "Earlier" }
        // The second argument lacks its closing bracket, so it fails to parse while the ad names
        // still apply.
        settings("""{"Video": "unit-video"}""", """[{"level": "Lost"}""")
        assertEquals(MainHotActivity::class.java.name, splash()?.component?.className)
        assertEquals("unit-video", PlayAd.getAdName(AdType.Video))
        assertEquals(listOf("Earlier"), ProfileStore.all().map { it.level })
    }
}
