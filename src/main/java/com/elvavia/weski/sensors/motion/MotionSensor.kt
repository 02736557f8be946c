/*
 * Turns activity recognition on and off with Play services, which deliver results as broadcasts to
 * MotionReceiver.
 */
package com.elvavia.weski.sensors.motion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityRecognition

class MotionSensor(private val context: Context) {
  /**
   * Built once and reused, so that stop removes the same PendingIntent that start registered.
   */
  private val mPendingIntent: PendingIntent by lazy {
    PendingIntent.getBroadcast(
      context, 0, Intent(context, MotionReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  fun start() {
    ActivityRecognition.getClient(context).requestActivityUpdates(DETECTION_INTERVAL, mPendingIntent)
  }

  fun stop() {
    ActivityRecognition.getClient(context).removeActivityUpdates(mPendingIntent)
  }

  companion object {
    /**
     * Milliseconds between detections, as requested from Play services.
     */
    private const val DETECTION_INTERVAL = 1000L
  }
}
