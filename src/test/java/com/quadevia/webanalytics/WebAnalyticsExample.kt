package com.quadevia.webanalytics

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Does React Native's part where React Native can't run: builds an activity and the host's context,
 * takes the module from WebAnalyticsPackage and calls it as the app's JavaScript would, doing the
 * WebView's part that Robolectric's WebView leaves out. Prints each page call and how each promise
 * settled. Run with `mvn -q test -Dtest=WebAnalyticsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WebAnalyticsExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume gives the context its activity; without one, initializeWebMode rejects for
        // missing activity context.
        val module = startModule(ReactApplicationContext(activity.applicationContext).apply { onHostResume(activity) })
        var lastPageCall: String? = null
        fun call(label: String, promise: SettledPromise = SettledPromise(), block: (Promise) -> Unit) {
            block(promise)
            // This is null until initializeWebMode has made the WebView. lastEvaluatedJavascript
            // keeps the last script, so it is printed only when it changes.
            val pageCall = pageOf(module)?.let { shadowOf(it).lastEvaluatedJavascript }
            println("$label: promise $promise" + if (pageCall != lastPageCall) ", page call $pageCall" else "")
            lastPageCall = pageCall
        }

        // The promise handed to initializeWebMode is resolved by the page's finish, so each later
        // finishLoad reuses it.
        val loading = SettledPromise()
        call("initializeWebMode", loading) { module.initializeWebMode("<html><body>analytics</body></html>", it) }
        // initializeWebMode has set the field by now, so the value is not null.
        val webView = pageOf(module)!!
        println("page loading at ${shadowOf(webView).lastLoadDataWithBaseURL.baseUrl}")
        call("page finished, initializeWebMode", loading) { finishLoad(webView) }
        call("persistCookies") { module.persistCookies(true, it) }
        // true means the client took the navigation. With persistence on, the decoded cookies are
        // stored.
        println("page asks to store cookies, swallowed: ${navigate(webView, "local://store_cookies?cookies=_ga%3DGA1.1.42")}")
        // At this finish the stored cookies go back to the page through loadGA4Cookies.
        call("page finished again, initializeWebMode", loading) { finishLoad(webView) }
        call("debugMode") { module.debugMode(true, it) }
        call("setUserId") { module.setUserId("user-7", it) }
        call("addInstance") { module.addInstance(JavaOnlyMap.of("name", "shop", "measurement_id", "G-TEST"), it) }
        call("logEvent") { module.logEvent("purchase", JavaOnlyMap.of("items", JavaOnlyArray.of("tea", 2.0)), it) }
        call("logPageView") { module.logPageView(JavaOnlyMap.of("page_title", "Home"), it) }
        call("logScreenView") { module.logScreenView(JavaOnlyMap.of("screen_name", "Cart"), it) }
        call("removeInstance") { module.removeInstance("shop", it) }
    }
}

/** Creates the module as React Native does: through its package. */
fun startModule(context: ReactApplicationContext): WebAnalyticsModule {
    // single throws unless exactly one module has the name "WebAnalytics".
    return WebAnalyticsPackage().createNativeModules(context).single { it.getName() == "WebAnalytics" } as WebAnalyticsModule
}

/**
 * This reads the module's private field "wb" by reflection, so renaming that field breaks it. The
 * value is null before initializeWebMode.
 */
fun pageOf(module: WebAnalyticsModule): WebView? = ReflectionHelpers.getField(module, "wb")

/** The WebView's part: the page has finished loading. */
fun finishLoad(webView: WebView) = webView.webViewClient.onPageFinished(webView, "http://localhost/")

/** The WebView's part: the page navigates to url; returns whether the client took the navigation. */
fun navigate(webView: WebView, url: String): Boolean =
    webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

/** The app's side of a promise: how the call settled. */
class SettledPromise : Promise {
    var resolved = false
    var error: Throwable? = null

    // The value is ignored; only the fact that the promise resolved is recorded.
    override fun resolve(value: Any?) {
        resolved = true
    }

    override fun reject(throwable: Throwable) {
        error = throwable
    }

    // If a promise was both resolved and rejected, it shows as resolved.
    override fun toString() = if (resolved) "resolved" else error?.let { "rejected: ${it.message}" } ?: "pending"
}
