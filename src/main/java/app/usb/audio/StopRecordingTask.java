/*
 * Delayed task that unmutes its UsbAudioDevice's engine, reading the engine only when it runs
 * because close() may have cleared it by then.
 */
package app.usb.audio;

import app.audio.dsp.AudioDeviceController;

public class StopRecordingTask implements Runnable {

    public final UsbAudioDevice owner;

    @Override
    public void run() {
        AudioDeviceController audioEngine = owner.audioEngine;
        if (audioEngine != null) {
            audioEngine.setMute(false);
        }
    }

    public StopRecordingTask(UsbAudioDevice owner) {
        this.owner = owner;
    }
}
