package com.syvonix.lib.applet.model

/** A page canvas to insert, move or remove: its id and its place on the page, in dp. */
class CanvasParams(val canvasId: String, val position: Position) {

    class Position(val width: Float?, val height: Float?, val left: Float?, val top: Float?)
}
