package app.audio.level;

import b.t.AppHelpers;

public class AudioLevelProvider {

    public static final AudioLevelProvider INSTANCE = new AudioLevelProvider();

    public AudioLevelSource source;

    public AudioLevelProvider() {
        // Picks PreferredDeviceRecorder when AppHelpers.canPreferInputDevice() is true, otherwise the base controller.
        this.source = AppHelpers.canPreferInputDevice() ? new PreferredDeviceRecorder() : new MediaRecorderController();
    }
}
