/*
 * Neutral AudioDevice implementation: every getter returns zero, false, empty text or null and
 * every command does nothing, except getChannelCount, which reports one channel.
 * BuiltinMicrophone, ExternalMicrophone and NoMicrophone only set name and vendorId on top of it,
 * while UsbAudioDevice overrides the members backed by real hardware and iterates the listeners
 * set from its event handler.
 */
package app.usb.audio;

import android.hardware.usb.UsbDevice;

import app.audio.dsp.AudioDeviceController;

import java.util.HashSet;

public class DefaultAudioDevice implements AudioDevice {
    /**
     * AudioDeviceCallback observers of device events; as a HashSet it holds each callback once and
     * gives no iteration order.
     */
    public HashSet<AudioDeviceCallback> listeners = new HashSet<>();
    /**
     * Display name; the microphone entries set it from resources, UsbAudioDevice from the USB
     * product name.
     */
    public String name;
    /**
     * Zero for the microphone entries; UsbAudioDevice copies the USB vendor id here during a scan,
     * and its unregister() zeros it.
     */
    public int vendorId;
    public int productId;
    public String manufacturer;

    @Override
    public UsbDevice getDevice() {
        return null;
    }

    @Override
    public String getSm7EqName() {
        return "";
    }

    @Override
    public boolean isKnownVendorDevice() {
        // false here, so SelectedDeviceTracker never records the name of a device using this
        // default.
        return false;
    }

    @Override
    public boolean isSupported() {
        // Unsupported by default; UsbAudioDevice overrides this to true.
        return false;
    }

    @Override
    public float getMaxGain() {
        return 0;
    }

    @Override
    public float getGain() {
        return 0;
    }

    /**
     * Some text getters return null rather than "": firmware version, serial number, interface id
     * and package version. Callers must handle both cases.
     */
    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public int getMonitorMix() {
        return 0;
    }

    @Override
    public String getAlcName() {
        return "";
    }

    @Override
    public String getHpfName() {
        return "";
    }

    @Override
    public String getCompressorName() {
        return "";
    }

    @Override
    public boolean isLimiterOn() {
        return false;
    }

    @Override
    public String getModeName() {
        return "";
    }

    @Override
    public boolean isStereoSwapOn() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public int getChannelCount() {
        // Mono is assumed unless a subclass learns otherwise from the hardware.
        return 1;
    }

    @Override
    public float getMaxVolume() {
        return 0;
    }

    @Override
    public void unregister() {
    }

    @Override
    public boolean hasUsbPermission() {
        return false;
    }

    @Override
    public void requestPermission() {
    }

    @Override
    public AudioDeviceController getEngine() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public float getVolume() {
        return 0;
    }

    @Override
    public String getInterfaceId() {
        return null;
    }

    @Override
    public String getPackageVersion() {
        return null;
    }

    @Override
    public boolean isDeesserOn() {
        return false;
    }

    @Override
    public boolean hasVolumeControl() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public float getMinGain() {
        return 0;
    }

    @Override
    public float getMinVolume() {
        return 0;
    }

    @Override
    public void setListener(AudioDeviceListener audioDeviceListener) {
    }

    @Override
    public void clearListener() {
    }

    @Override
    public void setGain(float gain) {
    }

    @Override
    public void setMonitorMix(int monitor) {
    }

    @Override
    public void restart() {
    }

    @Override
    public boolean isBassTamerOn() {
        return false;
    }
}
