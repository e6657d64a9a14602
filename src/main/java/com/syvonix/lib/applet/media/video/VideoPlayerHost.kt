/*
 * Puts a single centred play/pause button over the player view and keeps its visibility and label
 * in step with the PlayerContext's options and play state. A tap on the host flips the shown flag,
 * redraws the button and tells the controls listener. onPrepared and updateOptions also redraw it,
 * so whatever changes play state or options must end in updateControls for the button to follow.
 */
package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.context.PlayerContext
import com.syvonix.lib.applet.model.PlayerOptions
import org.json.JSONObject

/**
 * The controls over a player view: a play or pause button, shown unless the page turns both
 * controls and the centre play button off. A tap on the video shows or hides them.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerHost(context: Context, private val player: PlayerContext) : FrameLayout(context), VideoPlayerListener {

    private var controlsListener: VideoControlsListener? = null
    private var shown = true

    private val playButton = Button(context).apply {
        // The action is chosen from the play state at tap time: a playing video gets "pause" and
        // any other state gets "play".
        setOnClickListener { player.operate(JSONObject().put("type", if (player.isPlaying()) "pause" else "play")) }
    }

    init {
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener {
            shown = !shown
            updateControls()
            controlsListener?.onControlsToggle(player, shown)
        }
        // Sets the first visibility and label before any tap or prepare event.
        updateControls()
    }

    fun setOnControlBarsToggleListener(listener: VideoControlsListener?) {
        controlsListener = listener
    }

    /**
     * The options passed in are not read; the button is worked out again from player.options.
     */
    fun updateOptions(options: PlayerOptions) = updateControls()

    fun updateControls() {
        val options = player.options
        // Null options count as enabled, and so does a null flag; only controls=false together
        // with showCenterPlayBtn=false hides it. For example, controls=false with
        // showCenterPlayBtn unset still shows the button.
        val enabled = options?.controls != false || options.showCenterPlayBtn != false
        playButton.visibility = if (shown && enabled) VISIBLE else GONE
        playButton.setText(if (player.isPlaying()) R.string.fin_applet_video_pause else R.string.fin_applet_video_play)
    }

    override fun onPrepared() = updateControls()

    interface VideoControlsListener {
        fun onControlsToggle(player: PlayerContext, show: Boolean)
    }
}
