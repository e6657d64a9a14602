/*
 * Thin deque over a LinkedList that lets key events go to the front. dequeue throws
 * NoSuchElementException when the queue is empty, so callers check isEmpty first.
 */
package com.syvonix.lib.applet.main.event

import java.util.LinkedList

internal class FinAppletApiEventQueue {

    val events by lazy {
        LinkedList<FinAppletApiEvent>()
    }

    fun enqueueFirst(finAppletApiEvent: FinAppletApiEvent) {
        events.addFirst(finAppletApiEvent)
    }

    fun enqueueLast(finAppletApiEvent: FinAppletApiEvent) {
        events.addLast(finAppletApiEvent)
    }

    fun dequeue(): FinAppletApiEvent = events.removeFirst()

    fun isEmpty() = events.isEmpty()

}
