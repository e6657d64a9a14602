package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

/** A host's own map, which takes the map plugin's place: each call answers with an error message or none. */
interface CustomMapEventHandler {

    fun handleInsertMap(params: String): InsertResult

    fun handleRemoveMap(mapIds: List<String>): Result

    fun handleUpdateMap(params: String): Result

    fun handleUpdateMapMarkers(params: String): Result

    open class Result(val errMsg: String? = null)

    /** The map's fragment, which the page places where the params' style says. */
    class InsertResult(val mapFragment: Fragment?, errMsg: String? = null) : Result(errMsg)
}
