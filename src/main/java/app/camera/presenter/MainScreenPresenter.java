/*
 * Runs the camera screen: it links a Recorder, a MainViewControl view, a StorageHelper, motion
 * sensors and a USB audio device manager, and keeps the controls, timers and recording state in
 * step. The constructor sets neither view, uiListener nor analytics, so they must be assigned
 * before startRecordingUi or any method that uses them runs. Many interface-typed fields are cast
 * to concrete classes where they are used, so other implementations would throw
 * ClassCastException. mediaDirectory, both timers, wideAngleActive and storageAvailable are static
 * and shared by every instance. Small state objects drive the grid and level cycle, the tap
 * handlers and the ready, preview and recording steps.
 */
package app.camera.presenter;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.StatFs;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.analytics.events.AnalyticsEvents;
import app.camera.ui.MainViewControl;
import app.camera.presenter.state.SessionState;
import app.camera.presenter.state.StateHolder;
import app.camera.presenter.wrapper.StateBase;
import app.camera.presenter.wrapper.StateWrapper;
import app.logging.AndroidLogger;
import app.logging.Logs;
import app.motion.sensor.AutoRotateObserver;
import app.motion.sensor.ComponentBundle;
import app.motion.sensor.GyroStillnessDetector;
import app.motion.sensor.MotionSource;
import app.motion.sensor.OrientationSensor;
import app.motion.sensor.PermissionChecker;
import app.motion.sensor.RotationController;
import app.motion.sensor.StillnessSource;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import storage.StorageCallbacks;
import storage.StorageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreenPresenter implements RecorderUi, MainViewControl.Listener, SessionCallbacks.Listener, RecorderStatus.Observer, Recorder.RecorderSettings, Recorder.RecorderListener, StorageCallbacks.Listener, SessionEvents.Listener, SessionOptions.Listener, SessionStateObserver.Listener, AudioDeviceManager.ActiveRecorder, RecorderStateListener.Listener, SessionRecorderObserver.Listener {
    /**
     * Assigned from outside; logStorage, setRecording, the tap handlers and the grid states all
     * report through it.
     */
    public AnalyticsEvents analytics;
    public RecorderStatus recorderStatus;
    public StorageCallbacks storage;
    /**
     * Written by RecordTimerTask on each tick as the milliseconds since recordStart.
     */
    public long elapsedTime;
    /**
     * Path most recently made by newVideoPath, which is what the recorder was last given as its
     * output.
     */
    public String lastVideoPath;

    /**
     * Counted up by retryStart and retryStop; nothing in this class resets them, so once a count
     * reaches 4 every later failure goes straight to the failure screen.
     */
    public int failedStartCount = 0;
    public int failedStopCount = 0;
    /**
     * Follows displayRotation and is updated only by setRotation.
     */
    public int orientationLast = 0;
    /**
     * Raw angle last passed to setRotation, including -1; destroy puts it back to -1 and
     * RecordingState.enter sends it to the view again.
     */
    public int lastOrientation = -1;


    public Recorder recorder;
    public MainViewControl view;
    /**
     * setRotation, resetSensors and startRecordingUi call it, so it must be set before any of
     * them.
     */
    public RecorderUi.Callback uiListener;
    public SessionData sessionData;
    public SessionOptions permissionChecker;

    /**
     * Wall-clock millis when startRecording ran, or 0 when no recording is timed. The storage
     * timer, onRecordingInterrupted and updateRecordingTime all treat a value above 0 as
     * recording.
     */
    public long recordStart;
    /**
     * Static, so one record timer is shared by every presenter; cancelRecordTimer cancels it and
     * sets it to null.
     */
    public static Timer recordTimer;
    /**
     * Static; startStorageTimer builds one only while this is null, so it needs cancelStorageTimer
     * before a new timer can start.
     */
    public static Timer storageTimer;

    /**
     * Sent with each tap to analytics; resetState puts it back to 0.
     */
    public int exposureValue;

    public float touchX;
    public float touchY;
    /**
     * Time of the last call to isTooSoon that returned false.
     */
    public long lastCheckTime;
    /**
     * onResume measures the 4000 ms countdown from this time.
     */
    public long sessionStartTime;
    /**
     * One of 0, 90, 180 or 270 as chosen by setRotation; onResume treats 90 and 270 as landscape.
     */
    public int displayRotation = 0;


    public StartState state = StartState.IDLE;
    /**
     * Starts at GridSensorListener, so the first grid step turns the grid on.
     */
    public SensorStateHolder sensorState = new SensorStateHolder();

    public String deviceName;
    /**
     * Begins as a RecordingState; startRecordingUi checks for that type to pick which controls to
     * show.
     */
    public StateHolder previewState;

    public boolean isPaused;
    public boolean isReady;
    /**
     * Copy of isActive taken before a resolution, fps or interruption change.
     */
    public boolean wasRecording;
    /**
     * True while the AE/AF lock set by setRecording is on.
     */
    public boolean isActive;
    public boolean pendingStart;
    public boolean isStopped;
    public boolean isStarting = false;
    /**
     * startRecordingUi and onStorageChanged set it; buildVideoPath and deleteEmptyFiles read it,
     * so it has to be set before either runs.
     */
    public static String mediaDirectory;
    /**
     * Set by enableWideAngle and read by updateZoomMode; nothing in this class clears it, and it
     * is shared by all instances.
     */
    public static boolean wideAngleActive;
    /**
     * Current tap handler; while null, handleTouchEvent ignores every tap.
     */
    public TouchListener touchListener;
    public AudioDeviceManager deviceManager;
    /**
     * tiltSensor, stillnessDetector, shakeSensor, autoRotateObserver and orientationSensor are
     * cast to MotionSource, GyroStillnessDetector, StillnessSource, AutoRotateObserver and
     * OrientationSensor where they are used.
     */
    public SessionStateObserver tiltSensor;
    public RecorderStateListener stillnessDetector;
    public SessionRecorderObserver shakeSensor;
    public SessionEvents autoRotateObserver;
    public SessionCallbacks orientationSensor;
    /**
     * Holds the StateBase that onStart and onStop move forward; setRecording replaces it.
     */
    public StateWrapper stateWrapper;


    /**
     * Copies the collaborators from the arguments and the bundle, and sets the starting states for
     * the grid cycle, the step machine and the preview state. Logs.logger is static, so each new
     * presenter replaces the logger for all code that uses it.
     */
    public MainScreenPresenter(RecorderStatus recorderStatus, SessionData sessionData, Recorder recorder, AudioDeviceManager deviceManager, SessionOptions permissionChecker, ComponentBundle bundle) {
        this.sessionData = sessionData;
        this.recorder = recorder;
        this.storage = bundle.storage;
        this.recorderStatus = recorderStatus;
        this.orientationSensor = bundle.orientationSensor;
        this.autoRotateObserver = bundle.autoRotateObserver;
        this.deviceManager = deviceManager;

        this.permissionChecker = permissionChecker;
        this.tiltSensor = bundle.tiltSensor;
        this.stillnessDetector = bundle.stillnessDetector;
        this.shakeSensor = bundle.shakeSensor;
        sensorState.state = new GridSensorListener();
        stateWrapper = new StateWrapper();
        stateWrapper.state = new IdleState();
        Logs.logger = new AndroidLogger();
        initialized = false;
        previewState = new StateHolder();
        previewState.state = new RecordingState();
    }

    /**
     * Set to false by the constructor and not read anywhere in this class.
     */
    public boolean initialized;

    /**
     * Picks the audio controls by the active device's product id: Mv88Plus gets monitor, gain and
     * mix; Mv7 gets monitor and gain, and applyDeviceMode then adds more controls by the engine's
     * mode; any other device has both control groups hidden. recorderStatus must be a
     * RotationController.
     */
    public final void updateSensorMode() {
        if (isMv88PlusMicrophone()) {
            view.showMonitorOn();
            view.showGainControls();
            view.setGain(((RotationController) recorderStatus).getGain());
            view.showMonitorMix();
            applyMonitorMix(((RotationController) recorderStatus).getMonitorMix());
        } else if (isMv7Microphone()) {
            view.showMonitorOn();
            view.setGain(((RotationController) recorderStatus).getGain());
            applyDeviceMode(((RotationController) recorderStatus).deviceManager.activeDevice.getEngine().getMode());
        } else {
            view.hideMonitorControls();
            view.hideGainControls();
        }
    }

    /**
     * Only modes 1 to 7 change the view: 1 shows monitor on with mix and gain, 2 to 7 show monitor
     * off with mix. Any other value, 0 and 8 included, leaves the controls as they are.
     */
    public final void applyDeviceMode(int mode) {
        if (mode > 0 && mode < 8) {
            if (mode == 1) {
                view.showMonitorOn();
                view.showMonitorMix();
                view.showGainControls();
            } else {
                view.showMonitorOff();
                view.showMonitorMix();
            }
            applyMonitorMix(((RotationController) recorderStatus).getMonitorMix());
        }
    }

    // Scales the mix to 0..47 below the midpoint and 52..100 above it.
    public final void applyMonitorMix(int mix) {
        // The mix is turned around first. For mix 30, value is 70, 70 * 47.5 = 3325, and 3325 / 50
        // = 66 by integer division, plus 5 gives 71. Mix 0 gives 100, mix 100 gives 0, mix 49
        // gives 53, and mix 50 passes 50 through unchanged.
        int value = 100 - mix;
        view.setMonitorMix(value < 50 ? (int) (((float) value) * 47.5f) / 50 : value > 50 ? (((int) (((float) value) * 47.5f)) / 50) + 5 : value);
    }


    public boolean isRecordingActive() {
        return recorder.isRecording();
    }

    /**
     * Stops the current file and gives the recorder a new path so the next recording does not
     * write over it. The storage timer is cancelled before startPreview, so its null check lets
     * startPreview start a fresh one.
     */
    public final void restartRecording() {
        recorder.stop();
        recorder.release();
        recorder.setOutputPath(newVideoPath());
        cancelRecordTimer();
        cancelStorageTimer();
        view.hideRecordingTimer();
        view.showStopUi();
        startPreview();
    }

    public final void updateExposure() {
        int max = getMaxExposure();
        // Maps the exposure onto 0..100 of the seek bar: with min -12, max 12 and exposure 6, (6 +
        // 12) / 24 * 100 gives 75.
        int expo = (int) (((float) (recorder.getExposure() - getMinExposure())) / ((float) (max - getMinExposure())) * 100F);
        view.setSeekbarExpoProgress(expo);
    }

    // Stops recording when less than 200 MB remain and reports the free share of the storage.
    public final void startStorageTimer(int timerDelay) {
        // The first run is at once and later runs come every timerDelay ms; if a timer already
        // exists, the call does nothing.
        if (storageTimer == null) {
            storageTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    long freeSpace = ((StorageHelper) storage).getFreeSpace();
                    long totalSpace = 0L;
                    // Acts only while recordStart shows a recording, and when free space in whole
                    // MiB is at most 200. For example 150 MiB free stops the recording, and
                    // cancelRecordTimer then sets recordStart to 0 so later runs do not stop
                    // again.
                    if (recordStart > 0 && freeSpace / (1024L * 1024L) <= 200) {
                        if (storageTimer != null) {
                            // This is TimerTask.cancel and stops only this task; storageTimer
                            // stays set, so the startStorageTimer inside startPreview below does
                            // nothing until cancelStorageTimer runs.
                            cancel();
                        }
                        recorder.stop();
                        recorder.release();
                        cancelRecordTimer();
                        view.hideRecordingTimer();
                        view.showStopUi();
                        view.showPreviewUi();
                        view.resetStatus();
                        view.showFocusControls();
                        view.showDeviceControls();
                        startPreview();
                        view.showStorageWarning();
                    }
                    float percentFree = (float) freeSpace;
                    StorageHelper storage = (StorageHelper) MainScreenPresenter.this.storage;
                    // Emulated storage takes its total from the storage path; other storage
                    // creates the media directory if needed and asks StatFs, and totalSpace stays
                    // 0 if the directory cannot be made.
                    if (storage.isEmulated()) {
                        totalSpace = new File(storage.getStoragePath()).getTotalSpace();
                    } else {
                        File directory = new File(storage.getDirectoryPath());
                        if (directory.exists() || directory.mkdirs()) {
                            totalSpace = new StatFs(directory.getPath()).getTotalBytes();
                        }
                    }
                    // Free space as a rounded share of the total: 8 GB free of 32 GB gives 25.
                    int value = Math.round(percentFree / (float) totalSpace * 100f);
                    view.setStoragePercent(value);
                }
            };
            storageTimer.scheduleAtFixedRate(task, 0, timerDelay);
        }
    }

    /**
     * Opens the screen session in a set order. mediaDirectory is read from storage before
     * deleteEmptyFiles and newVideoPath, because both use it. Sensors, receivers and device
     * listeners are registered, and sessionStarted is set so onPermissionsGranted will not start a
     * second session.
     */
    public final void startRecordingUi() {
        sessionStarted = true;
        uiListener.lockPortrait();
        view.showZoomHint();
        recorder.resetPreview();
        recorder.registerAudioDeviceCallback();
        ((StorageHelper) storage).registerBatteryReceiver();
        GyroStillnessDetector stillnessDetector = (GyroStillnessDetector) this.stillnessDetector;
        Sensor sensor = stillnessDetector.sensor;
        // A device without this sensor just skips stillness detection.
        if (sensor != null) {
            stillnessDetector.sensorManager.registerListener(stillnessDetector, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Records that the battery receiver is registered; RecordingState.enter uses this to
        // unregister it before registering again.
        sessionOpen = true;
        mediaDirectory = ((StorageHelper) storage).getDirectoryPath();
        deleteEmptyFiles();
        recorder.setOutputPath(newVideoPath());
        isStopped = false;
        isPaused = false;
        // Refreshes storage every 30 s; this has no effect if a storage timer already runs.
        startStorageTimer(30000);
        showScreen();
        view.showPreviewUi();
        view.resetStatus();
        view.showFocusControls();
        view.showDeviceControls();
        view.showRecordingControls();
        view.showSessionControls();

        // The key defaults to true, so the tutorial shows on the first run only, and the stored
        // false hides it after that.
        if (((StorageHelper) storage).getPreferences().getBoolean("prefsWelcomeScreen", true)) {
            ((StorageHelper) storage).getPreferences().edit().putBoolean("prefsWelcomeScreen", false).apply();
            view.showTutorial();
        } else {
            view.showReadyControls();
            SessionState state = previewState.getState();
            if (state instanceof RecordingState) {
                view.showIdleControls();
            } else {
                showPreviewState();
            }
        }
        // SensorOffListener is the state left after LevelSensorListener.apply, which means the
        // level view is on, so the gravity listener is registered again here.
        if (sensorState.state instanceof SensorOffListener) {
            OrientationSensor orientationSensor = (OrientationSensor) this.orientationSensor;
            SensorManager sensorManager = orientationSensor.sensorManager;
            sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
        ((MotionSource) this.tiltSensor).start();
        ((StillnessSource) this.shakeSensor).start();
        RotationController rotationController = (RotationController) this.recorderStatus;
        // The rotation controller listens to the device manager and to the active device, and the
        // presenter joins the manager's recorders; destroy removes only the presenter from that
        // list.
        rotationController.deviceManager.observers.add(rotationController);
        ((DefaultAudioDevice) rotationController.deviceManager.activeDevice).listeners.add(rotationController);
        deviceManager.recorders.add(this);
    }

    public final void updateCameraCount() {
        // More than one channel shows stereo; 1 or 0 shows mono.
        if (deviceManager.activeDevice.getChannelCount() > 1) {
            view.showStereoChannel();
        } else {
            view.showMonoChannel();
        }
    }

    /**
     * Moves to the next fps that the current resolution supports, wrapping round as nextValue
     * does. Here width holds the resolution and height the current fps. The flash state is read
     * before the change and switched on again afterwards. An empty or null fps list makes
     * nextValue throw, which is logged, and fps stays unchanged.
     */
    public void applyFps() {
        try {
            boolean muted = false;
            if (recorder.hasFlash() && recorder.isFlashOn()) {
                muted = true;
            }
            view.showStartState();
            int width = recorder.getResolution();
            List<Integer> fpsList = recorder.getSupportedFps(width);
            int height = recorder.getFps();
            int fps = nextValue(fpsList, height);
            view.setFps(fps);
            // Keeps the lock state from before the change; the progress indicator shows only when
            // no AE/AF lock is active.
            wasRecording = isActive;
            if (!isActive) {
                view.showProgressIndicator();
            }
            recorder.setFps(fps);
            if (muted) {
                recorder.setFlash(true);
            }
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            Logs.logger.error("MainScreenPresenter", message);
        }
    }


    public final void readRotationSetting() {
        try {
            ContentResolver resolver = ((AutoRotateObserver) autoRotateObserver).contentResolver;
            // USER_ROTATION holds a Surface rotation constant: 1 (90°) maps to 270 and 3 (270°) to
            // 90, while 0, 2 and other values give 0.
            int value = Settings.System.getInt(resolver, Settings.System.USER_ROTATION);
            int degrees = 0;
            if (value == 1) {
                degrees = 270;
            } else if (value == 3) {
                degrees = 90;
            }
            setRotation(degrees);
        } catch (Throwable thrown) {
            // Settings.System.getInt can throw the checked SettingNotFoundException; rethrow
            // passes it on unchanged without declaring it.
            throw rethrow(thrown);
        }
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(((PermissionChecker) permissionChecker).activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Works like applyFps but cycles the supported resolutions; here started holds whether the
     * flash was on before the change.
     */
    public void applyResolution() {
        try {
            boolean started;
            if (recorder.hasFlash() && recorder.isFlashOn()) {
                started = true;
            } else {
                started = false;
            }
            view.showReadyControls();
            view.showStartState();

            List<Integer> resolutions = recorder.getSupportedResolutions();
            int width = recorder.getResolution();
            int resolution = nextValue(resolutions, width);
            view.setResolution(resolution);
            this.wasRecording = this.isActive;
            if (!this.isActive) {
                view.showProgressIndicator();
            }

            recorder.setResolution(resolution);
            if (started) {
                recorder.setFlash(true);
            }
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            Logs.logger.error("MainScreenPresenter", message);
        }
    }


    public final void updateZoomMode() {
        // Wide-angle controls show only for the vendor's microphone while wide angle has not yet
        // been turned on; in every other case the normal controls show.
        if (isVendorMicrophone() && !wideAngleActive) {
            view.showWideAngleControls();
        } else {
            view.showNormalControls();
        }
    }

    public final void updateDeviceName() {
        String description = ((RotationController) recorderStatus).getLabel();
        // A null label leaves the name that is already shown.
        if (description != null) {
            view.setDeviceName(description);
        }
    }

    public final void updateZoomLevels() {
        view.setDefaultZoomLevel(recorder.getMinZoom());
        view.setMaxZoom(recorder.getMaxZoom());
    }

    public final boolean isPausedFlag() {
        return isPaused;
    }

    public final boolean isReadyFlag() {
        return isReady;
    }


    public final void setPaused(boolean paused) {
        isPaused = paused;
    }


    /**
     * The null check means repeat calls do nothing. Setting recordStart to 0 tells the storage
     * timer, updateRecordingTime and onRecordingInterrupted that no recording is running, and
     * setting the field to null lets a new timer be stored.
     */
    public final void cancelRecordTimer() {
        if (recordTimer != null) {
            view.setRecTime(0);
            recordTimer.cancel();
            recordTimer.purge();
            recordStart = 0;
            recordTimer = null;
        }
    }

    public final void cancelStorageTimer() {
        if (storageTimer != null) {
            // Setting it to null lets the next startStorageTimer create a new timer.
            storageTimer.cancel();
            storageTimer = null;
        }
    }

    public final void resetSensors() {
        uiListener.unlockOrientation();
    }

    public final void showReadyUi() {
        view.resetRecordingState();
        view.showSaveIndicator();
        view.showNormalLayout();
    }

    /**
     * True while the battery receiver is thought to be registered.
     */
    public boolean sessionOpen = false;
    /**
     * Set by startRecordingUi; onPermissionsGranted checks it so the session is not started twice.
     */
    public boolean sessionStarted;


    public final boolean isVendorMicrophone() {
        // Checks only the vendor id of the active device, which must be a DefaultAudioDevice.
        return ((DefaultAudioDevice) deviceManager.activeDevice).vendorId == 5357;
    }

    public final boolean isMv88PlusMicrophone() {
        // These checks compare only the product id, not the vendor id.
        return ((DefaultAudioDevice) deviceManager.activeDevice).productId == 4113;
    }

    public final boolean isMv7Microphone() {
        return ((DefaultAudioDevice) deviceManager.activeDevice).productId == 4114;
    }

    public final boolean isMicrophoneLocked() {
        return deviceManager.activeDevice.isLocked();
    }

    /**
     * Limits an action to once per 1250 ms. The timestamp changes only when false is returned, so
     * calls at 0, 1000 and 1300 ms give false, true and false, and blocked calls do not push the
     * window back.
     */
    public boolean isTooSoon() {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < 1250L) return true;
        lastCheckTime = now;
        return false;
    }

    public final int getMinExposure() {
        return recorder.getMinExposure();
    }

    public final int getMaxExposure() {
        return recorder.getMaxExposure();
    }

    /**
     * Deletes every zero-length entry in the media directory. A missing directory, a failed
     * listing or an empty one ends the call early, and the result of delete is ignored.
     */
    public final void deleteEmptyFiles() {
        File mediaDir = new File(mediaDirectory);
        if (!mediaDir.isDirectory()) {
            return;
        }
        File[] files = mediaDir.listFiles();
        if (files == null) {
            return;
        }
        if (files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file.length() == 0) {
                file.delete();
            }
        }
    }

    /**
     * Returns the newest non-empty, visible regular .mp4 file by lastModified, or null if there is
     * none. With equal times the file listed first is kept, because only a strictly newer one
     * replaces it.
     */
    public final String findLatestVideo() {
        String path = ((StorageHelper) storage).getDirectoryPath();
        File mediaDir = new File(path);
        File[] files = mediaDir.listFiles();
        if (files != null && files.length != 0) {
            ArrayList<File> fileList = new ArrayList<>();
            for (File file : files) {
                boolean accepted = file.isFile() && file.getAbsolutePath().endsWith(".mp4") && file.length() > 0 && !file.isHidden();
                if (accepted) {
                    fileList.add(file);
                }
            }
            if (fileList.size() == 0) {
                return null;
            }
            File candidate = fileList.get(0);
            for (int i = 1; i < fileList.size(); i++) {
                boolean newer = candidate.lastModified() < fileList.get(i).lastModified();
                boolean nonEmpty = fileList.get(i).length() > 0;
                if (newer && nonEmpty) {
                    candidate = fileList.get(i);
                }
            }
            return candidate.getAbsolutePath();
        }
        return null;
    }

    public final String buildVideoPath() {
        // Gives names like VID_yyyyMMdd_HHmmss.mp4; Locale.US keeps the digits ASCII, and two
        // calls in the same second give the same path.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(mediaDirectory + File.separator + "VID_" + timestamp + ".mp4");
        return file.getPath();
    }

    /**
     * isReady is cleared and the storage timer made sure of before the preview starts. The
     * recorder is released before start so it is never started twice on top of itself.
     */
    public final void startPreview() {
        view.hideControls();
        isReady = false;
        startStorageTimer(30000);
        view.showPreviewUi();
        view.resetStatus();
        view.showFocusControls();
        view.showDeviceControls();
        view.showIdleControls();
        recorder.release();
        recorder.start();
        view.showPreview();
    }

    /**
     * Clears the tap point, exposure and lock flags, then switches camera; RecordingState.update
     * calls it.
     */
    public final void resetState() {
        touchX = 0.0f;
        touchY = 0.0f;
        exposureValue = 0;
        isActive = false;
        wasRecording = false;
        isReady = false;
        view.hideControls();
        view.clearPreview();
        recorder.switchCamera();
    }

    /**
     * Returns the item after current and wraps round: [24, 30, 60] with 60 gives index 2, next is
     * 3, which equals the size, so 24 is returned. A value not in the list gives index -1 and so
     * the first item. A null or empty list throws IllegalArgumentException.
     */
    public final int nextValue(List<Integer> list, int current) {
        if (list == null || list.size() == 0) {
            throw new IllegalArgumentException("Invalid data ");
        } else {
            int index = list.indexOf(current);
            int next = index + 1;
            return list.get(next == list.size() ? 0 : next);
        }
    }

    public final void logStorage(String extra) {
        // Free space in whole MiB, sent together with the resolution and fps of the failed save.
        long freeSpace = ((StorageHelper) storage).getFreeSpace() / (1024 * 1024);
        int frameSize = recorder.getResolution();
        analytics.reportRecordingSaveFailed(freeSpace, extra, frameSize, recorder.getFps());
    }

    @Override
    public void setFpsText(int value) {
        // Passes the number on as the extra text of a save-failure report.
        logStorage(String.valueOf(value));
    }

    @Override
    public void onStorageRemoved() {
        //empty
    }

    /**
     * Emulated storage is ignored. For other storage the directory check is cleared and output
     * moves to the new directory: a running recording is cut over by restartRecording, or else
     * only the next path and the preview are reset.
     */
    @Override
    public void onStorageChanged() {
        if (((StorageHelper) storage).isEmulated()) {
            return;
        }
        SharedPreferences.Editor editor = ((StorageHelper) storage).getPreferences().edit();
        editor.putBoolean("prefsDirectoryCheck", false);
        editor.apply();
        mediaDirectory = ((StorageHelper) storage).getDirectoryPath();
        if (recorder.isRecording()) {
            restartRecording();
        } else {
            recorder.setOutputPath(newVideoPath());
            startPreview();
        }
    }

    @Override
    public void onRecordingInterrupted() {
        // Acts only while recordStart shows that a timed recording is running.
        if (recordStart > 0) {
            wasRecording = isActive;
            restartRecording();
        }
    }

    public String newVideoPath() {
        lastVideoPath = buildVideoPath();
        return lastVideoPath;
    }

    public void setMode(String mode) {
        // Null or empty modes are ignored, and the label shows only for the Mv88Plus and Mv7
        // devices.
        if (mode == null || mode.length() == 0) {
            return;
        }
        if (isMv88PlusMicrophone() || isMv7Microphone()) {
            view.setModeLabel(mode);
        }
    }

    // Maps the device angle to a display rotation of 0, 90, 180 or 270 degrees.
    public void setRotation(int degrees) {
        // Only an orientation-locked UI takes part, and -1 is still stored but then ignored.
        // Angles in the gaps between bands keep the old rotation: 100 gives 270, 45 keeps the last
        // value, and 335 gives 0.
        lastOrientation = degrees;
        if (uiListener.isPortraitLocked()) {
            if (degrees == -1) {
                return;
            }
            view.setOrientation(degrees);
            if (degrees < 30 || degrees > 330) {
                displayRotation = 0;
            } else if (degrees > 150 && degrees < 215) {
                displayRotation = 180;
            } else if (degrees > 60 && degrees < 120) {
                displayRotation = 270;
            } else if (degrees > 240 && degrees < 300) {
                displayRotation = 90;
            }
            if (displayRotation != orientationLast) {
                orientationLast = displayRotation;
            }
        }
    }

    /**
     * Tears down in order: view, audio device, recorder pause, storage timer, rotation observer,
     * then the device manager link and the view's final callback.
     */
    public void destroy() {
        lastOrientation = -1;
        view.resetView();
        deviceManager.activeDevice.unregister();
        recorder.pause();
        // The storage timer is static: a running one would keep this presenter and stop the next
        // presenter from starting its own.
        cancelStorageTimer();
        ((AutoRotateObserver) autoRotateObserver).release();
        deviceManager.recorders.remove(this);
        view.onDestroy();
    }

    public void setRecording(boolean recording) {
        // true stores an IdleState and false a ReadyState, which onStart and onStop then move
        // forward.
        stateWrapper.state = recording ? new IdleState() : new ReadyState();
        view.setAfAeLockVisible(recording);
        analytics.reportAeAfLocked(recording);
        isActive = recording;
    }

    public void onPause() {
        recorder.deactivate();
    }

    public void onStopRecording() {
        ((RotationController) sessionData).releaseResources();
        recorder.reset();
    }

    /**
     * Shows the rotation hint when a start is pending and permissions are missing. Landscape
     * rotations call the applyLandscapeMode hook. For a locked vendor microphone the audio
     * controls are refreshed; for an Mv88Plus within 4000 ms of sessionStartTime a countdown of
     * the remaining time shows, so 1500 ms elapsed gives 2500.
     */
    public void onResume() {
        boolean orientationLocked = false;
        if (!((PermissionChecker) permissionChecker).hasPermissions() && pendingStart) {
            view.showRotationHint();
        }
        if (displayRotation == 270 || displayRotation == 90) {
            orientationLocked = true;
        }

        if (orientationLocked) {
            applyLandscapeMode();
        }
        recorder.cancel();
        if (isVendorMicrophone() && isMicrophoneLocked()) {
            updateSensorMode();
            boolean ready = ((RotationController) recorderStatus).isDeviceLocked();
            if (ready) {
                view.showRecordingState();
            } else {
                view.showStopping();
            }
            long timeDiff = System.currentTimeMillis() - sessionStartTime;
            if (timeDiff < 4000L) {
                if (isMv88PlusMicrophone()) {
                    view.showCountdown(4000L - timeDiff);
                }
            }
        } else {
            view.showIdleState();
        }

    }

    /**
     * Empty hook that subclasses override; onResume calls it for 90 and 270.
     */
    public void applyLandscapeMode() {
    }

    /**
     * The first three failures retry with a fresh view and preview; the fourth and every later one
     * show failure and log UNKNOWN.
     */
    public void retryStart() {
        failedStartCount++;
        if (failedStartCount < 4) {
            view.resetView();
            recorder.release();
            startPreview();
        } else {
            view.showFailure();
            logStorage("UNKNOWN");
        }
    }

    /**
     * Same count as retryStart, but the retry only restarts the preview.
     */
    public void retryStop() {
        failedStopCount++;
        if (failedStopCount < 4) {
            startPreview();
        } else {
            view.showFailure();
            logStorage("UNKNOWN");
        }
    }


    public void handleTouchEvent(MainViewControl.Listener.TapType gesture, float x, float y) {
        if (touchListener != null) {
            // Ordinal 0 is a press and 1 a release; any other gesture is dropped. The tag sent to
            // analytics tells the two apart.
            switch (gesture.ordinal()) {
                case 0:
                    touchListener.onPress(x, y);
                    analytics.reportAfAeLock(x, y, exposureValue, "0");
                    break;
                case 1:
                    touchListener.onRelease(x, y);
                    analytics.reportAfAeLock(x, y, exposureValue, "1");
                    break;
                default:
                    break;
            }
        }
    }

    public void showZoomUnsupported() {
        Logs.logger.debug("Camera_Capabilities", "Does not support Wide and Ultra-Wide angle");
        view.hideLensType();
    }


    public void releaseRecorder() {
        recorder.release();
    }

    public void resumeRecording() {
        recorder.reset();
        recorder.start();
    }

    public void enableWideAngle() {
        // The static flag is set before the camera is chosen again, so updateZoomMode stops
        // offering wide-angle controls.
        wideAngleActive = true;
        // The lens choice: the recorder opens another camera facing the same way (Camera2Preview,
        // the one that offers the choice when three or more cameras are listed).
        recorder.selectCamera(recorder.getCameraId());
    }

    public void showWideAngleSupport() {
        Logs.logger.debug("Camera_Capabilities", "Supports Wide and Ultra-Wide angle");
        view.showChangeLens();
    }

    public void updateSampleRate() {
        view.setSampleRate(recorder.getSampleRate());
    }

    public void showRecordingScreen() {
        // Taps now set focus and exposure through FocusTouchHandler.
        touchListener = new FocusTouchHandler();
        view.showFocusCrosshair(MainViewControl.SwipeGesture.VISIBLE);
        analytics.reportVideoFocused();
    }

    public void showPreviewState() {
        view.showIdleControls();
    }

    public void showError(Recorder source, String message) {
        // Falls back to the zoom handler with the crosshair hidden, then logs the message.
        touchListener = new ZoomTouchHandler();
        view.showFocusCrosshair(MainViewControl.SwipeGesture.HIDE);
        Logs.logger.error("MainScreenPresenter", message);
    }

    @Override
    public void showScreen() {
        touchListener = new ZoomTouchHandler();
        view.showFocusCrosshair(MainViewControl.SwipeGesture.VISIBLE);
    }

    /**
     * Set from the storage state on each configuration change; a recording starts only while it
     * is true.
     */
    public static boolean storageAvailable = true;
    /**
     * Kept apart from recorder.isFlashOn; only toggleFlash changes it.
     */
    public boolean flashEnabled;
    public boolean permissionsDenied;

    /**
     * Continues to the main screen once every permission is granted. A screen that is already
     * started (the grant came from the system prompt) starts its session here; otherwise onStart
     * does it.
     */
    public void onPermissionsGranted() {
        view.showMain();
        // The lifecycle check needs uiListener to be a LifecycleOwner; any other listener never
        // starts the session from here.
        if (!sessionStarted && uiListener instanceof LifecycleOwner
                && ((LifecycleOwner) uiListener).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startRecordingUi();
        }
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    /**
     * Whether the camera offers exposure compensation; Camera2Adapter's PreviewState sets it.
     */
    public boolean exposureSupported;

    /**
     * Shows the elapsed time of a running recording, or 0 while none runs (Camera2Adapter's
     * PreviewState calls it when a session opens).
     */
    public void updateRecordingTime() {
        // For example a recording started 65,000 ms ago shows 65,000.
        view.setRecTime(recordStart > 0 ? System.currentTimeMillis() - recordStart : 0);
    }

    /**
     * Starts a recording on the open camera: the adapter rebuilds the session with the recorder
     * surface and starts MediaRecorder, and the timer shows the elapsed time every second.
     */
    public void startRecording() {
        // Static gate shared by all instances; while it is false no timer or recorder call is
        // made.
        if (!storageAvailable) {
            view.showInsufficientStorage();
            return;
        }
        // recordStart is set before the timer, so the first tick, which runs at once, shows about
        // 0.
        recordStart = System.currentTimeMillis();
        view.showRecordingTimer();
        view.showStopButton();
        recorder.resume();
        recordTimer = new Timer();
        // Ticks every 1000 ms into a static timer that cancelRecordTimer later stops.
        recordTimer.scheduleAtFixedRate(new RecordTimerTask(this), 0, 1000);
    }

    /**
     * Stops a running recording, hands the file on and rebuilds the preview session with a fresh
     * output file. Does nothing while not recording.
     */
    public void stopRecording() {
        if (!recorder.isRecording()) {
            return;
        }
        // The timer is cancelled after the recorder stops, which resets the shown time to 0, and
        // the new path means the next recording gets a new file.
        recorder.stop();
        cancelRecordTimer();
        view.hideRecordingTimer();
        view.hideStopButton();
        recorder.setOutputPath(newVideoPath());
        recorder.onPause();
    }

    public void toggleFlash() {
        flashEnabled = !flashEnabled;
        recorder.setFlash(flashEnabled);
    }

    @Override
    public void onStateChanged() {
        view.refreshOrientation();
    }

    /**
     * Motion and stillness from the accelerometer drive the same focus states as the gyroscope.
     */
    @Override
    public void onStart() {
        if (stateWrapper.state != null) {
            // A ReadyState moves to PreviewState here; a later onStop on PreviewState returns to
            // ReadyState and starts recording. What IdleState does comes from StateBase.
            stateWrapper.state.start();
        }
    }

    @Override
    public void onStop() {
        if (stateWrapper.state != null) {
            stateWrapper.state.finish();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Has no overrides, so start and finish behave as StateBase defines them.
     */
    public static class IdleState extends StateBase {
        public IdleState() {
        }
    }

    /**
     * Takes a snapshot: wasRecording from isActive and isReady from whether the recorder records.
     */
    public class FocusListener extends SessionState {

        public FocusListener() {
        }

        @Override
        public void update() {
            wasRecording = isActive;
            isReady = recorder.isRecording();
        }
    }

    /**
     * update switches camera through resetState. enter shows idle and recording controls and
     * registers the battery receiver again, first unregistering it if sessionOpen says it is
     * registered, so it is never registered twice.
     */
    public class RecordingState extends SessionState {

        public RecordingState() {
        }

        @Override
        public void update() {
            resetState();
        }

        @Override
        public void enter() {
            wasRecording = isActive;
            isActive = false;
            view.setOrientation(lastOrientation);
            view.showIdleControls();
            view.showRecordingControls();
            updateDeviceName();
            if (sessionOpen) {
                ((StorageHelper) storage).unregisterBatteryReceiver();
                sessionOpen = false;
            }
            ((StorageHelper) storage).registerBatteryReceiver();
            sessionOpen = true;
            view.showSessionControls();
        }
    }

    /**
     * On finish, moves back to ReadyState and then asks the recorder to start recording.
     */
    public class PreviewState extends StateBase {

        public PreviewState() {
        }

        @Override
        public void finish() {
            stateWrapper.state = new ReadyState();
            recorder.startRecording();
        }
    }

    /**
     * On start, moves to PreviewState without touching the recorder.
     */
    public class ReadyState extends StateBase {

        public ReadyState() {
        }

        @Override
        public void start() {
            stateWrapper.state = new PreviewState();
        }
    }

    /**
     * Each apply stores the next step in the holder: Grid shows the grid and leads to Level, Level
     * registers the gravity listener for the level view and leads to Off, and Off unregisters it,
     * clears the grid and leads back to Grid.
     */
    public class SensorOffListener implements SensorState {

        public SensorOffListener() {
        }

        @Override
        public void apply(SensorStateHolder stateHolder) {
            stateHolder.state = new GridSensorListener();
            OrientationSensor orientationSensor = (OrientationSensor) MainScreenPresenter.this.orientationSensor;
            orientationSensor.sensorManager.unregisterListener(orientationSensor);
            view.onGridModeChanged(MainViewControl.GridMode.NONE);
            analytics.reportGridOff();
        }
    }

    public class LevelSensorListener implements SensorState {

        public LevelSensorListener() {
        }

        @Override
        public void apply(SensorStateHolder stateHolder) {
            stateHolder.state = new SensorOffListener();
            OrientationSensor orientationSensor = (OrientationSensor) MainScreenPresenter.this.orientationSensor;
            SensorManager sensorManager = orientationSensor.sensorManager;
            sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            view.onGridModeChanged(MainViewControl.GridMode.LEVEL);
            analytics.reportCalibrationSelected();
        }
    }

    public class GridSensorListener implements SensorState {

        public GridSensorListener() {
        }

        @Override
        public void apply(SensorStateHolder stateHolder) {
            stateHolder.state = new LevelSensorListener();
            view.onGridModeChanged(MainViewControl.GridMode.GRID);
            analytics.reportGridOn();
        }
    }

    public interface SensorState {
        void apply(SensorStateHolder holder);
    }

    public static class SensorStateHolder {
        public SensorState state;

        public SensorStateHolder() {
        }

        /**
         * Static accessor with the same result as reading holder.state.
         */
        public static SensorState getState(SensorStateHolder holder) {
            return holder.state;
        }
    }

    public interface TouchListener {
        void onPress(float x, float y);

        void onRelease(float x, float y);
    }

    /**
     * Both callbacks do nothing, so subclasses override only what they need.
     */
    public abstract static class TouchAdapter implements TouchListener {

        public TouchAdapter() {
        }

        @Override
        public void onRelease(float x, float y) {
        }

        @Override
        public void onPress(float x, float y) {
        }
    }

    /**
     * Ignores taps; beginFocus installs it so the release after a press does nothing.
     */
    public class IdleTouchHandler extends TouchAdapter {

        public IdleTouchHandler() {
        }
    }

    public class ZoomTouchHandler extends TouchAdapter {

        public ZoomTouchHandler() {
        }

        /**
         * A press hands off to beginFocus, which swaps in IdleTouchHandler, so this onRelease runs
         * only for a release with no press before it on this handler.
         */
        @Override
        public void onPress(float x, float y) {
            beginFocus(MainScreenPresenter.this, x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            touchX = x;
            touchY = y;
            recorder.setFocusPoint(x, y);
            recorder.focusAt(x, y);
            recorder.deactivate();
        }
    }

    /**
     * Stores the point, swaps in IdleTouchHandler so later taps are ignored until showScreen,
     * showRecordingScreen or showError installs a handler again, blinks the crosshair, and sets
     * both the focus point and the exposure point.
     */
    public static void beginFocus(final MainScreenPresenter presenter, float x, float y) {
        presenter.touchX = x;
        presenter.touchY = y;
        presenter.touchListener = presenter.new IdleTouchHandler();
        presenter.view.showFocusCrosshair(MainViewControl.SwipeGesture.BLINK);
        presenter.recorder.setFocusPoint(x, y);
        presenter.recorder.setExposurePoint(x, y);
    }

    /**
     * Same press and release behavior as ZoomTouchHandler; showRecordingScreen installs it.
     */
    public class FocusTouchHandler extends TouchAdapter {

        public FocusTouchHandler() {
        }

        @Override
        public void onRelease(float x, float y) {
            touchX = x;
            touchY = y;
            recorder.setFocusPoint(x, y);
            recorder.focusAt(x, y);
            recorder.deactivate();
        }

        @Override
        public void onPress(float x, float y) {
            beginFocus(MainScreenPresenter.this, x, y);
        }
    }

    /**
     * The presenter starts in IDLE, and WAIT_FOR_READY is not used in this class.
     */
    public enum StartState {
        WAIT_FOR_READY,
        IDLE
    }
}
