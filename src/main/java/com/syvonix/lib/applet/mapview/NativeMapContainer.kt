/*
 * Hosts native map fragments in a FrameLayout laid over a page and carries out four map events:
 * insert, update, remove and update markers. Each outcome is reported through
 * pageCore.invokeCallbackHandler. dispatchEvent either passes the raw params to EventHelper
 * together with eventHandler and a signed digest, or, when CustomMapEventHelper supplies a
 * handler, parses the JSON itself, lets that handler act, then calls eventHandler with typed
 * Pair/Triple payloads. Each inserted map gets a child FrameLayout tagged with its mapId and a
 * fragment committed under the same tag. containerTags records those ids so onDetachedFromWindow
 * can tear them down.
 */
package com.syvonix.lib.applet.mapview

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.license.digest.LicenseDigest
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import org.json.JSONObject

/**
 * The view takes an activity and a PageCore instead of the standard View constructors, so it can
 * only be created in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class NativeMapContainer(private val activity: FragmentActivity, private val pageCore: PageCore) : FrameLayout(activity) {

    companion object {
        /**
         * These names are matched against the incoming event string in both eventHandler and
         * handleCustomEvent.
         */
        private const val INSERT_NATIVE_MAP = "insertNativeMap"
        private const val UPDATE_NATIVE_MAP = "updateNativeMap"
        private const val REMOVE_NATIVE_MAP = "removeNativeMap"
        private const val UPDATE_NATIVE_MAP_MARKERS = "updateNativeMapMarkers"
    }

    /**
     * Holds the mapIds of inserted maps in insertion order. It stays null until the first insert,
     * and the same id can be added more than once because add does no check.
     */
    private var containerTags: MutableList<String>? = null

    init {
        // The container is shown as soon as any child is added and hidden once the last child is
        // removed.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                this@NativeMapContainer.visibility = VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (this@NativeMapContainer.childCount < 1) {
                    this@NativeMapContainer.visibility = GONE
                }
            }
        })
    }

    /**
     * The payload d is a String when a failure message is being relayed. Otherwise its type
     * depends on the event: Triple(mapId, fragment, params) for insert, Pair(mapId, fragment) for
     * remove, and Pair(mapId, params or null) for update.
     */
    private val eventHandler = object : FinEventHandler {

        override fun invoke(event: String, callbackId: String?, d: Any?) {
            if (d is String) {
                pageCore.invokeCallbackHandler(
                    callbackId, apiFailString(event, d)
                )
                return
            }
            // 页面已经从Activity中移除，则需要将新插入的map remove
            if (isContainerDetached()) {
                if (event == INSERT_NATIVE_MAP) {
                    val mapId = (d as Triple<*, *, *>).first as String
                    removeMaps(listOf(mapId))
                }
                return
            }

            when (event) {
                INSERT_NATIVE_MAP -> {
                    insertNativeMapView(event, callbackId, d as Triple<String, Fragment, FrameLayout.LayoutParams>)
                }
                REMOVE_NATIVE_MAP -> {
                    removeNativeMapView(event, callbackId, d as Pair<String, Fragment>)
                }
                UPDATE_NATIVE_MAP -> {
                    updateNativeMap(event, callbackId, d as Pair<String, FrameLayout.LayoutParams?>)
                }
                // Marker updates need no view work here and are reported as successful straight
                // away.
                UPDATE_NATIVE_MAP_MARKERS -> {
                    pageCore.invokeCallbackHandler(
                        callbackId, apiOkString(event)
                    )
                }
            }
        }

        private fun updateNativeMap(
            event: String, callbackId: String?, d: Pair<String, FrameLayout.LayoutParams?>
        ) {
            val mapId = d.first
            val layoutParams = d.second
            // A null layout leaves the child unchanged, but the event is still reported as
            // successful.
            if (layoutParams != null) {
                updateChildLayout(mapId, layoutParams)
            }
            pageCore.invokeCallbackHandler(
                callbackId, apiOkString(event)
            )
        }

        private fun removeNativeMapView(
            event: String, callbackId: String?, d: Pair<String, Fragment>
        ) {
            val mapId = d.first
            val fragment = d.second

            // MutableList.remove drops only the first occurrence of mapId.
            containerTags?.remove(mapId)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val hasTag = child.tag == mapId
                if (hasTag) {
                    // The child is hidden at once, while its detach is queued on its own message
                    // queue. Once that posted removal leaves no children, the hierarchy listener
                    // hides the container.
                    child.visibility = GONE
                    child.post {
                        removeView(child)
                    }
                    // Only the first child carrying this tag is removed.
                    break
                }
            }

            // commit() is asynchronous and throws IllegalStateException if the activity state has
            // already been saved.
            activity.supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()

            pageCore.invokeCallbackHandler(
                callbackId, apiOkString(event)
            )
        }

        private fun insertNativeMapView(
            event: String, callbackId: String?,
            d: Triple<String, Fragment, FrameLayout.LayoutParams?>
        ) {
            val mapId = d.first
            val fragment = d.second
            val layoutParams = d.third

            // The list is created lazily on the first insert.
            if (containerTags == null) {
                containerTags = mutableListOf()
            }
            containerTags!!.add(mapId)
            val child = FrameLayout(context)
            // Ids are drawn again until one exceeds 100, so map children never get ids 1 to 100.
            // For example, a draw of 7 is discarded and another id is taken.
            var newId = View.generateViewId()
            while (newId <= 100) {
                newId = View.generateViewId()
            }
            child.id = newId
            child.tag = mapId
            addView(child, layoutParams)
            // replace puts the fragment inside the new child via its id and registers it under
            // mapId as the tag. findFragmentByTag later relies on that tag for removal and detach.
            activity.supportFragmentManager
                .beginTransaction()
                .replace(child.id, fragment, mapId)
                .commit()
            pageCore.invokeCallbackHandler(
                callbackId, apiOkString(event)
            )
        }
    }

    /**
     * Looked up once, on first use. A null value selects the default EventHelper path everywhere
     * in this class.
     */
    private val customMapEventHandler: CustomMapEventHandler? by lazy {
        CustomMapEventHelper.getEventHandler()
    }

    /**
     * Every tracked fragment that can still be found is removed with commitAllowingStateLoss,
     * which does not throw after the state is saved. All ids are then reported through removeMaps,
     * and the list is cleared so a later detach does nothing.
     */
    override fun onDetachedFromWindow() {
        val mapIdList = containerTags
        if (mapIdList != null && mapIdList.isNotEmpty()) {
            mapIdList.forEach { mapId ->
                activity.supportFragmentManager.findFragmentByTag(mapId)?.let { fragment ->
                    activity.supportFragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss()
                }
            }
            removeMaps(mapIdList)
            mapIdList.clear()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Returns null when there is no "style" object, which the update path treats as no layout
     * change. Missing fields default to 0 dp. For example, {"style":{"width":300,"height":200}}
     * gives the converted 300 x 200 size with zero margins.
     */
    private fun parseLayoutParams(params: JSONObject): FrameLayout.LayoutParams? {
        try {
            val style = params.optJSONObject("style")
            if (style != null) {
                val width = style.optDouble("width", 0.0).toFloat()
                val height = style.optDouble("height", 0.0).toFloat()
                val marginLeft = style.optDouble("left", 0.0).toFloat()
                val marginTop = style.optDouble("top", 0.0).toFloat()
                val params = FrameLayout.LayoutParams(
                    context.dp2pixels(
                        width
                    ),
                    context.dp2pixels(
                        height
                    )
                )
                params.leftMargin = context.dp2pixels(
                    marginLeft
                )
                params.topMargin = context.dp2pixels(
                    marginTop
                )
                return params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Entry point for map events. Null or empty params fail before any handler is chosen.
     */
    fun dispatchEvent(event: String, params: String?, callbackId: String?) {
        if (params.isNullOrEmpty()) {
            pageCore.invokeCallbackHandler(
                callbackId, apiFailString(event, "params is null or empty!")
            )
            return
        }

        // The lazy value is copied to a local so it can be smart-cast after the null check.
        val customMapEventHandler = customMapEventHandler
        if (customMapEventHandler == null) {
            EventHelper.handleEvent(
                event, params, callbackId, eventHandler,
                LicenseDigest.signEventWithExtra(
                    event, params, callbackId
                )
            )
        } else {
            handleCustomEvent(event, params, callbackId, customMapEventHandler)
        }
    }

    private fun handleCustomEvent(
        event: String,
        params: String,
        callbackId: String?,
        customMapEventHandler: CustomMapEventHandler
    ) {
        // Malformed JSON fails with the exception text. optString returns an empty string for a
        // missing key, so an absent mapId is caught by the isEmpty check.
        val data: JSONObject
        val mapId: String
        try {
            data = JSONObject(params)
            mapId = data.optString("mapId")
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(
                callbackId, apiFailString(event, e.toString())
            )
            return
        }

        if (mapId.isEmpty()) {
            pageCore.invokeCallbackHandler(
                callbackId, apiFailString(event, "mapId is null or empty!")
            )
            return
        }

        // An unknown event yields null here. It passes the errMsg check but matches no branch
        // below, so no callback is sent.
        val handleResult = when (event) {
            INSERT_NATIVE_MAP -> {
                customMapEventHandler.handleInsertMap(params)
            }
            REMOVE_NATIVE_MAP -> {
                customMapEventHandler.handleRemoveMap(listOf(mapId))
            }
            UPDATE_NATIVE_MAP -> {
                customMapEventHandler.handleUpdateMap(params)
            }
            UPDATE_NATIVE_MAP_MARKERS -> {
                customMapEventHandler.handleUpdateMapMarkers(params)
            }
            else -> null
        }

        val errMsg = handleResult?.errMsg
        if (errMsg != null) {
            pageCore.invokeCallbackHandler(
                callbackId, apiFailString(event, errMsg)
            )
            return
        }

        when (event) {
            INSERT_NATIVE_MAP -> {
                // The custom handler's result must be an InsertResult so its fragment can be
                // mounted. The safe parser never returns null, so a missing style still produces a
                // 0 x 0 child.
                handleResult as CustomMapEventHandler.InsertResult
                eventHandler.invoke(
                    event, callbackId, Triple(mapId, handleResult.mapFragment, parseLayoutParamsSafe(data))
                )
            }
            REMOVE_NATIVE_MAP -> {
                // The fragment is found by the mapId tag set during insert. The custom handler has
                // already processed the removal before this lookup can fail.
                val mapFragment = activity.supportFragmentManager.findFragmentByTag(mapId)
                if (mapFragment == null) {
                    pageCore.invokeCallbackHandler(
                        callbackId, apiFailString(event, "map fragment not found, mapId:${mapId}")
                    )
                    return
                }
                eventHandler.invoke(
                    event, callbackId, Pair(mapId, mapFragment)
                )
            }
            UPDATE_NATIVE_MAP -> {
                // Unlike insert, update uses the nullable parser, so a missing style leaves the
                // layout untouched.
                eventHandler.invoke(
                    event, callbackId, Pair(mapId, parseLayoutParams(data))
                )
            }
            UPDATE_NATIVE_MAP_MARKERS -> {
                eventHandler.invoke(
                    event, callbackId, null
                )
            }
        }
    }

    /**
     * Never returns null: any absent field or parse error leaves that value at 0 before the dp
     * conversion.
     */
    private fun parseLayoutParamsSafe(params: JSONObject): FrameLayout.LayoutParams {
        var width = 0f
        var height = 0f
        var marginLeft = 0f
        var marginTop = 0f
        try {
            val style = params.optJSONObject("style")
            if (style != null) {
                width = style.optDouble("width", 0.0).toFloat()
                height = style.optDouble("height", 0.0).toFloat()
                marginLeft = style.optDouble("left", 0.0).toFloat()
                marginTop = style.optDouble("top", 0.0).toFloat()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val params = FrameLayout.LayoutParams(
            context.dp2pixels(
                width
            ),
            context.dp2pixels(
                height
            )
        )
        params.leftMargin = context.dp2pixels(
            marginLeft
        )
        params.topMargin = context.dp2pixels(
            marginTop
        )
        return params
    }

    /**
     * Searches the activity's decor view depth-first for pageCore. Only ViewGroups are compared
     * with the target, because leaf children are skipped, so pageCore is found only when it is
     * itself a ViewGroup.
     */
    private fun isContainerDetached(): Boolean {
        val decorView = activity.window.decorView as ViewGroup

        fun containsView(viewGroup: ViewGroup, view: View): Boolean {
            if (viewGroup == view) {
                return true
            }

            val childCount = viewGroup.childCount
            // 递归检测childView，如果发现目标view，那么说明还处于Activity视图中
            for (i in 0 until childCount) {
                val child = viewGroup.getChildAt(i)
                if (child is ViewGroup) {
                    val contain = containsView(child, view)
                    if (contain) {
                        return true
                    }
                }
            }
            return false
        }

        return !containsView(decorView, pageCore)
    }

    /**
     * Edits the matching child's existing params in place and calls requestLayout only when width,
     * height, left or top actually changed. An unknown mapId changes nothing.
     */
    private fun updateChildLayout(mapId: String, attr: FrameLayout.LayoutParams) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.tag == mapId) {
                val params = child.layoutParams as FrameLayout.LayoutParams
                var requestLayout = false
                if (params.width != attr.width) {
                    params.width = attr.width
                    requestLayout = true
                }
                if (params.height != attr.height) {
                    params.height = attr.height
                    requestLayout = true
                }
                if (params.leftMargin != attr.leftMargin) {
                    params.leftMargin = attr.leftMargin
                    requestLayout = true
                }
                if (params.topMargin != attr.topMargin) {
                    params.topMargin = attr.topMargin
                    requestLayout = true
                }
                if (requestLayout) {
                    child.requestLayout()
                }
                break
            }
        }
    }

    /**
     * Without a custom handler, the ids go out as a "customRemoveMap" list event signed with a
     * hash and with no callback id. Otherwise the custom handler removes them directly.
     */
    private fun removeMaps(mapIdList: List<String>) {
        val customMapEventHandler = customMapEventHandler
        if (customMapEventHandler == null) {
            EventHelper.invokeListEvent(
                "customRemoveMap", mapIdList, null, LicenseDigest.signEventWithHash(
                    "customRemoveMap", mapIdList
                )
            )
        } else {
            customMapEventHandler.handleRemoveMap(mapIdList)
        }
    }
}
