/*
 * Preview variant whose recording start switches autofocus to continuous video mode and hands the
 * presenter's last touch point to the recorder.
 */
package app.camera.adapter;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import app.audio.level.AudioLevelProvider;
import app.camera.presenter.MainScreenPresenter;

public final class ContinuousFocusPreview extends Camera2Preview {

    public ContinuousFocusPreview(final Context context, AudioLevelProvider mediaManager) {
        super(context, mediaManager);
    }

    @Override
    public void startRecording() {
        // The autofocus mode is set only when a request builder exists; the preview update and
        // presenter steps run either way.
        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        updatePreview();
        MainScreenPresenter presenter = (MainScreenPresenter) listener;
        presenter.view.setFocusEnabled(false);
        presenter.recorder.setFocusPoint(presenter.touchX, presenter.touchY);
        presenter.view.resetFocusCrosshair();
    }
}
