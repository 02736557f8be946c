/*
 * Listens to the Android hardware step counter and passes each reading to the onStep callback as a
 * Step stamped with wall-clock time. Callers pair start, which registers this object with the
 * SensorManager, with stop, which unregisters it, and readings arrive through onSensorChanged in
 * between.
 */
package com.elvavia.weski.sensors.stepcounter

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class StepCounterSensor(
    val onStep: (Step) -> Unit,
    private val packageManager: PackageManager,
    context: Context
) : SensorEventListener {
    private val mSensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    fun start() {
        // On devices without the step-counter feature, start registers nothing, so onStep is never
        // called.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            mSensorManager?.apply {
                registerListener(
                    this@StepCounterSensor,
                    getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }
        }
    }

    fun stop() {
        mSensorManager?.apply {
            unregisterListener(this@StepCounterSensor)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor?.type == Sensor.TYPE_STEP_COUNTER) {
                // The time of arrival is used rather than event.timestamp, and values[0] is the
                // sensor's running total.
                val step = Step(it.values[0], System.currentTimeMillis())

                onStep(step)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }
}
