/*
 * Answers API lookups with a fixed one-entry name list and accepts every invocation without acting
 * on it.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class EmptyApiModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return apiNames
    }

    /**
     * Returns without calling the callback, so the caller gets neither success nor failure.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // do nothing
    }

    companion object {
        private val apiNames = arrayOf("")
    }

}
