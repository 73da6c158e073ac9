/*
 * Forwards every call it overrides, unchanged, to the controller given at construction. Subclasses
 * override only the calls they need to change and use super for the forwarded behaviour, as
 * DspMuteDelegate does for setMute. AdvancedParamsDelegate places one of these over its
 * defaultParams, so every overridden call ends up on that single shared controller.
 */
package app.usb.params;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.audio.dsp.AudioDeviceController;
import app.audio.dsp.DeviceFlags;

import java.io.IOException;

public class WrappedParamsDelegate extends AudioDeviceController {

    /**
     * Final, so a delegate stays bound to one controller; switching targets means building a new
     * delegate.
     */
    public final AudioDeviceController wrapped;

    /**
     * The controller is stored as given, and a null controller makes every later forwarded call
     * throw NullPointerException.
     */
    public WrappedParamsDelegate(AudioDeviceController wrapped) { this.wrapped = wrapped; }

    @Override
    public Switch getStereoSwapMode() {
        return wrapped.getStereoSwapMode();
    }

    @Override
    public StereoWidth getStereoWidthMode() {
        return wrapped.getStereoWidthMode();
    }

    @Override
    public int getVendorId() {
        return wrapped.getVendorId();
    }

    @Override
    public float getVolume() {
        return wrapped.getVolume();
    }

    /**
     * The band index is passed through as is, so its valid range is whatever the wrapped
     * controller accepts.
     */
    @Override
    public GainStep getEqBand(int n) {
        return wrapped.getEqBand(n);
    }

    /**
     * Resets the wrapped controller; this delegate keeps no state of its own to clear.
     */
    @Override
    public void reset() { wrapped.reset(); }

    @Override
    public void setGain(float gain) {
        wrapped.setGain(gain);
    }

    @Override
    public void setEqBand(int band, GainStep gain) {
        wrapped.setEqBand(band, gain);
    }

    /**
     * The wrapped controller receives the device and connection, and any IOException it throws
     * passes through unchanged.
     */
    @Override
    public void open(UsbDevice device, UsbDeviceConnection connection)
        throws IOException { wrapped.open(device, connection);
    }

    @Override
    public void setBoost(BoostLevel level) { wrapped.setBoost(level); }

    @Override
    public void setCompressor(CompressorMode onOff) { wrapped.setCompressor(onOff);  }

    @Override
    public void setHpf(HpfMode level) {
        wrapped.setHpf(level);
    }

    @Override
    public void setCompressorEnabled(Switch aSwitch) {
        wrapped.setCompressorEnabled(aSwitch);
    }

    @Override
    public void setStereoMode(StereoMode mode) {
        wrapped.setStereoMode(mode);
    }

    @Override
    public void setStereoWidth(StereoWidth width) {
        wrapped.setStereoWidth(width);
    }

    @Override
    public void addListener(DeviceFlags listener) {
        wrapped.addListener(listener);
    }

    /**
     * DspMuteDelegate overrides this method, and its super call lands here after it has switched
     * the lock off.
     */
    @Override
    public void setMute(boolean dspMute) {
        wrapped.setMute(dspMute);
    }

    @Override
    public boolean isEnabled(Parameter param) {
        return wrapped.isEnabled(param);
    }

    @Override
    public String getModeName(int mode) {
        return wrapped.getModeName(mode);
    }

    @Override
    public void setVolume(float gain) { wrapped.setVolume(gain); }

    @Override
    public void setMode(int index) { wrapped.setMode(index); }

    @Override
    public void setLimiter(Switch aSwitch) { wrapped.setLimiter(aSwitch); }

    @Override
    public void setMonitorMix(int mix) { wrapped.setMonitorMix(mix); }

    /**
     * DspMuteDelegate calls setLock on wrapped directly, not through this method.
     */
    @Override
    public void setLock(Switch aSwitch) {
        wrapped.setLock(aSwitch);
    }

    @Override
    public BoostLevel getBoost() {
        return wrapped.getBoost();
    }

    @Override
    public CompressorMode getCompressor() { return wrapped.getCompressor(); }

    @Override
    public void setStereoSwap(Switch aSwitch) {
        wrapped.setStereoSwap(aSwitch);
    }

    @Override
    public String getFirmwareVersion() {
        return wrapped.getFirmwareVersion();
    }

    @Override
    public String getSerialNumber() {
        return wrapped.getSerialNumber();
    }

    @Override
    public float getGain() {
        return wrapped.getGain();
    }

    @Override
    public HpfMode getHpf() {
        return wrapped.getHpf();
    }

    @Override
    public Switch getLimiterMode() {
        return wrapped.getLimiterMode();
    }

    /**
     * DspMuteDelegate reads this to decide whether the lock has to be lifted before a mute.
     */
    @Override
    public Switch getLockMode() { return wrapped.getLockMode(); }

    @Override
    public float getMaxGain() {
        return wrapped.getMaxGain();
    }

    @Override
    public float getMaxVolume() {
        return wrapped.getMaxVolume();
    }

    @Override
    public float getMinGain() {
        return wrapped.getMinGain();
    }

    @Override
    public float getMinVolume() {
        return wrapped.getMinVolume();
    }

    @Override
    public int getMode() {
        return wrapped.getMode();
    }

    @Override
    public int getMonitorMix() {
        return wrapped.getMonitorMix();
    }

    @Override
    public String getInterfaceId() { return wrapped.getInterfaceId(); }

    /**
     * Both the vendor and product ids are whatever the wrapped controller reports.
     */
    @Override
    public int getProductId() { return wrapped.getProductId();
    }

    @Override
    public String getPackageVersion() { return wrapped.getPackageVersion(); }

    /**
     * The delegate caches nothing, so each getter call reflects the wrapped controller's current
     * state.
     */
    @Override
    public StereoMode getStereoMode() { return wrapped.getStereoMode();
    }
}
