/*
 * Keeps the latest accelerometer and magnetic field readings. On each new event it combines them
 * into a rotation matrix whose azimuth becomes a heading of 0 to 359 degrees, shown as text with
 * one of eight directions and as a needle rotation. Listening runs only between onResume and
 * onPause, and only when both sensors exist.
 */
package com.dalderen.compass

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalderen.R
import com.soltavik.compass.utils.DLog
import kotlin.math.roundToInt

/**
 * Shows the heading worked out from the accelerometer and the magnetic field sensor, in degrees
 * with its direction and by turning the needle.
 */
class CompassActivity : AppCompatActivity(), SensorEventListener {

    private val TAG = "CompassActivity"
    /**
     * Eight 45-degree sectors, clockwise from north, indexed by the rounded heading in
     * onSensorChanged.
     */
    private val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Null until the first event of its sensor arrives; no heading is worked out before both
     * readings are set.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * -1 lies outside 0..359, so the first heading always updates the views.
     */
    private var heading = -1
    private lateinit var headingView: TextView
    private lateinit var needle: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compass)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        headingView = findViewById(R.id.heading)
        needle = findViewById(R.id.needle)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (accelerometer == null || magnetometer == null) {
            headingView.setText(R.string.compass_not_available)
        }
    }

    override fun onResume() {
        super.onResume()
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Copied so that a later reuse of the event's array cannot change the stored reading.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val rotation = FloatArray(9)
        if (!SensorManager.getRotationMatrix(rotation, null, gravity ?: return, geomagnetic ?: return)) {
            return
        }
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // Azimuth runs from -180 to 180 degrees. Adding 360 and taking the remainder maps it to
        // 0..359, so -90 becomes 270.
        val degrees = (Math.toDegrees(orientation[0].toDouble()).roundToInt() + 360) % 360
        if (degrees != heading) {
            heading = degrees
            // Adding 22 centres each sector on its direction. 90 gives 112 / 45 = 2, "E"; 338
            // gives 360 / 45 = 8, which wraps to 0, "N".
            headingView.text = getString(R.string.heading, degrees, DIRECTIONS[(degrees + 22) / 45 % 8])
            // Turned against the heading so the needle keeps pointing north; a heading of 90 gives
            // -90.
            needle.rotation = -degrees.toFloat()
            DLog.d(TAG, "heading $degrees")
        }
    }

    /** Up goes back to the home screen, which opened this one. */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
