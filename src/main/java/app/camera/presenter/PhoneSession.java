package app.camera.presenter;

import app.motion.sensor.ComponentBundle;
import app.usb.audio.AudioDeviceManager;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps its own reference to the recorder that is also passed to the base presenter.
 */
public final class PhoneSession extends MainScreenPresenter {

    public final Recorder phoneRecorder;

    public PhoneSession(
            RecorderStatus recorderStatus,
            SessionData sessionData,
            Recorder recorder,
            AudioDeviceManager deviceManager,
            SessionOptions permissionChecker,
            ComponentBundle bundle
    ) {
        super(recorderStatus, sessionData, recorder, deviceManager, permissionChecker, bundle);
        // This check runs after super(), which already received bundle. A null value ends
        // in throw null, a NullPointerException.
        if (bundle != null) {
            this.phoneRecorder = recorder;
        } else {
            Intrinsics.checkNotNullParameter(bundle, "bundle");
            throw null;
        }
    }

    /**
     * Reset comes before start. Each call is skipped when phoneRecorder is null.
     */
    @Override
    public void resumeRecording() {
        Recorder recorder = this.phoneRecorder;
        if (recorder != null) {
            recorder.reset();
        }
        Recorder recorder2 = this.phoneRecorder;
        if (recorder2 != null) {
            recorder2.start();
        }
    }
}
