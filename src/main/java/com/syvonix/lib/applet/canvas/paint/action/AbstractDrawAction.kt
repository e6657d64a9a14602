package com.syvonix.lib.applet.canvas.paint.action

/**
 * The base of a draw action that works on a value of type [T] it gets for itself, such as a
 * loaded image.
 */
abstract class AbstractDrawAction<T> : DrawAction
