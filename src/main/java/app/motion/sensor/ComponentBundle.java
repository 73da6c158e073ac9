package app.motion.sensor;

import app.camera.presenter.RecorderStateListener;
import app.camera.presenter.SessionCallbacks;
import app.camera.presenter.SessionEvents;
import app.camera.presenter.SessionRecorderObserver;
import app.camera.presenter.SessionStateObserver;
import storage.StorageCallbacks;

/**
 * A plain holder for six collaborators. There are no checks, so a null argument stays null. All
 * fields are public and can be replaced after construction.
 */
public class ComponentBundle {

    public StorageCallbacks camera;
    public SessionCallbacks sensor;
    public SessionEvents orientationSource;
    public SessionStateObserver settings;
    public RecorderStateListener statistics;
    public SessionRecorderObserver display;

    public ComponentBundle(StorageCallbacks camera, SessionCallbacks sensor,
                           SessionEvents orientationSource, SessionStateObserver settings, RecorderStateListener statistics, SessionRecorderObserver display) {
        this.camera = camera;
        this.sensor = sensor;
        this.orientationSource = orientationSource;
        this.settings = settings;
        this.statistics = statistics;
        this.display = display;
    }
}
