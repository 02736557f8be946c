/*
 * Sets up a device with a step counter, the step-counter feature and an 81% battery, then launches
 * the app. It then plays JavaScript and Android: it reads the battery level, starts sensing and
 * starts the service. After that it feeds in two GPS fixes, a provider switch off and back on, a
 * step count and an activity result. At the end it prints every recorded JavaScript event in
 * emission order.
 */
package com.elvavia.weski

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.BatteryManager
import com.elvavia.weski.battery.BatteryModule
import com.elvavia.weski.sensors.SensorDataModule
import com.facebook.react.bridge.Promise
import com.google.android.gms.location.DetectedActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's start (`mvn test -Dtest=AppExample`): plays Android, JavaScript, the device and Play services,
// and prints what JavaScript receives.
@RunWith(RobolectricTestRunner::class)
class AppExample {

  @Test
  fun run() {
    val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    // The counter is added before sensing starts; the returned function emits one reading.
    val countSteps = addStepCounter()
    // Without this feature, step readings produce no event, as SensorDataTest checks.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 81)

    val reactContext = launchApp()
    (reactContext.nativeModules["Battery"] as BatteryModule).getLevel(object : Promise {
      override fun resolve(value: Any?) = println("Battery.getLevel() resolved: $value")
      override fun reject(throwable: Throwable) = println("Battery.getLevel() rejected: $throwable")
    })
    val sensorData = reactContext.nativeModules["SensorData"] as SensorDataModule
    sensorData.tryEnableLocationServices()
    sensorData.startSensing()
    deliverServiceStart()

    val fix = Location(GPS_PROVIDER).apply { latitude = 46.0207; longitude = 7.7491; altitude = 1620.0; time = 1765400000000 }
    locationManager.simulateLocation(fix)
    // The copy is one second later in elapsed realtime, matching LocationSensor's one-second
    // interval, and has a new latitude.
    locationManager.simulateLocation(Location(fix).apply { latitude = 46.0195; elapsedRealtimeNanos += 1_000_000_000 })
    locationManager.setProviderEnabled(GPS_PROVIDER, false)
    locationManager.setProviderEnabled(GPS_PROVIDER, true)
    countSteps(5210f)
    // Two activities with confidences 80 and 40 are delivered through MotionReceiver.
    deliverActivities(DetectedActivity(DetectedActivity.IN_VEHICLE, 80), DetectedActivity(DetectedActivity.STILL, 40))

    reactContext.jsEvents.forEach { (name, payload) -> println("JS event $name: $payload") }
  }
}
