/*
 * Shows the game_fail image, gives PlayAd.playSlot its win and fail callbacks, then calls showAd
 * on that slot.
 */
package com.player.hotspot.free.game

import app.game.GameActivity as AdScreenActivity
import android.os.Bundle
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd

class GameStart : AdScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        screenViews().resultImage().setImageResource(R.drawable.game_fail)
        PlayAd.playSlot.play(PlayAd.playSlot.PlayAdCallbacks().apply {
            winListener = {
                attachAd(PlayAd.playSlot)
            }
            // If the slot fails, showAd is tried once more and the ad container's child views are
            // cleared.
            gameFailListener = {
                PlayAd.playSlot.showAd()
                screenViews().adContainer().removeAllViews()
            }
        })
        // Requested only after play has received the callbacks above.
        PlayAd.playSlot.showAd()
    }

}
