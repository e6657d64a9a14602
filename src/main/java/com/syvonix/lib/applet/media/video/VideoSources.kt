/*
 * Declares one callback interface per kind of player event, each nested in its own interface.
 * VideoServerPlayer keeps every registered callback in one list and picks recipients by type, so
 * an object that implements several Callback interfaces hears each of those kinds.
 */
package com.syvonix.lib.applet.media.video

/** The kinds of events an IPlayer reports to the callbacks registered with it, one interface each. */
interface VideoStateSource {
    interface Callback {
        fun onStateChanged(player: IPlayer, state: Int)
    }
}

interface VideoTimeSource {
    interface Callback {
        fun onTimeUpdate(player: IPlayer, current: Int, total: Int)
    }
}

interface VideoLoadingSource {
    interface Callback {
        fun onLoadingChanged(player: IPlayer, loading: Boolean)
    }
}

interface VideoCompletionSource {
    interface Callback {
        fun onCompletion(player: IPlayer)
    }
}

interface VideoWaitingSource {
    interface Callback {
        fun onVideoInfo(player: IPlayer, what: Int, extra: Int): Boolean
    }
}

interface VideoBufferSource {
    interface Callback {
        /**
         * progress is the engine's buffering percent as VideoServerPlayer passes it through, not a
         * time.
         */
        fun onVideoProgress(player: IPlayer, progress: Int)
    }
}

interface VideoSeekSource {
    interface Callback {
        fun onSeeked(player: IPlayer)
    }
}

interface VideoControlsSource {
    interface Callback {
        fun onControlsToggle(player: IPlayer)
    }
}

interface VideoErrorSource {
    interface Callback {
        fun onVideoError(player: IPlayer, what: Int, extra: Int): Boolean
    }
}
