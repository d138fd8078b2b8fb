package com.player.hotspot.free.playad

/**
 * Rewarded videos, shown only by the show calls: presenting one reports it loaded.
 */
class VideoAdSlot(type: AdType) : AdSlot(type) {
    override val rewarded = true

    /**
     * A held video is not shown here: load() reports it loaded again.
     */
    override fun present() = load()
}
