/*
 * Preview variant that refocuses on a touched point. focusAt and lockFocusAt both stop the
 * repeating request, submit a still capture, set the focus region, switch control and autofocus to
 * auto and submit again, then update the presenter. lockFocusAt also sets cameraState to 2 first,
 * marks recording false instead of true and holds the object's lock. Both do nothing without a
 * capture session.
 */
package app.camera.adapter;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import app.audio.level.AudioLevelProvider;
import app.camera.presenter.MainScreenPresenter;

public class TouchFocusPreview extends Camera2Preview {

    public TouchFocusPreview(final Context context, AudioLevelProvider audioLevelProvider) {
        super(context, audioLevelProvider);
    }

    @Override
    public void focusAt(float x, float y) {
        if (captureSession != null) {
            try {
                // A failure to stop the repeating request is printed and ignored, and the focus
                // steps still run.
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            captureStillRequest();
            setFocusRegion(x, y);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureStillRequest();
            ((MainScreenPresenter) listener).showRecordingScreen();
            ((MainScreenPresenter) view).setRecording(true);
        }
    }

    @Override
    public synchronized void lockFocusAt(float x, float y) {
        if (captureSession != null) {
            cameraState = 2;
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            captureStillRequest();
            setFocusRegion(x, y);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureStillRequest();
            ((MainScreenPresenter) view).setRecording(false);
            ((MainScreenPresenter) listener).showRecordingScreen();
        }
    }
}
