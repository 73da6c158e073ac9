/*
 * Relays monitor mix values from the active audio device to whatever ProgressListener is stored in
 * listener. It registers as a device observer and as a callback on the active device when built,
 * and does so again on each device change so that the new device also reports to it. Every other
 * device callback is ignored.
 */
package app.media.share;

import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.media.contract.PlayerStateContract;

/**
 * Passes monitor mix updates from the active audio device on to a monitor mix listener.
 */
public class PlayerStateListener implements PlayerStateContract, AudioDevice.AudioDeviceCallback, AudioDeviceManager.DeviceObserver {

    public AudioDeviceManager source;
    public ProgressListener listener;

    /**
     * Both registrations need activeDevice to be a DefaultAudioDevice, or the cast throws.
     */
    public PlayerStateListener(AudioDeviceManager source) {
        this.source = source;
        this.source.observers.add(this);
        ((DefaultAudioDevice) source.activeDevice).listeners.add(this);

    }

    /**
     * Adds itself to the listeners of the device now active. The earlier device's list is left as
     * it was.
     */
    @Override
    public void onDeviceChanged(AudioDevice device) {
        ((DefaultAudioDevice) source.activeDevice).listeners.add(this);
    }

    @Override
    public void onSampleRateChanged(String rate) {

    }

    @Override
    public void onFirmwareChanged(String firmware) {

    }

    @Override
    public void onProductChanged(String model) {

    }

    @Override
    public void onModeChanged(int mode) {

    }

    @Override
    public void onActiveChanged(boolean enabled) {

    }

    @Override
    public void onNameChanged(String name) {

    }

    @Override
    public void onGainChanged(float value) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onMonitorMixChanged(int monitorMix) {
        // listener must be set before the first report. PausedState.onResume in
        // VideoPlayerPresenter sets it to that state.
        listener.onMonitorMixChanged(monitorMix);
    }
}
