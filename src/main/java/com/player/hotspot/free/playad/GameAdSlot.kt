package com.player.hotspot.free.playad

/**
 * Native ads: presenting one reports play, and the caller inflates it.
 */
class GameAdSlot(type: AdType) : AdSlot(type) {
    /**
     * Reports shown without showing anything; the held ad stays for inflate.
     */
    override fun present() = report { it.getOnShownListener() }
}
