/*
 * Tracks the applet's audio players in one list and routes each playback command to the player
 * whose id matches, doing nothing when none does. Players enter through create and leave through
 * destroy, release or destroyAll. destroy and destroyAll call the player's own destroy, while
 * release only stops it before dropping it. pauseAll pauses every player and keeps them all
 * listed.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Holds one player per id. `create` replaces any earlier player with the same id, so lookups find
 * at most one match; a destroyed player leaves the list.
 */
class InnerAudioContextManager(private val activity: FinAppHomeActivity) {

    /**
     * Built on first access; lookups scan it in insertion order.
     */
    private val innerAudioContexts: MutableList<InnerAudioPlayer> by lazy { ArrayList<InnerAudioPlayer>() }

    fun getInnerAudioContext(innerAudioContextId: String): InnerAudioPlayer? {
        // Returns null for an unknown id, which turns every command below into a no-op through the
        // safe call.
        return innerAudioContexts.firstOrNull {
            it.getPlayerId() == innerAudioContextId
        }
    }

    fun create(
            innerAudioContextId: String,
            src: String,
            startTime: Double,
            autoplay: Boolean,
            loop: Boolean,
            volume: Float,
            playbackRate: Float,
            stopTime: Long? = null,
            onStop: InnerAudioPlayer.StopListener? = null
    ) {
        // Destroys the earlier player with this id, so later calls and events are the new one's.
        destroy(innerAudioContextId)
        // The caller's autoplay flag is passed as autoPlayPending, while autoplay itself is always
        // false; stopTime and onStop come straight from the caller.
        val player = InnerAudioPlayer(
                activity,
                innerAudioContextId,
                src,
                startTime,
                autoplay = false,
                autoPlayPending = autoplay,
                looping = loop,
                volume = volume,
                playbackRate = playbackRate,
                stopTime = stopTime,
                listener = onStop
        )
        innerAudioContexts.add(player)
    }

    fun play(
            innerAudioContextId: String,
            src: String,
            isPlayMethod: Boolean,
            autoplay: Boolean,
            startTime: Double,
            loop: Boolean,
            volume: Float,
            playbackRate: Float,
            stopTime: Long? = null
    ) {
        getInnerAudioContext(innerAudioContextId)?.play(
                src,
                isPlayMethod,
                autoplay,
                startTime,
                loop,
                volume,
                playbackRate,
                stopTime
        )
    }

    fun seek(innerAudioContextId: String, position: Double) {
        getInnerAudioContext(innerAudioContextId)?.seekTo(position)
    }

    fun stop(innerAudioContextId: String) {
        getInnerAudioContext(innerAudioContextId)?.stop()
    }

    fun pause(innerAudioContextId: String) {
        getInnerAudioContext(innerAudioContextId)?.pause()
    }

    fun destroy(innerAudioContextId: String) {
        getInnerAudioContext(innerAudioContextId)?.also {
            it.destroy()
            // Removed after its destroy, so a later lookup with this id finds nothing and create
            // can reuse the id.
            innerAudioContexts.remove(it)
        }
    }

    fun release(innerAudioContextId: String) {
        getInnerAudioContext(innerAudioContextId)?.also {
            // Only stopped, not destroyed, before it leaves the list.
            it.stop()
            innerAudioContexts.remove(it)
        }
    }

    fun pauseAll() {
        innerAudioContexts.forEach {
            it.pause()
        }
    }

    fun destroyAll() {
        innerAudioContexts.forEach {
            it.destroy()
        }
        // Cleared once after the loop, since removing entries inside forEach would throw
        // ConcurrentModificationException.
        innerAudioContexts.clear()
    }
}
