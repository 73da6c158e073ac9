package app.core.common.base.camera.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.camera.presenter.SessionStateObserver;
import app.motion.sensor.MotionSource;

/**
 * Watches the accelerometer and tells the listener when the phone changes between lying flat and
 * being held up.
 */
public class TiltSensor implements SessionStateObserver, MotionSource, SensorEventListener {

    public SessionStateObserver.Listener listener;
    public final SensorManager sensorManager;
    public boolean flat;

    public TiltSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Flat when gravity lies mostly along the z axis (more than 0.8 g).
        boolean nowFlat = Math.abs(event.values[2]) > 0.8f * SensorManager.GRAVITY_EARTH;
        if (nowFlat != flat) {
            flat = nowFlat;
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
