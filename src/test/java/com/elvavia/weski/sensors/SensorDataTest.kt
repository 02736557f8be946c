/*
 * Drives SensorDataModule on a launched app and plays Android by starting SensorDataService with
 * the intent the module asked for. It then checks what reaches JavaScript and the system: the
 * foreground notification, the wake lock, GPS requests, step and motion events, and how pause and
 * stop end the service. JUnit builds a new instance for each test, so each test gets a fresh
 * launch and a fresh event list.
 */
package com.elvavia.weski.sensors

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import com.elvavia.weski.MainActivity
import com.elvavia.weski.addStepCounter
import com.elvavia.weski.app
import com.elvavia.weski.deliverActivities
import com.elvavia.weski.deliverServiceStart
import com.elvavia.weski.idle
import com.elvavia.weski.launchApp
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class SensorDataTest {
  private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
  private val reactContext = launchApp()
  private val sensorData = reactContext.nativeModules["SensorData"] as SensorDataModule
  /**
   * A getter, so each read sees the event list as it stands at that moment.
   */
  private val events get() = reactContext.jsEvents

  @Test
  fun startSensingRunsTheServiceInTheForegroundListeningToLocation() {
    sensorData.startSensing()
    val service = deliverServiceStart()
    val notification = shadowOf(service.get()).lastForegroundNotification

    // Expects this notification title and text, and a tap on the notification that opens
    // MainActivity.
    assertEquals("We Ski" to "Location is active", shadowOf(notification).run { contentTitle to contentText })
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // Takes the latest wake lock created, which starting the service is expected to acquire and
    // hold.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    assertEquals(1, locationManager.getLocationRequests(GPS_PROVIDER).size)

    // A second start command with the same intent is expected to release the wake lock.
    service.startCommand(0, 2)
    assertFalse(wakeLock.isHeld)
  }

  @Test
  fun locationFixesAndProviderSwitchesReachJavaScript() {
    sensorData.startSensing()
    deliverServiceStart()
    val fix = Location(GPS_PROVIDER).apply { latitude = 46.5; altitude = 2100.0 }

    locationManager.simulateLocation(fix)
    // The second fix is one second later in elapsed realtime, and both fixes are expected to reach
    // JavaScript.
    locationManager.simulateLocation(Location(fix).apply { elapsedRealtimeNanos += 1_000_000_000 })
    locationManager.setProviderEnabled(GPS_PROVIDER, false)
    locationManager.setProviderEnabled(GPS_PROVIDER, true)
    idle()

    // Expected order: a READY state when updates start, the two fixes, then DISABLED and READY
    // from the provider switches; the values 1, 2, 1 match LocationState.
    assertEquals(listOf("locationStateChanged", "location", "location", "locationStateChanged", "locationStateChanged"), events.map { it.first })
    assertEquals(listOf(1, 2, 1), listOf(0, 3, 4).map { (events[it].second as WritableMap)["locationState"] })
    // Each location event carries an array of maps, and the first map holds the fix.
    assertEquals(46.5, ((events[1].second as WritableArray)[0] as WritableMap)["latitude"])
  }

  @Test
  fun stepCounterEmitsStepsOnlyWhereTheDeviceHasTheFeature() {
    val countSteps = addStepCounter()
    sensorData.startSensing()
    val withoutFeature = deliverServiceStart()
    // The counter exists but the feature flag is off, so this reading must produce no event.
    countSteps(1000f)
    assertTrue(events.isEmpty())
    withoutFeature.destroy()

    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
    sensorData.startSensing()
    deliverServiceStart()
    countSteps(1234f)

    // single() also proves that the earlier 1000-step reading never surfaced; the Float count
    // arrives as a Double.
    assertEquals("step" to 1234.0, events.single().let { it.first to (it.second as WritableMap)["stepCount"] })
  }

  @Test
  fun activityRecognitionResultEmitsOneMotionEventPerConfidenceGroup() {
    sensorData.startSensing()
    // A second start command comes before the result, so motion events are expected to flow after
    // the wake-lock release checked in the first test.
    deliverServiceStart().startCommand(0, 2)

    deliverActivities(
      DetectedActivity(DetectedActivity.ON_FOOT, 90),
      DetectedActivity(DetectedActivity.STILL, 24),
      DetectedActivity(DetectedActivity.WALKING, 25),
      DetectedActivity(DetectedActivity.RUNNING, 50),
      DetectedActivity(DetectedActivity.IN_VEHICLE, 74),
      DetectedActivity(DetectedActivity.ON_BICYCLE, 75)
    )

    // Six activities must yield exactly three events, with confidences 0, 1, 2 and types 2, 12, 16
    // in that order; any other grouping or order fails.
    assertEquals(listOf(0 to 2, 1 to 12, 2 to 16), events.map { (it.second as WritableMap).let { m -> m["confidence"] to m["type"] } })
  }

  @Test
  fun pauseSensingStopsListeningAndKeepsTheServiceRunning() {
    sensorData.startSensing()
    val service = deliverServiceStart()

    sensorData.pauseSensing()
    // pauseSensing issues another start intent, and delivering it to the running service applies
    // the pause.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    // After the pause, no GPS request remains and the wake lock is released, yet the service
    // neither stops itself nor is stopped from outside.
    assertTrue(locationManager.getLocationRequests(GPS_PROVIDER).isEmpty())
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    assertNull(shadowOf(app).nextStoppedService)
  }

  @Test
  fun stopSensingStopsTheServiceOrHasItStopItselfWhileStarting() {
    sensorData.startSensing()
    val service = deliverServiceStart()
    // While the service is running, stopSensing stops it from outside.
    sensorData.stopSensing()
    assertEquals(SensorDataService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()

    // Stopping before Android has created the service sends no stop; instead, the service stops
    // itself once it is started.
    sensorData.startSensing()
    sensorData.stopSensing()
    assertNull(shadowOf(app).nextStoppedService)
    assertTrue(shadowOf(deliverServiceStart().get()).isStoppedBySelf)
  }
}
