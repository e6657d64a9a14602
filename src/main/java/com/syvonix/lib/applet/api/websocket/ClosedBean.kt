package com.syvonix.lib.applet.api.websocket

/**
 * code 和 reason 会代替连接自身的值，随 onSocketClose 事件发出
 */
data class ClosedBean(val code: Int, val reason: String)
