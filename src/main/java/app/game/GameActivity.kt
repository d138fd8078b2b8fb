/*
 * Hosts a game screen whose lazily built holder binds the state image, bottom ad area and back
 * button. Native ads passed to showNativeAd or attachAd are inflated once the activity is started
 * and replace the bottom area's contents.
 */
package app.game

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import app.ads.GameNativeAd
import app.base.BaseActivity
import app.base.BaseViewHolder
import com.player.hotspot.free.android.R

open class GameActivity : BaseActivity() {
    /**
     * Property initializers run after BaseViewHolder's constructor, so these findViewById lookups
     * see whatever that constructor set up.
     */
    inner class GameViewHolder : BaseViewHolder(this@GameActivity, R.layout.activity_game) {
        val stateView: ImageView = this@GameActivity.findViewById(R.id.game_state)
        val bottomLayout: LinearLayoutCompat = this@GameActivity.findViewById(R.id.game_bottom)

        init {
            this@GameActivity.findViewById<View>(R.id.player_back).setOnClickListener(::onBackClick)
        }

        private fun onBackClick(v: View) {
            this@GameActivity.finish()
        }

        fun resultImage() = stateView

        fun adContainer() = bottomLayout
    }

    private val holder by lazy {
        GameViewHolder()
    }

    fun showNativeAd(gameNative: GameNativeAd) {
        // The block waits until the lifecycle reaches STARTED. A null inflate result leaves the
        // current bottom content untouched.
        lifecycleScope.launchWhenStarted {
            val view = gameNative.inflate(R.layout.game_bottom)
            if (view != null) {
                getBottomViews().bottomLayout.run {
                    // Clearing first keeps at most one inflated ad in the container across
                    // repeated calls.
                    removeAllViews()
                    addView(view)
                }
            }
        }
    }

    fun getBottomViews() = holder

    fun screenViews() = getBottomViews()

    fun attachAd(gameNative: GameNativeAd) = showNativeAd(gameNative)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touch the lazy holder so the layout and back button are set up before any ad loads
        holder
    }
}
