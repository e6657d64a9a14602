/*
 * Immutable event record holding a name checked against the whitelist, a key used to cancel it, a
 * flag for front-of-queue priority, and the handler that runs it.
 */
package com.syvonix.lib.applet.main.event

class FinAppletApiEvent(
    private val name: String,
    private val key: String,
    private val keyEvent: Boolean,
    private val handler: EventHandler
) {

    fun getKey() = key

    fun getName() = name

    /**
     * The handler's boolean result decides whether the manager keeps this event as the handling
     * event.
     */
    fun handle() = handler.handleEvent(this)

    fun isKeyEvent() = keyEvent

    /**
     * Equality compares all four fields, so handler identity counts unless the handler defines its
     * own equals.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is FinAppletApiEvent
                && name == other.name
                && key == other.key
                && keyEvent == other.keyEvent
                && handler == other.handler
    }

    /**
     * Mixes the same four fields that equals compares with the usual 31 multiplier, so equal
     * events hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + (if (keyEvent) 1 else 0)
        result = 31 * result + handler.hashCode()
        return result
    }

    override fun toString(): String {
        return StringBuilder("FinAppletApiEvent(name=")
            .append(name)
            .append(", key=")
            .append(key)
            .append(", isKeyEvent=")
            .append(keyEvent)
            .append(", handler=")
            .append(handler)
            .append(")")
            .toString()
    }

}
