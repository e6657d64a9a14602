package com.syvonix.mop.demo

import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DemoHostTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): android.content.Intent {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun theLauncherStartsTheAppletItsSettingsNameWithTheSdkConfig() {
        assertEquals(app, FinAppClient.application)
        DemoApplication.settings(app).edit().putString(DemoApplication.KEY_APPLET_ID, "other").apply()

        val intent = launch()
        assertEquals(FinAppHomeActivity::class.java.name, intent.component?.className)
        val config = Gson().fromJson(intent.getStringExtra("finAppConfig"), FinAppConfig::class.java)
        assertEquals(app.getString(R.string.demo_api_server), config.finStoreConfigs.single().apiServer)
        val info = Gson().fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        assertEquals("other", info.appId)
        assertEquals(config.finStoreConfigs.single(), info.finStoreConfig)
        assertEquals(FinAppProcessManager.sessionId, intent.getStringExtra("sessionId"))
    }

    @Test
    fun anAppletWithoutIdIsRefusedByItsActivity() {
        DemoApplication.settings(app).edit().putString(DemoApplication.KEY_APPLET_ID, "").apply()
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, launch()).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theHostsHandlerAnswersThroughTheClient() {
        val handler = FinAppClient.appletHandler
        val item = handler.getRegisteredMoreMenuItems("sample")!!.single()
        assertEquals(MoreMenuType.ON_MINI_PROGRAM, item.type)

        handler.onNavigationBarCloseButtonClicked("sample")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sample"))

        // an applet the host never stored has no WeChat origin to share under
        var failed = false
        handler.onRegisteredMoreMenuItemClicked("sample", "pages/index", item.id, "{}", null,
            object : IAppletHandler.IAppletCallback {
                override fun onFailure() { failed = true }
            })
        assertTrue(failed)
    }
}
