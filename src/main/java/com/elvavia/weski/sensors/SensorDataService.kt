/*
 * Runs a foreground service that keeps the CPU awake and collects location, motion and step data,
 * forwarding each reading to JavaScript as a device event. Companion calls send start intents, and
 * an isPaused extra makes onStartCommand pause instead of start. A stop requested before onCreate
 * completes is deferred through shouldStop. Motion arrives as a local broadcast of detected
 * activities, which the receiver groups by confidence into bit-flag Motion events. Permission
 * errors and provider changes go out as locationStateChanged events, and the last state is kept so
 * the first fix reports READY.
 */
package com.elvavia.weski.sensors

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.location.DetectedActivity
import com.elvavia.weski.MainActivity
import com.elvavia.weski.MainApplication
import com.elvavia.weski.R
import com.elvavia.weski.sensors.location.LocationSensor
import com.elvavia.weski.sensors.location.LocationState
import com.elvavia.weski.sensors.location.toMap
import com.elvavia.weski.sensors.motion.Motion
import com.elvavia.weski.sensors.motion.MotionSensor
import com.elvavia.weski.sensors.stepcounter.Step
import com.elvavia.weski.sensors.stepcounter.StepCounterSensor

class SensorDataService : Service() {

  /**
   * Held while sensing so work continues with the screen off; it is released on pause and before
   * startSensing replaces it.
   */
  private var mWakeLock: PowerManager.WakeLock? = null

  /**
   * The sensors are lazy, so applicationContext and packageManager are read only after the service
   * is attached to its context.
   */
  private val mLocationSensor: LocationSensor by lazy { LocationSensor.newInstance(::onLocation, ::onProviderEnabled, ::onProviderDisabled, applicationContext) }
  private val mMotionSensor: MotionSensor by lazy {MotionSensor(applicationContext)}
  private val mStepSensor: StepCounterSensor by lazy { StepCounterSensor(::onStep, packageManager, applicationContext) }
  private var isSensing = true
  /**
   * Last reported location state; onLocation compares against it so that READY is emitted only on
   * the first fix after another state.
   */
  private var _locationState = LocationState.UNKNOWN

  private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == "motionReceived") {

        val newTimestamp = System.currentTimeMillis()
        // One Motion per confidence band, all stamped with the same time; each type field collects
        // OR-ed activity bits.
        val unknown = Motion(0, 0, newTimestamp)
        val likely = Motion(0, 1, newTimestamp)
        val certain = Motion(0, 2, newTimestamp)

        val deviceActivities = intent.getParcelableArrayListExtra<DetectedActivity>("activities")
          ?.filter {
            // Exclude on-foot activities and those below 25% confidence
             it.type != DetectedActivity.ON_FOOT && it.confidence >= 25
          }

        deviceActivities?.forEach { deviceActivity ->
          // Map the detected activity to its motion type bit
          val motionType = when (deviceActivity.type) {
            // Other activity types add no bit, so a band holding only them stays 0.
            DetectedActivity.IN_VEHICLE -> 8
            DetectedActivity.ON_BICYCLE -> 16
            DetectedActivity.STILL -> 1
            DetectedActivity.WALKING -> 2
            DetectedActivity.RUNNING -> 4
            else -> 0
          }
          when {
            // Bands are 75 and up certain, 50 to 74 likely, and 25 to 49 unknown. For example,
            // STILL at 80 and RUNNING at 90 give certain.type 1 or 4 = 5, and WALKING at 60 gives
            // likely.type 2.
            deviceActivity.confidence >= 75 -> certain.type = certain.type or motionType
            deviceActivity.confidence >= 50 -> likely.type = likely.type or motionType
            else -> unknown.type = unknown.type or motionType
          }
        }

        // Empty bands are skipped; the rest are emitted from lowest to highest confidence.
        if (unknown.type > 0) onMotion(unknown)
        if (likely.type > 0) onMotion(likely)
        if (certain.type > 0) onMotion(certain)
      }
    }
  }

  /**
   * Null when React has no current context, in which case each emit below does nothing; the cast
   * requires the application to be MainApplication.
   */
  private fun getReactContext(): ReactContext? {
    val reactApp = this.application as MainApplication
    return reactApp.reactNativeHost.reactInstanceManager.currentReactContext
  }

  /**
   * Every start or pause request from the companion arrives here; a null intent, as on a sticky
   * restart, counts as a start.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)

    if (intent?.extras?.getBoolean(IS_PAUSED, false) == true) {
      Log.d(LOG_TAG, "onStartCommand - pause")
      pauseSensing()
    } else {
      Log.d(LOG_TAG, "onStartCommand - start")
      startSensing()
    }

    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    Log.d(LOG_TAG, "onCreate")
    // The service must enter the foreground promptly after startForegroundService, or the system
    // stops the app.
    makeForeground()

    // This may stop the service at once if stopSensing ran before creation finished.
    onServiceCreated(this)
  }

  override fun onDestroy() {
    // isRunning is cleared, so a later stopSensing is recorded in shouldStop rather than sent to
    // this instance.
    pauseSensing()
    isRunning = false
    Log.d(LOG_TAG, "onDestroy")
    super.onDestroy()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Removing the app's task pauses sensing but leaves the service itself running.
    pauseSensing()
    Log.d(LOG_TAG, "onTaskRemoved")
    super.onTaskRemoved(rootIntent)
  }

  private fun makeForeground() {
    Log.d(LOG_TAG, "makeForeground")
    // Notification channels exist only from Android O onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel()
    }

    val notificationIntent = Intent(this, MainActivity::class.java)
    // Tapping the notification opens MainActivity; FLAG_CANCEL_CURRENT replaces any earlier
    // pending intent with the same request code.
    val pendingIntent = PendingIntent.getActivity(
      this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
    )

    startForeground(
      SERVICE_NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("We Ski")
        .setContentText("Location is active")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
    )

  }
  private fun startSensing() {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

    // A lock still held from an earlier start is released first, so repeated starts do not stack
    // locks.
    mWakeLock?.let { if (it.isHeld) it.release() }
    mWakeLock =
      pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
        acquire()
      }

    val filter = IntentFilter()
    filter.addAction("motionReceived")
    // Unregistering first keeps a repeated start from registering the receiver twice;
    // LocalBroadcastManager ignores receivers it does not know.
    LocalBroadcastManager.getInstance(applicationContext)
      .apply { unregisterReceiver(broadcastReceiver) }
      .registerReceiver(broadcastReceiver, filter)
    // A SecurityException, such as from missing location permission, marks sensing off and reports
    // PERMISSION_DENIED.
    try {
      mLocationSensor.startUpdatingLocation()
      mMotionSensor.start()
      mStepSensor.start()
      isSensing = true
    } catch (e: SecurityException) {
      Log.d(LOG_TAG, "Location Security Exception")
      isSensing = false
      onLocationStateChanged(LocationState.PERMISSION_DENIED)
    }
  }

  private fun pauseSensing() {
    mLocationSensor.stopUpdatingLocation()
    mMotionSensor.stop()
    mStepSensor.stop()
    LocalBroadcastManager.getInstance(applicationContext)
      .unregisterReceiver(broadcastReceiver)
    mWakeLock?.let {
      if (it.isHeld) it.release()
    }
    isSensing = false
  }


  internal fun onLocation(location: Location) {
    // The first fix after any other state switches the state to READY before the location itself
    // is sent.
    if (_locationState != LocationState.READY) onLocationStateChanged(LocationState.READY)

    val event = Arguments.createArray().apply { pushMap(location.toMap()) }
    getReactContext()?.getJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
    )?.emit("location", event)
  }

  private fun onMotion(motion: Motion) {
    getReactContext()?.getJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
    )?.emit("motion", motion.toMap())
  }

  internal fun onStep(step: Step) {

    getReactContext()?.getJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
    )?.emit("step", step.toMap())
  }

  internal fun onProviderEnabled() {
    Log.d(LOG_TAG, "Location Provider Enabled")
    onLocationStateChanged(LocationState.READY)
  }

  internal fun onProviderDisabled() {
    Log.d(LOG_TAG, "Location Provider Disabled")
    onLocationStateChanged(LocationState.DISABLED)
  }

  private fun onLocationStateChanged(locationState: LocationState) {
    _locationState = locationState
    val event = Arguments.createMap().apply {
      // The enum's numeric value is what JavaScript receives.
      putInt("locationState", locationState.value)
    }
    getReactContext()?.getJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
    )?.emit("locationStateChanged", event)
  }


  private fun createNotificationChannel() {
    // The channel id also serves as the user-visible channel name.
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_ID,
      NotificationManager.IMPORTANCE_DEFAULT
    )
    getSystemService(
      NotificationManager::class.java
    )?.createNotificationChannel(channel)
  }

  companion object {
    private const val SERVICE_NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "SENSOR_DATA"
    private const val IS_PAUSED = "isPaused"
    private const val LOG_TAG = "SensorDataService"

    /**
     * Process-wide flags shared by the companion calls and the service lifecycle: shouldStop
     * records a stop requested before creation completes, and isRunning marks a created, unstopped
     * service.
     */
    private var shouldStop = false
    private var isRunning = false

    /**
     * Clears any pending stop, then creates or reaches the service, which lands in onStartCommand
     * without the pause extra.
     */
    fun startSensing(context: Context) {
      shouldStop = false
      ContextCompat.startForegroundService(
        context,
        Intent(context, SensorDataService::class.java)
      )
    }

    /**
     * This also uses startForegroundService, so pausing a stopped service creates it, brings it to
     * the foreground and then pauses it.
     */
    fun pauseSensing(context: Context) {
      shouldStop = false
      ContextCompat.startForegroundService(
        context,
        Intent(context, SensorDataService::class.java).apply {
          putExtra(IS_PAUSED, true)
        }
      )
    }

    fun stopSensing(context: Context) {
      // If the service is not yet marked running, the stop is recorded and applied by
      // onServiceCreated when creation finishes.
      if (isRunning) {
        Log.d(LOG_TAG, "stopSensing")
        context.stopService(Intent(context, SensorDataService::class.java))
      } else {
        Log.d(LOG_TAG, "stopSensing - isStarting")
        shouldStop = true
      }
    }

    fun onServiceCreated(service: Service) {
      Log.d(LOG_TAG, "onServiceCreated")
      // A stop requested during startup is consumed here: the flag is cleared and the service
      // stops itself without becoming running.
      if (shouldStop) {
        Log.d(LOG_TAG, "service.stopSelf")
        shouldStop = false
        service.stopSelf()
        isRunning = false
      } else {
        isRunning = true
      }
    }
  }
}
