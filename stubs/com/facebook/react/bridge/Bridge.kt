// Stand-in for React Native's bridge (com.facebook.react:react-android), which needs its
// Android-only native library and can't run on the JVM. It keeps React Native's names and holds
// only the members that this project calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(throwable: Throwable)
}

interface ReadableArray {
    fun toArrayList(): ArrayList<Any?>
}

interface ReadableMap {
    fun getString(name: String): String?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

/** The host's context: the application's, and the activity that the host has resumed. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
        private set

    /**
     * Here this only stores the activity; React Native's onHostResume also calls the registered
     * lifecycle listeners.
     */
    fun onHostResume(activity: Activity) {
        currentActivity = activity
    }

    fun onHostDestroy() {
        currentActivity = null
    }
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected fun getCurrentActivity(): Activity? = reactApplicationContext.currentActivity
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}

/** Plain maps and arrays, as the host builds them from the app's JavaScript values. */
class JavaOnlyMap : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun getString(name: String): String? = values[name] as String?

    override fun toHashMap(): HashMap<String, Any?> =
        HashMap(values.mapValues { (_, value) -> plain(value) })

    companion object {
        @JvmStatic
        fun of(vararg keysAndValues: Any?): JavaOnlyMap = JavaOnlyMap().apply {
            for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
        }
    }
}

class JavaOnlyArray : ReadableArray {
    private val values = ArrayList<Any?>()

    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map(::plain))

    companion object {
        @JvmStatic
        fun of(vararg values: Any?): JavaOnlyArray = JavaOnlyArray().apply { this.values.addAll(values) }
    }
}

private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}
