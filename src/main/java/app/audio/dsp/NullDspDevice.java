/*
 * Stands in as a device backend when no DSP device is in use. Every setter, open, close and the
 * listener methods ignore their arguments and keep no state. Every getter returns a fixed neutral
 * value: an empty string, zero, or an OFF-style enum constant. Because isEnabled reports false for
 * every parameter, callers that check it first treat each feature as unsupported.
 */
package app.audio.dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import app.audio.dsp.AudioDeviceController.AlcMode;
import app.audio.dsp.AudioDeviceController.BoostLevel;
import app.audio.dsp.AudioDeviceController.DeviceBackend;
import app.audio.dsp.AudioDeviceController.EqPreset;
import app.audio.dsp.AudioDeviceController.GainStep;
import app.audio.dsp.AudioDeviceController.HpfMode;
import app.audio.dsp.AudioDeviceController.Parameter;
import app.audio.dsp.AudioDeviceController.StereoMode;
import app.audio.dsp.AudioDeviceController.StereoWidth;
import app.audio.dsp.AudioDeviceController.Switch;

public final class NullDspDevice implements DeviceBackend
{
    @Override
    public void open(UsbDevice device, UsbDeviceConnection connection)
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public boolean isEnabled(Parameter p)
    {
        // Always false, whatever parameter is passed, so no control is offered while this backend
        // is active.
        return false;
    }

    @Override
    public String getInterfaceId()
    {
        return "";
    }

    @Override
    public void removeListener(DeviceFlags listener)
    {
    }

    @Override
    public String getSerialNumber()
    {
        return "";
    }

    @Override
    public String getDspVersion()
    {
        return "";
    }

    @Override
    public void setMute(boolean mute)
    {
    }

    @Override
    public void setGain(float dB)
    {
    }

    @Override
    public void addListener(DeviceFlags listener)
    {
    }

    @Override
    public String getFirmwareVersion()
    {
        return "";
    }

    @Override
    public String getPackageVersion()
    {
        return "";
    }

    @Override
    public void setMode(int mode)
    {
    }

    @Override
    public float getVolume()
    {
        return 0;
    }

    @Override
    public void setVolume(float dB)
    {
    }

    @Override
    public int getMode()
    {
        return 0;
    }

    @Override
    public void setLimiter(Switch newValue)
    {
    }

    @Override
    public Switch getLimiterMode()
    {
        return Switch.OFF;
    }

    @Override
    public float getMinVolume()
    {
        // Both getMinVolume and getMaxVolume return 0, so the reported volume range is empty.
        return 0;
    }

    @Override
    public AlcMode getAlcMode()
    {
        return AlcMode.ALC_OFF;
    }

    @Override
    public void setLock(Switch newValue)
    {
    }

    @Override
    public Switch getLockMode()
    {
        return Switch.OFF;
    }

    @Override
    public void setMonitorMix(int value)
    {
    }

    @Override
    public void setDimming(Switch newValue)
    {
    }

    @Override
    public Switch getDimmingMode()
    {
        return Switch.OFF;
    }

    @Override
    public void setMetering(Switch newValue)
    {
    }

    @Override
    public Switch getMeteringMode()
    {
        return Switch.OFF;
    }

    @Override
    public float getMaxGain()
    {
        // Paired with getMinGain, which also returns 0, so the gain range collapses to a single
        // point.
        return 0;
    }

    @Override
    public float getMaxVolume()
    {
        return 0;
    }

    @Override
    public void setHpf(HpfMode mode)
    {
    }

    @Override
    public HpfMode getHpfMode()
    {
        return HpfMode.HPF_OFF;
    }

    @Override
    public void setEqBand(int band, GainStep value)
    {
    }

    @Override
    public String getModeName(int mode)
    {
        // Returns "N/A" rather than an empty string, for any mode number, including out-of-range
        // ones.
        return "N/A";
    }

    @Override
    public GainStep getEqBand(int band)
    {
        // The same value is returned for any band index, including out-of-range ones.
        return GainStep.OFF;
    }

    @Override
    public void setSm7Eq(EqPreset preset)
    {
    }

    @Override
    public EqPreset getSm7EqMode()
    {
        return EqPreset.EQ_OFF;
    }

    @Override
    public void setDeesser(Switch mode)
    {
    }

    @Override
    public Switch getDeesserMode()
    {
        return Switch.OFF;
    }

    @Override
    public void setBoost(BoostLevel mode)
    {
    }

    @Override
    public BoostLevel getBoostLevel()
    {
        return BoostLevel.BOOST_0DB;
    }

    @Override
    public void setStereoMode(StereoMode mode)
    {
    }

    @Override
    public StereoMode getStereoMode()
    {
        return StereoMode.MONO;
    }

    @Override
    public void setStereoWidth(StereoWidth mode)
    {
    }

    @Override
    public StereoWidth getStereoWidthMode()
    {
        return StereoWidth.WIDTH_0_DEG;
    }

    @Override
    public void setStereoSwap(Switch mode)
    {
    }

    @Override
    public Switch getStereoSwapMode()
    {
        return Switch.OFF;
    }

    @Override
    public int getProductId()
    {
        // No device is open, so there is no vendor or product id to report.
        return 0;
    }

    @Override
    public int getMonitorMix()
    {
        // Returns 0 as the monitor mix, in the same 0 to 100 scale that setMonitorMix takes,
        // regardless of earlier setMonitorMix calls.
        return 0;
    }

    @Override
    public int getVendorId()
    {
        return 0;
    }

    @Override
    public void setCompressor(AudioDeviceController.CompressorMode level)
    {
    }

    @Override
    public void setCompressorEnabled(Switch value)
    {
    }

    @Override
    public AudioDeviceController.CompressorMode getCompressorMode()
    {
        return AudioDeviceController.CompressorMode.OFF;
    }

    @Override
    public float getGain()
    {
        return 0;
    }

    @Override
    public float getMinGain()
    {
        return 0;
    }

    @Override
    public AudioDeviceController.Switch getBassTamerMode()
    {
// Like the other switch getters, this always reports OFF because no device state is read.
return AudioDeviceController.Switch.OFF;
    }
}
