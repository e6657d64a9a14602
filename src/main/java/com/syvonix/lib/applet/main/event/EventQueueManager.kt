/*
 * Runs applet API events one at a time on the main thread. Each event is checked against the name
 * whitelist, queued, and dequeued one by one. An event whose handler returns true stays as the
 * handling event until cancelHandlingEvent is called with its key, which then starts the next
 * event. Key events go to the front of the queue and force processing. They also turn on
 * flushPending, so later non-key events arriving on an empty queue run immediately.
 */
package com.syvonix.lib.applet.main.event

import android.os.Looper
import com.syvonix.lib.applet.client.FinAppTrace

internal class EventQueueManager : EventQueueApi {

    private val queue by lazy {
        FinAppletApiEventQueue()
    }

    /**
     * Event whose handler returned true and is waiting to be cancelled; while it is non-null,
     * processEvents dequeues nothing.
     */
    private var handlingEvent: FinAppletApiEvent? = null

    /**
     * False until the first key event and never reset here; after that, a non-key event landing in
     * an empty queue starts processing at once.
     */
    private var flushPending: Boolean = false


    private fun enqueueEvent(
        event: FinAppletApiEvent,
        onFailure: () -> Unit
    ) {
        FinAppTrace.d("EventQueueManager", "addEvent $event")
        // Blank or unknown names never reach the queue, and the caller learns of this only through
        // onFailure.
        if (!isValidEvent(event)) {
            onFailure()
            return
        }
        isMainThread()
        if (event.isKeyEvent()) {
            // 标识event为关键事件，需丢入队列首端，并触发事件队列执行。
            queue.enqueueFirst(event)
            flushPending = true
            processEvents()
        } else {
            if (queue.isEmpty()) {
                queue.enqueueLast(event)
                if (flushPending) {
                    processEvents()
                }
            } else {
                queue.enqueueLast(event)
            }
        }
    }

    private fun isMainThread() = Thread.currentThread() === Looper.getMainLooper().thread

    private fun clearHandlingEvent() {
        handlingEvent = null
        processEvents()
    }

    fun addEvent(event: FinAppletApiEvent, onFailure: () -> Unit) {
        enqueueEvent(
            event,
            onFailure
        )
    }

    private fun isValidEvent(event: FinAppletApiEvent): Boolean {
        val eventType = event.getName()
        return eventType.isNotBlank()
            && finAppletApiEventTypes.contains(eventType)
    }

    /**
     * A key that does not match the handling event is ignored, so a stale cancel cannot release a
     * newer event.
     */
    fun cancelHandlingEvent(key: String) {
        if (handlingEvent?.getKey() == key) {
            clearHandlingEvent()
        }
    }

    private fun processEvents() {
        isMainThread()
        if (queue.isEmpty()) {
            FinAppTrace.d(
                "EventQueueManager",
                "handleEvents queue is empty"
            )
            return
        }
        if (handlingEvent != null) {
            FinAppTrace.d(
                "EventQueueManager",
                "handleEvents handlingEvent is $handlingEvent"
            )
            return
        }
        // Safe to dequeue because the empty check above already returned on an empty queue.
        handlingEvent = queue.dequeue()
        FinAppTrace.d(
            "EventQueueManager",
            "handleEvents ${handlingEvent?.getName()}"
        )
        val handleResult = handlingEvent?.handle() ?: false
        FinAppTrace.d("EventQueueManager", "handleEvents handle result $handleResult")
        // False means the handler finished synchronously, so the slot is freed and processEvents
        // recurses. For example, three queued events whose handlers all return false run back to
        // back within one call.
        if (!handleResult) {
            clearHandlingEvent()
        }
    }


}
