/*
 * Drives the sample applet's page layer under Robolectric by playing the service's side of the JS
 * bridge, and sometimes the page's. Tests send API calls through Harness.serviceBridge or a page's
 * PageJSBridgeNative interface. They then check the page stack, views, dialogs, toasts, stored
 * reports or the last script the SDK evaluated in a WebView. Setup has a required order: start the
 * store, launch the demo, wait for the service-loading state, publish serviceReady, and only then
 * wait for the first page. Most steps idle the main looper through Harness.idleUntil so that
 * posted work has run before an assertion reads state.
 */
package com.syvonix.lib.applet.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import java.lang.reflect.Proxy
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The page layer of the sample applet, from the demo start: routes, tab bar, page APIs, capsule and menu. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started before each test and stopped after it, so each test gets its own store.
     */
    private lateinit var store: StoreServer
    private lateinit var activity: FinAppHomeActivity

    @Before
    fun start() {
        store = Harness.startStore()
        activity = Harness.launchDemo(app).get()
        // The ready event is published only once the loading state is reached, and the first page
        // is awaited only after that event.
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        // The third argument is a JSON array of target page view ids, as in the bridge test below;
        // here it is empty.
        Harness.serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        assertTrue("first page", Harness.idleUntil { activity.stateManager.state is PageState })
    }

    @After
    fun stop() = store.stop()

    /**
     * Non-null asserted, so any use before the container has a page manager ends the test with a
     * NullPointerException.
     */
    private val pageManager get() = activity.finAppletContainer.getPageManager()!!

    /**
     * The script last evaluated in the service WebView, the first child of the app service view;
     * it is re-read on each access, so it always reflects the latest reply.
     */
    private val serviceJs get() = shadowOf(activity.finAppletContainer.appService!!.getChildAt(0) as WebView).lastEvaluatedJavascript

    /** The service's JS calls an API; what the SDK answers, and then the last script it sent the service. */
    private fun call(event: String, params: String): String {
        // The callback id is fixed; tests read only the reply text and never match it against the
        // id.
        Harness.serviceBridge(activity).invoke(event, params, "7")
        // The condition is never true, so this just idles the looper until its limit of 1 runs
        // out, letting queued replies reach the service.
        Harness.idleUntil(1) { false }
        return serviceJs
    }

    /**
     * Paths of the stacked pages from bottom (index 0) to top; for example, after one navigateTo
     * from the start this is [pages/index, pages/detail].
     */
    private fun pagePaths() = (0 until pageManager.getPageContainer().childCount).map {
        (pageManager.getPageContainer().getChildAt(it) as com.syvonix.lib.applet.page.PageInfo).currentPageCore.path
    }

    @Test
    fun routesKeepThePageStackAndTellTheService() {
        // navigateTo pushes a page: the leading slash and query are dropped from the stored path,
        // and the query reaches the service's onAppRoute script as an "id" string.
        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/pages/detail?id=3"}""", "1")
        assertEquals(listOf("pages/index", "pages/detail"), pagePaths())
        assertTrue(serviceJs, serviceJs.contains("onAppRoute") && serviceJs.contains("navigateTo") && serviceJs.contains("\"id\":\"3\""))

        // redirectTo replaces the top page; a url without a leading slash still resolves to the
        // subpackage path.
        Harness.serviceBridge(activity).invoke("redirectTo", """{"url":"sub/pages/more"}""", "2")
        assertEquals(listOf("pages/index", "sub/pages/more"), pagePaths())

        Harness.serviceBridge(activity).invoke("navigateBack", "{}", "3")
        assertEquals(listOf("pages/index"), pagePaths())
        // The service hears of the pop with the index path, whose slash appears JSON-escaped as
        // pages\/index.
        assertTrue(serviceJs, serviceJs.contains("navigateBack") && serviceJs.contains("pages\\/index"))

        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/pages/detail"}""", "4")
        // Switching to a tab page clears the whole stack, detail page included, down to that tab
        // page.
        Harness.serviceBridge(activity).invoke("switchTab", """{"url":"/pages/mine"}""", "5")
        assertEquals(listOf("pages/mine"), pagePaths())
        // Child 0 of the tab bar is the index tab; tapping it switches back as switchTab would.
        val tabBar = pageManager.currentPageInfo!!.tabBar!!
        (tabBar.getChildAt(0) as TextView).performClick()
        assertEquals(listOf("pages/index"), pagePaths())

        // reLaunch to a non-tab page leaves that single page, and it has no tab bar.
        Harness.serviceBridge(activity).invoke("reLaunch", """{"url":"/pages/detail"}""", "6")
        assertEquals(listOf("pages/detail"), pagePaths())
        assertEquals(null, pageManager.currentPageInfo!!.tabBar)
    }

    @Test
    fun aSubpackagePageLoadsOnceItsPackageIsInAndTheServiceHasRunItsScripts() {
        // Opening a subpackage page first makes the SDK inject that subpackage's app-service.js
        // into the service through window.injectHtml.
        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/sub/pages/more"}""", "1")
        val page = pageManager.currentPageInfo!!.currentPageCore
        assertTrue(serviceJs, Harness.idleUntil { serviceJs.startsWith("javascript:window.injectHtml(document.head") })
        val script = serviceJs
        assertTrue(script, script.contains("sub\\/app-service.js"))
        // Until the service confirms, the page WebView has loaded no url at all.
        assertEquals("the page waits for the service", null, shadowOf(page.pageWebView).lastLoadedUrl)

        // The callback id is the script's last quoted argument: for a script ending with , "42")
        // substringAfterLast leaves 42") and removeSuffix leaves 42.
        val id = script.substringAfterLast(", \"").removeSuffix("\")")
        // Answering injectHtmlCallback with that id stands for the service having run the scripts;
        // only then does the page load its html.
        Harness.serviceBridge(activity).invoke("injectHtmlCallback", """{"callbackId":"$id"}""", "")
        assertTrue(shadowOf(page.pageWebView).lastLoadedUrl.endsWith("sub/pages/more.html"))
    }

    @Test
    fun routesThatCannotBeFollowedFail() {
        // Replies are JSON inside a script, so quotes and slashes arrive escaped; the Kotlin
        // literal \\\" matches \" in the script.
        assertTrue(call("navigateTo", """{"url":"/pages/none"}""").contains("navigateTo:fail page \\\"pages\\/none\\\" is not found"))
        assertTrue(call("switchTab", """{"url":"/pages/detail"}""").contains("switchTab:fail can not switch to no-tabBar page"))
        // navigateTo may not target a tab page, and navigateBack from a single page fails.
        assertTrue(call("navigateTo", """{"url":"/pages/mine"}""").contains("navigateTo:fail"))
        assertTrue(call("navigateBack", "{}").contains("navigateBack:fail"))
        // None of the failed routes changed the stack.
        assertEquals(listOf("pages/index"), pagePaths())
    }

    @Test
    fun aPageThatAsksBeforeUnloadStaysUnlessTheUserConfirms() {
        call("navigateTo", """{"url":"/pages/detail"}""")
        // The detail page's view id tells enableAlertBeforeUnload which page should ask.
        val viewId = pageManager.currentPageInfo!!.currentPageCore.pageWebView.viewId
        call("enableAlertBeforeUnload", """{"webviewId":$viewId,"message":"留下？"}""")
        call("navigateBack", "{}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button keeps the page: two pages remain, and navigateBack is answered with
        // fail.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Harness.idleUntil(1) { false }
        assertEquals(2, pageManager.pageCount)
        assertTrue(serviceJs.contains("navigateBack:fail"))
        call("navigateBack", "{}")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idleUntil(1) { false }
        // Confirming with the positive button lets the pop go ahead.
        assertEquals(1, pageManager.pageCount)
        assertTrue(call("enableAlertBeforeUnload", """{"webviewId":1,"message":"x"}""").contains("fail"))
    }

    @Test
    fun tabBarCallsChangeTheTabBar() {
        // Reads the current label of tab i, fetching the tab bar again on each call.
        val tab = { i: Int -> (pageManager.currentPageInfo!!.tabBar!!.getChildAt(i) as TextView).text.toString() }
        call("setTabBarBadge", """{"index":1,"text":"3"}""")
        // A badge is appended to the tab's label in parentheses.
        assertEquals("我的 (3)", tab(1))
        call("removeTabBarBadge", """{"index":1}""")
        call("showTabBarRedDot", """{"index":0}""")
        // The badge was removed just before, so the label shows only the red dot after the text.
        assertEquals("首页 •", tab(0))
        call("setTabBarItem", """{"index":1,"text":"我"}""")
        assertEquals("我", tab(1))
        call("hideTabBar", "{}")
        assertEquals(View.GONE, pageManager.currentPageInfo!!.tabBar!!.visibility)
        // Without an index the badge call fails.
        assertTrue(call("setTabBarBadge", """{"text":"1"}""").contains("fail"))
        call("setTabBarStyle", """{"color":"#ff0000","selectedColor":"#00ff00"}""")
        // Tab 0 is the selected tab, so it takes selectedColor; 0xFF00FF00 is "#00ff00" with full
        // alpha.
        assertEquals(0xFF00FF00.toInt(), (pageManager.currentPageInfo!!.tabBar!!.getChildAt(0) as TextView).currentTextColor)
    }

    /** The sample's tab bar as the user sees it: each tab's icon and text colour, the selected tab's after a tap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTabBarShowsItsIconsAndTheSelectedOneOnATap() {
        val tabBar = pageManager.currentPageInfo!!.tabBar!!
        val tab = { i: Int -> tabBar.getChildAt(i) as TextView }
        // Draws the whole window into a bitmap and returns the pixel at the centre of tab i's top
        // icon (the tab's horizontal middle; top padding plus the icon's centre for y), paired
        // with the tab's text colour, so icon tint and label colour are compared together.
        val seen = { i: Int ->
            val screen = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
            activity.window.decorView.draw(Canvas(screen))
            val at = IntArray(2).also { tab(i).getLocationInWindow(it) }
            val icon = (tab(i).compoundDrawables[1] as BitmapDrawable).bounds
            screen.getPixel(at[0] + tab(i).width / 2, at[1] + tab(i).paddingTop + icon.centerY()) to tab(i).currentTextColor
        }
        // Expected colours of an unselected and a selected tab, for both its icon and its text.
        val (gray, green) = 0xFF7A7E83.toInt() to 0xFF3CC51F.toInt()
        // Before layout the tab has no size, and the sampled point would not fall on the icon.
        assertTrue(Harness.idleUntil { tabBar.width > 0 })
        assertEquals(listOf(green to green, gray to gray), listOf(seen(0), seen(1)))
        tab(1).performClick()
        // The tap switches pages asynchronously, so the test waits until the stack holds only the
        // mine tab.
        assertTrue(Harness.idleUntil { pagePaths() == listOf("pages/mine") })
        assertEquals(listOf(gray to gray, green to green), listOf(seen(0), seen(1)))
    }

    @Test
    fun theServiceSetsTheNavigationBarTitle() {
        assertTrue(call("setNavigationBarTitle", """{"title":"我的小程序"}""").contains("setNavigationBarTitle:ok"))
        assertEquals("我的小程序", activity.findViewById<TextView>(R.id.fin_applet_navigation_bar_title)!!.text.toString())
    }

    @Test
    fun theMenuButtonsRectIsWhereTheCapsuleIsOnTheScreen() {
        // The capsule's button row, whose screen position the API must report.
        val buttons = activity.finAppletContainer.getCapsuleView().buttonContainer
        assertTrue(Harness.idleUntil { buttons.height > 0 })
        val at = IntArray(2).also { buttons.getLocationOnScreen(it) }
        val density = activity.resources.displayMetrics.density
        val rect = Harness.call(activity, "getMenuButtonBoundingClientRect").getJSONObject("vertical")
        // The rect is in dp, truncated: screen pixels divided by density, so at density 2.0 a top
        // of 101 px reads 50.
        assertEquals(listOf((at[0] / density).toInt(), (at[1] / density).toInt(), (buttons.height / density).toInt()),
            listOf(rect.getInt("left"), rect.getInt("top"), rect.getInt("height")))
    }

    @Test
    fun theMoreMenuListsTheHostsItemsAndSharesThePage() {
        val capsule = activity.finAppletContainer.getCapsuleView()
        assertTrue(call("getMenuButtonBoundingClientRect", "{}").contains("vertical"))
        // With the share menu shown, the more menu gains a forward item.
        call("showShareMenu", "{}")
        (capsule.buttonContainer.getChildAt(0) as TextView).performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("转发", "微信好朋友", "关于"), (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() })
        // the demo host shares through WeChat only for applets it stored: here it fails with a toast
        shadowOf(menu.listView).performItemClick(0)
        assertTrue(ShadowToast.shownToastCount() > 0)

        // After hideShareMenu the forward item is gone, leaving two items.
        call("hideShareMenu", "{}")
        (capsule.buttonContainer.getChildAt(0) as TextView).performClick()
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(2, second.listView.adapter.count)

        (capsule.buttonContainer.getChildAt(1) as TextView).performClick()
        // Capsule button 1 closes the applet; the test idles for up to 2 until the activity is
        // finishing.
        Harness.idleUntil(2) { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sample"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMoreMenusAboutItemOpensTheAppletsAboutScreen() {
        // The sample's store info has no logo: one in the applet's files stands for it.
        val logo = java.io.File(app.filesDir, "logo.png")
        // Writes an 8×8 transparent PNG for the about screen to load.
        logo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.mFinAppInfo.appAvatar = logo.path
        (activity.finAppletContainer.getCapsuleView().buttonContainer.getChildAt(0) as TextView).performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // About is the last item of the menu.
        shadowOf(menu.listView).performItemClick(menu.listView.adapter.count - 1)
        // The started intent is captured rather than run, and the about activity is then built
        // from it by hand.
        val intent = shadowOf(activity).nextStartedActivity
        val about = Robolectric.buildActivity(AboutAppletActivity::class.java, intent).setup().get()
        val text = { id: Int -> about.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Sample applet", text(R.id.fin_applet_about_name))
        assertEquals("版本 1.0.0", text(R.id.fin_applet_about_version))
        assertEquals("Demo organisation", text(R.id.fin_applet_about_organisation))
        // The logo is set asynchronously, so the test waits for a drawable.
        assertTrue(Harness.idleUntil { about.findViewById<ImageView>(R.id.fin_applet_about_logo)!!.drawable != null })
    }

    @Test
    fun buttonOpenTypesReachTheHostOverIpc() {
        // Each host call as its method name and first argument, in call order.
        val asked = mutableListOf<Pair<String, Any?>>()
        // A dynamic proxy stands in for the host: launchApp and contact return true, and any other
        // method calls onFailure when its first argument is a callback, otherwise returning null.
        FinAppClient.appletHandler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAppletHandler::class.java)) { _, m, args ->
            asked.add(m.name to args?.first())
            when (m.name) {
                "launchApp", "contact" -> true
                else -> (args?.first() as? IAppletHandler.IAppletCallback)?.onFailure()
            }
        } as IAppletHandler
        assertTrue(call("buttonOpenTypeEvent", """{"method":"launchApp","params":{"appParameter":"p1"}}""").contains("buttonOpenTypeEvent:ok"))
        assertTrue(call("buttonOpenTypeEvent", """{"method":"contact","params":{}}""").contains("buttonOpenTypeEvent:ok"))
        assertTrue(call("buttonOpenTypeEvent", """{"method":"chooseAvatar"}""").contains("buttonOpenTypeEvent:fail"))
        // launchApp hands the host the button's appParameter as its first argument.
        assertEquals("p1", asked[0].second)
        // the contact card defaults to the applet's title and its page's path
        val contact = asked[1].second as JSONObject
        assertEquals(activity.mFinAppInfo.appTitle to "pages/index", contact.getString("sendMessageTitle") to contact.getString("sendMessagePath"))
        // chooseAvatar still reaches the host, which fails it through the callback.
        assertEquals("chooseAvatar", asked[2].first)
    }

    @Test
    fun theServiceAndThePagesTalkThroughTheBridges() {
        val page = pageManager.currentPageInfo!!.currentPageCore.pageWebView
        // A publish whose targets hold the page's view id reaches that page as a subscribeHandler
        // call.
        Harness.serviceBridge(activity).publish("hello", """{"a":1}""", "[${page.viewId}]")
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("subscribeHandler('hello',{\"a\":1}"))
        // The page's JS interface, called here as the page's own scripts would call it.
        val pageBridge = shadowOf(page).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface
        pageBridge.publish("openDetail", "{}", "[]")
        // A page's publish reaches the service tagged with the sending page's view id.
        assertTrue(serviceJs.contains("openDetail") && serviceJs.contains("${page.viewId}"))
        call("pageScrollTo", """{"scrollTop":100}""")
        assertTrue(page.scrollY > 0)
        // Without scrollTop the call is not answered with ok.
        assertFalse(call("pageScrollTo", "{}").contains(":ok"))
    }

    @Test
    fun pageShowAndHideAreReported() {
        // Reads the stored reports afresh on each call for the store's API server; a null result
        // becomes an empty list.
        val reports = { StoreManager.getInstance(app).getReportStore(store.apiServer).loadAll().orEmpty() }
        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/pages/detail"}""", "1")
        // The navigation hides the index page and shows the detail page; both reports must be
        // stored before the check.
        assertTrue(Harness.idleUntil { reports().any { it.eventType == "page_show" && it.payload.contains("pages/detail") } &&
            reports().any { it.eventType == "page_hide" } })
        // single also checks that exactly one page_hide was stored.
        assertTrue(reports().single { it.eventType == "page_hide" }.payload.contains("pages/index"))
    }

    @Test
    fun theNativeInputSendsItsValueAndKeyboardEventsToThePage() {
        val page = pageManager.currentPageInfo!!.currentPageCore
        val pageJs = { shadowOf(page.pageWebView).lastEvaluatedJavascript }
        val pageBridge = shadowOf(page.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface
        // Opens a native input with id 5, prefilled with "ab" and placed by the style in px.
        pageBridge.invoke("showKeyboard", """{"inputId":5,"defaultValue":"ab","placeholder":"","confirmType":"done",
            "style":{"width":200,"height":40,"top":100,"left":0,"fontSize":16,"color":"#000000"},
            "placeholderStyle":{"color":"#999999","fontSize":16}}""", "9")
        Harness.idleUntil(1) { false }
        // The show request is answered through callback 9 with the input's id.
        assertTrue(pageJs(), pageJs().contains("invokeCallbackHandler(9,{\"inputId\":5})"))
        val input = page.textEditorManager.editText
        assertEquals("ab", input.text.toString())

        // Simulates the soft keyboard appearing 600 tall.
        page.keyboardHeightProvider.updateKeyboardHeight(600, true)
        assertTrue(pageJs(), pageJs().contains("custom_event_onKeyboardShow") && pageJs().contains("\"height\":600"))
        // Each edit sends the input's whole value, here "abc".
        input.append("c")
        assertTrue(pageJs(), pageJs().contains("custom_event_setKeyboardValue") && pageJs().contains("\"value\":\"abc\""))
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        assertTrue(pageJs(), pageJs().contains("custom_event_onKeyboardConfirm") && pageJs().contains("abc"))

        // The service sets the value and cursor; cursor 3 puts the selection at the end of "xyz".
        Harness.serviceBridge(activity).invoke("updateInput", """{"webviewId":${page.pageWebView.viewId},"inputId":5,"value":"xyz","cursor":3}""", "8")
        Harness.idleUntil(1) { false }
        assertEquals("xyz", input.text.toString())
        assertEquals(3, input.selectionStart)
        // Hiding the keyboard sends the complete event with the final value.
        pageBridge.invoke("hideKeyboard", "{}", "10")
        Harness.idleUntil(1) { false }
        assertTrue(pageJs(), pageJs().contains("custom_event_onKeyboardComplete") && pageJs().contains("xyz"))
    }
    @Test
    fun theNumberKeyboardTypesIntoTheInputAndTheTextAreaShowsItsAccessoryOrItsConfirmBar() {
        val page = pageManager.currentPageInfo!!.currentPageCore
        val pageJs = { shadowOf(page.pageWebView).lastEvaluatedJavascript }
        val pageBridge = shadowOf(page.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface
        val style = """"style":{"width":200,"height":40,"top":100,"left":0,"fontSize":16,"color":"#000000"},"placeholderStyle":{"color":"#999999","fontSize":16}"""
        // Type idcard shows the SDK's own id keyboard in place of the system one.
        pageBridge.invoke("showKeyboard", """{"inputId":6,"defaultValue":"","type":"idcard",$style}""", "11")
        Harness.idleUntil(1) { false }
        assertEquals(View.VISIBLE, page.idKeyboard.visibility)
        page.idKeyboard.findViewById<View>(R.id.b1)!!.performClick()
        page.idKeyboard.findViewById<View>(R.id.bX)!!.performClick()
        // Keys b1 and bX type 1 and X, in that order.
        assertEquals("1X", page.textEditorManager.editText.text.toString())
        assertTrue(pageJs(), pageJs().contains("custom_event_setKeyboardValue") && pageJs().contains("1X"))
        pageBridge.invoke("hideKeyboard", "{}", "12")
        Harness.idleUntil(1) { false }
        assertEquals(View.GONE, page.idKeyboard.visibility)

        // a text area: its confirm bar sits on the keyboard, and its tap closes the editor
        pageBridge.invoke("showTextArea", """{"inputId":7,"defaultValue":"",$style}""", "13")
        Harness.idleUntil(1) { false }
        // The confirm bar appears only once a keyboard height is reported.
        page.keyboardHeightProvider.updateKeyboardHeight(600, true)
        val confirm = page.findViewById<View>(R.id.tvComplete)!!
        assertTrue(confirm.isShown)
        confirm.performClick()
        Harness.idleUntil(1) { false }
        assertTrue(pageJs(), pageJs().contains("custom_event_onKeyboardComplete',{\"inputId\":7"))
        // A height of 0 means the keyboard closed, and the bar goes with it.
        page.keyboardHeightProvider.updateKeyboardHeight(0, true)
        assertFalse(confirm.isShown)

        // with an accessory the text area shows the accessory instead of the bar
        pageBridge.invoke("insertKeyboardAccessory", """{"inputId":8,"id":"a","style":{"height":40}}""", "14")
        pageBridge.invoke("showTextArea", """{"inputId":8,"defaultValue":"",$style}""", "15")
        Harness.idleUntil(1) { false }
        page.keyboardHeightProvider.updateKeyboardHeight(600, true)
        assertTrue(page.getKeyboardAccessoryItem(8)!!.isShown)
        assertFalse(confirm.isShown)
    }

    /** The text area wraps its value to its width, a character at least on a line, and keeps the value's last newline. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTextAreaWrapsItsValueToItsWidth() {
        val page = pageManager.currentPageInfo!!.currentPageCore
        val pageBridge = shadowOf(page.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface
        val style = { width: Int -> """"style":{"width":$width,"height":40,"top":100,"left":0,"fontSize":16,"color":"#000000"},"placeholderStyle":{"color":"#999999","fontSize":16}""" }
        // At width 200 the value fits, and its trailing newline is kept.
        pageBridge.invoke("showTextArea", """{"inputId":7,"defaultValue":"ab\n",${style(200)}}""", "13")
        Harness.idleUntil(1) { false }
        assertEquals("ab\n", page.textEditorManager.editText.text.toString())

        // narrower than a character: should the wrapping not end, the test's thread is stopped
        val main = Thread.currentThread()
        // Schedules Thread.stop on the test thread after 30 seconds, in case the wrapping loops.
        val watchdog = Executors.newSingleThreadScheduledExecutor().apply { schedule({ @Suppress("DEPRECATION") main.stop() }, 30, TimeUnit.SECONDS) }
        try {
            // Width 2 is narrower than any character, so each character has to take a line of its
            // own.
            pageBridge.invoke("showTextArea", """{"inputId":8,"defaultValue":"abc",${style(2)}}""", "14")
            Harness.idleUntil(1) { false }
        } finally {
            // shutdownNow cancels the pending stop, so it cannot fire after the test.
            watchdog.shutdownNow()
        }
        // "abc" wrapped at one character a line.
        assertEquals("a\nb\nc", page.textEditorManager.editText.text.toString())
    }
}
