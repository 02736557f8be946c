/*
 * One detected activity, with its type, confidence and timestamp, turned into a map for
 * JavaScript.
 */
package com.elvavia.weski.sensors.motion

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

data class Motion(
  var type: Int,
  val confidence: Int,
  val timestamp: Long
) {
  fun toMap(): WritableMap {
    val map: WritableMap = Arguments.createMap()

    map.putInt("type", type)
    map.putInt("confidence", confidence)
    // The Long goes out as a Double, which stays exact up to 2^53.
    map.putDouble("timestamp", timestamp.toDouble())

    return map
  }
}
