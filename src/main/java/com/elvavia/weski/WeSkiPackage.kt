/*
 * Hands React Native the app's two native modules, for the battery and for sensor data, each built
 * on the context passed in.
 */
package com.elvavia.weski

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.elvavia.weski.battery.BatteryModule
import com.elvavia.weski.sensors.SensorDataModule

class WeSkiPackage : ReactPackage {

  /**
   * Each call builds new module instances, so one context never shares modules with another.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(BatteryModule(reactContext), SensorDataModule(reactContext))
}
