package com.elvavia.weski

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.elvavia.weski.sensors.SensorDataService
import com.elvavia.weski.sensors.motion.MotionReceiver
import com.facebook.react.bridge.ReactContext
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// The hosts' part, for the tests and the example: Android, the device and Play services

val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs the queued main-looper work, where location and broadcast callbacks land.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Android launches MainActivity; returns the React context that JavaScript talks to
fun launchApp(): ReactContext {
  // setup runs create through resume, and resume builds the React context.
  Robolectric.buildActivity(MainActivity::class.java).setup()
  // Non-null once MainActivity has resumed.
  return (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
}

// Android creates the service that was asked for and hands it the next start intent
fun deliverServiceStart() =
  Robolectric.buildService(SensorDataService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

// The device gets a step counter; returns how to count steps on it
fun addStepCounter(): (Float) -> Unit {
  val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
  // Only listeners that are already registered receive counts sent on this sensor.
  val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sensorManager.addSensor(it) }
  // One value, the running total, as the step counter reports it.
  return { steps -> sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(steps)).build()) }
}

// Play services delivers an activity-recognition result through MotionSensor's PendingIntent
fun deliverActivities(vararg activities: DetectedActivity) {
  // This extra is where hasResult and extractResult in MotionReceiver find the result.
  app.sendBroadcast(Intent(app, MotionReceiver::class.java).putExtra(
    "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", ActivityRecognitionResult(activities.toList(), 1000, 1000)
  ))
  // The receiver and its local rebroadcast run from the main looper, so idle delivers them.
  idle()
}
