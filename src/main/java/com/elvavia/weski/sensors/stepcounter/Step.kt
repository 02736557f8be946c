/*
 * Holds one step-counter reading and turns it into a React Native WritableMap, writing both fields
 * as doubles under their own names.
 */
package com.elvavia.weski.sensors.stepcounter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

data class Step(
    val stepCount: Float,
    val timestamp: Long
) {
    fun toMap(): WritableMap {
        val map: WritableMap = Arguments.createMap()

        map.putDouble("stepCount", stepCount.toDouble())
        map.putDouble("timestamp", timestamp.toDouble())

        return map
    }
}
