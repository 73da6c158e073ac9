package app.motion.sensor;

import android.provider.Settings;

import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.RecorderStatus;
import app.camera.presenter.SessionData;
import app.audio.level.FrameLevelListener;
import app.audio.level.GestureHelper;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

/**
 * Every callback casts controller to MainScreenPresenter, so controller must be set to one before
 * any device, level or rotation event arrives.
 */
public class RotationController implements RecorderStatus, SessionData,
        FrameLevelListener.Listener, AudioDeviceManager.DeviceObserver, AudioDevice.AudioDeviceCallback2 {

    public AudioDeviceManager model;
    public float width;
    public float height;
    public RecorderStatus.StatusCallback controller;
    public GestureHelper gestureHelper = new GestureHelper(this);

    public RotationController(AudioDeviceManager audioDeviceManager) {
        this.model = audioDeviceManager;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onWarning(String warning) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onStart(AudioDevice audioDevice) {
        // Registration runs on every onStart, and nothing in this class removes it.
        this.model.observers.add(this);
        ((DefaultAudioDevice) this.model.device).callbacks.add(this);
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.controller;
        // An already started session is torn down before a new one begins. recordStart above 0
        // means a recording began, so only then is it stopped.
        if (mainScreenPresenter.started && mainScreenPresenter.recorderStatus != null) {
            mainScreenPresenter.resetSession();
            if (mainScreenPresenter.recordStart > 0L) {
                mainScreenPresenter.stopRecording();
            }
            mainScreenPresenter.view.resetControls();
        }
        // initSession runs before started is set, so an exception there leaves started unchanged.
        mainScreenPresenter.initSession();
        mainScreenPresenter.started = true;
        mainScreenPresenter.updateDeviceName();
        // Follow the device rotation only when enabled in the settings and system auto-rotate is on.
        if (mainScreenPresenter.settings.preferences.isRotationEnabled()
                && Settings.System.getInt(((AutoRotateObserver) mainScreenPresenter.rotationObserver).contentResolver,
                "accelerometer_rotation", 0) == 1) {
            mainScreenPresenter.orientation.start();
        } else {
            mainScreenPresenter.autoRotate = false;
        }
        // This is checked on its own: with rotation enabled but system auto-rotate off, only
        // autoRotate is cleared and the orientation is not locked.
        if (!mainScreenPresenter.settings.preferences.isRotationEnabled()) {
            mainScreenPresenter.view.lockOrientation();
            mainScreenPresenter.view.refreshOrientation();
        }
        mainScreenPresenter.orientation.update();
        mainScreenPresenter.updateCameraCount();
    }

    @Override
    public void onToggle() {
        // Both values are truncated to whole numbers, so a gain of 3.7 is stored as 3.0.
        this.width = (float) ((int) this.model.device.getLeftGain());
        this.height = (float) ((int) this.model.device.getVolume());
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.controller;
        // recorderStatus is cast to this class, so the presenter must hold a RotationController
        // there.
        if (((RotationController) mainScreenPresenter.recorderStatus).isReady()) {
            mainScreenPresenter.view.showRecording();
        } else {
            mainScreenPresenter.view.showIdle();
            mainScreenPresenter.updateSensorMode();
        }
        mainScreenPresenter.updateDeviceName();
        mainScreenPresenter.updateCameraCount();
    }

    @Override
    public void onStatus(String status) {
        ((MainScreenPresenter) this.controller).setMode(status);
    }

    public boolean isReady() {
        return this.model.device.isActiveDeviceLocked();
    }

    @Override
    public void applyGain(float gain) {
        ((MainScreenPresenter) this.controller).view.setGain(gain);
    }

    @Override
    public void setActive(boolean active) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.controller;
        if (active) {
            mainScreenPresenter.view.showRecording();
        } else {
            mainScreenPresenter.view.showIdle();
        }
    }

    @Override
    public void setRate(int rate) {
        ((MainScreenPresenter) this.controller).applyMonitorMix(rate);
    }

    public String getLabel() {
        return this.model.device.getActiveDeviceName();
    }

    /**
     * Refreshes width and height as a side effect before returning the scale.
     */
    public float getScale() {
        this.width = (float) ((int) this.model.device.getLeftGain());
        this.height = (float) ((int) this.model.device.getVolume());
        return this.model.device.getScale();
    }

    public int getCount() {
        return this.model.device.getSelectedCameraIndex();
    }

    public String getName() {
        return ((DefaultAudioDevice) this.model.device).name;
    }

    @Override
    public void onRotationChanged(int rotation) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.controller;
        if (mainScreenPresenter.isWideAngleCamera()) {
            mainScreenPresenter.applySensorOrientation(rotation);
        }
    }

    @Override
    public void onLevel(float level) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.controller;
        // The peak is always shown. The meter and elapsed time update only while recording, for
        // example 2500 ms after recordStart gives 2.5 s.
        mainScreenPresenter.view.setVuMeterPeak(level);
        if (mainScreenPresenter.recorder.isRecording()) {
            mainScreenPresenter.view.updateVuMeter(level, (System.currentTimeMillis() - mainScreenPresenter.recordStart) / 1000.0f);
        }
    }

    /**
     * Stops only the gesture helper; the observer and callback registrations from onStart stay.
     */
    public void releaseResources() {
        this.gestureHelper.stop();
    }
}
