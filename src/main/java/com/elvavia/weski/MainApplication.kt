/*
 * Supplies the React Native host, whose package list holds only WeSkiPackage, so those modules are
 * the ones registered when the host starts.
 */
package com.elvavia.weski

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(WeSkiPackage())
  }
}
