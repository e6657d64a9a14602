package com.syvonix.lib.applet.main.load

/**
 * 结果封装：value 不为空即视为成功
 */
open class ValueHolder<T, E>(val value: T?, val error: E?) {

    fun isFailure(): Boolean = !hasValue()

    /**
     * Only the value decides success; an error set alongside a non-null value still counts as
     * success.
     */
    fun hasValue(): Boolean = value != null

    fun hasError(): Boolean = error != null

    /**
     * Returns this so calls can be chained.
     */
    fun onValue(block: (T) -> Unit): ValueHolder<T, E> {
        if (hasValue()) {
            block(value!!)
        }
        return this
    }

    companion object
}
