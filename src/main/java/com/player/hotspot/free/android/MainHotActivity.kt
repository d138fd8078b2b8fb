/*
 * Runs the main screen of a VPN client. Its connect button triggers a chain of PlayAd ad slots,
 * and its animations track the VPN state. A tap on the center layout calls startGameFlow, which
 * animates the button, plays ad slots and waits. Then, through endGame, it stops the VPN, reloads
 * it or asks for permission to start it. CoreConnection listens to the background service and
 * turns Connected and Stopped into showWinFlow and showFailAd. Those settle the button animation
 * first, then open a page or show an ad. The shared fastMode flag, set by each startGameFlow call,
 * picks pages over ads and hides the look layout.
 */
package com.player.hotspot.free.android

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.base.BaseViewHolder as BaseViews
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.player.hotspot.free.game.GameOver
import com.player.hotspot.free.game.GameStart
import com.player.hotspot.free.play.PlayListActivity
import com.player.hotspot.free.playad.PlayAd
import connection.ServiceBinder
import connection.ServiceClient
import contract.StartVpnContract
import app.ads.ui.PlayAdDialog as NetworkDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import profiles.ProfileStore
import service.VpnCore
import kotlin.system.exitProcess

class MainHotActivity : BaseActivity() {
    /**
     * Built on first access, which is the setClick calls in onCreate, so its view lookups run once
     * the activity is being created.
     */
    private val views by lazy { MainViews() }
    /**
     * Registered as a field so it exists before the activity starts, as registerForActivityResult
     * requires. A result from PlayListActivity goes to onResultReturned.
     */
    private val playListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { 
        onResultReturned(it)
    }

    /**
     * Assigned in onCreate. The click handlers and onResume all read it.
     */
    private lateinit var core: CoreConnection
    /**
     * Set by each startGameFlow call and read later, when the service reports Connected or
     * Stopped. The mode of the last started flow therefore decides whether a page opens or an ad
     * shows.
     */
    private var fastMode = false

    /**
     * Runs when the service reports Stopped. Only after the rotate-back finishes does it open
     * GameStart in fast mode or show the fail slot ad otherwise.
     */
    private fun showFailAd() {
        views.animateToIdle {
            lifecycleScope.launch {
                if (fastMode) {
                    startPage(GameStart::class.java)
                } else {
                    PlayAd.getFailSlot().show(this@MainHotActivity)
                }
            }
        }
    }

    override fun onBackPressed() {
        // Moves the task to the background instead of finishing, so onDestroy, which stops the VPN
        // and ends the process, is not reached this way.
        moveTaskToBack(true)
    }

    inner class PlayClickListener : android.view.View.OnClickListener {
        override fun onClick(v: android.view.View?) {
            // Only a disconnected tap in fast mode goes through the dialog and a rewarded video
            // before the flow starts. Any other tap starts the flow at once with the current
            // fastMode.
            if (!core.isConnected() && fastMode) {
                // The lambda installs callbacks whose win listener starts the flow, then shows the
                // video. The default callbacks and play() after show() take effect first.
                NetworkDialog(this@MainHotActivity) {
                    val callbacks = PlayAd.getVideoSlot().PlayAdCallbacks()
                    callbacks.setWinListener {
                        lifecycleScope.launch {
                            startGameFlow(false, fastMode)
                        }
                    }
                    PlayAd.getVideoSlot().setCallbacks(callbacks)
                    lifecycleScope.launch {
                        PlayAd.getVideoSlot().showVideo(this@MainHotActivity)
                    }
                }.show()
                PlayAd.getVideoSlot().setCallbacks(PlayAd.getVideoSlot().defaultCallbacks())
                PlayAd.getVideoSlot().play()
            } else {
                startGameFlow(false, fastMode)
            }
        }
    }

    /**
     * Holds the main screen's views and moves the button between playing, loading, idle and
     * stopped looks. Playing loops Lottie frames 0..92 and loading loops 95..194, while idle and
     * stop play toward frames 92 and 96. currentAnimator records which icon animator runs, so the
     * next change can end it.
     */
    inner class MainViews : BaseViews(this@MainHotActivity, R.layout.activity_main_hot) {
        private val nameText = this@MainHotActivity.findViewById<TextView>(R.id.name_player)
        private val iconView = this@MainHotActivity.findViewById<ImageView>(R.id.icon_player)
        private val noticeView = this@MainHotActivity.findViewById<View>(R.id.notice)
        private val switchText = this@MainHotActivity.findViewById<TextView>(R.id.switch_text)
        private val switchIcon = this@MainHotActivity.findViewById<ImageView>(R.id.switch_icon)
        private val lookLayout = this@MainHotActivity.findViewById<LinearLayoutCompat>(R.id.player_look)
        private val centerLayout = this@MainHotActivity.findViewById<LinearLayoutCompat>(R.id.play_center)
        private val bottomLayout = this@MainHotActivity.findViewById<LinearLayoutCompat>(R.id.play_bottom)
        private val hotBottomLayout = this@MainHotActivity.findViewById<LinearLayoutCompat>(R.id.hot_bottom)
        private val animationView = this@MainHotActivity.findViewById<LottieAnimationView>(R.id.animationView)

        /**
         * Spins the icon with no end while playing or loading. It stops only when a later state
         * change calls end() on it.
         */
        private val rotateAnimator = ObjectAnimator.ofFloat(switchIcon, "rotation", 0f, 359f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        /**
         * The start angle is read once, when MainViews is built, so every run goes from that fixed
         * angle to 720 degrees in 500 ms. Its end listener is what completes animateToIdle and
         * animateToStop.
         */
        private val rotateBackAnimator = ObjectAnimator.ofFloat(
            switchIcon,
            "rotation",
            switchIcon.rotation,
            720f
        ).apply {
            duration = 500
        }

        /**
         * Starts as rotateBackAnimator so the first removeAllListeners and end pair has a target
         * before any spin has run.
         */
        private var currentAnimator = rotateBackAnimator

        init {
            noticeView.setOnClickListener(::onNoticeClick)
        }

        private fun onNoticeClick(view: View) {
            this@MainHotActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/policy")))
        }

        fun getHotBottomLayout(): LinearLayoutCompat {
            return hotBottomLayout
        }

        fun getBottomLayout(): LinearLayoutCompat {
            return bottomLayout
        }

        fun getCenterLayout(): LinearLayoutCompat {
            return centerLayout
        }

        fun getIconView(): ImageView {
            return iconView
        }

        fun getLookLayout(): LinearLayoutCompat {
            return lookLayout
        }

        fun getNameText(): TextView {
            return nameText
        }

        /**
         * Also sets PlayAd's video-shown flag to the opposite of clickable. While the button is
         * busy the flag reads true, and onResume then skips playing the win slot.
         */
        private fun applyClickable(clickable: Boolean) {
            lookLayout.isClickable = clickable
            centerLayout.isClickable = clickable
            bottomLayout.isClickable = clickable
            noticeView.isClickable = clickable
            PlayAd.setVideoShown(!clickable)
        }

        fun showPlaying() {
            applyClickable(false)
            switchText.visibility = View.GONE
            switchIcon.setImageResource(R.drawable.ic_playing)
            centerLayout.setBackgroundResource(R.drawable.player_bg)

            // Loops frames 0..92 forward at normal speed. animateToIdle later runs from whatever
            // frame was reached to 92.
            animationView.setMinAndMaxFrame(0, 92)
            animationView.repeatCount = LottieDrawable.INFINITE
            animationView.speed = 1f
            animationView.playAnimation()

            // Listeners are removed before end() so an earlier rotate-back listener does not fire
            // its onDone when the animator is cut short.
            currentAnimator.removeAllListeners()
            currentAnimator.end()
            currentAnimator = rotateAnimator
            currentAnimator.start()
        }

        fun animateToIdle(onDone: () -> Unit) {
            // Plays from the current frame to 92 at 2.5x, backward if past it. At frame 150 the
            // range becomes 92..150 played at -2.5; at frame 40 it is 40..92 at +2.5.
            if (animationView.frame > 92) {
                animationView.setMinAndMaxFrame(92, animationView.frame)
                animationView.speed = -2.5f
            } else {
                animationView.setMinAndMaxFrame(animationView.frame, 92)
                animationView.speed = 2.5f
            }
            // Plays once so the animation stops at frame 92 instead of looping.
            animationView.repeatCount = 0
            animationView.playAnimation()

            currentAnimator.removeAllListeners()
            currentAnimator.end()

            // A new listener is added on each call. The removeAllListeners at the next state
            // change clears it, so only the latest onDone runs.
            rotateBackAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Only here, after the 500 ms rotate-back, do the layouts become clickable again
                // and the caller's onDone run.
                override fun onAnimationEnd(animation: Animator) {
                    applyClickable(true)
                    switchText.visibility = View.GONE
                    switchIcon.setImageResource(R.drawable.ic_player_on)
                    centerLayout.setBackgroundResource(R.drawable.player_bg_press)
                    lookLayout.visibility = View.INVISIBLE
                    onDone()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            currentAnimator = rotateBackAnimator
            currentAnimator.start()
        }

        fun animateToStop(onDone: () -> Unit) {
            // Same frame logic as animateToIdle but toward frame 96. At frame 120 the range is
            // 96..120 at -2.5; at frame 50 it is 50..96 at +2.5.
            if (animationView.frame > 96) {
                animationView.setMinAndMaxFrame(96, animationView.frame)
                animationView.speed = -2.5f
            } else {
                animationView.setMinAndMaxFrame(animationView.frame, 96)
                animationView.speed = 2.5f
            }
            animationView.repeatCount = 0
            animationView.playAnimation()

            currentAnimator.removeAllListeners()
            currentAnimator.end()

            rotateBackAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    applyClickable(true)
                    switchText.visibility = View.VISIBLE
                    switchIcon.setImageResource(R.drawable.player_ok)
                    centerLayout.setBackgroundResource(R.drawable.player_bg)
                    // Uses fastMode as the last startGameFlow set it. The look layout is hidden in
                    // fast mode and shown otherwise.
                    if (!fastMode) {
                        lookLayout.visibility = View.VISIBLE
                    } else {
                        lookLayout.visibility = View.INVISIBLE
                    }
                    onDone()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            currentAnimator = rotateBackAnimator
            currentAnimator.start()
        }

        fun showLoading() {
            applyClickable(false)
            switchText.visibility = View.GONE
            switchIcon.setImageResource(R.drawable.ic_playing)
            centerLayout.setBackgroundResource(R.drawable.player_bg)

            // Loops frames 95..194 at speed -1, so the loading loop runs backward through that
            // range.
            animationView.setMinAndMaxFrame(95, 194)
            animationView.repeatCount = LottieDrawable.INFINITE
            animationView.speed = -1f
            animationView.playAnimation()

            currentAnimator.removeAllListeners()
            currentAnimator.end()
            currentAnimator = rotateAnimator
            currentAnimator.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the click listeners are set. CoreConnection registers its VPN launcher
        // and attaches to the service during construction, and the listeners read core.
        core = CoreConnection()

        // Bottom opens the play list, center runs the connect flow, and the look layout offers a
        // video for a random fast profile.
        views.setClick(views.getBottomLayout(), View.OnClickListener { onPlayListClick(it) })
        views.setClick(views.getCenterLayout(), PlayClickListener())
        views.setClick(views.getLookLayout(), View.OnClickListener { onPlayClick(it) })

        ProfileStore.load()
    }

    /**
     * Stops the VPN service and ends the whole process. super.onDestroy is not called, hence the
     * suppressed lint check.
     */
    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        core.stopVpn()
        exitProcess(0)
    }

    override fun onResume() {
        super.onResume()
        // The game-win slot fills the hot bottom banner. A play event loads a native view into it,
        // and a win event resets the slot and empties the layout.
        val playAdCallbacks = PlayAd.getGameWinSlot().PlayAdCallbacks()
        playAdCallbacks.setPlayListener {
            lifecycleScope.launch {
                refreshBanner()
            }
        }
        playAdCallbacks.setWinListener {
            PlayAd.getGameWinSlot().reset()
            views.getHotBottomLayout().removeAllViews()
        }
        PlayAd.getGameWinSlot().setCallbacks(playAdCallbacks)
        PlayAd.getGameWinSlot().reset()
        // While disconnected, and while no busy button state has set the video-shown flag, the win
        // slot plays with default callbacks on each resume.
        if (!core.isConnected()) {
            if(!PlayAd.isVideoShown()) {
                PlayAd.getWinSlot().setCallbacks(PlayAd.getWinSlot().defaultCallbacks())
                PlayAd.getWinSlot().play()
            }
        }
    }

    private suspend fun refreshBanner() {
        // A null view leaves the current banner in place. Only a returned view replaces the
        // layout's children.
        val view = PlayAd.getGameWinSlot().playNative(R.layout.hot_bottom)
        if (view != null) {
            views.getHotBottomLayout().removeAllViews()
            views.getHotBottomLayout().addView(view)
        }
    }

    override fun onStart() {
        super.onStart()
        core.setRefreshInterval(500)
    }

    override fun onStop() {
        super.onStop()
        core.setRefreshInterval(0)
    }


    /**
     * Wraps the background service for the activity. It attaches a ServiceClient on construction
     * and mirrors the service state in serviceState. Connected and Stopped changes become
     * showWinFlow and showFailAd.
     */
    inner class CoreConnection : ServiceClient.ServiceCallback {
        private val serviceClient = ServiceClient()
        private val contract = StartVpnContract()
        /**
         * Registered during construction, which happens in onCreate, so it exists before the
         * activity starts.
         */
        private val vpnLauncher = registerForActivityResult(contract, ::onVpnResult)
        /**
         * Starts as Idle, so isConnected is false until the service reports a state.
         */
        private var serviceState = BaseService.State.Idle

        init {
            serviceClient.attach(this@MainHotActivity, this@CoreConnection)
        }

        /**
         * Only a granted result animates the button to idle, with nothing to run afterwards. A
         * refusal leaves the button as it is.
         */
        private fun onVpnResult(granted: Boolean) {
            if (granted) {
                views.animateToIdle {}
            }
        }

        override fun onServiceConnected(service: ServiceBinder) {
            // The binder reports the state as an int, which is used as an ordinal of
            // BaseService.State.
            serviceState = BaseService.State.values()[service.state]
        }

        override fun onStateChanged(
            state: BaseService.State,
            profileName: String?,
            msg: String?
        ) {
            serviceState = state
            // Only Connected and Stopped move the screen on. Other states just update
            // serviceState.
            when (state) {
                BaseService.State.Connected -> showWinFlow()
                BaseService.State.Stopped -> showFailAd()
                else -> {}
            }
        }

        fun stopVpn() {
            VpnCore.stopService()
        }

        fun isConnected(): Boolean {
            return serviceState == BaseService.State.Connected
        }

        fun requestVpnPermission() {
            vpnLauncher.launch(null)
        }

        fun setRefreshInterval(interval: Long) {
            serviceClient.setInterval(interval)
        }
    }

    /**
     * A start (not connected, or a restart) shows the playing look and plays the win slot. In fast
     * mode it waits 2 s and calls endGame. Otherwise it waits 3 s and replays the win slot, with
     * callbacks that run endGame on play or fail and open GameOver on win. A stop (connected, no
     * restart) shows loading and does the same with the fail slot and GameStart.
     */
    private fun startGameFlow(isRestart: Boolean, fast: Boolean) {
        lifecycleScope.launch {
            // Stored first so the service callbacks that follow read the mode of this flow.
            fastMode = fast

            // Stops, reloads or starts the VPN depending on the connection state
            val endGame = {
                lifecycleScope.launch {
                    ProfileStore.prepare()
                    // Connected without restart stops, and connected with restart reloads. Any
                    // disconnected case asks for VPN permission through the contract launcher.
                    // ProfileStore.prepare runs before each branch.
                    if (core.isConnected() && !isRestart) {
                        VpnCore.stopService()
                    } else if (core.isConnected() && isRestart) {
                        VpnCore.reloadService()
                    } else {
                        core.requestVpnPermission()
                    }
                }
            }

            if (!core.isConnected() || isRestart) {
                views.showPlaying()
                // The win slot is played here with default callbacks, then played again after the
                // 3 s wait with this flow's own callbacks.
                PlayAd.getWinSlot().setCallbacks(PlayAd.getWinSlot().defaultCallbacks())
                PlayAd.getWinSlot().play()

                if (fast) {
                    delay(2000)
                    // Fast mode sets no ad callbacks and calls endGame directly after the 2 s
                    // wait.
                    endGame()
                    return@launch
                }
                PlayAd.getGameBeginSlot().setCallbacks(PlayAd.getGameBeginSlot().defaultCallbacks())
                PlayAd.getGameBeginSlot().reset()
                delay(3000)

                val callbacks = PlayAd.getWinSlot().PlayAdCallbacks()
                callbacks.setPlayListener { endGame() }
                callbacks.setFailListener { endGame() }
                // A win opens GameOver, and this code does not call endGame on that path.
                callbacks.setWinListener { startPage(GameOver::class.java) }
                PlayAd.getWinSlot().setCallbacks(callbacks)
                PlayAd.getWinSlot().play()
            } else {
                views.showLoading()

                PlayAd.getGameEndSlot().setCallbacks(PlayAd.getGameEndSlot().defaultCallbacks())
                PlayAd.getGameEndSlot().reset()

                PlayAd.getFailSlot().setCallbacks(PlayAd.getFailSlot().defaultCallbacks())
                PlayAd.getFailSlot().play()

                delay(3000)

                val callbacks = PlayAd.getFailSlot().PlayAdCallbacks()
                callbacks.setPlayListener { endGame() }
                callbacks.setFailListener { endGame() }
                // Here a win opens GameStart. As on the start path, play or fail runs endGame.
                callbacks.setWinListener { startPage(GameStart::class.java) }
                PlayAd.getFailSlot().setCallbacks(callbacks)
                PlayAd.getFailSlot().play()
            }
        }
    }


    private fun onResultReturned(result: ActivityResult) {
        // Any result other than RESULT_OK changes nothing.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }

        val profile: Profile? = ProfileStore.current()
        // A null current profile counts as not fast, because only a true levelItem selects fast
        // mode.
        startGameFlow(isRestart = true, fast = profile?.levelItem == true)

        refreshPlayerInfo()
    }



    private fun onPlayListClick(view: View) {
        playListLauncher.launch(Intent(this, PlayListActivity::class.java))
    }

    private fun onPlayClick(view: View) {
        // The dialog's lambda sets callbacks that reward a watched video with a fast profile. The
        // default callbacks and play() below take effect first.
        NetworkDialog(this) {
            val callbacks = PlayAd.getVideoSlot().PlayAdCallbacks()
            callbacks.setWinListener {
                lifecycleScope.launch {
                    // Switches to a random profile of the fast kind
                    ProfileStore.select(ProfileStore.all().filter { it.levelItem }.random())
                    // random() throws when no profile has levelItem set, so at least one such
                    // profile must exist before this restart.
                    startGameFlow(isRestart = true, fast = true)
                    refreshPlayerInfo()
                }
            }
            PlayAd.getVideoSlot().setCallbacks(callbacks)
            lifecycleScope.launch {
                PlayAd.getVideoSlot().showVideo(this@MainHotActivity)
            }
        }.show()
        PlayAd.getVideoSlot().setCallbacks(PlayAd.getVideoSlot().defaultCallbacks())
        PlayAd.getVideoSlot().play()
    }


    private fun refreshPlayerInfo() {
        // With no current profile, the name and icon fall back to the fast player string and
        // drawable. Otherwise both come from the profile's level.
        val profile = ProfileStore.current()
        if (profile == null) {
            views.getNameText().setText(R.string.fast_player)
            views.getIconView().setImageResource(R.drawable.player_icon)
        } else {
            views.getNameText().text = profile.level
            ProfileStore.loadIcon(views.getIconView(), profile.level)
        }
    }

    private fun showWinFlow() {
        // Runs on Connected. Once the rotate-back ends, fast mode opens GameOver and normal mode
        // shows the win slot ad.
        views.animateToStop {
            lifecycleScope.launch {
                if (fastMode) {
                    startPage(GameOver::class.java)
                } else {
                    PlayAd.getWinSlot().show(this@MainHotActivity)
                }
            }
        }
    }

}
