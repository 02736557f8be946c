/*
 * Unpacks an activity-recognition intent and re-sends its probable activities inside the app as a
 * local "motionReceived" broadcast, under the "activities" extra.
 */
package com.elvavia.weski.sensors.motion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult

// Receives Play services' activity-recognition results and hands them to SensorDataService
class MotionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Intents without a result, or whose result can't be extracted, are dropped without a
    // broadcast.
    if (!ActivityRecognitionResult.hasResult(intent)) return
    val result = ActivityRecognitionResult.extractResult(intent) ?: return

    // Copied into an ArrayList because that is the type the extra takes.
    LocalBroadcastManager.getInstance(context).sendBroadcast(
      Intent("motionReceived").putParcelableArrayListExtra("activities", ArrayList(result.probableActivities))
    )
  }
}
