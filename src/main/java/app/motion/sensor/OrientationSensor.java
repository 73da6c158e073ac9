/*
 * Turns sensor readings into a tilt angle for the on-screen level indicator. onSensorChanged
 * computes the angle and pushes it to the presenter's view, and stopListening detaches this
 * listener from the SensorManager. callback must be a MainScreenPresenter before any event
 * arrives.
 */
package app.motion.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.SessionCallbacks;

public class OrientationSensor implements SessionCallbacks, SensorEventListener {

    public SessionCallbacks.Listener callback;

    public SensorManager sensorManager;

    public OrientationSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // atan2 of the first two axis values gives an angle in radians, which the division
        // rescales before display; values[0] = 0 with values[1] positive gives 0.
        float angle = (float) (Math.atan2(sensorEvent.values[0],
                sensorEvent.values[1]) / 0.017453292519943295d);
        ((MainScreenPresenter) this.callback).view.updateLevelIndicator(angle);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    public void stopListening() {
        this.sensorManager.unregisterListener(this);
    }
}
