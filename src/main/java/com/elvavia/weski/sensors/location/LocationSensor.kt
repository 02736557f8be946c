/*
 * Listens for GPS fixes from the system LocationManager and passes each fix, and each provider
 * switch, to one of three callbacks fixed at construction. Callers build it through newInstance,
 * call startUpdatingLocation once location permission is granted, and call stopUpdatingLocation to
 * unregister. Callbacks run on the main looper. The Location.toMap extension turns a fix into the
 * map that JavaScript receives.
 */
package com.elvavia.weski.sensors.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class LocationSensor private constructor(
  private val mOnLocation: (Location) -> Unit,
  private val mOnProviderEnabled: () -> Unit,
  private val mOnProviderDisabled: () -> Unit,
  context: Context
) : LocationListener {
  private val mLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  // Throws SecurityException without the location permission
  fun startUpdatingLocation() {
    // Asks for fixes at least 1000 ms apart with no minimum distance, so a fix can arrive every
    // second even when standing still.
    mLocationManager.requestLocationUpdates(
      LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f, this, Looper.getMainLooper()
    )
  }

  /**
   * Removes every request registered with this listener.
   */
  fun stopUpdatingLocation() {
    mLocationManager.removeUpdates(this)
  }

  override fun onLocationChanged(location: Location) = mOnLocation(location)

  /**
   * The provider name is ignored; this class only ever requests GPS.
   */
  override fun onProviderEnabled(provider: String) = mOnProviderEnabled()

  override fun onProviderDisabled(provider: String) = mOnProviderDisabled()

  companion object {
    private const val UPDATE_INTERVAL = 1000L

    fun newInstance(
      onLocation: (Location) -> Unit,
      onProviderEnabled: () -> Unit,
      onProviderDisabled: () -> Unit,
      context: Context
    ) = LocationSensor(onLocation, onProviderEnabled, onProviderDisabled, context)
  }
}

/**
 * Float fields widen to Double, and time, in epoch milliseconds, is sent as a Double.
 */
fun Location.toMap(): WritableMap {
  val map: WritableMap = Arguments.createMap()

  map.putDouble("latitude", latitude)
  map.putDouble("longitude", longitude)
  map.putDouble("altitude", altitude)
  map.putDouble("accuracy", accuracy.toDouble())
  map.putDouble("speed", speed.toDouble())
  map.putDouble("bearing", bearing.toDouble())
  map.putDouble("time", time.toDouble())

  return map
}
