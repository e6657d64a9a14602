// Stand-in for the WebRTC plugin (com.syvonix.mop.plugins.webrtc) that a host adds to the SDK and that
// no registry serves; no WebRTC engine is rebuilt here. A video is a plain surface the page places
// where its position says (nothing is streamed to it); an audio is only kept by its id.
package com.syvonix.mop.plugins.webrtc

import android.content.Context
import android.view.SurfaceView
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import org.json.JSONObject

class WebRTCEventPlugin(private val context: Context) : EventHelper.EventPlugin {

    private val videos = HashMap<String, SurfaceView>()

    private val audios = HashMap<String, JSONObject>()

    override fun events() = listOf(
        "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo",
        "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio"
    )

    private fun video(params: JSONObject, surface: SurfaceView) = WebRTCVideo(
        WebRTCVideo.Params(params.optJSONObject("position")?.let {
            WebRTCVideo.Position(
                it.optDouble("width").toFloat(), it.optDouble("height").toFloat(),
                it.optDouble("left").toFloat(), it.optDouble("top").toFloat()
            )
        }),
        surface
    )

    /** An event for an id the plugin does not hold is answered with no data. */
    override fun onEvent(event: String, data: Any, callbackId: String?, handler: FinEventHandler?) {
        val params = JSONObject(data as String)
        val id = params.optString("id")
        val answer: Any? = when (event) {
            "insertWebRTCVideo" -> video(params, videos.getOrPut(id) { SurfaceView(context) })
            "updateWebRTCVideo" -> videos[id]?.let { video(params, it) }
            "removeWebRTCVideo" -> videos.remove(id)?.let { video(params, it) }
            "insertWebRTCAudio" -> params.also { audios[id] = it }
            "updateWebRTCAudio" -> audios[id]?.let { params.also { audios[id] = it } }
            else -> audios.remove(id)
        }
        handler!!.invoke(event, callbackId, answer)
    }
}
