/*
 * Robolectric tests of the compass, weather and calculator screens. Fake sensors are added to the
 * shadow SensorManager, events are sent to the registered listeners, and the shown text is
 * checked. The calculator is driven through its fields and buttons.
 */
package com.dalderen

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalderen.calculator.Calculator
import com.dalderen.compass.CompassActivity
import com.dalderen.weather.Weather
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val sensorManager =
        RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)

    /**
     * Sensors must be added before the activity is built, because its onCreate and onResume look
     * them up.
     */
    private fun addSensors(vararg types: Int) = types.map {
        ShadowSensor.newInstance(it).also { sensor -> shadowOf(sensorManager).addSensor(sensor) }
    }

    /**
     * The timestamp is fixed because the activities read only the sensor type and the values.
     */
    private fun send(sensor: Sensor, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build())

    @Test
    fun compassShowsTheHeadingOfTwoOrientations() {
        val (accelerometer, magnetometer) = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val activity = Robolectric.buildActivity(CompassActivity::class.java).setup().get()
        val heading = activity.findViewById<TextView>(R.id.heading)
        // Lying flat: the top edge towards magnetic north, then towards east.
        send(accelerometer, 0f, 0f, 9.81f)
        // With gravity along z and the field along +y, the rotation matrix's east axis is (1, 0,
        // 0) and its north axis is (0, 1, 0). The azimuth is therefore 0, and the text reads "0°
        // N".
        send(magnetometer, 0f, 30f, -40f)
        assertEquals("0° N", heading.text.toString())
        // Turning the field to -x makes the east axis (0, 1, 0) and the north axis (-1, 0, 0). The
        // azimuth is then 90 degrees, giving "90° E" and a needle rotation of -90.
        send(magnetometer, -30f, 0f, -40f)
        assertEquals("90° E", heading.text.toString())
        assertEquals(-90f, activity.findViewById<View>(R.id.needle).rotation)
    }

    @Test
    fun compassWithoutMagneticFieldSensorSaysSo() {
        addSensors(Sensor.TYPE_ACCELEROMETER)
        val activity = Robolectric.buildActivity(CompassActivity::class.java).setup().get()
        // Without a magnetic field sensor, onCreate writes the message and onResume registers
        // nothing, so the text stays.
        assertEquals(activity.getString(R.string.compass_not_available),
            activity.findViewById<TextView>(R.id.heading).text.toString())
    }

    @Test
    fun weatherShowsEachSensorWithItsUnit() {
        val (temperature, humidity, pressure) = addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE,
            Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_PRESSURE)
        val activity = Robolectric.buildActivity(Weather::class.java).setup().get()
        send(temperature, 21.5f)
        send(humidity, 40f)
        send(pressure, 1013.25f)
        assertEquals("Temperature: 21.5 °C", activity.findViewById<TextView>(R.id.temperature).text.toString())
        assertEquals("Humidity: 40.0 %", activity.findViewById<TextView>(R.id.humidity).text.toString())
        // %.1f pads 40 to "40.0" and rounds 1013.25 up to "1013.3".
        assertEquals("Pressure: 1013.3 hPa", activity.findViewById<TextView>(R.id.pressure).text.toString())
    }

    @Test
    fun weatherWithoutHumiditySensorShowsItNotAvailable() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_PRESSURE)
        val activity = Robolectric.buildActivity(Weather::class.java).setup().get()
        // Humidity keeps the text onCreate gave it, since no humidity sensor exists to send
        // events.
        assertEquals("Humidity: not available", activity.findViewById<TextView>(R.id.humidity).text.toString())
    }

    @Test
    fun upGoesBackToTheHomeScreen() {
        for (tool in listOf(CompassActivity::class.java, Weather::class.java, Calculator::class.java)) {
            val activity = Robolectric.buildActivity(tool).setup().get()
            // AppCompat routes the home item to onSupportNavigateUp, which finishes the activity.
            shadowOf(activity).clickMenuItem(android.R.id.home)
            assertTrue(activity.isFinishing)
        }
    }

    private fun calculate(first: String, second: String, button: Int): String {
        // A new activity is built per call, so no text or result carries over between operations.
        val activity = Robolectric.buildActivity(Calculator::class.java).setup().get()
        activity.findViewById<EditText>(R.id.first).setText(first)
        activity.findViewById<EditText>(R.id.second).setText(second)
        activity.findViewById<TextView>(button).performClick()
        return activity.findViewById<TextView>(R.id.result).text.toString()
    }

    @Test
    fun calculatorWorksTheFourOperations() {
        // 12 and 4 give 16, 8, 48 and 3; the whole quotient 3.0 shows without ".0".
        assertEquals(listOf("16", "8", "48", "3"),
            listOf(R.id.plus, R.id.minus, R.id.times, R.id.divide).map { calculate("12", "4", it) })
    }

    @Test
    fun calculatorAsksForTwoNumbers() {
        // An empty field does not parse, so the prompt shows in place of a result.
        assertEquals("Enter a number in both fields", calculate("12", "", R.id.plus))
    }
}
