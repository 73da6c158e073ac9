package app.camera.presenter;

import app.motion.sensor.ComponentBundle;
import app.usb.audio.AudioDeviceManager;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps its own reference to the recorder that is also passed to the base presenter.
 */
public final class PhoneSession extends MainScreenPresenter {

    public final Recorder attributes;

    public PhoneSession(
            RecorderStatus controller,
            SessionData stateHolder,
            Recorder mediaRecorderController,
            AudioDeviceManager manager,
            SessionOptions tracker,
            ComponentBundle phoneAttributes
    ) {
        super(controller, stateHolder, mediaRecorderController, manager, tracker, phoneAttributes);
        // This check runs after super(), which already received phoneAttributes. A null value ends
        // in throw null, a NullPointerException.
        if (phoneAttributes != null) {
            this.attributes = mediaRecorderController;
        } else {
            Intrinsics.checkNotNullParameter(phoneAttributes, "phoneAttributes");
            throw null;
        }
    }

    /**
     * Reset comes before start. Each call is skipped when attributes is null.
     */
    @Override
    public void resumeRecording() {
        Recorder recorder = this.attributes;
        if (recorder != null) {
            recorder.reset();
        }
        Recorder recorder2 = this.attributes;
        if (recorder2 != null) {
            recorder2.start();
        }
    }
}
