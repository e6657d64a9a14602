package com.syvonix.lib.applet.request.cache

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinRequestManagerTest {

    private class Answers : FinCallback<String> {
        val got = mutableListOf<String>()
        override fun onSuccess(result: String) { got += "ok:$result" }
        override fun onError(code: Int, error: String?) { got += "error:$code:$error" }
        override fun onProgress(status: Int, info: String?) {}
    }

    private fun request(key: String, answers: Answers) =
        FinRequest(key, Request.Builder().url("http://127.0.0.1/$key").build(), answers)

    @Test
    fun twoWaitersOfOneKeyShareOneRequestAndItsAnswer() {
        val manager = FinRequestManager<String>()
        val first = Answers()
        val second = Answers()
        val a = request("info", first)
        var runs = 0
        manager.enqueue(a) { runs++ }
        manager.enqueue(request("info", second)) { runs++ }
        assertEquals(1, runs)

        manager.dispatchSuccess(a, "v1")
        // the key is free again: a new request for it runs
        manager.enqueue(request("info", Answers())) { runs++ }
        assertEquals(2, runs)
        assertEquals(listOf("ok:v1"), first.got)
        assertEquals(listOf("ok:v1"), second.got)
    }

    @Test
    fun aFailureAnswersOnlyTheFailedRequestAndHandsTheNextWaiterToTheRetry() {
        val manager = FinRequestManager<String>()
        val first = Answers()
        val second = Answers()
        val a = request("info", first)
        val b = request("info", second)
        manager.enqueue(a) {}
        manager.enqueue(b) {}
        val retried = mutableListOf<FinRequest<String>>()
        manager.dispatchFailure(500, "down", a) { retried += it }
        assertEquals(listOf("error:500:down"), first.got)
        assertEquals(emptyList<String>(), second.got)
        assertEquals(listOf(b), retried)
    }

    @Test
    fun resourcesResolveInBothPackages() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("年", context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_year))
        assertEquals(com.syvonix.lib.applet.R.string.fin_time_picker_day, com.syvonix.mop.demo.R.string.fin_time_picker_day)
    }
}
