package app.audio.dsp;

import android.hardware.usb.UsbDevice;
import android.os.Build;

public class PowerAwareDevice extends DspParamCodec {
    @Override
    public CommandProtocol.Command initDspVersion() {
        UsbDevice device = this.usbDevice;
        int sdkVersion = Build.VERSION.SDK_INT;
        // With no configurations, dspVersion stays unset and onDspVersionReady is never called.
        if (device.getConfigurationCount() > 0) {
            // The DSP version follows the power drawn by the first configuration
            this.dspVersion = device.getConfiguration(0).getMaxPower() / 100 == 1 ? "1.0.5.0" : "1.0.3.0";
            onDspVersionReady();
        }
        return null;
    }

    @Override
    public CommandProtocol.Command initFirmwareVersion() {
        this.firmwareVersion = "1.0.0.1";
        onFirmwareVersionReady();
        return null;
    }

    @Override
    public String getModeName(int mode) {
        // Modes 2 and 3 have fixed names, and other modes use the inherited naming.
        if (mode == 3) {
            return "Flat";
        }
        if (mode == 2) {
            return "Acoustic";
        }
        return super.getModeName(mode);
    }
}
