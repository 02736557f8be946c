/*
 * Exposes the device's battery charge to React Native as a promise. getLevel reads the capacity
 * property from the system BatteryManager and resolves with it, and it rejects with any error that
 * is thrown.
 */
package com.elvavia.weski.battery

import android.content.Context
import android.os.BatteryManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BatteryModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "Battery"
  }

  @ReactMethod
  fun getLevel(promise: Promise) {
   try {
     val bm = reactApplicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
     // The capacity property is the remaining charge as an integer percentage.
     promise.resolve(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
   } catch (e: Throwable) {
   promise.reject(e)
   }
  }
}
