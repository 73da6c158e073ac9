package dsp.host;

/**
 * The USB device a DSP update attaches to, as handed to DspUpdater.attachDevice.
 */
public interface UsbEvent {
}
