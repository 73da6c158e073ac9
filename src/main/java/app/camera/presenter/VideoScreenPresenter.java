/*
 * Changes the main presenter's pause, resume, stop, teardown and preview steps for video.
 * videoRecorder is the same object passed to the base class as recorder, so calls through either
 * reach the same recorder. onResume sets landscapeRequested before the base onResume runs, so the
 * flag is already true when the base calls applyLandscapeMode.
 */
package app.camera.presenter;

import app.motion.sensor.ComponentBundle;
import app.usb.audio.AudioDeviceManager;

public class VideoScreenPresenter extends MainScreenPresenter {
    public boolean landscapeRequested;
    public Recorder videoRecorder;

    public VideoScreenPresenter(RecorderStatus recorderStatus, SessionData sessionData, Recorder recorder, AudioDeviceManager deviceManager, SessionOptions permissionChecker, ComponentBundle bundle) {
        super(recorderStatus, sessionData, recorder, deviceManager, permissionChecker, bundle);
        this.videoRecorder = recorder;
    }

    @Override
    public void onPause() {
        // landscapeRequested is set in onResume for a landscape rotation and cleared only by
        // onStopRecording. While it is set, pause locks auto exposure after 500 ms instead of at once.
        if (this.landscapeRequested) {
            this.videoRecorder.lockAutoExposureDelayed(500);
        } else {
            super.onPause();
        }
    }

    @Override
    public void destroy() {
        // The recorder is released before the base destroy, which then pauses it and releases the
        // other resources.
        this.videoRecorder.release();
        super.destroy();
    }

    @Override
    public void onResume() {
        if (this.displayRotation == 270 || this.displayRotation == 90) {
            this.landscapeRequested = true;
        }

        super.onResume();
    }

    @Override
    public void onStopRecording() {
        this.landscapeRequested = false;
        super.onStopRecording();
    }

    @Override
    public void applyLandscapeMode() {
        // Runs from the base onResume for 90 or 270 degrees and stores a fresh RecordingState,
        // without calling its enter.
        previewState.state = new RecordingState();
    }

    @Override
    public void releaseRecorder() {
        // Stops and releases only while recording; otherwise nothing happens.
        if (videoRecorder.isRecording()) {
            videoRecorder.stop();
            super.releaseRecorder();
        }
    }

    @Override
    public void showPreviewState() {
        // Closes the recorder instead of showing the base class's idle controls.
        this.videoRecorder.close();
    }
}
