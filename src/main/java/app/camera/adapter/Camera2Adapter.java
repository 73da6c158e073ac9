/*
 * Drives one Camera2 camera for video recording. It opens the chosen camera, builds a capture
 * session that feeds both the on-screen preview surface and a MediaRecorder surface, and reports
 * focus changes and errors back to the presenter. setPreviewSize loads the camera's
 * characteristics, resolutions, frame rates and audio settings, sizes the preview and opens the
 * device. The device callback then builds the session, and the session callback runs whichever
 * PreviewState or RecordingState action is pending. cameraLock serializes opening, session
 * creation and closing, and every change of resolution, frame rate, sample rate or audio bit rate
 * is saved to SharedPreferences and rebuilds the session.
 */
package app.camera.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import app.audio.level.AudioLevelProvider;
import app.audio.level.AudioLevelSource;
import app.audio.level.MediaRecorderController;
import app.motion.sensor.AutoRotateObserver;
import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.Recorder;
import app.camera.state.CameraState;
import app.camera.state.TaskHolder;
import app.camera.state.TaskRunner;
import app.camera.ui.MainViewControl;
import app.logging.Logs;
import storage.StorageHelper;
import b.t.AppHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the Recorder for the presenter and as the listener registered on the
 * MediaRecorderController. Both view and listener are cast to MainScreenPresenter throughout, so
 * both must hold that presenter, or the casts throw ClassCastException.
 */
public class Camera2Adapter implements Recorder, AudioLevelSource.Listener {
    /**
     * Rotation tables keyed by a quarter-turn index 0 to 3, which is orientationLast divided by
     * 90. DEFAULT maps the index to its degrees and is used by configureSize. BACK and FRONT give
     * the recorder orientation hint for back-facing and front-facing cameras in
     * createPreviewSession.
     */
    public static final SparseIntArray ROTATION_MAP_DEFAULT = new SparseIntArray();
    public static final SparseIntArray ROTATION_MAP_BACK = new SparseIntArray();
    public static final SparseIntArray ROTATION_MAP_LANDSCAPE = new SparseIntArray();
    public static final SparseIntArray ROTATION_MAP_FRONT = new SparseIntArray();
    /**
     * Standard 16:9 sizes. Their heights are the keys loadResolutions looks for, their widths are
     * the preferred widths for those heights, and configureSize caps the portrait preview at
     * 1080p.
     */
    public static final Size SIZE_720P = new Size(1280,720);
    public static final Size SIZE_1080P = new Size(1920,1080);
    public static final Size SIZE_2160P = new Size(3840,2160);

    static {
        ROTATION_MAP_BACK.append(0, 90);
        ROTATION_MAP_BACK.append(1, 0);
        ROTATION_MAP_BACK.append(2, 270);
        ROTATION_MAP_BACK.append(3, 180);
        ROTATION_MAP_LANDSCAPE.append(0, 270);
        ROTATION_MAP_LANDSCAPE.append(1, 180);
        ROTATION_MAP_LANDSCAPE.append(2, 90);
        ROTATION_MAP_LANDSCAPE.append(3, 0);
        ROTATION_MAP_FRONT.append(0, 270);
        ROTATION_MAP_FRONT.append(1, 0);
        ROTATION_MAP_FRONT.append(2, 90);
        ROTATION_MAP_FRONT.append(3, 180);
        ROTATION_MAP_DEFAULT.append(0, 0);
        ROTATION_MAP_DEFAULT.append(1, 90);
        ROTATION_MAP_DEFAULT.append(2, 180);
        ROTATION_MAP_DEFAULT.append(3, 270);
    }

    /**
     * Filled by loadExposureMax and loadExposureMin only when the camera reports a non-zero
     * compensation range. They are not reset otherwise, so they keep their previous values.
     */
    public int maxExposureCompensation;
    public int minExposureCompensation;
    public RecorderListener view;
    public RecorderSettings listener;
    public SharedPreferences preferences;
    /**
     * "-1" means no camera has been chosen yet, and setPreviewSize then takes the first id from
     * the camera manager. createProfile parses the id with Integer.parseInt, so ids must be
     * numeric.
     */
    public String cameraId = "-1";
    public Context context;
    /**
     * Created by start() and cleared by release(). Every capture and repeating request posts its
     * captureCallback results to this handler.
     */
    public Handler backgroundHandler;
    public String[] cameraIds;
    public CameraDevice cameraDevice;
    public CameraManager cameraManager;
    public CameraCharacteristics cameraCharacteristics;
    public CameraCaptureSession captureSession;
    public AudioLevelSource recorderController;
    /**
     * One permit guards the device and session. setPreviewSize waits up to 2.5 s for it,
     * closeCamera blocks for it, release takes it only when it is free, and onOpened holds it
     * while createPreviewSession runs.
     */
    public Semaphore cameraLock = new Semaphore(1);
    public StreamConfigurationMap streamConfigMap;
    public HandlerThread backgroundThread;
    public Size previewSize;
    public CaptureRequest.Builder requestBuilder;
    public String outputFilePath;
    /**
     * audioSampleRates is cleared and refilled by loadAudioSampleRates. After loadAudioRates,
     * bitRates refers to the controller's own list rather than this initial empty one.
     */
    public List<Integer> audioSampleRates = new ArrayList<>();
    public List<Integer> bitRates = new ArrayList<>();
    public int sampleRate;
    /**
     * 0 means no frame rate is chosen; loadFps replaces 0 with a supported rate before any session
     * is built.
     */
    public int fps = 0;
    public int audioBitRate;
    /**
     * Selects the branch in processResult. 0 tracks continuous focus, CAMERA_WAITING_LOCK (2) is
     * set by lockFocusAt, and CAMERA_WAITING_PRECAPTURE (3) is set by focusAt.
     * createPreviewSession resets it to 0.
     */
    public int cameraState = 0;
    /**
     * 1 means no crop. switchCamera resets it, setZoom stores the last applied value, and
     * RecordingState delays the recorder start when it is above 1.
     */
    public float zoomLevel = 1.0f;
    public int resolution;
    /**
     * Heights probed by loadResolutions, in this order. A height is offered only if the recorder
     * output sizes contain it.
     */
    public int[] resolutionHeights = { 720, 1080, 2160 };
    public Rect activeArraySize;
    /**
     * The AF state last acted on in state 0, so each UI reaction fires once per transition. It
     * starts as null, so the first reported state is always handled.
     */
    public Integer lastAfState = null;
    public CaptureResult lastResult;
    /**
     * Maps a supported height to the width chosen for it by loadResolutions. When it is empty,
     * setPreviewSize shows a capture configuration error and does not open the camera.
     */
    public final Map<Integer, Integer> availableResolutions = new HashMap<>();
    /**
     * Replaced by createProfile. createPreviewSession then overwrites its file format, codecs and
     * frame rate before handing it to the recorder.
     */
    public CamcorderProfile profile;
    /**
     * Tracks the lifecycle of the opened {@link CameraDevice}.
     */
    public CameraDevice.StateCallback deviceStateCallback
            = new CameraDevice.StateCallback() {

        // Only records the closed state. cameraDevice is cleared by releaseCamera and closeCamera,
        // which are what close the device.
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            stateHolder.holder = new ClosedState();
            Logs.logger.debug("CameraAdapterBase", "CameraDevice.StateCallback: onClosed");
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing and clearing the device means updatePreview returns early, and
            // createPreviewSession asks the presenter to retry instead of building a session.
            camera.close();
            cameraDevice = null;
            stateHolder.holder = new DisconnectedState();
            Logs.logger.debug("CameraAdapterBase", "CameraDevice.StateCallback: onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Handled like a disconnect, but the state is marked ErrorState so it can be told
            // apart from a plain disconnect.
            camera.close();
            cameraDevice = null;
            stateHolder.holder = new ErrorState();
            Logs.logger.debug("CameraAdapterBase", "CameraDevice.StateCallback: onError");
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before the lock is taken, because createPreviewSession returns
            // early when cameraDevice is null.
            cameraDevice = camera;
            boolean locked = false;
            try {
                // The lock is held while the session is built and is released before setVideoSize.
                // On failure it is released if still held, a fresh output path is taken and the
                // presenter retries the start.
                cameraLock.acquire();
                locked = true;
                // Opening always ends with PreviewState, which the session's onConfigured runs to
                // restore the screen.
                previewStateHolder.task = new PreviewState();
                createPreviewSession();
                cameraLock.release();
                locked = false;
                // Recomputes the preview transform for the view's current size, which requires
                // previewSize set by configureSize.
                if (view != null)
                    setVideoSize(
                            ((MainScreenPresenter) view).view.getPreviewWidth(),
                            ((MainScreenPresenter) view).view.getPreviewHeight()
                    );
            } catch (IOException | InterruptedException | NullPointerException e) {
                e.printStackTrace();
                if (locked) cameraLock.release();
                outputFilePath = ((MainScreenPresenter) view).newVideoPath();
                ((MainScreenPresenter) view).retryStart();
            }
        }
    };
    /**
     * Receives results for every capture and repeating request sent with it. Partial and total
     * results both go to processResult.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Because partial results arrive here as well as total ones, one frame can be seen twice.
        // In state 0, lastAfState keeps each AF transition from acting twice.
        private void processResult(CaptureResult result) {
            lastResult = result;
            switch (cameraState) {

                // Example: passive scan, passive scan, then passive focused blinks the crosshair
                // once and then shows the screen once. AF states not listed only update
                // lastAfState.
                case 0: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState != null && !afState.equals(lastAfState)) {
                        switch (afState) {

                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN: {
                                ((MainScreenPresenter) listener).view.showFocusCrosshair(MainViewControl.SwipeGesture.BLINK);
                                break;
                            }
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED: {
                                ((MainScreenPresenter) listener).showScreen();
                                break;
                            }
                            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: {
                                ((MainScreenPresenter) listener).showRecordingScreen();
                                ((MainScreenPresenter) view).setRecording(true);
                                break;
                            }
                        }
                        lastAfState = afState;
                    }
                    break;
                }
                // The trigger is set to cancel and then cleared, so the builder ends with no AF
                // trigger. SessionState.resumeRepeating sends the request with no callback, so
                // later repeating frames stop reaching processResult until startRepeating sends it
                // again with one.
                case 2: {
                    // Runs on the background thread: the lock waits until lockFocusAt has sent its
                    // start capture before the shared builder is changed.
                    synchronized (Camera2Adapter.this) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        stateHolder.holder.resumeRepeating();
                    }
                    break;
                }

                // Results without an AF state are ignored. Once the state is 3 or 4, the recording
                // screen is shown and state 0 tracking resumes.
                case 3: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) break;
                    if (4 == afState || 3 == afState) {
                        ((MainScreenPresenter) listener).showRecordingScreen();
                        ((MainScreenPresenter) view).setRecording(true);
                        cameraState = 0;
                    }
                    break;
                }
            }
        }

        // The numeric failure reason is logged and shown through the presenter as text; the
        // capture is not retried.
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Logs.logger.error("CameraAdapterBase", String.valueOf(failure.getReason()));
            ((MainScreenPresenter) listener).showError(Camera2Adapter.this, String.valueOf(failure.getReason()));
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        // Processing partial results lets focus changes reach the UI before the full result for
        // the frame arrives.
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            processResult(partialResult);
        }


        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            processResult(result);
        }
    };

    /**
     * The holder is replaced at each lifecycle step. It is DisconnectedState at construction,
     * StartingState when a session is requested, SessionState once configured, ClosedState on
     * flush or close, and ErrorState on failure. Calls such as resumeRepeating go through
     * whichever state is current.
     */
    public TaskRunner stateHolder = new TaskRunner();
    /**
     * Holds the action that onConfigured runs. Callers set PreviewState or RecordingState on it
     * just before calling createPreviewSession.
     */
    public TaskHolder previewStateHolder;

    /**
     * Reads the saved sample rate, treating 0 and a saved 96000 as unset. When unset, it uses the
     * highest rate that passes the buffer probe and saves it. For example, if both 44100 and 48000
     * pass, 48000 is chosen and stored.
     */
    public Camera2Adapter(Context context, AudioLevelProvider recorderController) {
        this.context = context;

        preferences = context.getSharedPreferences("com.galrera.motiv.video", 0);
        int loadedSampling = preferences.getInt("current_audio_quality", 0);

        if (loadedSampling == 96000) loadedSampling = 0;

        // Fills audioSampleRates. The probe in the branch below clears and refills the same list.
        loadAudioSampleRates();

        if (loadedSampling == 0) {
            // When neither 44100 nor 48000 passes the buffer probe, 44100 is used.
            List<Integer> probedRates = loadAudioSampleRates();
            int samplingRate = probedRates.isEmpty() ? 44100 : Collections.max(probedRates);
            sampleRate = samplingRate;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("current_audio_quality", samplingRate);
            editor.apply();
        } else sampleRate = loadedSampling;

        this.recorderController = recorderController.source;
        ((MediaRecorderController) this.recorderController).recorderListener = this;

        stateHolder.holder = new DisconnectedState();
        previewStateHolder = new TaskHolder();
        previewStateHolder.task = new PreviewState();
    }

    @Override
    public void selectCamera(String cameraId) {

    }

    @Override
    public void switchCamera() {
        // Only resets zoom, since the crop of one camera does not carry over. The camera id itself
        // is toggled in prepare.
        zoomLevel = 1;
    }

    @Override
    public void prepare() {
        // Closes under the lock, toggles between the first two camera ids and reopens at the
        // current preview size. Example: id "0" becomes cameraIds[1], and any other id becomes
        // cameraIds[0]. Needs cameraIds and previewSize from an earlier setPreviewSize.
        closeCamera();
        cameraId = cameraId.equals(cameraIds[0])
                ? cameraIds[1]
                : cameraIds[0];
        setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
    }

    @Override
    public void pause() {
        // Stops the controller's thread and unregisters the audio device callback that
        // registerAudioDeviceCallback adds.
        MediaRecorderController controller = (MediaRecorderController) recorderController;
        controller.releaseThread();
        controller.audioManager.unregisterAudioDeviceCallback(controller.deviceCallback);
    }

    @Override
    public int getMinExposure() {
        return minExposureCompensation;
    }

    @Override
    public int getMaxExposure() {
        return maxExposureCompensation;
    }

    @Override
    public void setExposurePoint(float x, float y) {
        lockFocusAt(x, y);
    }

    @Override
    public void lockAutoExposureDelayed(int delay) {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has a Looper. The lock runs delay milliseconds later.
        new android.os.Handler().postDelayed(() -> lockAutoExposure(Camera2Adapter.this), delay);
    }

    @Override
    public boolean isRecording() {
        return ((MediaRecorderController) recorderController).recording;
    }


    @Override
    public void deactivate() {
        lockAutoExposure();
    }

    @Override
    public void resume() {
        // Starts recording by rebuilding the session. It keeps the screen on, stops the
        // controller's thread, closes the preview session and resets the recorder so
        // createPreviewSession can configure a fresh one. RecordingState makes onConfigured start
        // the MediaRecorder.
        Window window = ((Activity)Camera2Adapter.this.context).getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ((MediaRecorderController)recorderController).releaseThread();
        flush();

        MediaRecorder mediaRecorder = ((MediaRecorderController)recorderController).mediaRecorder;
        // reset returns the recorder to its initial state so it can be released and replaced in
        // createPreviewSession.
        if (mediaRecorder != null) mediaRecorder.reset();

        previewStateHolder.task = new RecordingState();
        try {
            createPreviewSession();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            ((MainScreenPresenter) Camera2Adapter.this.view).retryStart();
        }
    }

    @Override
    public void reset() {
        ((MediaRecorderController)recorderController).releaseThread();
    }

    @Override
    public void flush() {

        // ClosedState is set before closing so calls routed through stateHolder stop using the
        // session. Clearing captureSession first also means the session's onClosed, which compares
        // against it, leaves the state unchanged.
        if (captureSession != null) {
            stateHolder.holder = new ClosedState();
            captureSession.close();
            captureSession = null;

        }

    }

    @Override
    public void cancel() {
        // A stored 0 means no rate was saved, and nothing changes. Otherwise the saved rate is
        // re-applied, written back and the presenter refreshes its sample-rate display.
        int quality = preferences.getInt("current_audio_quality", 0);

        if (quality == 0) { }
        else {
            sampleRate = quality;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("current_audio_quality", sampleRate);
            editor.apply();
            ((MainScreenPresenter) view).updateSampleRate();
        }
    }
    @Override
    public void startRecording() {
        // Returns autofocus to continuous video mode, re-sends the repeating request and then
        // re-applies focus at the presenter's last touch point. With no builder yet, only the
        // repeat attempt and the UI updates run.
        if (requestBuilder != null) requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        updatePreview();
        ((MainScreenPresenter) listener).view.setSeekbarEnabled(false);
        ((MainScreenPresenter) listener).recorder.setFocusPoint(
                ((MainScreenPresenter) listener).touchX,
                ((MainScreenPresenter) listener).touchY
        );
        ((MainScreenPresenter) listener).view.resetFocusCrosshair();
    }

    @Override
    public void start() {
        // Creates the thread that captureCallback results are delivered on. It must run before any
        // capture so backgroundHandler is set, and release() quits it.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public void release() {
        // Repeating is stopped through the current state before the device is closed, so no
        // repeating request is pending on the session being torn down.
        stateHolder.holder.stopRepeating();
        boolean locked = false;
        try {
            // Takes the lock only when it is free, so release() never blocks waiting for it, and
            // gives back only a permit it took.
            if (cameraLock.availablePermits() == 1) {
                cameraLock.acquire();
                locked = true;
            }
            releaseCamera();
            ((MediaRecorderController)recorderController).releaseRecorder();
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception; the finally block still returns a
            // permit that was taken.
            throw new RuntimeException("Interrupted while trying to lock camera closing." + e.getMessage());
        } finally {
            if (locked) cameraLock.release();
        }
        try {
            if (backgroundThread != null) {
                // quitSafely lets already-queued callbacks finish, and join waits for the thread
                // to end before the handler is dropped.
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerAudioDeviceCallback() {
        MediaRecorderController controller = (MediaRecorderController) recorderController;
        AudioManager audioManager = controller.audioManager;
        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(controller.deviceCallback, controller.handler);
        } else {
            Context controllerContext = controller.context;
            if (controllerContext != null) {
                controller.audioManager = (AudioManager) controllerContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
    }

    @Override
    public void resetPreview() {
        ((MediaRecorderController)recorderController).restartThread();
    }

    /**
     * Sends one capture built from the shared builder. It needs a configured session, since
     * captureSession is used without a null check.
     */
    public void captureStillRequest()
    {
        try {
            captureSession.capture(requestBuilder.build(),
                    captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Logs.logger.error("CameraAdapterBase", e.getMessage());
        }
    }

    @Override
    public void setResolution(int heightPixels) {
        // do nothing if not supported
        if (!availableResolutions.containsKey(heightPixels))
            return;

        // set the resolution
        resolution = heightPixels;

        // Resolution, like frame rate, is saved per lens facing, so front and back cameras keep
        // separate choices.
        String key = isFrontCamera()
                ? "current_video_front_resolution_key"
                : "current_video_resolution_key";

        // save the new resolution to SharedPreferences
        int resolution = Camera2Adapter.this.resolution;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, resolution);
        editor.apply();

        // create a new video profile
        profile = createProfile(Camera2Adapter.this.resolution);
        // The frame rate is re-chosen only when switching to 2160 while at 60 fps, because
        // getSupportedFps never lists 60 at 2160. Example: choosing 2160 at 60 fps saves
        // chooseFps(2160), typically 30.
        final boolean keepFps = heightPixels != SIZE_2160P.getHeight()
                || fps != 60;

        if (!keepFps) {
            fps = chooseFps(heightPixels);
            saveFps(fps);
        }

        // Rebuilds the recorder and session so the new profile size takes effect.
        restartSession();
    }

    /**
     * Blocks until the lock is free, then closes the session, the device and the recorder in that
     * order.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
            flush();
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            ((MediaRecorderController)recorderController).releaseRecorder();
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while trying to lock camera closing." + ex.getMessage());
        } finally {
            cameraLock.release();
        }
    }
    /**
     * The same teardown without the lock or the recorder, for release(), which manages both
     * itself.
     */
    public final void releaseCamera() {
        flush();
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * False when no characteristics are loaded or no maximum is reported; otherwise true for any
     * reported maximum above 0.
     */
    public final boolean hasDigitalZoom() {
        if (cameraCharacteristics != null) {
            Float maxDigitalZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxDigitalZoom != null) {
                if (maxDigitalZoom > 0) return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the key is absent. It needs cameraCharacteristics to be loaded first.
     */
    public final float getMaxDigitalZoom() {
        Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if (maxZoom == null) return 0;
        else return maxZoom;
    }

    /**
     * Saves the rate and rebuilds the session so the new recorder is prepared with it.
     */
    @Override
    public void setSampleRate(int samplingRate) {
        sampleRate = samplingRate;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("current_audio_quality", sampleRate);
        editor.apply();

        restartSession();
    }

    /**
     * Caches the characteristics for the current cameraId. setZoom depends on activeArraySize and
     * configureSize on streamConfigMap, so this must run after each camera change.
     */
    public final void loadCharacteristics() throws CameraAccessException {
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
        streamConfigMap = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        activeArraySize = cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Compares only the upper bound of each range. Example: ranges [15,30] and [30,30] contain 30
     * but not 15. A null list gives false.
     */
    public final boolean containsRate(List<Range<Integer>> fpsRanges, int fps) {
        if (fpsRanges != null)
            for (int i=0; i<fpsRanges.size();i++)
                if (fps == fpsRanges.get(i).getUpper()) return true;
        return false;
    }

    /**
     * A range of [0,0] counts as no compensation support, as does a missing key.
     */
    public final boolean supportsExposureCompensation(CameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics == null || cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) == null) {
            return false;
        }
        Range<Integer> range = cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range != null && (range.getUpper() != 0 || range.getLower() != 0);
    }

    /**
     * Returns the upper bound of the last range AppHelpers.videoFpsRanges gives, except at 2160
     * when that bound is 60. Example: ranges ending in [60,60] at 2160 give 30 if [30,30] is
     * listed, else 24 if [24,24] is listed, else 30. At 1080 the same ranges give 60.
     */
    public final int chooseFps(int heightPixels) {
        List<Range<Integer>> fpsRanges = AppHelpers.videoFpsRanges(cameraCharacteristics);
        if (fpsRanges != null && fpsRanges.size() > 0) {
            if (heightPixels != SIZE_2160P.getHeight() || fpsRanges.get(
                    fpsRanges.size() - 1).getUpper() != 60)
                return fpsRanges.get(fpsRanges.size() - 1).getUpper();
            final Range<Integer> thirty = new Range<>(30, 30);
            if (fpsRanges.contains(thirty)) return 30;
            if (fpsRanges.contains(new Range<>(24, 24))) return 24;
        }
        return 30;
    }

    /**
     * True when the camera accepts at least one AF region. It also decides whether setFocusPoint
     * sets an AE region.
     */
    public final boolean supportsFocusRegions() {
        Integer mafRegions = cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return mafRegions != null && mafRegions > 0;
    }

    public final void lockAutoExposure() {
        // Before the first session is configured there is nothing to lock (e.g. a pause while
        // the activity is recreated for its theme).
        if (requestBuilder == null) return;
        // AE stays locked in every request built afterward until setFocusPoint sets the lock back
        // to false.
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

        try { repeatPreviewRequest(); }
        catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            ((MainScreenPresenter)view).resetState();
        }
    }

    /**
     * These values are the cases processResult checks for lockFocusAt and focusAt.
     */
    private final static int CAMERA_WAITING_LOCK = 2;
    private final static int CAMERA_WAITING_PRECAPTURE = 3;
    /**
     * Torch mode keeps the flash lit for video. The change reaches the camera only through the
     * current state's resumeRepeating, and nothing happens before a builder exists.
     */
    @Override
    public void setFlash(boolean enabled) {
        if (requestBuilder != null) {
            if (enabled) requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            else requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            stateHolder.holder.resumeRepeating();
        }
    }

    /**
     * Unlocks AE, resets compensation to 0 and sends one capture with that, then sets the AE
     * region and resumes the preview. The first line needs requestBuilder, so this must follow a
     * session being built.
     */
    @Override
    public void setFocusPoint(float x, float y) {
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        stateHolder.run();
        setExposureCompensation(0);
        // With no session, the method stops after the compensation reset, so no region is set.
        if (null == captureSession) return;
        try {
            captureSession.capture(requestBuilder.build(),
                    captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        // The AE region uses the same rectangle as AF regions and is set only when AF regions are
        // supported.
        if (supportsFocusRegions())
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,
                    new MeteringRectangle[] { createMeteringRectangle(x, y) });
        updatePreview();
        // The presenter's exposure value and display are refreshed only when it has found exposure
        // supported.
        if (((MainScreenPresenter)view).exposureSupported) {
            ((MainScreenPresenter)view).exposureValue = ((MainScreenPresenter)view).recorder.getExposure();
            ((MainScreenPresenter)view).updateExposure();
        }
    }
    @Override
    public void setExposureCompensation(int compensation) {
        stateHolder.holder.setExposureCompensation(compensation);
    }

    /**
     * The value is in kbps and is saved as such. createPreviewSession multiplies it by 1000, so
     * 128 becomes 128000 bps.
     */
    @Override
    public void setBitrate(int bitrate) {
        audioBitRate = bitrate;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("current_audio_format", audioBitRate);
        editor.apply();

        restartSession();
    }

    /**
     * Main entry for opening a camera at a preview size. It looks up the camera, loads its
     * capabilities and settings, sizes the preview and opens the device. onOpened then builds the
     * session.
     */
    @Override
    public void setPreviewSize(int width, int height) {
        if (null == cameraManager)
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        boolean locked = false;
        try {
            // A timeout throws an unchecked exception that the catch below does not cover, so it
            // reaches the caller after the finally block runs; only a taken permit is given back.
            locked = cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
            if (!locked) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Only the first call, with id "-1", fetches the id list and defaults to the first
            // camera. prepare later toggles within that list.
            if (cameraId.equals("-1")) {
                cameraIds = cameraManager.getCameraIdList();
                cameraId = cameraIds[0];
            }
            loadCharacteristics();

            {
                // Exposure bounds are loaded only when the range is non-zero, so unsupported
                // cameras leave the previous values in place.
                if (supportsExposureCompensation(cameraCharacteristics)) {
                    Logs.logger.debug("Camera_Capabilities", "Supports Exposure");
                    loadExposureMax(cameraCharacteristics);
                    loadExposureMin(cameraCharacteristics);
                    Logs.logger.debug("Camera_Capabilities", "Maximum Exposure: " + maxExposureCompensation);
                    Logs.logger.debug("Camera_Capabilities", "Minimum Exposure: " + minExposureCompensation);
                }
            }

            // Flash and zoom availability go to the view before any session exists, so controls
            // match the camera being opened.
            boolean flash = hasFlash();
            ((MainScreenPresenter)view).view.setFlashEnabled(flash);
            Logs.logger.debug("Camera_Capabilities", "Camera Flash: " + flash);

            boolean zoom = hasDigitalZoom();
            ((MainScreenPresenter)view).view.setZoomAvailable(zoom);
            Logs.logger.debug("Camera_Capabilities", "Camera Zoom: " + zoom);

            {
                if (zoom) {
                    Logs.logger.debug("Camera_Capabilities", "Camera Max Zoom: " + getMaxDigitalZoom());
                    Logs.logger.debug("Camera_Capabilities", "Camera Min Zoom: " + 1.0f);
                }
            }

            // The order matters. loadResolution needs availableResolutions, createProfile needs
            // resolution, loadFps uses resolution for its 1080 rule, and configureSize needs the
            // characteristics.
            loadAudioRates();
            loadResolutions();

            // Returning from inside the try still runs the finally block, so the permit is given
            // back.
            if (availableResolutions.size() <= 0) {
                ((MainScreenPresenter)listener).view.showCaptureConfigError();
                return;
            }

            loadResolution();
            profile = createProfile(resolution);
            loadFps();
            configureSize(width, height);

            // The camera is opened only with permission, otherwise the method ends with no device.
            // A null handler makes the device callbacks run on the calling thread's looper.
            if (((MainScreenPresenter) view).hasCameraPermission())
                cameraManager.openCamera(cameraId, deviceStateCallback, null);
        } catch (InterruptedException | SecurityException | CameraAccessException e) {
            e.printStackTrace();
        } finally {
            if (locked) cameraLock.release();
        }
    }
    /**
     * Saves the rate for the current lens facing and rebuilds the session so the recorder and AE
     * target range use it.
     */
    @Override
    public void setFps(int frameRate) {
        fps = frameRate;
        saveFps(fps);
        restartSession();
    }
    @Override
    public void setOutputPath(String outputFile) {
        outputFilePath = outputFile;
    }

    @Override
    public void setSettings(RecorderSettings listener) {
        this.listener = listener;
    }
    @Override
    public void setListener(RecorderListener view) {
        this.view = view;
    }
    /**
     * Rebuilds the session in preview mode, so PreviewState runs again once it is configured.
     */
    @Override
    public void onPause() {
        try {
            previewStateHolder.task = new PreviewState();
            createPreviewSession();
        }
        catch (IOException | NullPointerException e) {
            e.printStackTrace();
            ((MainScreenPresenter) view).retryStart();
        }
    }
    /**
     * The session is closed before the recorder stops, so no frames are sent to its surface during
     * the stop. The file is then scanned, the thumbnail set, and a KeepScreenOnTask posted to the
     * main looper.
     */
    @Override
    public void stop() {
        flush();
        ((MediaRecorderController) recorderController).stopRecording();
        String outputHolder = outputFilePath;
        ((StorageHelper) ((MainScreenPresenter) view).storage).scanFile(outputHolder);
        if (!((MainScreenPresenter) view).recorder.isRecording()) ((MainScreenPresenter) view).view.setThumbnail(outputHolder);
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new KeepScreenOnTask(this));
    }

    /**
     * Picks a preview size from the display size and orientation, pushes it to the view and then
     * computes the transform. Without a stream configuration map it only reports an error.
     */
    public final void configureSize(int width, int height) {

        if (null == streamConfigMap) {
            ((MainScreenPresenter)listener).showError(this, "Cannot get stream configuration map");
            return;
        }

        // 720p is the first size the portrait branch snaps to.
        Size desiredSize = SIZE_720P;
        int mainAdjustedRotation = ((MainScreenPresenter) view).orientationLast;
        int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Adds the display rotation, looked up by quarter-turn index in ROTATION_MAP_DEFAULT
        // (orientationLast is in degrees, so it is divided by 90), to the sensor orientation, modulo
        // 360. Example: index 0 with a 90 degree sensor gives 90, so width and height are swapped.
        // Index 1 with the same sensor gives 180 and no swap.
        int totalRotation = (ROTATION_MAP_DEFAULT.get(mainAdjustedRotation / 90) + sensorOrientation + 360) % 360;
        boolean swapRotation = totalRotation == 90 || totalRotation == 270;

        Point screenPoint = new Point();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getSize(screenPoint);
        int maxPreviewWidth = screenPoint.x;
        int maxPreviewHeight = screenPoint.y;
        if (swapRotation) {
            maxPreviewWidth = screenPoint.y;
            maxPreviewHeight = screenPoint.x;
        }

        // In landscape, the preview is the swapped maxima turned back, so it matches the display
        // as seen.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewSize = new Size(maxPreviewHeight, maxPreviewWidth);
        } else {
            // Portrait snaps the width to the standard width when the height is exactly 720 or
            // 1080, then caps both sides at 1920x1080. Example: a 1080x2340 display with a 90
            // degree sensor at index 0 swaps to 2340x1080, snaps to 1920x1080 and stays 1920x1080.
            if (maxPreviewHeight == desiredSize.getHeight()
                    && maxPreviewWidth != desiredSize.getWidth())
                maxPreviewWidth = desiredSize.getWidth();
            else if (maxPreviewHeight == SIZE_1080P.getHeight()
                    && maxPreviewWidth != SIZE_1080P.getWidth())
                maxPreviewWidth = SIZE_1080P.getWidth();
            maxPreviewWidth = maxPreviewWidth > SIZE_1080P.getWidth()
                    ? SIZE_1080P.getWidth() : maxPreviewWidth;
            maxPreviewHeight = maxPreviewHeight > SIZE_1080P.getHeight()
                    ? SIZE_1080P.getHeight() : maxPreviewHeight;
            previewSize = new Size(maxPreviewWidth, maxPreviewHeight);
        }

        // In portrait the view gets the dimensions swapped. In the example above it receives 1080
        // wide by 1920 high.
        int widthHolder;
        int heightHolder;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthHolder = previewSize.getWidth();
            heightHolder = previewSize.getHeight();
        } else {
            widthHolder = previewSize.getHeight();
            heightHolder = previewSize.getWidth();
        }

        ((MainScreenPresenter)view).view.setPreviewSize(widthHolder, heightHolder);
        setVideoSize(width, height);
    }

    /**
     * Only the landscape rotations 90 and 270 get a transform; other rotations send an identity
     * matrix. The buffer rectangle uses the preview size with width and height swapped.
     */
    @Override
    public void setVideoSize(int width, int height) {
        if (view == null || previewSize == null || context == null) return;
        Activity activity = (Activity)context;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // In landscape rotations the preview buffer is centered, scaled to fill the view
        // and rotated back to match the display.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) height / previewSize.getHeight(),
                    (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // rotation is 1 or 3 here, so this turns by -90 or +90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        ((MainScreenPresenter)view).view.setTransform(matrixValues);
    }

    /**
     * Does nothing without a session. Rebuilding from the builder is what makes earlier set calls
     * reach the camera, and errors go to the caller.
     */
    public void repeatPreviewRequest() throws CameraAccessException {
        if (captureSession == null) return;
        captureSession.setRepeatingRequest(requestBuilder.build(),
                captureCallback, backgroundHandler);
    }

    /**
     * Does nothing without a device. Failures are logged and shown as a preview configuration
     * error.
     */
    public void updatePreview() {
        if (cameraDevice == null) return;
        try { repeatPreviewRequest(); }
        catch (CameraAccessException | IllegalStateException e) {
            Logs.logger.error("CameraAdapterBase", e.getMessage());
            ((MainScreenPresenter)listener).showError(this, "Start preview configuration failed");
        }
    }

    /**
     * Builds a new MediaRecorder and a session that targets both it and the preview. The recorder
     * setters follow MediaRecorder's required order, and its surface is read only after prepare.
     * With no device it asks the presenter to retry instead.
     */
    public final void createPreviewSession() throws IOException {
        if (null == cameraDevice) {
            ((MainScreenPresenter) view).retryStart();
            return;
        }

        SurfaceTexture texture = (SurfaceTexture) ((MainScreenPresenter)view).view.getSurfaceTexture();

        // We configure the size of default buffer to be the size of camera preview we want.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

        ((MainScreenPresenter) view).view.setSampleRate(((MainScreenPresenter) view).recorder.getSampleRate());
        ((MainScreenPresenter) view).view.setAudioEncoder(String.valueOf(
                ((MainScreenPresenter) view).recorder.getAudioBitRate()));

        // Each session gets a fresh recorder. The previous one is released first so its surface
        // and resources are not kept.
        MediaRecorderController controller = (MediaRecorderController) recorderController;
        MediaRecorder oldRecorder = controller.mediaRecorder;
        if (oldRecorder != null) {
            oldRecorder.release();
            controller.mediaRecorder = null;
        }
        controller.mediaRecorder = new MediaRecorder();
        controller.mediaRecorder.setOnErrorListener(controller);
        controller.mediaRecorder.setOnInfoListener(controller);
        recorderController.start();

        ((MediaRecorderController)recorderController).mediaRecorder
                .setVideoSource(MediaRecorder.VideoSource.SURFACE);

        // These fields override what CamcorderProfile.get chose, so every recording is MPEG-4 with
        // H.264 and AAC at the adapter's frame rate.
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.videoFrameRate = fps;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;

        ((MediaRecorderController)recorderController).mediaRecorder
                .setProfile(profile);
        ((MediaRecorderController)recorderController).mediaRecorder
                .setOutputFile(outputFilePath);

        ((MediaRecorderController)recorderController).mediaRecorder
                .setVideoFrameRate(fps);
        ((MediaRecorderController)recorderController).mediaRecorder
                .setAudioEncodingBitRate(audioBitRate * 1000);
        ((MediaRecorderController)recorderController).mediaRecorder
                .setAudioSamplingRate(sampleRate);
        ((MediaRecorderController)recorderController).mediaRecorder
                .setAudioChannels(((MainScreenPresenter)view).deviceManager.activeDevice.getChannelCount());

        // Example: a back camera at orientationLast 0 gets hint 90, and a front camera at
        // orientationLast 90 (index 1) gets hint 0.
        SparseIntArray rotationMap = isFrontCamera()
                ? Camera2Adapter.ROTATION_MAP_FRONT
                : Camera2Adapter.ROTATION_MAP_BACK;

        int hint = rotationMap.get(
                ((MainScreenPresenter)view).orientationLast/90);
        ((MediaRecorderController)recorderController).mediaRecorder
                .setOrientationHint(hint);

        ((MediaRecorderController)recorderController).mediaRecorder.prepare();
        // A new session starts with continuous focus tracking in processResult.
        cameraState = 0;

        try {
            // Set up Surface for camera preview and MediaRecorder
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface previewSurface = (Surface) ((MainScreenPresenter)view).view.getPreviewSurface();
            requestBuilder.addTarget(previewSurface);
            Surface recorderSurface = ((MediaRecorderController)recorderController)
                    .mediaRecorder.getSurface();
            requestBuilder.addTarget(recorderSurface);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            // Marks that a session is being configured until onConfigured or onConfigureFailed
            // replaces the state.
            stateHolder.holder = new StartingState();
            // Start a capture session
            cameraDevice.createCaptureSession(Arrays.asList(
                    previewSurface, recorderSurface),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            super.onClosed(session);
                            if (captureSession == session)
                                stateHolder.holder = new ClosedState();
                            Logs.logger.info("CameraAdapterBase", "CameraSession closed");
                        }

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Stores the session, switches to SessionState, applies the AF, AE and
                            // frame-rate settings, starts the repeating request and only then runs
                            // the pending action, which expects a live session.
                            captureSession = session;
                            stateHolder.holder = new SessionState();
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);
                            requestBuilder.set(CaptureRequest.CONTROL_MODE,
                                    CaptureRequest.CONTROL_MODE_AUTO);
                            setFpsRange(fps);
                            updatePreview();
                            previewStateHolder.task.execute();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // The state is marked as an error and the presenter shows the failure;
                            // no retry happens here.
                            stateHolder.holder = new ErrorState();
                            ((MainScreenPresenter)listener).showError(
                                    Camera2Adapter.this,
                                    "Start preview configuration failed"
                            );
                        }
                        // A handler on the calling thread's looper, as a null handler means on
                        // Android; Robolectric's camera posts to the handler it is given.
                    }, new Handler(Looper.myLooper()));
        } catch (CameraAccessException e) {
            Logs.logger.error("CameraAdapterBase", e.getMessage());
            ((MainScreenPresenter)listener).showError(this, "Start preview failed: cannot access camera");
        }
    }

    /**
     * Used by every settings change: closes the session, resets the recorder and builds a new
     * preview-mode session with the current profile, rates and output path.
     */
    public final void restartSession() {
        // close the capture session and reset the recorder
        flush();
        MediaRecorder mediaRecorder = ((MediaRecorderController)recorderController).mediaRecorder;
        if (mediaRecorder != null)
            mediaRecorder.reset();

        try {
            previewStateHolder.task = new PreviewState();
            createPreviewSession();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            ((MainScreenPresenter) Camera2Adapter.this.view).retryStart();
        }
    }

    /**
     * Maps the touch x against the sensor height and the touch y against the sensor width. It
     * returns a 300x300 rectangle whose left and top corner sits 150 before the mapped point,
     * clamped at 0.
     */
    public final MeteringRectangle createMeteringRectangle(float x, float y) {
        Rect sensorArraySize = cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int side = 150;
        // Example: a 1080x1920 view, a touch at (540, 960) and a 4000x3000 array give top 1500 and
        // left 2000, so the rectangle starts at (1850, 1350).
        int top = (int) ((x / ((MainScreenPresenter)view).view.getViewWidth())
                * sensorArraySize.height());
        int left = (int) ((y / ((MainScreenPresenter) view).view.getViewHeight())
                * sensorArraySize.width());
        return new MeteringRectangle(Math.max(left - side, 0),
                Math.max(top - side, 0), side * 2, side * 2, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * False when the key is absent.
     */
    @Override
    public boolean hasFlash() {
        return cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == Boolean.TRUE;
    }

    /**
     * A fixed range holds the frame rate steady. Example: 30 becomes [30,30].
     */
    public final void setFpsRange(int fps) {
        Range<Integer> rate = new Range<>(fps, fps);
        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, rate);
    }
    @Override
    public boolean isFlashOn() {
        // False before any session, since there is no builder, and false when no flash mode is
        // set.
        if (requestBuilder == null) return false;
        Integer recorderFlash = requestBuilder.get(CaptureRequest.FLASH_MODE);
        if (recorderFlash == null) return false;
        return recorderFlash.equals(CaptureRequest.FLASH_MODE_TORCH)
                ? true : false;
    }

    @Override
    public boolean isSupported() {
        return supportsExposureCompensation(cameraCharacteristics);
    }

    @Override
    public float getMaxZoom() {
        return getMaxDigitalZoom();
    }

    /**
     * Centres a crop of 1/progress of the active array. Each side is rounded down to a multiple of
     * 4 by subtracting its low two bits. Example: a 4000x3000 array at progress 2 gives a
     * 2000x1500 crop, Rect(1000, 750, 3000, 2250). At progress 3 the width 1333 becomes 1332.
     */
    @Override
    public void setZoom(float progress) {
        int imageWidth = activeArraySize.width();
        int imageHeight = activeArraySize.height();
        int cropWidth = (int) (imageWidth / progress) + 128;
        int cropHeight = (int) (imageHeight / progress) + 128;

        cropWidth -= 128;
        cropWidth -= cropWidth & 0x3;

        cropHeight -= 128;
        cropHeight -= cropHeight & 0x3;

        int minXBound = (imageWidth - cropWidth)/2;
        int minYBound = (imageHeight - cropHeight)/2;
        int maxXBound = (imageWidth + cropWidth)/2;
        int maxYBound = (imageHeight + cropHeight)/2;
        Rect zoom = new Rect(minXBound, minYBound, maxXBound, maxYBound);

        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);

        // startRepeating is the only state call that re-sends the request with captureCallback
        // attached.
        stateHolder.holder.startRepeating();
        ((MainScreenPresenter)view).view.onZoomChanged(progress);
        zoomLevel = progress;
    }

    @Override
    public float getMinZoom() {
        return 1;
    }

    @Override
    public int getExposure() {
        return 0;
    }

    /**
     * Heights sorted ascending, for example [720, 1080, 2160].
     */
    @Override
    public List<Integer> getSupportedResolutions() {
        List<Integer> heights = new ArrayList<>(availableResolutions.keySet());
        Collections.sort(heights);
        return heights;
    }

    /**
     * Lists each range's upper bound, so two ranges sharing an upper bound give that rate twice.
     * Example: [15,30] and [30,30] give [30, 30].
     */
    @Override
    public List<Integer> getSupportedFps(int resolution) {
        List<Range<Integer>> fpsRanges = AppHelpers.videoFpsRanges(cameraCharacteristics);
        List<Integer> frameRates = new ArrayList<>();
        if (fpsRanges != null) {
            for (Range<Integer> range : fpsRanges) {
                // 60 fps is not offered for 2160p
                if (resolution == 2160 && range.getUpper() == 60) continue;
                frameRates.add(range.getUpper());
            }
        }
        return frameRates;
    }

    @Override
    public List<Integer> getAudioSampleRates() {
        return audioSampleRates;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getAudioBitRate() {
        return audioBitRate;
    }

    @Override
    public int getResolution() {
        return resolution;
    }

    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public float getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    /**
     * Loads the saved height for the current lens facing. If it is unsupported or 0, it uses 1080
     * when available, else the largest supported height. Example: a saved 2160 on a camera without
     * 2160 becomes 1080. The result is written back under the same per-facing key.
     */
    public final void loadResolution() {
        String key = isFrontCamera()
                ? "current_video_front_resolution_key"
                : "current_video_resolution_key";
        resolution = preferences.getInt(key, 0);

        if (!availableResolutions.containsKey(resolution))
            resolution = 0;

        if (resolution == 0) {
            if (availableResolutions.containsKey(1080)) resolution = 1080;
            else resolution = getSupportedResolutions().get(availableResolutions.size() - 1);
        }

        String saveKey = !isFrontCamera()
                ? "current_video_resolution_key"
                : "current_video_front_resolution_key";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(saveKey, resolution);
        editor.apply();
    }

    /**
     * A saved rate that is 0 or matches no range's upper bound is replaced: 30 at 1080 when a
     * range tops out at 30, otherwise chooseFps for the resolution. The replacement is saved.
     */
    public final void loadFps() {
        String key = isFrontCamera()
                ? "current_video_front_fps_key"
                : "current_video_fps_key";
        fps = preferences.getInt(key, 0);

        // drop a saved fps the camera does not support
        List<Range<Integer>> ranges = AppHelpers.videoFpsRanges(cameraCharacteristics);
        if (!containsRate(ranges, fps))
            fps = 0;

        // if no fps is set, pick one for the current resolution
        if (fps == 0) {
            final boolean isDuo = resolution == SIZE_1080P.getHeight()
                    && containsRate(ranges, 30);
            fps = isDuo ? 30 : chooseFps(resolution);
            saveFps(fps);
        }

        for (int i : getSupportedFps(resolution)) {
            Logs.logger.debug("Camera_Capabilities", "Supported FPS: " + i);
        }
    }

    /**
     * Saved per lens facing, under the same keys loadFps reads.
     */
    public final void saveFps(int fps) {
        String key = isFrontCamera()
                ? "current_video_front_fps_key"
                : "current_video_fps_key";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, fps);
        editor.apply();
    }

    /**
     * Reads the upper bound of the AE compensation range. A missing key leaves the field
     * unchanged.
     */
    public final void loadExposureMax(CameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics != null &&
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null) {
            Range<Integer> range = cameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (range != null) {
                maxExposureCompensation = range.getUpper();
            }
        }
    }

    /**
     * Reads the lower bound of the same range, with the same no-change rule.
     */
    public final void loadExposureMin(CameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics != null &&
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null) {
            Range<Integer> range = cameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (range != null) {
                minExposureCompensation = range.getLower();
            }
        }
    }

    /**
     * Static form used by the delayed lambda in lockAutoExposureDelayed.
     */
    public static void lockAutoExposure(Camera2Adapter videoAdapter) {
        videoAdapter.lockAutoExposure();
    }

    @Override
    public List<Integer> getBitRates() {
        return bitRates;
    }

    /**
     * Synchronized on the adapter, matching the block in processResult state 2. The cancel capture
     * and the start capture are both sent before that block can change the builder.
     */
    public synchronized void lockFocusAt(float x, float y) {
        if (captureSession == null) return;
        // Set before any capture is sent, so results of these captures are handled by the lock
        // branch in processResult.
        cameraState = CAMERA_WAITING_LOCK;
        // This is how to tell the camera to lock focus.
        try { captureSession.stopRepeating(); }
        catch (CameraAccessException e) { e.printStackTrace(); }
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_OFF);

        // Tell #captureCallback to wait for the lock.
        try { captureSession.capture(requestBuilder.build(),
                captureCallback, backgroundHandler); }
        catch (CameraAccessException e) { e.printStackTrace(); }

        // The region is set between the cancel and the start, so only the start trigger carries
        // the tapped point.
        setFocusRegion(x, y);

        requestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);

        // Start the trigger.
        try { captureSession.capture(requestBuilder.build(),
                captureCallback, backgroundHandler); }
        catch (CameraAccessException e) { Logs.logger.error("CameraAdapterBase", e.getMessage()); }

        ((MainScreenPresenter) view).setRecording(false);
        ((MainScreenPresenter)listener).showRecordingScreen();
    }

    /**
     * Without AF region support the builder keeps its previous regions.
     */
    public void setFocusRegion(float x, float y) {
        if (supportsFocusRegions())
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[] { createMeteringRectangle(x, y) });
    }

    /**
     * Sends one capture with the AF start trigger. The trigger is then set back to idle in the
     * builder and the repeating request is re-sent, so repeating frames do not fire the trigger
     * again. State 3 makes processResult wait for the result.
     */
    @Override
    public void focusAt(float x, float y) {
        if (captureSession == null) return;
        cameraState = CAMERA_WAITING_PRECAPTURE;
        requestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO);
        try { repeatPreviewRequest(); }
        catch (CameraAccessException | IllegalStateException e) {
            Logs.logger.error("CameraAdapterBase", e.getMessage());
            ((MainScreenPresenter)view).resetState();
        }
        setFocusRegion(x, y);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        try { captureSession.capture(requestBuilder.build(),
                captureCallback, backgroundHandler); }
        catch (CameraAccessException e) { Logs.logger.error("CameraAdapterBase", e.getMessage()); }

        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        try { repeatPreviewRequest(); }
        catch (CameraAccessException | IllegalStateException e) {
            Logs.logger.error("CameraAdapterBase", e.getMessage());
            ((MainScreenPresenter)view).resetState();
        }
    }

    /**
     * Starts from the camera's QUALITY_HIGH profile, then overrides the frame size when the height
     * is supported. Example: 1080 with map entry 1920 gives 1920x1080. The profile field is also
     * updated.
     */
    public final CamcorderProfile createProfile(int resolution) {
        profile = CamcorderProfile.get(Integer.parseInt(cameraId),
                CamcorderProfile.QUALITY_HIGH);
        CamcorderProfile created = profile;
        if (availableResolutions.containsKey(resolution)) {
            profile.videoFrameHeight = resolution;
            profile.videoFrameWidth = availableResolutions.get(resolution);
        }
        return created;
    }

    public final List<Integer> loadAudioSampleRates() {
        // The only rates probed; 96000 is never offered.
        final int[] AUDIO_SAMPLE_RATES = new int[] {
                44100,
                48000
        };
        audioSampleRates.clear();

        for (int rate : AUDIO_SAMPLE_RATES) {

            // getMinBufferSize returns a negative error code for unsupported parameters, so only a
            // positive size admits the rate.
            int bufferingSize = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (bufferingSize > 0) audioSampleRates.add(rate);

        }
        // Returns the field itself, so the caller's list is emptied and refilled by later calls.
        return audioSampleRates;
    }

    public final void loadAudioRates() {
        MediaRecorderController controller = (MediaRecorderController) recorderController;
        // The probe runs only while the controller's list is empty, so the results are kept across
        // camera switches and later calls reuse them. One MediaRecorder is reconfigured per
        // candidate, and reset() returns it to its initial state so the next round of setters is
        // accepted; it is released after the last.
        if (controller.bitRates.size() == 0) {
            // probe which AAC bit rates the recorder accepts
            int[] candidates = {96, 128, 256};
            // The setters follow MediaRecorder's required order, source then format then output
            // then encoders, or prepare would fail for a reason other than the bit rate.
            MediaRecorder recorder = new MediaRecorder();
            for (int bitRate : candidates) {
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                // Writes nothing real; only whether prepare succeeds matters.
                recorder.setOutputFile("/dev/null");
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(bitRate * 1000);
                recorder.setAudioSamplingRate(44100);
                try {
                    recorder.prepare();
                    controller.bitRates.add(bitRate);
                } catch (IOException e) {
                    Logs.logger.error("MediaRecorder2", "MediaRecorder Prepare failed");
                }
                recorder.reset();
            }
            recorder.release();
        }
        // Shares the controller's list, so probed rates are the same object across cameras.
        bitRates = controller.bitRates;
        for (int rate : bitRates) {
            Logs.logger.debug("Camera_Capabilities", "Bit rates: " + rate);
        }
        // A saved 0 means no saved choice.
        int savedBitRate = preferences.getInt("current_audio_format", 0);
        if (savedBitRate == 0) {
            // With no saved choice, the last probed rate is used. Since the candidates are
            // ascending, this is the highest rate that prepared. If none prepared, 128 is used.
            audioBitRate = bitRates.isEmpty() ? 128 : bitRates.get(bitRates.size() - 1);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("current_audio_format", audioBitRate);
            editor.apply();
        } else audioBitRate = savedBitRate;
    }

    /**
     * For each height in resolutionHeights, keeps the standard width if the recorder offers it,
     * else the first offered size of that height. Example: 1920x1080, 1440x1080 and 1280x720 give
     * {1080:1920, 720:1280}, and no 2160.
     */
    public void loadResolutions() {

        try {
            // Cleared first so heights from a previous camera are dropped. A map access failure
            // leaves it empty.
            availableResolutions.clear();

            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                Size[] sizes = map.getOutputSizes(MediaRecorder.class);
                for (Size size : sizes)
                    Logs.logger.debug("CameraAdapterBase", "Available Sizes: "
                        + String.format(Locale.ENGLISH,"%d x %d = %d",
                        size.getHeight(), size.getWidth(),size.getHeight() * size.getWidth()));
                for (int supported : resolutionHeights) {
                    List<Size> sameDim = new ArrayList<>();
                    for (Size size : sizes)
                        if (supported == size.getHeight())
                            sameDim.add(size);
                    if (sameDim.size() > 0) {
                        for (Size size : sameDim) {
                            int widthMax = size.getWidth();
                            int widthStandard = supported == SIZE_720P.getHeight()
                                    ? SIZE_720P.getWidth()
                                    : supported == SIZE_1080P.getHeight()
                                    ? SIZE_1080P.getWidth()
                                    : supported == SIZE_2160P.getHeight()
                                    ? SIZE_2160P.getWidth() : -1;
                            if (widthMax == widthStandard) {
                                availableResolutions.put(supported, widthMax);
                                break;
                            }
                        }
                        if (availableResolutions.get(supported) == null)
                            availableResolutions.put(supported, sameDim.get(0).getWidth());
                    }
                }
                for (Integer key : availableResolutions.keySet())
                {
                    String resOut = String.format(Locale.ENGLISH,
                            "Resolutions added: %d x %d", key, availableResolutions.get(key));
                    Logs.logger.debug("CameraAdapterBase", resOut);
                }
            }

        }
        catch (CameraAccessException e) { e.printStackTrace(); }
    }

    /**
     * Reloads all settings for the current camera in the same order as setPreviewSize, then
     * rebuilds the session without reopening the device.
     */
    @Override
    public void close() {
        loadAudioRates();
        loadResolutions();
        loadResolution();
        profile = createProfile(resolution);
        loadFps();
        restartSession();
    }

    /**
     * Queries the manager on each call. The facing value is unboxed to int, and an access failure
     * counts as not front-facing.
     */
    @Override
    public boolean isFrontCamera() {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            int value = characteristics.get(CameraCharacteristics.LENS_FACING);
            return value == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs after the preview session is configured and restores the screen state.
     */
    public class PreviewState extends PreviewAction {

        /**
         * Does nothing once the presenter is stopped. Otherwise it restores exposure, rotation,
         * labels, focus, zoom and flash on the new session, then marks the presenter ready.
         */
        @Override
        public void execute() {
            MainScreenPresenter presenter = (MainScreenPresenter) listener;
            if (!presenter.isStopped()) {
                presenter.exposureSupported = presenter.recorder.isSupported();
                if (presenter.exposureSupported) {
                    presenter.updateExposure();
                }
                presenter.updateSampleRate();
                // A pending start refreshes the record button, calls resume on the presenter's
                // recorder, stamps recordStart and returns to IDLE. Otherwise the latest video's
                // thumbnail is shown or cleared.
                if (presenter.state == MainScreenPresenter.StartState.WAIT_FOR_READY) {
                    presenter.view.refreshRecordButton();
                    presenter.recorder.resume();
                    presenter.recordStart = System.currentTimeMillis();
                    presenter.state = MainScreenPresenter.StartState.IDLE;
                } else {
                    String lastVideoPath = presenter.findLatestVideo();
                    if (lastVideoPath != null) {
                        presenter.view.setThumbnail(lastVideoPath);
                    } else {
                        presenter.view.clearThumbnail();
                    }
                }
                // As on a change of the auto-rotate setting: with auto-rotate on the orientation
                // listener runs, otherwise the fixed rotation setting is read.
                if (((AutoRotateObserver) presenter.autoRotateObserver).isSystemAutoRotate()) {
                    ((AutoRotateObserver) presenter.autoRotateObserver).resume();
                } else {
                    presenter.readRotationSetting();
                }
                presenter.updateDeviceName();
                presenter.view.setResolution(presenter.recorder.getResolution());
                presenter.view.setFps(presenter.recorder.getFps());
                presenter.view.setAudioEncoder(String.valueOf(presenter.recorder.getAudioBitRate()));
                int exposure = presenter.exposureValue;
                if (exposure != 0) {
                    presenter.recorder.setExposureCompensation(exposure);
                    MainViewControl mainView = presenter.view;
                    int current = presenter.exposureValue;
                    int max = presenter.getMaxExposure();
                    int min = presenter.getMinExposure();
                    // Converts the exposure value to a seekbar percentage. Example: current 2 with
                    // min -4 and max 4 gives 6/8 * 100 = 75.
                    mainView.setSeekbarExpoProgress((int) ((float) (current - min) / (max - min) * 100.0F));
                }
                // While active, focus is reapplied at the last touch. The focus point and AE
                // region are reset first only when no exposure value is set.
                if (presenter.isActive) {
                    presenter.view.setSeekbarEnabled(true);
                    if (presenter.exposureValue == 0) {
                        presenter.recorder.setFocusPoint(presenter.touchX, presenter.touchY);
                    }
                    presenter.recorder.focusAt(presenter.touchX, presenter.touchY);
                    presenter.onPause();
                } else {
                    // A touch at 0 on either axis counts as no touch, and the crosshair is reset.
                    float x = presenter.touchX;
                    float y;
                    if (x != 0.0F && (y = presenter.touchY) != 0.0F) {
                        presenter.recorder.setExposurePoint(x, y);
                        presenter.view.moveFocusCrosshair(presenter.touchX, presenter.touchY);
                    } else {
                        presenter.view.resetFocusCrosshair();
                    }
                    presenter.view.setSeekbarEnabled(false);
                }
                // A new session has a new builder without a crop region, so the stored zoom is
                // applied again.
                float zoom = presenter.recorder.getZoomLevel();
                presenter.recorder.setZoom(zoom);
                presenter.view.updateZoomBar();
                presenter.view.updateControls();
                presenter.updateRecordingTime();
                presenter.updateCameraCount();
                if (presenter.isFlashEnabled()) {
                    presenter.recorder.setFlash(true);
                }
                presenter.view.showControls();
                presenter.stateWrapper.state = presenter.new ReadyState();
            }
        }
    }

    /**
     * Runs after the recording session is configured and starts the media recorder.
     */
    public class RecordingState extends PreviewAction {

        /**
         * Re-applies flash, exposure, focus and zoom to the new recording session's builder before
         * the recorder starts, so the recording opens with the same view.
         */
        @Override
        public void execute() {
            MainScreenPresenter presenter = (MainScreenPresenter) listener;
            if (presenter.isFlashEnabled()) {
                presenter.recorder.setFlash(true);
            }
            int exposure = presenter.exposureValue;
            if (exposure != 0) {
                presenter.recorder.setExposureCompensation(exposure);
            }
            if (presenter.isActive) {
                if (presenter.exposureValue == 0) {
                    presenter.recorder.setFocusPoint(presenter.touchX, presenter.touchY);
                }
                presenter.recorder.focusAt(presenter.touchX, presenter.touchY);
                presenter.recorder.deactivate();
            } else {
                float x = presenter.touchX;
                if (x != 0.0F) {
                    float y = presenter.touchY;
                    if (y != 0.0F) {
                        presenter.recorder.setExposurePoint(x, y);
                    }
                }
            }
            float zoom = presenter.recorder.getZoomLevel();
            presenter.recorder.setZoom(zoom);
            // give a zoomed crop region time to apply before recording starts
            if (zoomLevel > 1.0F) {
                new Handler().postDelayed(() -> startRecorder(), 100L);
            } else {
                startRecorder();
            }
        }

        /**
         * The recording flag is set only after start returns. If start throws
         * IllegalStateException, the recording UI is rolled back and a capture configuration error
         * is shown.
         */
        public final void startRecorder() {
            try {
                MediaRecorderController controller = (MediaRecorderController) recorderController;
                controller.mediaRecorder.start();
                controller.recording = true;
            } catch (IllegalStateException e) {
                MainScreenPresenter presenter = (MainScreenPresenter) listener;
                presenter.view.refreshRecordButton();
                // cancelRecordTimer also clears recordStart, so no recording counts as running.
                presenter.cancelRecordTimer();
                presenter.view.setRecTime(0);
                presenter.view.hideRecordingTimer();
                presenter.view.showSettingsButton();
                presenter.view.hideStopButton();
                presenter.view.showSwitchCamera();
                presenter.view.enableGallery();
                presenter.view.showCaptureConfigError();
                presenter.logStorage("UNKNOWN");
            }
        }
    }

    /**
     * These four states add no behaviour of their own. They only mark the lifecycle step and
     * inherit CameraState's methods.
     */
    public static class DisconnectedState extends CameraState {
    }

    public static class ClosedState extends CameraState {
    }

    public static class StartingState extends CameraState {
    }

    public static class ErrorState extends CameraState {
    }

    /**
     * State of an open capture session; forwards requests to the session.
     */
    public class SessionState extends CameraState {

        /**
         * Re-sends the repeating request with no callback, so after this, frames stop reaching
         * processResult until startRepeating re-attaches captureCallback.
         */
        @Override
        public void setExposureCompensation(int compensation) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
            try {
                CameraCaptureSession session = captureSession;
                if (session != null) {
                    session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                Logs.logger.error("CameraAdapterBase", e.getMessage());
                ((MainScreenPresenter) view).resetState();
            }
        }

        /**
         * Also passes no callback, so focus results are not tracked until startRepeating runs.
         */
        @Override
        public void resumeRepeating() {
            CameraCaptureSession session = captureSession;
            if (session != null) {
                try {
                    session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Does nothing without a session. Failures reset the presenter state.
         */
        @Override
        public void stopRepeating() {
            try {
                if (captureSession != null) {
                    captureSession.stopRepeating();
                }
            } catch (CameraAccessException | IllegalStateException e) {
                Logs.logger.error("CameraAdapterBase", e.getMessage());
                ((MainScreenPresenter) view).resetState();
            }
        }

        /**
         * The only state method that re-attaches captureCallback, which setZoom relies on to keep
         * focus tracking alive.
         */
        @Override
        public void startRepeating() {
            CameraCaptureSession session = captureSession;
            if (session != null) {
                try {
                    session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    e.printStackTrace();
                    ((MainScreenPresenter) view).resetState();
                }
            }
        }
    }
}
