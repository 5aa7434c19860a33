/*
 * Each Reading ties a sensor type to its view, label and unit. onCreate fills every view with a
 * placeholder or "not available", and onResume listens to each sensor the phone has. Each event
 * then rewrites only its own view with the first value and the unit.
 */
package com.dalderen.weather

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalderen.R
import java.util.Locale

/**
 * The weather where the phone is, from its own ambient temperature, relative humidity and
 * pressure sensors. A sensor the phone lacks shows as not available.
 */
class Weather : AppCompatActivity(), SensorEventListener {

    /**
     * label is a string resource with a format argument for the value text, as show uses it.
     */
    private class Reading(val sensorType: Int, val viewId: Int, val label: Int, val unit: String)

    private val readings = listOf(
        Reading(Sensor.TYPE_AMBIENT_TEMPERATURE, R.id.temperature, R.string.temperature, "°C"),
        Reading(Sensor.TYPE_RELATIVE_HUMIDITY, R.id.humidity, R.string.humidity, "%"),
        Reading(Sensor.TYPE_PRESSURE, R.id.pressure, R.string.pressure, "hPa"))

    private lateinit var sensorManager: SensorManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        for (reading in readings) {
            val missing = sensorManager.getDefaultSensor(reading.sensorType) == null
            // A sensor that is present shows "…" until its first event arrives.
            show(reading, if (missing) getString(R.string.not_available) else "…")
        }
    }

    override fun onResume() {
        super.onResume()
        for (reading in readings) {
            sensorManager.getDefaultSensor(reading.sensorType)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // One call stops every sensor registered in onResume.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // An event from a sensor type not in readings is dropped.
        val reading = readings.firstOrNull { it.sensorType == event.sensor.type } ?: return
        // Locale.US keeps a point as the decimal sign on every device. One decimal place rounds
        // 1013.25 to "1013.3 hPa".
        show(reading, String.format(Locale.US, "%.1f %s", event.values[0], reading.unit))
    }

    /** Up goes back to the home screen, which opened this one. */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private fun show(reading: Reading, value: String) {
        findViewById<TextView>(reading.viewId).text = getString(reading.label, value)
    }
}
