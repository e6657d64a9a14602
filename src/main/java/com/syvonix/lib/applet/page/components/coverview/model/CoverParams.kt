package com.syvonix.lib.applet.page.components.coverview.model

/** A cover's place on the page, in dp. */
data class Position(val width: Float? = null, val height: Float? = null, val left: Float? = null, val top: Float? = null)

/**
 * What the page sends for a cover: its id, the cover it sits in (or, in a keyboard accessory, the
 * input whose accessory holds it), its place, style and content.
 */
class CoverParams(
    var viewId: Long? = null,
    var parentId: Long? = null,
    var position: Position? = null,
    var inKeyboardAccessory: Boolean? = null,
    var inputId: Long? = null,
    var zIndex: Number? = null,
    var url: String? = null,
    var style: Style? = null,
    var label: Label? = null
) {
    data class Style(
        val bgColor: String = "#00000000", val borderColor: String? = null, val borderWidth: Number? = null,
        val borderRadius: Number? = null, val opacity: Number? = null, val rotate: Number? = null,
        val scaleX: Number? = null, val scaleY: Number? = null, val padding: List<Number>? = null
    )

    data class Label(
        val content: String? = null, val whiteSpace: String? = null, val lineBreak: String? = null,
        val fontSize: Float? = null, val letterSpacing: Float? = null, val textAlign: String? = null,
        val color: String? = null, val fontWeight: String? = null, val lineHeight: Double? = null
    )

    /** Takes what an update gives; what it leaves out stays as it was. */
    fun update(other: CoverParams) {
        other.position?.let { position = it }
        other.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        other.zIndex?.let { zIndex = it }
        other.url?.let { url = it }
        other.style?.let { style = it }
        other.label?.let { label = it }
    }
}
