package com.quadevia.webanalytics

import android.content.Context
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class WebAnalyticsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val NAME = "WebAnalytics"
    }
    
    /**
     * The single WebView every call writes to, read and replaced only inside UI-thread blocks; a
     * later initializeWebMode destroys the previous one before swapping in the new one.
     */
    private var wb: WebView? = null
    /**
     * Written into each config as debug_mode at addInstance time; instances already added keep the
     * value they were given.
     */
    private var _debugMode = false 
    /**
     * Checked both when the page asks to store cookies and when a page finishes; while false,
     * getStoredCookies also deletes any saved value.
     */
    private var _persistCookies = false 
    /**
     * Null or empty means addInstanceToWb adds no user_id key.
     */
    private var _userId: String? = null
    
    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun debugMode(enabled: Boolean, promise: Promise) {
        // The flag is stored before the activity check, so even when the promise is rejected,
        // later addInstance calls still carry the new value.
        _debugMode = enabled
        // WebView debugging is a process-wide setting and is applied on the UI thread. Without an
        // activity the promise is rejected.
        getCurrentActivity()?.runOnUiThread {
            WebView.setWebContentsDebuggingEnabled(enabled)
            promise.resolve(Arguments.createMap())
        } ?: promise.reject(Exception("Can't set debug mode, missing activity context"))
    }  

    @ReactMethod
    fun persistCookies(persist: Boolean, promise: Promise) {
        _persistCookies = persist
        // Only records the flag; it takes effect at the next store_cookies navigation or page
        // finish.
        promise.resolve(Arguments.createMap())
    }  

    @ReactMethod
    fun logEvent(name: String, data: ReadableMap, promise: Promise) {
        try {
            // Encoding errors reject the promise. The page call is posted to the UI thread, so the
            // promise resolves before the JavaScript runs and even when there is no activity or
            // WebView.
            val encodedData = Utils.getEncodedJSONString(data)
            logEventToWb(name, encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun logPageView(data: ReadableMap, promise: Promise) {
        try {
            val encodedData = Utils.getEncodedJSONString(data)
            logPageViewToWb(encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun logScreenView(data: ReadableMap, promise: Promise) {
        try {
            val encodedData = Utils.getEncodedJSONString(data)
            logScreenViewToWb(encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun setUserId(userId: String?, promise: Promise) {
        try {
            // Existing instances are not updated; only later addInstance calls pick up the id.
            _userId = userId
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun addInstance(config: ReadableMap, promise: Promise) {
        // A missing name comes back as null, which jsString sends to the page as the string
        // literal "null".
        val name = config.getString("name")
        val jsonConfig = Utils.convertMapToJson(config)
        addInstanceToWb(name, jsonConfig)
        promise.resolve(Arguments.createMap())
    }

    @ReactMethod
    fun removeInstance(name: String, promise: Promise) {
        // Resolves even if no WebView exists; the removal is then simply dropped.
        removeInstanceFromWb(name)
        promise.resolve(Arguments.createMap())
    } 

    @ReactMethod
    fun initializeWebMode(html: String, promise: Promise) {
        val activity = getCurrentActivity() ?: return promise.reject(Exception("Can't initialize WebView, missing activity context"))
        activity.runOnUiThread {
            try {
                // Checked again because the activity can be gone between posting the block and
                // running it.
                val actualActivity = getCurrentActivity()
                if (actualActivity == null){
                    promise.reject(Exception("Can't initialize WebView, missing activity context"))
                    return@runOnUiThread
                }

                val webView = WebView(actualActivity)
                val webSettings = webView.settings
                webSettings.javaScriptEnabled = true
                webSettings.allowContentAccess = true
                webSettings.allowFileAccess = true
                // Pages loaded from file URLs get no cross-file or cross-origin access, while
                // JavaScript and DOM storage stay on for the analytics page.
                webSettings.allowFileAccessFromFileURLs = false
                webSettings.allowUniversalAccessFromFileURLs = false
                webSettings.databaseEnabled = true
                webSettings.domStorageEnabled = true
                
                // Enable cookies for WebView
                val cookieManager = android.webkit.CookieManager.getInstance()
                // The CookieManager is a process-wide singleton, so this setting applies to every
                // WebView in the app.
                cookieManager.setAcceptCookie(true)
                
                webView.webViewClient = object : WebViewClient() {
                    // Returning true cancels the navigation, and the page stays where it was.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        // Check if the URL pattern matches our local:// scheme
                        if (url.startsWith("local://")) {
                            Log.d("WebAnalytics", "Intercepted local URL: $url")
                            // Extract the action part and query parameters
                            val actionPart = url.substringAfter("local://").substringBefore("?")
                            val queryPart = url.substringAfter("?", "")
                            
                            // Handle the store_cookies action
                            if (actionPart == "store_cookies") {
                                // Check if persistance is enabled
                                if (!_persistCookies) {
                                    return true // Intercept but don't store
                                }

                                Log.d("WebAnalytics", "SaveData action with query: $queryPart")
                                // Parse the query parameters to extract cookies
                                var cookiesValue: String? = null
                                val queryParams = queryPart.split("&")
                                
                                for (param in queryParams) {
                                    // limit = 2 keeps any further "=" inside the value, and the
                                    // first cookies parameter wins.
                                    val keyValue = param.split("=", limit = 2)
                                    if (keyValue.size == 2 && keyValue[0] == "cookies") {
                                        cookiesValue = keyValue[1]
                                        break
                                    }
                                }
                                
                                if (cookiesValue != null) {
                                    // URL decode the cookies value
                                    val decodedCookies = try {
                                        // Turns a%3Db into a=b; URLDecoder also turns "+" into a
                                        // space.
                                        java.net.URLDecoder.decode(cookiesValue, "UTF-8")
                                    } catch (e: IllegalArgumentException) {
                                        Log.e("WebAnalytics", "Malformed cookies value", e)
                                        // Malformed escapes consume the navigation without storing
                                        // anything.
                                        return true
                                    }
                                    Log.d("WebAnalytics", "Extracted cookies: $decodedCookies")
                                    
                                    // Save the cookies
                                    try {
                                        val sharedPreferences = reactApplicationContext.getSharedPreferences(
                                            "WebAnalyticsPreferences", 
                                            Context.MODE_PRIVATE
                                        )
                                        // Overwrites the previously saved value; apply writes to
                                        // disk asynchronously.
                                        sharedPreferences.edit().putString("wa_ga_cookies", decodedCookies).apply()
                                        Log.d("WebAnalytics", "Cookies saved to SharedPreferences with key: wa_ga_cookies")
                                    } catch (e: Exception) {
                                        Log.e("WebAnalytics", "Error saving cookies to SharedPreferences", e)
                                    }
                                } else {
                                    Log.d("WebAnalytics", "No cookies parameter found in the query")
                                }
                                return true
                            } else {
                                // Unknown action
                                Log.d("WebAnalytics", "Unknown action: $actionPart with query: $queryPart")
                                return true
                            }
                        }
                        
                        // Let the WebView handle other URLs normally
                        return false
                    }
                    
                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)
                        // Ensure cookies are synchronized with persistent storage
                        cookieManager.flush()
                        // Inject stored cookies into the WebView
                        val storedCookies = getStoredCookies()
                        if (storedCookies.isNotEmpty()) {
                            getCurrentActivity()?.runOnUiThread {
                                // Uses wb rather than view: wb is assigned in the same UI-thread
                                // block that starts the asynchronous load, so by the time the page
                                // finishes it points at this WebView unless a later initialization
                                // replaced it.
                                wb?.evaluateJavascript("loadGA4Cookies(${jsString(storedCookies)})", null)
                            }
                        }

                        // Resolving only here lets JavaScript that awaits initializeWebMode call
                        // addInstance once the page's functions exist.
                        promise.resolve(Arguments.createMap())
                    }
                }
                webView.webChromeClient = WebChromeClient()
                webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null)
                // The old WebView is destroyed only after the new one is built and loading, which
                // keeps a failure earlier in the block from leaving wb destroyed.
                wb?.destroy()
                wb = webView
            } catch (e: Exception) {
                // Any setup failure rejects the promise, and wb keeps its previous value.
                e.printStackTrace()
                promise.reject(e)
            }
        }
    }  
    
    // Returns the value as a quoted JavaScript string literal
    private fun jsString(value: String?): String {
        // JSONObject.quote escapes quotes, backslashes and control characters, so a"b becomes
        // "a\"b" and can be embedded safely as an argument in the evaluated script.
        return JSONObject.quote(value.toString())
    }

    // Returns the stored cookies, or an empty string when persistence is off
    private fun getStoredCookies(): String {
        try {
            val sharedPreferences = reactApplicationContext.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)
            
            // Check cookie persistence flag
            if (!_persistCookies) {
                // If persistence is off, clear any stored cookies and return empty string
                sharedPreferences.edit().remove("wa_ga_cookies").apply()
                return ""
            }
            
            // Otherwise, return stored cookies
            return sharedPreferences.getString("wa_ga_cookies", null) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    private fun addInstanceToWb(name: String?, config: JSONObject) {
        // Overwrites any debug_mode the caller put in the config.
        config.put("debug_mode", _debugMode) 
        if(!_userId.isNullOrEmpty()){
            config.put("user_id", _userId)
        }
        val configString = config.toString()
        // The config is passed through Utils.encodeURIComponent before quoting, so the page
        // receives it in that encoded form.
        val encodedConfig = Utils.encodeURIComponent(configString)
        getCurrentActivity()?.runOnUiThread {
            // With no activity or no WebView, the call is silently dropped.
            wb?.evaluateJavascript("addProject(${jsString(name)}, ${jsString(encodedConfig)})",  null)
        }
    }

    private fun removeInstanceFromWb(name: String) {
        getCurrentActivity()?.runOnUiThread {
            // Like the other page calls, this one is posted to the UI thread and does nothing
            // while wb is null.
            wb?.evaluateJavascript("deleteProject(${jsString(name)})",  null)
        }
    }
    
    private fun logEventToWb(name: String, data: String) {
        getCurrentActivity()?.runOnUiThread {
            // Both arguments are quoted by jsString, so event names with quotes cannot break the
            // script.
            wb?.evaluateJavascript("logEvent(${jsString(name)}, ${jsString(data)})",  null)
        }
    }

    private fun logPageViewToWb(data: String) {
        getCurrentActivity()?.runOnUiThread {
            // The already-encoded data is passed as one quoted string argument.
            wb?.evaluateJavascript("logPageView(${jsString(data)})",  null)
        }
    }

    private fun logScreenViewToWb(data: String) {
        getCurrentActivity()?.runOnUiThread {
            // Same dispatch as logPageViewToWb, calling the page's logScreenView function instead.
            wb?.evaluateJavascript("logScreenView(${jsString(data)})",  null)
        }
    }  

}
