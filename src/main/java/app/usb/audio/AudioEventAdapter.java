/*
 * Base engine-event handler whose methods all do nothing, so a subclass overrides only the events
 * it needs; UsbAudioDevice.AudioEventHandler extends it.
 */
package app.usb.audio;

import app.audio.dsp.AudioDeviceController;
import app.audio.dsp.DeviceFlags;

public abstract class AudioEventAdapter implements DeviceFlags {

    public void onMeteringChanged(AudioDeviceController.Switch value) {
        // do nothing
    }

    public void onLockChanged(AudioDeviceController.Switch active) {
        // do nothing
    }

    public void onLimiterChanged(AudioDeviceController.Switch value) {
        // do nothing
    }

    public void onAlcChanged(AudioDeviceController.AlcMode mode) {
        // do nothing
    }

    public void onGainChanged(float value) {
        // do nothing
    }

    public void onSettingChanged(AudioDeviceController.Parameter parameter) {
        // do nothing
    }
}
