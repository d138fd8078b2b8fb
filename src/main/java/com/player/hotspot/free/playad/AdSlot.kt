package com.player.hotspot.free.playad

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads.GameNativeAd
import com.google.android.gms.ads.Ad

/**
 * One ad of a type, loaded through the ads SDK. It reports to the callbacks attached last: win when
 * an ad is loaded (or a video's reward earned), play when one is shown, fail when none can be had.
 * A fail, or the close of a shown ad, ends the request, so those callbacks hear no more. Its ads
 * are shown full-screen.
 */
open class AdSlot(val type: AdType) : PlayAd(), GameNativeAd {
    private var ad: Ad? = null
    protected open val rewarded = false

    fun setCallbacks(callbacks: PlayAdCallbacks?) = setActiveCallbacks(callbacks)
    fun add(callbacks: PlayAdCallbacks?) = setCallbacks(callbacks)
    fun play(callbacks: PlayAdCallbacks?) = setCallbacks(callbacks)
    fun showAd(callbacks: PlayAdCallbacks?) = setCallbacks(callbacks)
    fun defaultCallbacks() = callbacks

    /**
     * An ad already held reports win at once; a load under way reports when it ends.
     */
    fun load() {
        // A held ad reports loaded again, with no new request.
        if (ad != null) return win()
        // A load while one runs adds no request; the running one reports to whatever callbacks are
        // attached when it ends.
        if (isRunning()) return
        // An empty unit name or a reached cap fails at once, with no request.
        if (getAdName(type).isEmpty() || hasReachedLimit()) return fail()
        setRunning(true)
        Ad.load(app, getAdName(type), newRequestBuilder().build(), rewarded) {
            // Cleared before the result is stored, so a load started from a listener is not
            // dropped.
            setRunning(false)
            ad = it
            if (it != null) win() else fail()
        }
    }

    fun loadAd() = load()
    fun prepare() = load()
    fun showAd() = load()
    fun showNow() = load()

    /**
     * Presents the held ad, else loads one.
     */
    fun play() = if (ad != null) present() else load()
    /**
     * Alias of play(): it presents a held ad and does not clear it first.
     */
    fun reset() = play()

    /**
     * Full-screen ads are shown on the main screen.
     */
    protected open fun present() {
        // With no started main screen the request fails rather than waiting.
        AdsAppSetup.activity?.let { show(it) } ?: fail()
    }

    fun show(activity: Activity) {
        val shown = ad ?: return fail()
        // Cleared before showing, so an ad is shown at most once and a load during the show asks
        // for a new one.
        ad = null
        fullscreenShown = true
        // Counted when shown, not when loaded; the daily caps read these counts.
        increaseDailyCount(type)
        shown.show(activity, object : Ad.Listener {
            override fun onShown() = report { it.getOnShownListener() }
            override fun onReward() = win()
            override fun onClosed() {
                fullscreenShown = false
                // Detached before reloading, so the reload after a close reports to no one until
                // callbacks are set again.
                setActiveCallbacks(null)
                load()
            }
        })
    }

    fun play(activity: Activity) = show(activity)
    fun showVideo(activity: Activity) = show(activity)
    fun showAd(activity: Activity) = show(activity)

    /**
     * The layout's root must be a TextView or the cast throws; it is inflated with no parent, so
     * the caller attaches it.
     */
    override suspend fun inflate(layoutId: Int): View? = ad?.let {
        (LayoutInflater.from(app).inflate(layoutId, null) as TextView).apply { text = it.adUnitId }
    }

    suspend fun playNative(layoutId: Int) = inflate(layoutId)

    /**
     * Listeners run from the main looper, after the caller's own step is done.
     */
    protected fun report(listener: (PlayAdCallbacks) -> ((AdType) -> Unit)?) {
        // The callbacks are read now but run later, so a later setCallbacks does not redirect a
        // report already posted.
        val callbacks = getActiveCallbacks() ?: return
        mainHandler.post { listener(callbacks)?.invoke(type) }
    }

    private fun win() = report { it.getOnLoadedListener() }

    private fun fail() {
        // The report captures the callbacks before they are cleared, so this fail still reaches
        // them.
        report { it.getOnFailedListener() }
        setActiveCallbacks(null)
    }
}
