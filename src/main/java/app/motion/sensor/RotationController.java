/*
 * Listens to the active audio device and its level meter and turns each event into presenter and
 * view updates. Attaching a device resets and restarts the session. Name, gain, active and mode
 * changes update the screen, and each level reading drives the VU meter and, while recording, the
 * waveform. maxVolume and maxGain are refreshed from the device in onStarted and getGain. All
 * other state it changes lives on the presenter.
 */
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
 * Every callback casts presenter to MainScreenPresenter, so presenter must be set to one before
 * any device, level or rotation event arrives.
 */
public class RotationController implements RecorderStatus, SessionData,
        FrameLevelListener.Listener, AudioDeviceManager.DeviceObserver, AudioDevice.AudioDeviceCallback {

    /**
     * Every getter reads activeDevice from this manager, so they all need an attached device.
     */
    public AudioDeviceManager deviceManager;
    /**
     * Both limits pass through an int cast before becoming float, which drops any fraction: a
     * reported maximum of 12.7 is stored as 12.0.
     */
    public float maxVolume;
    public float maxGain;
    public RecorderStatus.Observer presenter;
    /**
     * Built with this controller as its target, and stopped only through releaseResources.
     */
    public GestureHelper gestureHelper = new GestureHelper(this);

    public RotationController(AudioDeviceManager audioDeviceManager) {
        this.deviceManager = audioDeviceManager;
    }

    /**
     * Product, firmware and sample-rate changes are ignored by this controller.
     */
    @Override
    public void onProductChanged(String product) {
    }

    @Override
    public void onFirmwareChanged(String version) {
    }

    @Override
    public void onSampleRateChanged(String rate) {
    }

    @Override
    public void onDeviceChanged(AudioDevice audioDevice) {
        // Registration runs on every attach, and nothing in this class removes it.
        this.deviceManager.observers.add(this);
        ((DefaultAudioDevice) this.deviceManager.activeDevice).listeners.add(this);
        // A session that is already running is torn down first. State is reset, a recording in
        // progress (recordStart above zero) is stopped, and the controls are reset before the
        // preview restarts.
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.presenter;
        if (mainScreenPresenter.sessionStarted && mainScreenPresenter.recorderStatus != null) {
            mainScreenPresenter.resetState();
            if (mainScreenPresenter.recordStart > 0L) {
                mainScreenPresenter.stopRecording();
            }
            mainScreenPresenter.view.resetControls();
        }
        // startPreview runs before sessionStarted is set, so an exception there leaves started unchanged.
        mainScreenPresenter.startPreview();
        mainScreenPresenter.sessionStarted = true;
        mainScreenPresenter.updateDeviceName();
        mainScreenPresenter.updateSensorMode();
        // Follow the device rotation only when enabled in the settings and system auto-rotate is on.
        if (mainScreenPresenter.uiListener.isPortraitLocked()
                && Settings.System.getInt(((AutoRotateObserver) mainScreenPresenter.autoRotateObserver).contentResolver,
                "accelerometer_rotation", 0) == 1) {
            ((AutoRotateObserver) mainScreenPresenter.autoRotateObserver).resume();
        } else {
            ((AutoRotateObserver) mainScreenPresenter.autoRotateObserver).pause();
        }
        // This is checked on its own: with rotation enabled but system auto-rotate off, only
        // the rotation observer is paused and the orientation is not locked.
        if (!mainScreenPresenter.uiListener.isPortraitLocked()) {
            mainScreenPresenter.view.lockOrientation();
            mainScreenPresenter.view.refreshOrientation();
        }
        // Re-applies the last known orientation so the new preview matches the current device
        // rotation.
        mainScreenPresenter.setRotation(mainScreenPresenter.lastOrientation);
        mainScreenPresenter.updateCameraCount();
    }

    @Override
    public void onStarted() {
        this.maxVolume = (float) ((int) this.deviceManager.activeDevice.getMaxVolume());
        this.maxGain = (float) ((int) this.deviceManager.activeDevice.getMaxGain());
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.presenter;
        // Requires the presenter's recorderStatus to be a RotationController. A locked device is
        // shown as recording; otherwise the idle view is shown and the sensor mode is refreshed.
        if (((RotationController) mainScreenPresenter.recorderStatus).isDeviceLocked()) {
            mainScreenPresenter.view.showRecording();
        } else {
            mainScreenPresenter.view.showIdle();
            mainScreenPresenter.updateSensorMode();
        }
        mainScreenPresenter.updateDeviceName();
        mainScreenPresenter.updateCameraCount();
    }

    @Override
    public void onNameChanged(String info) {
        ((MainScreenPresenter) this.presenter).setMode(info);
    }

    public boolean isDeviceLocked() {
        return this.deviceManager.activeDevice.isLocked();
    }

    @Override
    public void onGainChanged(float gain) {
        ((MainScreenPresenter) this.presenter).view.setGain(gain);
    }

    @Override
    public void onActiveChanged(boolean active) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.presenter;
        // Only the recording or idle display follows this flag; nothing here starts or stops a
        // recording.
        if (active) {
            mainScreenPresenter.view.showRecording();
        } else {
            mainScreenPresenter.view.showIdle();
        }
    }

    @Override
    public void onMonitorMixChanged(int monitorMix) {
        ((MainScreenPresenter) this.presenter).applyMonitorMix(monitorMix);
    }

    public String getLabel() {
        return getName();
    }

    /**
     * Refreshes maxVolume and maxGain as a side effect before returning the gain.
     */
    public float getGain() {
        this.maxVolume = (float) ((int) this.deviceManager.activeDevice.getMaxVolume());
        this.maxGain = (float) ((int) this.deviceManager.activeDevice.getMaxGain());
        return this.deviceManager.activeDevice.getGain();
    }

    public int getMonitorMix() {
        return this.deviceManager.activeDevice.getMonitorMix();
    }

    /**
     * Reads the name field directly, so the active device must be a DefaultAudioDevice or the cast
     * fails.
     */
    public String getName() {
        return ((DefaultAudioDevice) this.deviceManager.activeDevice).name;
    }

    @Override
    public void onModeChanged(int mode) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.presenter;
        // Mode changes from other devices are dropped.
        if (mainScreenPresenter.isMv7Microphone()) {
            mainScreenPresenter.applyDeviceMode(mode);
        }
    }

    @Override
    public void onLevel(float level) {
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.presenter;
        mainScreenPresenter.view.setVuMeterPeak(level);
        if (mainScreenPresenter.recorder.isRecording()) {
            // Elapsed time is the milliseconds since recordStart divided by 1000, so 2500 ms after
            // the start gives 2.5 on the waveform axis.
            mainScreenPresenter.view.updateWaveform(level, (System.currentTimeMillis() - mainScreenPresenter.recordStart) / 1000.0f);
        }
    }

    /**
     * Only the gesture helper is stopped; the registrations made in onDeviceChanged stay in place.
     */
    public void releaseResources() {
        this.gestureHelper.stop();
    }
}
