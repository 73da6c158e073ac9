/*
 * Reads gyroscope events and drives the recorder state. When all three rotation rates round to
 * within 0.4 of zero, the current state finishes; any larger rate starts it. The sensor is looked
 * up once at construction and stays null on devices without a gyroscope. The listener must be set
 * before the first event arrives and must be a MainScreenPresenter, because every event casts it.
 */
package app.motion.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.camera.presenter.MainScreenPresenter
import app.camera.presenter.RecorderStateListener
import kotlin.math.absoluteValue

class GyroStillnessDetector(context: Context) : SensorEventListener, RecorderStateListener {

    @JvmField val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @JvmField var sensor: Sensor? = null
    lateinit var listener: RecorderStateListener.Listener

    init {
        val gyroscopes = sensorManager.getSensorList(Sensor.TYPE_ALL).filter {
            it.type == Sensor.TYPE_GYROSCOPE
        }
        if (gyroscopes.isNotEmpty()) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        }
    }

    /**
     * Rounds to two decimals by scaling by 100, rounding to an integer and scaling back. So 0.396
     * becomes 0.4 and still counts as still, while 0.406 becomes 0.41 and does not. NaN is
     * rejected.
     */
    fun Float.roundToHundredths(): Float {
        require(!isNaN()) { "Cannot round NaN value." }
        return Math.round(this * 100f) / 100f
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events and events from other sensor types are ignored.
        event?.takeIf { it.sensor.type == Sensor.TYPE_GYROSCOPE }?.let {
            // Takes the x, y and z rates from a copy of the values array, because the framework
            // may reuse event objects.
            val (valX, valY, valZ) = it.values.clone()
            val x: Float = valX.roundToHundredths()
            val y: Float = valY.roundToHundredths()
            val z: Float = valZ.roundToHundredths()
            val isStill = x.absoluteValue <= 0.4F &&
                    y.absoluteValue <= 0.4F &&
                    z.absoluteValue <= 0.4F
            if (isStill) {
                (listener as MainScreenPresenter).stateWrapper.state?.finish()
            } else {
                (listener as MainScreenPresenter).stateWrapper.state?.start()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

}
