package app.media.share;

import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.media.contract.PlayerStateContract;

/**
 * Passes position updates from the active audio device on to a progress listener.
 */
public class PlayerStateListener implements PlayerStateContract, AudioDevice.Callback, AudioDeviceManager.DeviceObserver {

    public AudioDeviceManager source;
    public ProgressListener listener;

    public PlayerStateListener(AudioDeviceManager source) {
        this.source = source;
        // Registers with both the manager and its current device. The active device must be a
        // DefaultAudioDevice.
        this.source.observers.add(this);
        ((DefaultAudioDevice) source.activeDevice).listeners.add(this);

    }

    /**
     * After a device switch it registers on the new active device, so progress keeps arriving.
     */
    @Override
    public void onDeviceChanged(AudioDevice device) {
        ((DefaultAudioDevice) source.activeDevice).listeners.add(this);
    }

    @Override
    public void onStorageChanged(String storage) {

    }

    @Override
    public void onFirmwareChanged(String firmware) {

    }

    @Override
    public void onModelChanged(String model) {

    }

    @Override
    public void onLevelChanged(int level) {

    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onNameChanged(String name) {

    }

    @Override
    public void onGainChanged(float value) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onProgress(int p) {
        // listener must be set before the first update. PausedState.onResume sets it.
        listener.onProgress(p);
    }
}
