/*
 * Extends start so the recorder is also routed to the chosen audioDevice after its source is set.
 */
package app.audio.level;

public class PreferredDeviceRecorder extends MediaRecorderController {
    @Override
    public void start() {
        super.start();
        this.mediaRecorder.setPreferredDevice(this.audioDevice);
    }
}
