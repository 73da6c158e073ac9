/*
 * A device controller that picks a device-specific delegate when a USB device is opened and
 * forwards every other call to that delegate. Each delegate it creates wraps the same
 * defaultParams controller, so settings held there outlive a change of delegate. Until open runs,
 * and again after reset, calls go to a WrappedParamsDelegate that passes them straight to
 * defaultParams.
 */
package app.usb.params;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import app.audio.dsp.AudioDeviceController;
import app.audio.dsp.DeviceFlags;

import java.io.IOException;

public class AdvancedParamsDelegate extends AudioDeviceController {

    /**
     * Shared by every delegate that open or reset builds.
     */
    public final AudioDeviceController defaultParams = new AudioDeviceController();
    /**
     * Never null: it is set at construction and replaced only in open and reset.
     */
    public AudioDeviceController activeParams = new WrappedParamsDelegate(defaultParams);

    @Override
    public void open(UsbDevice device, UsbDeviceConnection connection)
        throws IOException {

        Log.d("AdvancedParamsDelegate", "AdvancedParamsDelegate: vendor=" +
            device.getVendorId() + ", prod=" + device.getProductId());

        // pick the delegate by USB vendor and product id
        if (device.getVendorId() == 0x14ED && device.getProductId() == 0x1011) {
            // Example: vendor 0x14ED with product 0x1011 lands here, so a later setMute briefly
            // releases a locked device.
            activeParams = new DspMuteDelegate(defaultParams);
        } else if (device.getVendorId() == 0x14ED && device.getProductId() == 0x1012) {
            // Product 0x1012 of the same vendor gets the same mute-with-lock handling.
            activeParams = new DspMuteDelegate(defaultParams);
        } else if (device.getVendorId() == 0x14ED && (
            device.getProductId() == 0x1011 || device.getProductId() == 0x1000 ||
                device.getProductId() == 0x1002 || device.getProductId() == 0x1003)) {
            // Reached for vendor 0x14ED with product 0x1000, 0x1002 or 0x1003; this delegate
            // forwards every call unchanged.
            activeParams = new PlainParamsDelegate(defaultParams);
        } else {
            // Any other combination, for example vendor 0x14ED with product 0x1001, gets the plain
            // forwarding wrapper.
            activeParams = new WrappedParamsDelegate(defaultParams);
        }
        // The delegate is replaced before the device is opened, so an IOException from open
        // reaches the caller with activeParams already switched.
        activeParams.open(device, connection);
    }

    @Override
    public Switch getStereoSwapMode() { return activeParams.getStereoSwapMode(); }

    @Override
    public StereoWidth getStereoWidthMode() { return activeParams.getStereoWidthMode(); }

    @Override
    public int getVendorId() { return activeParams.getVendorId(); }

    @Override
    public float getVolume() { return activeParams.getVolume(); }

    @Override
    public GainStep getEqBand(int n) { return activeParams.getEqBand(n); }

    @Override
    public void reset() {
        // The current delegate resets the shared defaultParams first, and only then is the
        // device-specific delegate dropped.
        activeParams.reset();
        // From here on, setMute gets no lock handling until open is called again.
        activeParams = new WrappedParamsDelegate(defaultParams);
    }

    @Override
    public void setGain(float gain) { activeParams.setGain(gain); }

    @Override
    public void setEqBand(int band, GainStep gain) { activeParams.setEqBand(band, gain); }

    @Override
    public void setBoost(BoostLevel level) { activeParams.setBoost(level); }

    @Override
    public void setCompressor(CompressorMode onOff) { activeParams.setCompressor(onOff); }

    @Override
    public void setHpf(HpfMode level) { activeParams.setHpf(level); }

    @Override
    public void setCompressorEnabled(Switch aSwitch) {
        activeParams.setCompressorEnabled(aSwitch);
    }

    @Override
    public void setStereoMode(StereoMode mode) { activeParams.setStereoMode(mode); }

    @Override
    public void setStereoWidth(StereoWidth width) { activeParams.setStereoWidth(width); }

    @Override
    public void addListener(DeviceFlags listener) { activeParams.addListener(listener); }

    @Override
    public void setMute(boolean dspMute) {
        Log.d("AdvancedParamsDelegate", "setDspMute=" + dspMute);
        // The path the mute takes depends on the delegate that open picked; a DspMuteDelegate may
        // toggle the lock around it.
        activeParams.setMute(dspMute);
    }

    @Override
    public boolean isEnabled(Parameter param) { return activeParams.isEnabled(param); }

    @Override
    public String getModeName(int mode) { return activeParams.getModeName(mode); }

    @Override
    public void setVolume(float gain) { activeParams.setVolume(gain); }

    @Override
    public void setMode(int index) { activeParams.setMode(index); }

    @Override
    public void setLimiter(Switch aSwitch) { activeParams.setLimiter(aSwitch); }

    @Override
    public void setMonitorMix(int mix) { activeParams.setMonitorMix(mix); }

    @Override
    public void setLock(Switch aSwitch) { activeParams.setLock(aSwitch); }

    @Override
    public BoostLevel getBoost() { return activeParams.getBoost(); }

    @Override
    public CompressorMode getCompressor() { return activeParams.getCompressor(); }

    @Override
    public void setStereoSwap(Switch aSwitch) { activeParams.setStereoSwap(aSwitch); }

    @Override
    public String getFirmwareVersion() { return activeParams.getFirmwareVersion(); }

    @Override
    public String getSerialNumber() { return activeParams.getSerialNumber(); }

    @Override
    public float getGain() { return activeParams.getGain(); }

    @Override
    public HpfMode getHpf() { return activeParams.getHpf(); }

    @Override
    public Switch getLimiterMode() { return activeParams.getLimiterMode(); }

    @Override
    public Switch getLockMode() { return activeParams.getLockMode(); }

    @Override
    public float getMaxGain() { return activeParams.getMaxGain(); }

    @Override
    public float getMaxVolume() { return activeParams.getMaxVolume(); }

    @Override
    public float getMinGain() { return activeParams.getMinGain(); }

    @Override
    public float getMinVolume() { return activeParams.getMinVolume(); }

    @Override
    public int getMode() { return activeParams.getMode(); }

    @Override
    public int getMonitorMix() { return activeParams.getMonitorMix(); }

    @Override
    public String getInterfaceId() { return activeParams.getInterfaceId(); }

    /**
     * Like every getter here, it reports what the current delegate returns, which ends up being
     * read from defaultParams.
     */
    @Override
    public int getProductId() { return activeParams.getProductId();
    }

    @Override
    public String getPackageVersion() { return activeParams.getPackageVersion(); }

    @Override
    public StereoMode getStereoMode() { return activeParams.getStereoMode(); }
}
