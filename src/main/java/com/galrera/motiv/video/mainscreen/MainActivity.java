/*
 * The main camera screen activity. onCreate wires the shared audio device manager and level
 * provider, builds the storage and sensor helpers, picks a presenter class by maker and model, and
 * points each helper's callback at that presenter. Later lifecycle callbacks forward to the
 * presenter: onResume starts the preview and recorder once permissions are held, onStop tears down
 * the recorder, sensors and listeners, and onConfigurationChanged rebuilds the layout. Volume keys
 * go to a VolumeController only when the active device reports volume control. Every callback
 * after onCreate reads presenter and mainView, so onCreate must finish its wiring first.
 */
package com.galrera.motiv.video.mainscreen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;


import app.base.AppForegroundActivity;
import app.analytics.events.AnalyticsEvents;
import app.analytics.events.AnalyticsReporter;
import app.analytics.events.NoOpAnalyticsEvents;
import app.audio.level.AudioLevelProvider;
import app.audio.level.AudioListenerHolder;
import app.audio.level.MediaRecorderController;
import app.audio.device.AudioFocusHelper;
import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.PhoneSession;
import app.camera.presenter.RecorderUi;
import app.camera.presenter.VideoScreenPresenter;
import app.motion.sensor.AutoRotateObserver;
import app.motion.sensor.ComponentBundle;
import app.motion.sensor.DeviceDelegate;
import app.motion.sensor.GyroStillnessDetector;
import app.motion.sensor.RotationController;
import app.motion.sensor.OrientationSensor;
import app.motion.sensor.PermissionChecker;
import app.core.common.base.camera.sensor.ShakeSensor;
import app.core.common.base.camera.sensor.TiltSensor;
import app.camera.ui.MainViewControl;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.DefaultAudioDevice;
import app.usb.audio.SelectedDeviceTracker;
import storage.StorageHelper;
import app.volume.VolumeController;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.analyticsoptin.AnalyticsOptInActivity;
import com.galrera.motiv.video.appsettings.SettingsActivity;
import com.galrera.motiv.video.micsetup.MicSetupActivity;
import com.galrera.motiv.video.player.VideoPlayerActivity;

public class MainActivity extends AppForegroundActivity implements RecorderUi.Callback, VolumeController.ViewHost {

    public MainScreenPresenter presenter;
    public MainViewControl mainView;
    /**
     * Replaced on every initViews call, so it always belongs to the current layout.
     */
    public VolumeController keyHandler;
    /**
     * Kept across resumes, so an existing real reporter is reused instead of rebuilt.
     */
    public AnalyticsEvents analyticsTracker;
    /**
     * Holds the AudioLevelProvider singleton; its source is cast to MediaRecorderController in
     * onCreate, onResume and onPause.
     */
    public AudioLevelProvider appContainer;

    /**
     * Indexed by the theme choice in onResume: 0 is light, 1 is dark and 2 follows the system.
     */
    public static final int[] themeModes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};

    @Override
    public boolean hasFocus() {
        // Reports whether the window has focus.
        return hasWindowFocus();
    }

    @Override
    public boolean isPortraitLocked() {
        // True only once lockPortrait has locked the screen to portrait.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Order matters: the device manager's context and active device, and the recorder controller's
     * context, audio manager, holder and focus helper, are all set before any helper or presenter
     * is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioDeviceManager deviceManager = AudioDeviceManager.INSTANCE;
        RotationController model = new RotationController(deviceManager);
        deviceManager.context = this;
        // The built-in microphone is the starting active device.
        deviceManager.activeDevice = new BuiltinMicrophone(deviceManager.context);

        SelectedDeviceTracker.getInstance();
        appContainer = AudioLevelProvider.INSTANCE;
        // The cast assumes the provider's source is a MediaRecorderController and throws
        // ClassCastException otherwise.
        MediaRecorderController recorderController = (MediaRecorderController) appContainer.source;
        recorderController.context = this;
        recorderController.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        recorderController.holder = new AudioListenerHolder(recorderController);
        recorderController.audioFocus = new AudioFocusHelper(this);

        // -- dependencies -------------------------------------------------------------------------
        DeviceDelegate deviceDelegate = new DeviceDelegate(this, appContainer);
        StorageHelper storageHelper = new StorageHelper(this);
        OrientationSensor orientationSensor = new OrientationSensor(this);
        AutoRotateObserver autoRotateObserver = new AutoRotateObserver(this);
        PermissionChecker permissionChecker = new PermissionChecker(this);
        TiltSensor tiltSensor = new TiltSensor(this);
        ShakeSensor shakeSensor = new ShakeSensor(this);
        GyroStillnessDetector stillnessDetector = new GyroStillnessDetector(this);
        ComponentBundle components = new ComponentBundle(storageHelper, orientationSensor, autoRotateObserver, tiltSensor, stillnessDetector, shakeSensor);

        // The maker is matched case-sensitively for Google but case-insensitively for Samsung, and
        // the model is uppercased before the prefix test, so "sm-g975f" matches. All three
        // presenters take the same arguments, with the RotationController passed twice.
        if (Build.MANUFACTURER.equals("Google")) {
            // -- Google devices
            presenter = new VideoScreenPresenter(model, model, deviceDelegate, deviceManager, permissionChecker, components);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && Build.MODEL.toUpperCase().startsWith("SM-G975")) {
            // -- Samsung SM-G975 models
            presenter = new PhoneSession(model, model, deviceDelegate, deviceManager, permissionChecker, components);
        } else {
            // -- Other devices
            presenter = new MainScreenPresenter(model, model, deviceDelegate, deviceManager, permissionChecker, components);
        }
        // --Main Screen
        presenter.uiListener = this;
        // --Device Settings
        deviceDelegate.setSettings(presenter);
        // The delegate gets the presenter both as its settings and as its listener.
        deviceDelegate.setListener(presenter);
        // --Device Storage
        // --Sensors
        autoRotateObserver.callback = presenter;
        // The model and the presenter now reference each other; each helper below reports to the
        // same presenter.
        model.presenter = presenter;
        permissionChecker.view = presenter;
        orientationSensor.callback = presenter;
        storageHelper.listener = presenter;
        tiltSensor.listener = presenter;
        shakeSensor.listener = presenter;
        stillnessDetector.listener = presenter;

        // initViews reads presenter.recorder and sets presenter.view, so it must follow presenter
        // creation; the permission request comes after the views exist.
        initViews();

        ((PermissionChecker) presenter.permissionChecker).requestMissingPermissions();
    }

    /**
     * Runs on creation and on every configuration change. Each run inflates a fresh layout,
     * replaces presenter.view, resets the tap debounce time and builds a new VolumeController.
     */
    public final void initViews() {
        setContentView(R.layout.activity_main);
        mainView = (MainViewControl) findViewById(R.id.main_view);
        mainView.setActivity(this);
        presenter.view = mainView;
        // The presenter's view initialises itself before the tap time is reset and before the
        // presenter becomes its listener.
        presenter.view.initViews();
        presenter.lastCheckTime = System.currentTimeMillis();
        presenter.view.setSampleRate(presenter.recorder.getSampleRate());
        mainView.setListener(presenter);
        // The old VolumeController is dropped, and this activity is passed as both constructor
        // arguments.
        keyHandler = new VolumeController(this, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus with permissions locks portrait. Otherwise, whether focus was lost or
        // permissions are missing, sensors reset only when the active device is supported, the
        // presenter is not ready or paused, and system auto-rotate is on.
        if (hasFocus && ((PermissionChecker) presenter.permissionChecker).hasPermissions()) {
            presenter.uiListener.lockPortrait();
        } else if (presenter.deviceManager.activeDevice.isSupported() && !presenter.isReadyFlag()
                && !presenter.isPaused && ((AutoRotateObserver) presenter.autoRotateObserver).isSystemAutoRotate()) {
            presenter.resetSensors();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void lockPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without permissions the recording UI is not started here.
        if (((PermissionChecker) presenter.permissionChecker).hasPermissions()) presenter.startRecordingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // The light checkbox wins: if it is true, index 0 is chosen whatever the system checkbox
        // says. Otherwise the system checkbox gives 2, and both unchecked give 1, dark.
        int themeMode = prefs.getBoolean("prefsCheckboxLightTheme", false) ? 0 : prefs.getBoolean("prefsCheckboxSystemTheme", false) ? 2 : 1;
        AppCompatDelegate.setDefaultNightMode(themeModes[themeMode]);

        if (((PermissionChecker) presenter.permissionChecker).hasPermissions()) {
            presenter.pendingStart = false;
            presenter.view.showMain();
            presenter.view.refreshLayout();
            // The first resume with permissions shows the tutorial and clears prefsWelcomeScreen,
            // so later resumes go straight to the preview and start the recorder and gesture
            // helper.
            if (((StorageHelper) presenter.storage).getPreferences().getBoolean("prefsWelcomeScreen", true)) {
                ((StorageHelper) presenter.storage).getPreferences().edit().putBoolean("prefsWelcomeScreen", false).apply();
                presenter.view.showTutorial();
            } else {
                presenter.view.showPreview();
                presenter.recorder.start();
                ((RotationController) presenter.recorderStatus).gestureHelper.start();
            }
        }
        ((AudioFocusHelper) ((MediaRecorderController) appContainer.source).audioFocus).requestFocus();
        // The opt-in screen is started on every resume until prefsAnalyticsOptInShown is true.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean("prefsAnalyticsOptInShown", false)) {
            startActivity(new Intent(this, AnalyticsOptInActivity.class));
        }
        // An existing real reporter is reused. A missing or no-op tracker is replaced, and opting
        // out or not having answered the prompt yet swaps in a no-op, so presenter.analytics is
        // never null here.
        if (preferences.getBoolean("prefsSendAnalytics", true) && preferences.getBoolean("prefsAnalyticsOptInShown", false)) {
            if (analyticsTracker != null && !(analyticsTracker instanceof NoOpAnalyticsEvents)) {
                presenter.analytics = analyticsTracker;
            } else {
                analyticsTracker = new AnalyticsReporter(this);
                presenter.analytics = analyticsTracker;
            }
        } else {
            analyticsTracker = new NoOpAnalyticsEvents();
            presenter.analytics = analyticsTracker;
        }
        // Locale.toString gives a form such as "en_US".
        presenter.analytics.reportLocale(java.util.Locale.getDefault().toString());
        // The presenter resumes only after its analytics tracker has been chosen.
        presenter.onResume();
    }

    @Override
    public void onPause() {
        // Audio focus is released before the presenter pauses, mirroring the request in onResume.
        super.onPause();
        ((AudioFocusHelper) ((MediaRecorderController) appContainer.source).audioFocus).abandonFocus();
        presenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.view.onStop();
        // Unless the current preview handler is a FocusListener, it is replaced by a
        // RecordingState bound to this presenter before recording stops; onUserLeaveHint does the
        // same.
        if (!(presenter.previewState.getState() instanceof MainScreenPresenter.FocusListener)) {
            presenter.previewState.state = presenter.new RecordingState();
        }
        presenter.stopRecording();
        if (presenter.view.isDialogShowing()) {
            presenter.view.dismissDialog();
        }
        // The rest of the teardown runs only when a session started: the recorder is stopped and
        // released, then the sensors, battery receiver and device observers wired in onCreate are
        // detached.
        if (presenter.sessionStarted) {
            presenter.setStopped(true);
            presenter.previewState.state.update();
            presenter.recorder.release();
            presenter.recorder.flush();
            presenter.releaseRecorder();
            presenter.recorder.pause();
            ((RotationController) presenter.recorderStatus).releaseResources();
            presenter.view.hideControls();
            presenter.cancelRecordTimer();
            presenter.cancelStorageTimer();
            // The overlay's next handler is read through SensorStateHolder's static getState; only
            // SensorOffListener (the level overlay is on) stops the orientation sensor.
            if (MainScreenPresenter.SensorStateHolder.getState(presenter.sensorState) instanceof MainScreenPresenter.SensorOffListener) {
                ((OrientationSensor) presenter.orientationSensor).stopListening();
            }
            GyroStillnessDetector stillnessDetector = (GyroStillnessDetector) presenter.stillnessDetector;
            // The stillness detector is unregistered only when it holds a sensor.
            if (stillnessDetector.sensor != null) {
                stillnessDetector.sensorManager.unregisterListener(stillnessDetector);
            }
            ((AutoRotateObserver) presenter.autoRotateObserver).pause();
            ((TiltSensor) presenter.tiltSensor).stop();
            ((ShakeSensor) presenter.shakeSensor).stop();
            // Clearing sessionOpen here turns the check after this block into a no-op.
            if (presenter.sessionOpen) {
                ((StorageHelper) presenter.storage).unregisterBatteryReceiver();
                presenter.sessionOpen = false;
            }
            RotationController model = (RotationController) presenter.sessionData;
            // The model leaves both the manager's observers and the active device's listeners; the
            // cast assumes the active device is a DefaultAudioDevice.
            model.deviceManager.observers.remove(model);
            ((DefaultAudioDevice) model.deviceManager.activeDevice).listeners.remove(model);
        }
        // This also runs when no session started, so an open battery receiver is unregistered
        // either way.
        if (presenter.sessionOpen) {
            ((StorageHelper) presenter.storage).unregisterBatteryReceiver();
            presenter.sessionOpen = false;
        }
        // The last orientation is reset to -1 on every stop, whether or not a session ran.
        presenter.lastOrientation = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view drops its references to this activity and to the presenter before the presenter
        // is destroyed.
        mainView.setActivity(null);
        mainView.setListener(null);
        presenter.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down events go to handleVolumeKey and key-up events to handleDeviceKey; keys they do
        // not handle, or any key when the device lacks volume control, fall through to the default
        // handling.
        if (AudioDeviceManager.INSTANCE.activeDevice.hasVolumeControl() && (keyHandler.handleVolumeKey(keyCode, event))) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AudioDeviceManager.INSTANCE.activeDevice.hasVolumeControl() && (keyHandler.handleDeviceKey(keyCode, event))) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back alone never finishes the activity; it only
        // opens the exit dialog.
        mainView.showExitDialog();
    }

    @Override
    public void unlockOrientation() {
        // Lets the sensor drive rotation again, undoing lockPortrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void suppressRestart() {
        setSuppressRestart(true);
    }

    @Override
    public void allowRestart() {
        setSuppressRestart(false);
    }

    @Override
    public void openSettings(String cameraId, boolean frontCamera) {
        SettingsActivity.start(this, cameraId, frontCamera);
    }

    @Override
    public void openPlayer(String path) {
        VideoPlayerActivity.launch(this, path);
    }

    @Override
    public void openMicSetup() {
        Intent intent = new Intent(this, MicSetupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Runs after onStop and before onStart when the activity comes back.
        presenter.resumeRecording();
    }

    @Override
    public void inflateView(View v) {
        mainView.showOverlay(v);
    }

    @Override
    public void onUserLeaveHint() {
        // Runs before onPause when the user leaves, for example with Home, so recording stops
        // before onStop repeats the same swap.
        if (!(presenter.previewState.getState() instanceof MainScreenPresenter.FocusListener)) {
            presenter.previewState.state = presenter.new RecordingState();
        }
        presenter.stopRecording();
        super.onUserLeaveHint();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ((PermissionChecker) presenter.permissionChecker).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; any other result only reaches super.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            presenter.view.showTutorial();
            presenter.analytics.reportMv88TutorialShown();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When we rotate, Renew the view
        mainView.clearViews();
        initViews();
        // 1 = portrait, 2 = landscape, 0 = anything else
        int orientation = newConfig.orientation;
        // Landscape keeps 2, portrait gives 1, and ORIENTATION_UNDEFINED or any other value gives
        // 0.
        int screenOrientation = 2;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenOrientation = 1;
        } else if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = 0;
        }
        if (((PermissionChecker) presenter.permissionChecker).hasPermissions()) {
            AudioDevice device = presenter.deviceManager.activeDevice;
            // Controls change only when there is an active device with an underlying device and
            // the presenter is ready; portrait is locked first.
            if (device != null && device.getDevice() != null && presenter.isReadyFlag()) {
                presenter.uiListener.lockPortrait();
                // In portrait while recording, the sensor mode and orientation are refreshed, and
                // controls are enabled only if the session reports the device locked.
                if (presenter.isRecordingActive() && screenOrientation == 1) {
                    presenter.updateSensorMode();
                    presenter.view.setOrientation(presenter.lastOrientation);
                    if (((RotationController) presenter.sessionData).isDeviceLocked()) {
                        presenter.view.enableControls();
                    } else {
                        presenter.view.disableControls();
                    }
                } else {
                    presenter.view.hideDeviceControls();
                }
            }
            // The storage flag is static, so it is shared by all presenter instances.
            MainScreenPresenter.storageAvailable = StorageHelper.isMounted();
            // A recording presenter that is not active gets a fresh RecordingState, and whichever
            // state is current then re-enters on the new layout.
            if (presenter.isRecordingActive() && !presenter.isActive) {
                presenter.previewState.state = presenter.new RecordingState();
            }
            presenter.previewState.state.enter();
        }
    }

}
