/*
 * Abstraction over an audio input source: gain and volume ranges, the names and on/off states of
 * its processing settings, USB permission, lifecycle calls (close, unregister, restart) and one
 * settings listener. AudioDeviceCallback lists the events an implementation passes on to many
 * observers.
 */
package app.usb.audio;

import android.hardware.usb.UsbDevice;

import app.audio.dsp.AudioDeviceController;

public interface AudioDevice {

    float getMaxGain();

    UsbDevice getDevice();

    AudioDeviceController getEngine();

    String getSerialNumber();

    void setListener(AudioDeviceListener listener);

    void clearListener();

    String getInterfaceId();

    void close();

    void unregister();

    void restart();

    float getMaxVolume();

    String getHpfName();

    String getAlcName();

    String getSm7EqName();

    String getCompressorName();

    String getPackageVersion();

    String getFirmwareVersion();

    String getModeName();

    float getGain();

    float getMinVolume();

    boolean hasUsbPermission();

    void requestPermission();

    boolean isLimiterOn();

    boolean isDeesserOn();

    boolean isStereoSwapOn();

    boolean isLocked();

    boolean hasVolumeControl();

    void setGain(float gain);

    float getMinGain();

    void setMonitorMix(int monitor);

    float getVolume();

    boolean isSupported();

    boolean isKnownVendorDevice();

    boolean isBassTamerOn();

    int getMonitorMix();

    /**
     * UsbAudioDevice reports 2 for stereo input and 1 otherwise; DefaultAudioDevice always reports
     * 1.
     */
    int getChannelCount();

    /**
     * Empty marker type; UsbAudioDevice casts the listener it holds to DeviceSettingsPresenter, so
     * that is what must be passed to setListener there.
     */
    interface AudioDeviceListener {

    }

    interface AudioDeviceCallback {
        void onNameChanged(String info);

        void onStarted();

        void onGainChanged(float gain);

        void onModeChanged(int mode);

        void onFirmwareChanged(String version);

        void onSampleRateChanged(String rate);

        void onMonitorMixChanged(int monitorMix);

        void onActiveChanged(boolean active);

        void onProductChanged(String product);
    }
}
