/*
 * Declares the full set of operations a screen view implementation must provide: visibility
 * toggles for controls, overlays and indicators; preview surface and size access; waveform, level
 * and VU updates; gain, zoom, focus, orientation and dialog handling. The interface holds no
 * state, so every value lives in the implementation. Nested enums GridMode and SwipeGesture type
 * the arguments of onGridModeChanged and showFocusCrosshair, and the nested Listener carries only
 * the TapType enum.
 */
package app.camera.ui;

import android.view.View;

public interface MainViewControl {

    void dismissPermissionDialog();

    void initViews();

    void resetFocusCrosshair();

    void showSettingsButton();

    void showOverlay(View view);

    void setAfAeLockVisible(boolean visible);

    void showProgressIndicator();

    /**
     * Typed as Object, so callers must cast to the concrete type the implementation returns.
     */
    Object getSurfaceTexture();

    void setResolution(int resolution);

    void enableControls();

    void hideGainOverlay();

    void showRecordingUi();

    void hideRecordingTimer();

    int getViewWidth();

    int getViewHeight();

    void disableControls();

    void showTutorial();

    void hideWaveform();

    void clearWaveform();

    void ensurePreview();

    /**
     * Takes the level as a float and the recording time as a double, while setRecTime takes a
     * long.
     */
    void updateWaveform(float level, double recTime);

    void hideSwitchCamera();

    void hideStopButton();

    void clearThumbnail();

    void setMonitorMix(int monitorMixMode);

    void onStop();

    void onDestroy();

    void updateBattery(int status, boolean isCharging);

    void cancelHideTimer();

    void lockGainControls();

    void hideLensType();

    void disableGainSeekBar();

    void showStopButton();

    void hideAfAeLock();

    void moveFocusCrosshair(float x, float y);

    void showInsufficientStorage();

    void setThumbnail(String thumbnailPath);

    void keepScreenOn();

    void hideMicSetup();

    void enableGainSeekBar();

    void hideInputMonitor();

    void setFocusEnabled(boolean enabled);

    void setSampleRate(int sampleRate);

    void hideSettingsButton();

    void showMonoChannel();

    void showStereoChannel();

    void toggleInputMonitorUi();

    void showRecordingTimer();

    void showStoragePercent();

    void showStorageWarning();

    void showChangeLens();

    void showMicSetup();

    boolean isInputMonitorShown();

    void hideMonitorMix();

    void unlockGainControls();

    void clearKeepScreenOn();

    void showWaveform();

    void showAirplaneWarning();

    void setVuMeterPeak(float peak);

    void showSwitchCamera();

    void scheduleCameraRefresh(long delay);

    void onZoomChanged(float zoomLevel);

    void setRecTime(long recTime);

    void setStoragePercent(int percent);

    void setTransform(float[] transformMatrix);

    void fadePreviewIn();

    void hideProgressIndicator();

    void resetVuMeter();

    void onGridModeChanged(GridMode gridMode);

    void showFocusCrosshair(SwipeGesture gesture);

    void onPermissionDenied();

    void hideSecondaryIndicator();

    /**
     * Like getSurfaceTexture, typed as Object; the implementation decides the concrete type.
     */
    Object getPreviewSurface();

    int getPreviewWidth();

    int getPreviewHeight();

    void setPreviewSize(int width, int height);

    void setAudioEncoder(String audioEncoder);

    void showInputMonitor();

    void setFlashEnabled(boolean enabled);

    void setDeviceName(String deviceName);

    void hideExposureBar();

    void forwardDeviceName(String deviceName);

    void showPermissionDialog();

    void showMonitorMix();

    void setMaxZoom(float maxZoom);

    void updateLevelIndicator(float level);

    void showBatteryText();

    void toggleLensType();

    void setWideAngleLabel();

    void scheduleHideGainOverlay();

    void setSeekbarExpoProgress(int progress);

    void dismissAirplaneWarning();

    void setFps(int fps);

    void showAudioLevelIndicator();

    void setGain(float gain);

    void updateGainProgress(int progress);

    void setActivity(androidx.appcompat.app.AppCompatActivity activity);

    void setDefaultZoomLevel(float defaultZoomLevel);

    /**
     * Accepts the nested Listener below, which declares no callbacks.
     */
    void setListener(Listener listener);

    void showCaptureConfigError();

    void resetRecordingState();

    void clearPreview();

    void clearViews();

    void dismissDialog();

    boolean isDialogShowing();

    void enableGallery();

    void hideControls();

    void showControls();

    void updateControls();

    void hideDeviceControls();

    void showDeviceControls();

    void hideGainControls();

    void showGainControls();

    void hideMonitorControls();

    void showMonitorOn();

    void showMonitorOff();

    void lockOrientation();

    void refreshOrientation();

    void setOrientation(int degrees);

    void refreshLayout();

    void refreshRecordButton();

    void resetControls();

    void resetStatus();

    void resetView();

    void setModeLabel(String mode);

    void setZoomAvailable(boolean available);

    void updateZoomBar();

    void setSeekbarEnabled(boolean enabled);

    void showCountdown(long millis);

    void showFailure();

    void showFocusControls();

    void showIdle();

    void showRecording();

    void showIdleControls();

    void showIdleState();

    void showMain();

    void showPreview();

    void showPreviewUi();

    void showNormalControls();

    void showNormalLayout();

    void showWideAngleControls();

    void showReadyControls();

    void showRecordingControls();

    void showRecordingState();

    void showStopping();

    void showRotationHint();

    void showSaveIndicator();

    void showSessionControls();

    void showStartState();

    void showStopUi();

    void showZoomHint();

    void showExitDialog();

    /**
     * Value set passed to onGridModeChanged; a switch over it has three cases to cover.
     */
    public enum GridMode {
        NONE,
        GRID,
        LEVEL
    }

    /**
     * Passed to showFocusCrosshair; the constants name visibility actions, not swipe directions.
     */
    public enum SwipeGesture {
        VISIBLE,
        HIDE,
        BLINK
    }

    /**
     * Declares no methods and only scopes the TapType enum, so any implementation satisfies it.
     */
    public interface Listener {

        /**
         * Separates single taps from long taps; no method in this interface takes it as a
         * parameter.
         */
        public enum TapType {
            SINGLETAP,
            LONGTAP
        }
    }
}
