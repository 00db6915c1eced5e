/*
 * Checks WebAnalyticsModule against a Robolectric WebView. Each test gets a module through
 * WebAnalyticsPackage and calls initializeWebMode, then plays the WebView's part with finishLoad
 * and navigate. Results are read from three places: the last script the module evaluated on the
 * page, how each promise settled, and the WebAnalyticsPreferences store. A page call's arguments
 * are parsed as JSON string literals, and the last one is URI-decoded, so config and event data
 * are compared as the page would see them. Debug mode and the user id are checked through the
 * config that a later addInstance sends.
 */
package com.quadevia.webanalytics

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAnalyticsModuleTest {
    private val page = "<html><body>analytics</body></html>"
    private lateinit var context: ReactApplicationContext
    private lateinit var module: WebAnalyticsModule
    /**
     * JUnit makes a new instance for each test, so this promise and the WebView belong to one test
     * only.
     */
    private val loading = SettledPromise()
    private lateinit var webView: WebView

    private val pageCall get() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * Gives null when nothing is stored under the cookie key.
     */
    private val storedCookies
        get() = context.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE).getString("wa_ga_cookies", null)

    @Before
    fun startPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without onHostResume the context has no current activity, and initializeWebMode rejects,
        // as the activity test shows.
        context = ReactApplicationContext(activity.applicationContext).apply { onHostResume(activity) }
        module = startModule(context)
        module.initializeWebMode(page, loading)
        // Read only after initializeWebMode; the !! fails setup if the module has not created its
        // WebView by then.
        webView = pageOf(module)!!
    }

    // The arguments of a page call, each a JavaScript string literal
    private fun args(call: String) = JSONArray("[" + call.substringAfter("(").substringBeforeLast(")") + "]")

    // The config or data that the page gets, decoded as its decodeURIComponent does
    private fun sentJson(call: String) = JSONObject(Uri.decode(args(call).getString(args(call).length() - 1)))

    /**
     * Runs one call with a fresh promise and returns that promise, so a test asserts on how that
     * single call settled.
     */
    private fun settled(block: (SettledPromise) -> Unit) = SettledPromise().also(block)

    @Test
    fun packageRegistersTheModuleByName() {
        // single() also fails if the package returns more or fewer than one module.
        assertEquals("WebAnalytics", WebAnalyticsPackage().createNativeModules(context).single().getName())
    }

    @Test
    fun initializeWebModeLoadsThePageAndResolvesOnceItHasFinished() {
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("http://localhost", load.baseUrl)
        assertEquals(page, load.data)
        // The promise stays pending after loadDataWithBaseURL and settles only when the page
        // reports it has finished.
        assertFalse(loading.resolved)
        finishLoad(webView)
        assertTrue(loading.resolved)
    }

    @Test
    fun initializeWebModeRejectsWithoutAnActivity() {
        // A context never resumed with an activity has no current activity.
        val noActivity = startModule(ReactApplicationContext(context.applicationContext))
        assertEquals("Can't initialize WebView, missing activity context", settled { noActivity.initializeWebMode(page, it) }.error?.message)
        val promise = SettledPromise()
        // The call is made off the main thread, and the activity is dropped before the main looper
        // runs its queued work; the rejection must still come.
        Thread { startModule(context).initializeWebMode(page, promise) }.apply { start(); join() }
        context.onHostDestroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Can't initialize WebView, missing activity context", promise.error?.message)
    }

    @Test
    fun storedCookiesAreHandedBackAtTheNextPageFinish() {
        assertTrue(settled { module.persistCookies(true, it) }.resolved)
        // The query decodes to "_ga=GA1.1.42; _gid=x" (%3D to =, %3B to ;, %20 to space), and that
        // text is stored; true means the client took the navigation.
        assertTrue(navigate(webView, "local://store_cookies?cookies=_ga%3DGA1.1.42%3B%20_gid%3Dx"))
        assertEquals("_ga=GA1.1.42; _gid=x", storedCookies)
        finishLoad(webView)
        // Stored cookies go back to the page at the next finish.
        assertEquals("loadGA4Cookies(\"_ga=GA1.1.42; _gid=x\")", pageCall)
    }

    @Test
    fun cookiesAreNeitherStoredNorKeptWithPersistenceOff() {
        // Persistence is off until persistCookies(true), so the store navigation is still taken
        // but nothing is kept.
        assertTrue(navigate(webView, "local://store_cookies?cookies=a%3Db"))
        assertNull(storedCookies)
        // A value stored beforehand is removed at the next finish and not sent to the page.
        context.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE).edit().putString("wa_ga_cookies", "a=b").commit()
        finishLoad(webView)
        assertNull(storedCookies)
        assertNull(pageCall)
    }

    @Test
    fun pageNavigationsOtherThanAStoreWithCookies() {
        module.persistCookies(true, SettledPromise())
        // With no cookies parameter the navigation is taken but nothing is stored.
        assertTrue(navigate(webView, "local://store_cookies"))
        assertNull(storedCookies)
        // A broken escape such as %3 stores nothing, yet the navigation is still taken.
        assertTrue(navigate(webView, "local://store_cookies?cookies=a%3"))
        assertNull(storedCookies)
        assertTrue(navigate(webView, "local://open_settings?x=1"))
        assertFalse(navigate(webView, "https://example.com/page"))
    }

    @Test
    fun debugModeGoesIntoLaterConfigs() {
        assertTrue(settled { module.debugMode(true, it) }.resolved)
        // addInstance serves only to read the current config from the page call.
        module.addInstance(JavaOnlyMap.of("name", "shop"), SettledPromise())
        assertTrue(sentJson(pageCall).getBoolean("debug_mode"))
        module.debugMode(false, SettledPromise())
        module.addInstance(JavaOnlyMap.of("name", "shop"), SettledPromise())
        assertFalse(sentJson(pageCall).getBoolean("debug_mode"))
        context.onHostDestroy()
        // Without an activity, debugMode rejects instead of resolving.
        assertTrue(settled { module.debugMode(true, it) }.error != null)
    }

    @Test
    fun setUserIdGoesIntoLaterConfigsUnlessNullOrEmpty() {
        assertTrue(settled { module.setUserId("user-7", it) }.resolved)
        module.addInstance(JavaOnlyMap.of("name", "shop"), SettledPromise())
        assertEquals("user-7", sentJson(pageCall).getString("user_id"))
        // Both an empty string and null clear a user id set before.
        for (empty in listOf("", null)) {
            module.setUserId(empty, SettledPromise())
            module.addInstance(JavaOnlyMap.of("name", "shop"), SettledPromise())
            assertFalse(sentJson(pageCall).has("user_id"))
        }
    }

    @Test
    fun addInstanceSendsTheWholeConfigToAddProject() {
        assertTrue(settled { module.addInstance(JavaOnlyMap.of("name", "shop", "measurement_id", "G-1"), it) }.resolved)
        // The first argument is the config's name, and the whole config follows encoded.
        assertTrue(pageCall.startsWith("addProject(\"shop\", "))
        val config = sentJson(pageCall)
        assertEquals("shop", config.getString("name"))
        assertEquals("G-1", config.getString("measurement_id"))
    }

    @Test
    fun removeInstanceCallsDeleteProject() {
        assertTrue(settled { module.removeInstance("shop", it) }.resolved)
        assertEquals("deleteProject(\"shop\")", pageCall)
    }

    @Test
    fun logEventSendsNameAndData() {
        assertTrue(settled { module.logEvent("purchase", JavaOnlyMap.of("value", 3.5), it) }.resolved)
        // Worked example: {"value":3.5} is URI-encoded with { as %7B, each quote as %22 and the
        // colon as %3A, then passed as the second string literal.
        assertEquals("logEvent(\"purchase\", \"%7B%22value%22%3A3.5%7D\")", pageCall)
    }

    @Test
    fun logPageViewSendsData() {
        assertTrue(settled { module.logPageView(JavaOnlyMap.of("page_title", "Home"), it) }.resolved)
        assertEquals("logPageView(\"%7B%22page_title%22%3A%22Home%22%7D\")", pageCall)
    }

    @Test
    fun logScreenViewSendsData() {
        assertTrue(settled { module.logScreenView(JavaOnlyMap.of("screen_name", "Cart"), it) }.resolved)
        assertEquals("logScreenView(\"%7B%22screen_name%22%3A%22Cart%22%7D\")", pageCall)
    }

    @Test
    fun eventDataReachesThePageAsJsonThatDecodesBackExactly() {
        val data = JavaOnlyMap.of(
            "text", "say \"hi\" & go",
            "item", JavaOnlyMap.of("tags", JavaOnlyArray.of("a", 2.0, null), "none", null),
        )
        module.logEvent("e", data, SettledPromise())
        val encoded = args(pageCall).getString(1)
        // Spaces must arrive as %20 and never as +, so the page's decodeURIComponent gives the
        // text back unchanged.
        assertFalse(encoded.contains('+') || encoded.contains(' '))
        val sent = sentJson(pageCall)
        assertEquals("say \"hi\" & go", sent.getString("text"))
        // Nested arrays keep their null, and the assertion expects 2.0 written as 2.
        assertEquals("[\"a\",2,null]", sent.getJSONObject("item").getJSONArray("tags").toString())
        // A null map value is kept as JSON null rather than dropped.
        assertEquals(JSONObject.NULL, sent.getJSONObject("item").opt("none"))
    }

    @Test
    fun logEventRejectsDataThatIsNotJson() {
        // NaN cannot be written as JSON, so the conversion throws and the promise is rejected,
        // never resolved.
        val promise = settled { module.logEvent("e", JavaOnlyMap.of("value", Double.NaN), it) }
        assertTrue(!promise.resolved && promise.error != null)
    }
}
