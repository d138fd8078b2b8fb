/*
 * Lists the profiles from PlayerStore: a header row plus one inflated play_level row per item,
 * appended to a linear layout. The current selection is highlighted and gets no click handler.
 * Tapping another row selects it, sets RESULT_OK and finishes. Tapping the header selects null,
 * and the header is clickable only while something is selected. Rows flagged levelItem first open
 * an unlock dialog that runs the video slot. View lookups live in the inner holder, which resolves
 * its containers lazily.
 */
package com.player.hotspot.free.play

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.base.BaseViewHolder as LayoutHolder
import com.github.shadowsocks.database.Profile
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd
import kotlinx.coroutines.launch
import app.ads.ui.PlayAdDialog as UnlockDialog
import profiles.ProfileStore as PlayerStore

class PlayListActivity : BaseActivity() {
    private val playerHolder by lazy { PlayerHolder() }
    /**
     * Built over activity_play_list through LayoutHolder and reached only through the lazy
     * playerHolder; it owns the back button, header and list container.
     */
    inner class PlayerHolder : LayoutHolder(
        this@PlayListActivity,
        R.layout.activity_play_list
    ) {
        private val headerPlayerLazy = lazy<LinearLayoutCompat> {
            this@PlayListActivity.findViewById<LinearLayoutCompat>(R.id.header_player)
        }
        private val playerLayoutLazy = lazy<LinearLayoutCompat> {
            this@PlayListActivity.findViewById<LinearLayoutCompat>(R.id.play_linear_layout)
        }
        /**
         * The back arrow finishes without calling setResult, so the caller receives
         * RESULT_CANCELED.
         */
        init {
            this@PlayListActivity.findViewById<View>(R.id.player_back)
                .setOnClickListener {
                    onBackClick(this@PlayListActivity, it)
                }
        }



        private fun onBackClick(activity: PlayListActivity, view: View) {
            activity.finish()
        }
        val headerPlayer: LinearLayoutCompat

            get()=headerPlayerLazy.value

        /**
         * attachToRoot is false: the list container supplies layout params, and onCreate attaches
         * the row later with addView.
         */
        fun createLevelView(): View = this@PlayListActivity.layoutInflater.inflate(
            R.layout.play_level,
            playerLinearLayout,
            false
        )
        val playerLinearLayout :LinearLayoutCompat
            get() = playerLayoutLazy.value
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val holder = playerHolder
        // The header row stands for "no selection": it is highlighted when current() is null, and
        // otherwise a click on it clears the selection.
        with(ItemViewHolder(holder.headerPlayer)){

            if (PlayerStore.current() == null) {
                itemView.setBackgroundResource(R.drawable.item_play_bg)
                playedButton.visibility = View.VISIBLE
            } else {
                holder.bindClick(itemView) {
                    onHeaderClick(this@PlayListActivity, it)
                }
            }
        }
        // When current() is null, both safe calls in the match test yield null, which a non-null
        // Boolean levelItem never equals. No row is highlighted then, and every row gets a click
        // handler.
        for (item in PlayerStore.items()) {
            val playerLayout = holder.playerLinearLayout
            val levelView = holder.createLevelView()
            val itemHolder = ItemViewHolder(levelView)
            // Items where levelItem is true show the special button and take the unlock path when
            // clicked.
            if (item.levelItem) {
                itemHolder.specialButton.visibility = View.VISIBLE
            }
            itemHolder.namePlayer.setText(item.level)

            // The icon is keyed by the same level value used for the row's label.
            PlayerStore.loadIcon(itemHolder.iconPlayer, item.level)
            // The currently selected item is highlighted and gets no click handler
            if (item.levelInfo == PlayerStore.current()?.levelInfo && item.levelItem == PlayerStore.current()?.levelItem) {
                itemHolder.itemView.setBackgroundResource(R.drawable.item_play_bg)
                itemHolder.playedButton.visibility = View.VISIBLE

            } else {
                holder.bindClick(itemHolder.itemView) {
                    onPlayerClick(item, this@PlayListActivity, it)
                }
            }
            playerLayout.addView(levelView)
        }

    }

    /**
     * For levelItem items, selecting, setting the result and finishing happen only inside the
     * video slot's winListener, once the reward is earned; the return skips the direct selection
     * below.
     */
    private fun onPlayerClick(item: Profile, activity: PlayListActivity, view: View) {

        // The dialog's callback ignores its argument, passes a fresh callbacks object to play,
        // then launches showAd in a coroutine.
        if (item.levelItem) {
            UnlockDialog(activity) { _ ->
                PlayAd.videoSlot.play(
                    PlayAd.videoSlot.PlayAdCallbacks().apply {
                        winListener = {
                            activity.lifecycleScope.launch {
                                PlayerStore.select(item)
                                activity.setResult(Activity.RESULT_OK)
                                activity.finish()
                            }
                        }
                    }
                )
                activity.lifecycleScope.launch {
                    PlayAd.videoSlot.showAd(activity)
                }

            }.show()
            PlayAd.videoSlot.play(PlayAd.videoSlot.callbacks)
            PlayAd.videoSlot.showNow()
            return
        }
        PlayerStore.select(item)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    /**
     * Clearing works by selecting null; the caller still receives RESULT_OK, just as for a row.
     */
    private fun onHeaderClick(activity: PlayListActivity, view: View) {
        PlayerStore.select(null)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    /**
     * Wraps either the header or a play_level row and finds its four child views by id once, at
     * construction.
     */
    class ItemViewHolder(val itemView: View) {
        val iconPlayer: ImageView = itemView.findViewById(R.id.icon_player)
        val namePlayer: TextView = itemView.findViewById(R.id.name_player)
        val specialButton: ImageView = itemView.findViewById(R.id.button_special)
        val playedButton: ImageView = itemView.findViewById(R.id.button_played)

    }
}
