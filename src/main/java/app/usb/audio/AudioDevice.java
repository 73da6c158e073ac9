package app.usb.audio;

import android.hardware.usb.UsbDevice;

import app.audio.dsp.AudioDeviceController;

/**
 * Common interface for an audio input, whether a USB device or a placeholder. getDevice and
 * getEngine return null for devices without a USB connection.
 */
public interface AudioDevice {

    float getVolume();

    UsbDevice getDevice();

    AudioDeviceController getEngine();

    String getSerialNumber();

    void setListener(AudioDeviceListener listener);

    void clearListener();

    String getProductName();

    void close();

    void unregister();

    void restart();

    float getLevel();

    String getMode();

    String getSampleRateText();

    String getFormatName();

    String getFrameRateName();

    String getPackageVersion();

    String getFirmwareVersion();

    String getStoragePath();

    float getLimiterLevel();

    float getLevelDb();

    boolean hasUsbPermission();

    void requestPermission();

    boolean isCompressorOn();

    boolean isEnabled();

    boolean isLimiterOn();

    boolean isLocked();

    boolean hasVolumeControl();

    void setGain(float gain);

    float getGain();

    void setMonitorMix(int monitor);

    float getMonitorLevel();

    boolean isSupported();

    boolean isKnownVendorDevice();

    boolean isRecordingActive();

    int getSelectedIndex();

    int getChannelCount();

    interface AudioDeviceListener {

    }

    /**
     * Events pushed to registered callbacks. onActiveChanged receives true only when the switch is
     * ON.
     */
    interface AudioDeviceCallback {
        void onNameChanged(String info);

        void onStarted();

        void onLevelChanged(float level);

        void onModeChanged(int mode);

        void onFirmwareChanged(String version);

        void onSampleRateChanged(String rate);

        void onIndexChanged(int index);

        void onActiveChanged(boolean active);

        void onProductChanged(String product);
    }
}
