// Stand-in for React Native's host classes, whose JNI libraries don't load on a JVM:
// only the members that this project calls, written from its callers.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }
}

class ReactInstanceManager(private val application: Application, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  // Creates the React context and the packages' native modules once, then hands it the resumed activity.
  fun onHostResume(activity: Activity) {
    // Builds the context synchronously on first resume, while React Native builds it in the
    // background.
    val context = currentReactContext ?: ReactApplicationContext(application).also { reactContext ->
      packages.flatMap { it.createNativeModules(reactContext) }.forEach { reactContext.nativeModules[it.getName()] = it }
      currentReactContext = reactContext
    }
    context.currentActivity = activity
  }
}

open class ReactActivity : Activity() {
  override fun onResume() {
    super.onResume()
    (application as ReactApplication).reactNativeHost.reactInstanceManager.onHostResume(this)
  }
}
