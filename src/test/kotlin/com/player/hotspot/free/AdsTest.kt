/*
 * Robolectric tests of the ad flow. The game-result screens show the Win unit's native ad, or
 * nothing when the Play unit name is empty. The video dialog becomes clickable again after a
 * failed load, then closes and reports Video once a unit name exists. Both tests drive the main
 * looper by hand and check that queued work settles.
 */
package com.player.hotspot.free

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads.ui.PlayAdDialog
import com.player.hotspot.free.android.R
import com.player.hotspot.free.game.GameOver
import com.player.hotspot.free.game.GameStart
import com.player.hotspot.free.playad.PlayAd
import com.player.hotspot.free.playad.PlayAd.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun resultScreensShowTheSlotsAdOrSettleEmpty() {
        // The test expects GameOver's ad to carry the Win unit name and GameStart to end up with
        // no ad under the empty Play name.
        PlayAd.adNames[AdType.Win] = "unit-win"
        PlayAd.adNames[AdType.Play] = ""
        val over = Robolectric.buildActivity(GameOver::class.java).setup().get()
        val start = Robolectric.buildActivity(GameStart::class.java).setup().get()
        // A retry that never settles would keep the queue busy.
        repeat(100) { if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() }
        // A zero next-task time means the queue emptied within the 100 steps.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        for ((screen, image) in listOf(over to R.drawable.game_win, start to R.drawable.game_fail)) {
            // createdFromResId tells which drawable resource the ImageView was given.
            val shown = shadowOf(screen.findViewById<ImageView>(R.id.game_state).drawable).createdFromResId
            assertEquals(image, shown)
        }
        assertEquals("unit-win", (over.findViewById<ViewGroup>(R.id.game_bottom).getChildAt(0) as TextView).text)
        assertEquals(0, start.findViewById<ViewGroup>(R.id.game_bottom).childCount)
        start.findViewById<View>(R.id.player_back).performClick()
        assertTrue(start.isFinishing)
    }

    @Test
    fun videoDialogReturnsToIdleOnFailureAndReportsALoadedVideo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var reported: AdType? = null
        val dialog = PlayAdDialog(activity) { reported = it }
        dialog.show()
        val look = dialog.findViewById<View>(R.id.player_look)
        // An empty unit name makes the load fail without reaching the SDK, so the result arrives
        // on the next idle.
        PlayAd.adNames[AdType.Video] = ""
        look.performClick()
        // Right after the click, the dialog marks play as in progress and blocks further clicks
        // until the posted result runs.
        assertTrue(PlayAd.playing && !look.isClickable)
        looper.idle()
        assertTrue(dialog.isShowing && look.isClickable && !PlayAd.playing)
        assertNull(reported)

        PlayAd.adNames[AdType.Video] = "unit-video"
        look.performClick()
        looper.idle()
        assertFalse(dialog.isShowing || PlayAd.playing)
        // A loaded video closes the dialog and hands Video to its callback.
        assertEquals(AdType.Video, reported)

        // The dialog accepts a null callback, and player_no just dismisses it.
        PlayAdDialog(activity, null).run {
            show()
            findViewById<View>(R.id.player_no).performClick()
            assertFalse(isShowing)
        }
    }
}
