/*
 * Shows a non-cancelable dialog that offers a video ad: one control dismisses it, and the other
 * loads and shows a video through PlayAd's video slot. The lazy ViewHolder sets the layout, finds
 * the views and wires both listeners the first time it is touched, which onCreate does. While an
 * ad loads, both controls are unclickable and the icon spins without end. A fail or play event
 * returns the dialog to its idle state, and a win dismisses it and reports AdType.Video to the
 * callback. PlayAd's playing flag is true only between a switch click and the next idle state or
 * dismiss.
 */
package app.ads.ui

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd

class PlayAdDialog(context: Context, private val callback: ((PlayAd.AdType) -> Unit)?) :
    Dialog(context) {
    /**
     * Nothing is inflated until this is first read, so the content view exists only after onCreate
     * has called makeWindowTransparent.
     */
    private val holder by lazy {
        ViewHolder()
    }

    inner class ViewHolder {
        // the layout must be set before the views below are looked up
        init {
            setContentView(R.layout.play_video)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            PlayAd.setPlaying(false)
        }

        private val lookContainer: LinearLayoutCompat = findViewById(R.id.player_look)
        private val noButton: View = findViewById(R.id.player_no)
        private val switchText: TextView = findViewById(R.id.switch_text)
        private val switchIcon: ImageView = findViewById(R.id.switch_icon)
        /**
         * Idle animation: it turns from the icon's rotation at construction to 720 degrees, which
         * is two turns in 500 ms, and plays once each time it is restarted.
         */
        private val rotateAnimator = ObjectAnimator.ofFloat(
            switchIcon,
            "rotation",
            switchIcon.rotation,
            360f * 2
        ).apply { duration = 500 }
        private var currentAnimator: ObjectAnimator = rotateAnimator
        /**
         * Loading animation: it repeats from 0 to 359 degrees until showVideoState swaps it out,
         * using the default duration.
         */
        private val repeatAnimator =
            ObjectAnimator.ofFloat(switchIcon, "rotation", 0f, 360f - 1f).apply {
                repeatCount = ObjectAnimator.INFINITE
            }

        init {
            noButton.setOnClickListener {
                onNoClicked(this@PlayAdDialog, it)
            }
            lookContainer.setOnClickListener {
                onSwitchClicked(this@ViewHolder, this@PlayAdDialog, it)
            }
        }

        private fun onNoClicked(dialog: PlayAdDialog, view: View) {
            dialog.dismiss()
        }

        private fun onSwitchClicked(holder: ViewHolder, dialog: PlayAdDialog, view: View) {
            // Both controls stay disabled until showVideoState, so repeated taps cannot start a
            // second load.
            holder.getLookContainer().isClickable = false
            holder.getNoButton().isClickable = false

            holder.switchText.visibility = View.GONE
            holder.switchIcon.setImageResource(R.drawable.ic_playing)

            // Ending the current animator before starting the other keeps both from driving the
            // icon's rotation at once.
            holder.currentAnimator.removeAllListeners()
            holder.currentAnimator.end()
            holder.currentAnimator = holder.repeatAnimator
            holder.currentAnimator.start()
            PlayAd.setPlaying(true)

            // The callbacks are handed to showAd before loadAd runs, so the load's outcome reaches
            // this dialog.
            PlayAd.getVideoSlot().apply {
                this.showAd(PlayAd.getVideoSlot().PlayAdCallbacks().apply {
                    this.setWinListener {
                        // dismiss clears the playing flag before the caller learns of the win.
                        dialog.dismiss()
                        dialog.callback?.invoke(PlayAd.AdType.Video)
                    }
                    this.setFailListener {
                        holder.showVideoState()
                    }
                    this.setPlayListener {
                        holder.showVideoState()
                    }
                })
            }
            PlayAd.getVideoSlot().loadAd()
        }

        private fun showVideoState() {
            switchText.visibility = View.VISIBLE
            switchIcon.setImageResource(R.drawable.video_icon)

            currentAnimator.removeAllListeners()
            currentAnimator.end()
            currentAnimator = rotateAnimator
            currentAnimator.start()

            lookContainer.isClickable = true
            noButton.isClickable = true
            PlayAd.setPlaying(false)
        }

        fun makeWindowTransparent() {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        fun getLookContainer(): LinearLayoutCompat {
            return lookContainer
        }

        fun getNoButton(): View {
            return noButton
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        holder.makeWindowTransparent()
    }

    /**
     * The flag is cleared here, so it is reset however the dialog closes.
     */
    override fun dismiss() {
        PlayAd.setPlaying(false)
        super.dismiss()
    }
}
