/*
 * Sets up the main screen for camera tests in two steps. The constructor prepares MainScreenHost
 * and stores the welcome flag. start then launches MainActivity, takes the presenter, view and
 * Camera2Adapter from its graph, and gives the activity its surfaces. finish tears the screen down
 * and cancels the presenter's two timers.
 */
package app.camera.adapter;

import android.app.Application;

import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.camera.presenter.MainScreenPresenter;
import app.motion.sensor.DeviceDelegate;

import com.galrera.motiv.video.mainscreen.MainActivity;
import com.galrera.motiv.video.mainscreen.MainScreenHost;
import com.galrera.motiv.video.mainscreen.view.MainView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen started as Android does with its permissions granted (MainScreenHost), past
 * the tutorial cards seen on an earlier start, with its preview surface.
 */
public final class CameraScreenFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<?> controller;
    public MainActivity activity;
    public MainScreenPresenter presenter;
    public MainView view;
    public Camera2Adapter camera;

    public CameraScreenFixture() {
        MainScreenHost.install(true);
        // commit writes synchronously, so the flag is already stored when start launches the
        // activity.
        app.getSharedPreferences("com.galrera.motiv.video", 0).edit()
                .putBoolean("prefsWelcomeScreen", false).commit();
    }

    public CameraScreenFixture start() throws Exception {
        controller = MainScreenHost.launch();
        activity = (MainActivity) controller.get();
        presenter = activity.presenter;
        view = (MainView) activity.mainView;
        // The presenter's recorder is a DeviceDelegate wrapping the adapter; if the graph wires
        // anything else, these casts throw ClassCastException.
        camera = (Camera2Adapter) ((DeviceDelegate) presenter.recorder).delegate;
        // Runs last, after the activity and its presenter, view and adapter have been captured.
        MainScreenHost.provideSurfaces(activity);
        return this;
    }

    public MediaRecorderController recorderController() {
        return (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
    }

    public void finish() {
        // controller is null when start never ran or a test already destroyed the screen and
        // cleared it, so finish then does nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            presenter.cancelRecordTimer();
            presenter.cancelStorageTimer();
        }
    }
}
