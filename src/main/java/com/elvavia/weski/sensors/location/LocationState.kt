/*
 * Location states, which travel to JavaScript as their Int value.
 */
package com.elvavia.weski.sensors.location

enum class LocationState(val value: Int) {
  UNKNOWN(0),
  READY(1),
  DISABLED(2),
  PERMISSION_DENIED(3)
}
