package app.audio.dsp;

/**
 * Receives the events of a DSP backend. CommandProtocol posts every call on the main thread.
 */
public interface DeviceFlags {

    /**
     * The session has been set up: versions and settings have been read.
     */
    void onDeviceReady();

    /**
     * The lock was reported on or off.
     */
    void onLockChanged(AudioDeviceController.Switch value);

    void onHpfChanged(AudioDeviceController.HpfMode mode);

    /**
     * The meter mode was reported on or off.
     */
    void onMeteringChanged(AudioDeviceController.Switch value);

    void onLimiterChanged(AudioDeviceController.Switch value);

    void onAlcChanged(AudioDeviceController.AlcMode mode);

    void onGainChanged(float value);

    /**
     * Any other setting was reported; its value is read back from the backend.
     */
    void onSettingChanged(AudioDeviceController.Parameter parameter);
}
