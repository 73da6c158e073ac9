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

/**
 * Forwards level readings to the mic setup screen and switches the screen between supported and
 * unsupported devices.
 */
public class MeterPresenter
implements MicHandle, MicSession, FrameLevelListener.Listener,
        AudioDevice.Callback, AudioDeviceManager.DeviceObserver {
    public AudioDeviceManager audioDeviceMgr;
    public GestureHelper meterPoller;
    public HandleListener view;

    public MeterPresenter(AudioDeviceManager audioDeviceMgr) {
        this.audioDeviceMgr = audioDeviceMgr;
        this.audioDeviceMgr.observers.add(this);

        // The active device must exist and be a DefaultAudioDevice at construction time, or this
        // cast fails.
        DefaultAudioDevice device = (DefaultAudioDevice) this.audioDeviceMgr.activeDevice;
        device.listeners.add(this);
        meterPoller = new GestureHelper(this);
    }

    /**
     * On a supported device, it attaches before any engine access. Controls are enabled and
     * pending settings applied only once the device is initialized.
     */
    @Override
    public void onDeviceChanged(AudioDevice audioDevice) {
        MicSetupPresenter presenter = (MicSetupPresenter) view;
        presenter.setupView.setDeviceName(((DefaultAudioDevice) presenter.audioDeviceMgr.activeDevice).name);
        presenter.updateDeviceInfo();
        if (((DeviceSettingsPresenter) presenter.devicePresenter).isSupported()) {
            ((DeviceSettingsPresenter) presenter.devicePresenter).attach();
            if (presenter.audioDeviceMgr.activeDevice.isInitialized()) {
                presenter.setupView.enableControls();
                if (presenter.audioDeviceMgr.activeDevice.getPendingSettings() != null) {
                    presenter.applyPendingSettings();
                }
            }
        } else {
            ((MediaRecorderController) presenter.recorder.controller).reset();
            if (presenter.isRecording) {
                ((MediaRecorderController) presenter.recorder.controller).start();
            }
            presenter.setupView.disableControls();
            presenter.setupView.hideAdvancedSettings();
        }
    }


    /**
     * The remaining device callbacks are intentionally ignored.
     */
    @Override
    public void onReset() {}

    @Override
    public void onGainChanged(float gain) {
        // noop
    }

    @Override
    public void onModeChanged(int mode) {
        // noop
    }

    @Override
    public void onEnabledChanged(boolean shouldEnable) {
        // noop
    }

    @Override
    public void onChannelChanged(int channel) {
        // noop
    }

    @Override
    public void onDeviceName(String name) {
        // noop
    }

    @Override
    public void onModelChanged(String model) {
        // noop
    }

    @Override
    public void onFirmwareChanged(String version) {
        // noop
    }

    @Override
    public void onDspChanged(String version) {
        // noop
    }

    @Override
    public void onLevel(float level) {
        ((MicSetupPresenter) view).setupView.setMeterValue(level);
    }
}
