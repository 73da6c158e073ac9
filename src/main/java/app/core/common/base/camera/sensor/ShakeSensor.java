/*
 * Turns linear-acceleration readings into moving and still edges for a SessionRecorderObserver
 * listener. start() registers for the default sensor of that type, and stop() unregisters this
 * listener from every sensor. Between the two, each reading is compared with the last state kept
 * in moving, and the listener hears onStart or onStop only when that state flips.
 */
package app.core.common.base.camera.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.camera.presenter.SessionRecorderObserver;
import app.motion.sensor.StillnessSource;

/**
 * Watches the linear acceleration: the listener hears onStart when the phone starts moving and
 * onStop when it is still again.
 */
public class ShakeSensor implements SessionRecorderObserver, StillnessSource, SensorEventListener {

    public SessionRecorderObserver.Listener listener;
    public final SensorManager sensorManager;
    public boolean moving;

    public ShakeSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // On a device without this sensor nothing is registered, so no readings arrive and the
        // listener is never called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Moving above 1 m/s2 on any axis.
        boolean nowMoving = Math.abs(event.values[0]) > 1f || Math.abs(event.values[1]) > 1f
                || Math.abs(event.values[2]) > 1f;
        // Only a change notifies. For example, readings of (0.3, -1.5, 0.2) after a still state
        // flip moving to true and call onStart once; further moving readings call nothing.
        if (nowMoving != moving) {
            moving = nowMoving;
            if (listener != null) {
                if (moving) {
                    listener.onStart();
                } else {
                    listener.onStop();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
