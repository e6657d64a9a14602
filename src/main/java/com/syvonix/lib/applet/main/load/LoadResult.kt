package com.syvonix.lib.applet.main.load

/**
 * 结果封装：data 不为空即视为成功
 */
open class LoadResult<T, E>(val data: T?, val error: E?) {

    fun isFailure(): Boolean = !isSuccess()

    /**
     * Only data decides success; an error set alongside non-null data still counts as success.
     */
    fun isSuccess(): Boolean = data != null

    /**
     * Returns this so calls can be chained.
     */
    fun onSuccess(block: (T) -> Unit): LoadResult<T, E> {
        if (isSuccess()) {
            block(data!!)
        }
        return this
    }

    companion object
}
