// Stand-in for React Native's bridge, whose JNI libraries don't load on a JVM:
// only the members that this project calls, written from its callers.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putInt(key: String, value: Int) { put(key, value) }
  fun putDouble(key: String, value: Double) { put(key, value) }
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) { add(map) }
}

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable)
}

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val nativeModules = mutableMapOf<String, NativeModule>()

  // The JavaScript side: each emitted event, name and payload, in order.
  val jsEvents = mutableListOf<Pair<String, Any?>>()
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) { jsEvents.add(eventName to data) }
  }

  /**
   * Only RCTDeviceEventEmitter works here. Other interfaces throw ClassCastException, unlike React
   * Native.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
}

class ReactApplicationContext(base: Context) : ReactContext(base)
