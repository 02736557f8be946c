/*
 * Bridges React Native calls to the location settings and to the background sensing service.
 * tryEnableLocationServices asks Play services whether a one-second, high-accuracy location
 * request can be met. When that check fails with a resolvable error, it shows the system
 * resolution dialog over the current activity. The three sensing methods forward to
 * SensorDataService's companion, which starts, pauses or stops the foreground service.
 */
package com.elvavia.weski.sensors

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient

class SensorDataModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "SensorData"
  }

  @ReactMethod
  fun tryEnableLocationServices() {
    val builder = LocationSettingsRequest.Builder()

    // Set highest priority possible
    LocationRequest.create ().apply {
      interval = 1000
      fastestInterval = 1000
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }.also { builder.addLocationRequest(it) }

    // Without a current activity no settings check is made, because the resolution dialog must be
    // started from an activity.
    currentActivity?.let {
      val client: SettingsClient = LocationServices.getSettingsClient(it)

      client.checkLocationSettings(builder.build())
        .addOnFailureListener() { exception ->
          if (exception is ResolvableApiException) {
            try {
              // Request code 1 tags the dialog's result when it returns to the activity.
              exception.startResolutionForResult(it, 1)
            } catch (sendEx: Throwable) {
            }
          }
        }
    }
  }

  @ReactMethod
  fun startSensing() {
    SensorDataService.startSensing(reactApplicationContext)
  }

  @ReactMethod
  fun pauseSensing() {
    SensorDataService.pauseSensing(reactApplicationContext)
  }
  @ReactMethod
  fun stopSensing() {
    SensorDataService.stopSensing(reactApplicationContext)
  }
}
