package app.audio.level;

import b.t.v;

public class AudioLevelProvider {

    public static final AudioLevelProvider INSTANCE = new AudioLevelProvider();

    public AudioLevelSource source;

    public AudioLevelProvider() {
        // Picks PreferredDeviceRecorder when v.g() is true, otherwise the base controller.
        this.source = v.g() ? new PreferredDeviceRecorder() : new MediaRecorderController();
    }
}
