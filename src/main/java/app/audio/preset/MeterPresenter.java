/*
 * Feeds device changes and audio levels into the mic setup screen. The constructor registers this
 * object with the manager's observers and the active device's listeners, and hands it to a
 * GestureHelper. A device change refreshes name and mode, then either attaches the controller and
 * shows the controls or resets the recorder thread and shows the unsupported state. Levels go
 * straight to the meter; the other callbacks do nothing.
 */
package app.audio.preset;

import app.audio.level.FrameLevelListener;
import app.audio.level.GestureHelper;
import app.audio.level.MediaRecorderController;
import app.mic.control.MicHandle;
import app.mic.control.MicSession;
import app.mic.control.MicSetupPresenter;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

public class MeterPresenter
implements MicHandle, MicSession, FrameLevelListener.Listener,
        AudioDevice.AudioDeviceCallback, AudioDeviceManager.DeviceObserver {
    public AudioDeviceManager audioDeviceMgr;
    public GestureHelper meterPoller;
    public HandleListener view;

    public MeterPresenter(AudioDeviceManager audioDeviceMgr) {
        this.audioDeviceMgr = audioDeviceMgr;
        this.audioDeviceMgr.observers.add(this);

        // The active device must exist and be a DefaultAudioDevice here; devices that become
        // active later are not added to listeners by this class.
        DefaultAudioDevice device = (DefaultAudioDevice) this.audioDeviceMgr.activeDevice;
        device.listeners.add(this);
        meterPoller = new GestureHelper(this);
    }

    /**
     * On a supported device, it attaches before any engine access and then shows the controls.
     */
    @Override
    public void onDeviceChanged(AudioDevice audioDevice) {
        MicSetupPresenter presenter = (MicSetupPresenter) view;
        // The name comes from the manager's active device, not from the audioDevice argument.
        presenter.view.setDeviceName(((DefaultAudioDevice) presenter.deviceManager.activeDevice).name);
        presenter.initMode();
        if (((DeviceSettingsPresenter) presenter.device).isSupported()) {
            ((DeviceSettingsPresenter) presenter.device).attach();
            presenter.view.showDeviceControls();
        } else {
            ((MediaRecorderController) presenter.levelProvider.source).releaseThread();
            if (presenter.swapEnabled) {
                ((MediaRecorderController) presenter.levelProvider.source).restartThread();
            }
            presenter.view.beginRefresh();
            presenter.view.showUnsupportedDevice();
        }
    }


    @Override
    public void onStarted() {}

    @Override
    public void onGainChanged(float gain) {
        // noop
    }

    @Override
    public void onModeChanged(int mode) {
        // noop
    }

    @Override
    public void onActiveChanged(boolean shouldEnable) {
        // noop
    }

    @Override
    public void onMonitorMixChanged(int monitorMix) {
        // noop
    }

    @Override
    public void onNameChanged(String name) {
        // noop
    }

    @Override
    public void onProductChanged(String model) {
        // noop
    }

    @Override
    public void onFirmwareChanged(String version) {
        // noop
    }

    @Override
    public void onSampleRateChanged(String version) {
        // noop
    }

    @Override
    public void onLevel(float level) {
        ((MicSetupPresenter) view).view.setMeterValue(level);
    }
}
