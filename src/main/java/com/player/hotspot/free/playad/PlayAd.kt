/*
 * Counts ad impressions per day in the app's SharedPreferences and decides from those counts
 * whether more ads may be shown. The companion object holds process-wide state shared by every
 * instance: the ad slots, the playing, video and fullscreen flags, and a lifecycle observer. init
 * must run first, because app is lateinit and the lazy preferences read it on first use. The
 * increase calls write keys built from the current date and the AdType name, and hasReachedLimit
 * reads the same keys back, so counts restart when the date changes. Each stop arms a two-stage
 * timer, and a later start launches PlayFreeActivity only if that timer has finished and no ad or
 * play is in progress.
 */
package com.player.hotspot.free.playad

import com.player.hotspot.free.playad.AdsAppSetup
import com.player.hotspot.free.playad.AdSlot
import com.player.hotspot.free.playad.GameAdSlot
import com.player.hotspot.free.playad.VideoAdSlot
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.player.hotspot.free.android.MainHotActivity
import com.player.hotspot.free.android.R
import com.player.hotspot.free.player.PlayFreeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Instance state is the callbacks object, an optional active callbacks set and a running flag,
 * while the counters and slots live in the companion.
 */
open class PlayAd {

    @JvmField val callbacks = PlayAdCallbacks()
    private var activeCallbacks: PlayAdCallbacks? = null
    private var running = false

    fun getCallbacks() = callbacks
    fun getActiveCallbacks() = activeCallbacks
    fun isRunning() = running

    /**
     * Inner class, so each instance keeps a reference to the PlayAd that created it, and every
     * listener receives the AdType of its event.
     */
    inner class PlayAdCallbacks {
        private var onShown: ((AdType) -> Unit)? = null
        private var onClicked: ((AdType) -> Unit)? = null
        private var onClosed: ((AdType) -> Unit)? = null
        private var onLoaded: ((AdType) -> Unit)? = null
        private var onFailed: ((AdType) -> Unit)? = null
        
        fun setOnLoadedListener(listener: ((AdType) -> Unit)?) { this.onLoaded = listener }
        fun setOnFailedListener(listener: ((AdType) -> Unit)?) { this.onFailed = listener }
        fun setOnShownListener(listener: ((AdType) -> Unit)?) { this.onShown = listener }
        fun setOnClosedListener(listener: ((AdType) -> Unit)?) { this.onClosed = listener }
        
        fun getOnLoadedListener() = onLoaded
        fun getOnFailedListener() = onFailed
        fun getOnShownListener() = onShown
        fun getOnClickedListener() = onClicked
        fun getOnClosedListener() = onClosed

        // The JVM names keep these apart from the property accessors of the same signature.
        var winListener by this::onLoaded
        var playListener by this::onShown
        var gameFailListener by this::onFailed
        /**
         * setWinListener, setPlayListener and setFailListener are aliases that write onLoaded,
         * onShown and onFailed, the same fields the delegated properties above read.
         */
        @JvmName("winListener") fun setWinListener(listener: ((AdType) -> Unit)?) = setOnLoadedListener(listener)
        @JvmName("playListener") fun setPlayListener(listener: ((AdType) -> Unit)?) = setOnShownListener(listener)
        fun setFailListener(listener: ((AdType) -> Unit)?) = setOnFailedListener(listener)
    }

    /**
     * threshold caps a type's impressions per day and timeLimit caps its repeat count per day, and
     * hasReachedLimit checks both with a strict greater-than.
     */
    enum class AdType(val threshold: Int, val timeLimit: Long) {
        Play(10, 2L), Win(8, 2L), Fail(8, 2L),
        GameBegin(10, 2L), GameWin(10, 2L), GameFail(8, 2L),
        Video(10, 2L)
    }

    /**
     * The key is the date, formatted as year, English month name and day, followed by the type
     * name, so each type gets one counter per day. The read goes through the same preferences, so
     * it sees an earlier increase even though apply writes to disk later.
     */
    fun increaseDailyCount(playAdvert: AdType) {
        val dateFormat = SimpleDateFormat("yyyy.MMMM-dd", Locale.ENGLISH)
        val dateString = dateFormat.format(Date())
        preferences.edit().apply {
            val count = preferences.getInt("$dateString${playAdvert.name}", 0)
            putInt("$dateString${playAdvert.name}", count + 1)
            apply()
        }
    }

    /**
     * Works like increaseDailyCount, but the type name is appended twice, such as the date plus
     * PlayPlay. This gives a separate per-day counter that hasReachedLimit compares with
     * timeLimit.
     */
    fun increaseDailyRepeatCount(playAdvert: AdType) {
        val dateFormat = SimpleDateFormat("yyyy.MMMM-dd", Locale.ENGLISH)
        val dateString = dateFormat.format(Date())
        preferences.edit().apply {
            val count = preferences.getInt(dateString + playAdvert.name + playAdvert.name, 0)
            putInt(dateString + playAdvert.name + playAdvert.name, count + 1)
            apply()
        }
    }

    fun setActiveCallbacks(callbacks: PlayAdCallbacks?) { activeCallbacks = callbacks }
    fun setRunning(running: Boolean) { this.running = running }

    companion object : DefaultLifecycleObserver {
        lateinit var app: Application
        /**
         * Lazy, so it is first read only after init has set app, and the file name is the app_name
         * string resource.
         */
        private val preferences: SharedPreferences by lazy {
            app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)
        }

        /**
         * While any of these three flags is true, onStart opens nothing. playLevel holds the timer
         * state: 0 right after a stop and 100 once the timer ends.
         */
        var fullscreenShown = false
        var playing = false
        var videoShown = false
        var playLevel = 0

        val playSlot = AdSlot(AdType.Play)
        val winSlot = AdSlot(AdType.Win)
        val failSlot = AdSlot(AdType.Fail)
        val gameBeginSlot = GameAdSlot(AdType.GameBegin)
        val gameWinSlot = GameAdSlot(AdType.GameWin)
        val gameFailSlot = GameAdSlot(AdType.GameFail)
        val videoSlot = VideoAdSlot(AdType.Video)
        /**
         * Alias getter that returns playSlot on every read.
         */
        val startSlot get() = playSlot
        // The JVM names keep these apart from the property accessors of the same signature.
        @JvmName("videoSlot") fun getVideoSlot() = videoSlot
        @JvmName("winSlot") fun getWinSlot() = winSlot
        @JvmName("failSlot") fun getFailSlot() = failSlot
        @JvmName("gameBeginSlot") fun getGameBeginSlot() = gameBeginSlot
        /**
         * The game end slot is the same object as gameFailSlot.
         */
        fun getGameEndSlot() = gameFailSlot
        @JvmName("gameWinSlot") fun getGameWinSlot() = gameWinSlot
        @JvmName("playing") fun setPlaying(playing: Boolean) { this.playing = playing }
        @JvmName("videoShown") fun setVideoShown(shown: Boolean) { videoShown = shown }
        fun isVideoShown() = videoShown
        val adNames = mutableMapOf<AdType, String>()
        /**
         * Bound to the main looper, so the delayed resets run on the main thread, the same thread
         * the process lifecycle callbacks use.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Second stage of the timer. It is posted with the companion as token, so
         * removeCallbacksAndMessages in onStop also cancels it.
         */
        private fun resetAfterDelay() {
            HandlerCompat.postDelayed(mainHandler, { resetPlayLevel() }, this, 1500)
        }

        private fun resetPlayLevel() {
            playLevel = 100
        }

        /**
         * app is set before anything else so that the lazy preferences and onStart can use it.
         * onStart and onStop are only called after the observer is registered here. Remote config
         * is set to refetch at most once per 6400 seconds.
         */
        fun init(play: Application) {
            app = play
            AdsAppSetup.register(play, MainHotActivity::class)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings { minimumFetchIntervalInSeconds = 6400 })
            MobileAds.initialize(play)
        }

        // Opens PlayFreeActivity when the app returns after being in the background long enough
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            // During the timer playLevel is 0, so coming back within about 3 s of leaving opens
            // nothing.
            if (playLevel < 50) return
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application
            // context rather than an Activity.
            if (!playing && !videoShown && !fullscreenShown) {
                app.startActivity(Intent(app, PlayFreeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // Sets playLevel to 100 after two chained 1.5 s delays
        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            // playLevel goes to 0 right away and reaches 100 after two chained 1.5 s posts, so it
            // stays below 50 until the app has been in the background for about 3 s. The posts of
            // an earlier stop are dropped, so each stop counts its own 3 s.
            mainHandler.removeCallbacksAndMessages(this)
            HandlerCompat.postDelayed(mainHandler, { resetAfterDelay() }, this, 1500)
            playLevel = 0
        }

        /**
         * Checks each AdType in enum order and returns true as soon as one type is over its own
         * caps, so the totals only decide when every type is within them. For example, a ninth Win
         * impression makes count 9, and 9 > 8 returns true at once.
         */
        fun hasReachedLimit(): Boolean {
            var totalAll = 0
            var totalDaily = 0
            val dateString = SimpleDateFormat("yyyy.MMMM-dd", Locale.ENGLISH).format(Date())
            
            for (adType in AdType.values()) {
                val count = preferences.getInt("$dateString${adType.name}", 0)
                totalAll += count
                
                val totalCount = preferences.getInt(dateString + adType.name + adType.name, 0)
                totalDaily += totalCount
                
                if (count > adType.threshold || totalCount > adType.timeLimit) {
                    return true
                }
            }
            
            // totalAll * 2 > 80 holds from 41 impressions across all types, and totalDaily * 20 >
            // 100 holds from 6 repeats, for example three types at two repeats each.
            return (totalAll * 2 > 80) || (totalDaily * 20 > 100)
        }

        /**
         * Falls back to an empty name when adNames holds no entry for that type.
         */
        fun getAdName(playAdvert: AdType) = adNames[playAdvert] ?: ""
        /**
         * Returns a new AdRequest.Builder on each call, so callers do not share builder state.
         */
        fun newRequestBuilder() = AdRequest.Builder()
    }
}
