/*
 * Checks two things. Launching MainActivity builds the React context with both modules registered
 * by name and the current activity set. The battery module resolves with the capacity reported by
 * BatteryManager.
 */
package com.elvavia.weski

import android.os.BatteryManager
import com.elvavia.weski.battery.BatteryModule
import com.elvavia.weski.sensors.SensorDataModule
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

  @Test
  fun launchingMainActivityRegistersTheModulesWithTheCurrentActivity() {
    val reactContext = launchApp()

    assertTrue(reactContext.currentActivity is MainActivity)
    assertTrue(reactContext.nativeModules["Battery"] is BatteryModule)
    assertTrue(reactContext.nativeModules["SensorData"] is SensorDataModule)
  }

  @Test
  fun batteryLevelResolvesWithTheCapacity() {
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
    var level: Any? = null

    (launchApp().nativeModules["Battery"] as BatteryModule).getLevel(object : Promise {
      override fun resolve(value: Any?) { level = value }
      // A rejection rethrows, so the test fails instead of leaving level null.
      override fun reject(throwable: Throwable) { throw throwable }
    })

    // The level is expected as the Int 73 set above.
    assertEquals(73, level)
  }
}
