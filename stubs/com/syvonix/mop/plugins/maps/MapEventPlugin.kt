// Stand-in for the map plugin (com.syvonix.mop.plugins.maps) that a host adds to the SDK and that no
// registry serves; a map engine is not rebuilt here. Each map is a fragment showing one plain green
// area, placed and resized where the page's style says, with the markers it was last given.
package com.syvonix.mop.plugins.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import org.json.JSONArray
import org.json.JSONObject

class MapEventPlugin(private val context: Context) : EventHelper.EventPlugin {

    class MapFragment : Fragment() {

        /**
         * The markers are only stored on the fragment and never drawn, unlike a real map, which
         * shows them.
         */
        var markers = JSONArray()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(inflater.context).apply { setBackgroundColor(Color.rgb(0x9c, 0xcc, 0x65)) }
    }

    private val maps = HashMap<String, MapFragment>()

    override fun events() =
        listOf("insertNativeMap", "updateNativeMap", "removeNativeMap", "updateNativeMapMarkers", "customRemoveMap")

    private fun layoutParams(style: JSONObject?) = style?.let {
        FrameLayout.LayoutParams(context.dp2pixels(it.optDouble("width", 0.0)), context.dp2pixels(it.optDouble("height", 0.0))).apply {
            leftMargin = context.dp2pixels(it.optDouble("left", 0.0))
            topMargin = context.dp2pixels(it.optDouble("top", 0.0))
        }
    }

    override fun onEvent(event: String, data: Any, callbackId: String?, handler: FinEventHandler?) {
        if (data is List<*>) {
            data.forEach { maps.remove(it) }
            return
        }
        val params = JSONObject(data as String)
        val mapId = params.optString("mapId")
        if (mapId.isEmpty()) return handler!!.invoke(event, callbackId, "mapId is null or empty!")
        val answer: Any = when (event) {
            "insertNativeMap" -> MapFragment().let {
                maps[mapId] = it
                Triple(mapId, it, layoutParams(params.optJSONObject("style")) ?: FrameLayout.LayoutParams(-1, -1))
            }
            "updateNativeMap" -> if (mapId in maps) Pair(mapId, layoutParams(params.optJSONObject("style"))) else "no map $mapId"
            "removeNativeMap" -> maps.remove(mapId)?.let { Pair(mapId, it) } ?: "no map $mapId"
            else -> maps[mapId]?.apply { markers = params.optJSONArray("markers") ?: JSONArray() } ?: "no map $mapId"
        }
        handler!!.invoke(event, callbackId, answer)
    }
}
