/*
 * Groups six collaborators, each held by its interface type, so they can be passed around as one
 * object. The constructor stores every argument exactly as given, and all fields stay public and
 * reassignable afterwards.
 */
package app.motion.sensor;

import app.camera.presenter.RecorderStateListener;
import app.camera.presenter.SessionCallbacks;
import app.camera.presenter.SessionEvents;
import app.camera.presenter.SessionRecorderObserver;
import app.camera.presenter.SessionStateObserver;
import storage.StorageCallbacks;

public class ComponentBundle {

    public StorageCallbacks storage;
    public SessionCallbacks orientationSensor;
    public SessionEvents autoRotateObserver;
    public SessionStateObserver tiltSensor;
    public RecorderStateListener stillnessDetector;
    public SessionRecorderObserver shakeSensor;

    /**
     * Arguments are assigned in parameter order with no checks, so a null argument simply leaves
     * that field null.
     */
    public ComponentBundle(StorageCallbacks storage, SessionCallbacks orientationSensor,
                           SessionEvents autoRotateObserver, SessionStateObserver tiltSensor, RecorderStateListener stillnessDetector, SessionRecorderObserver shakeSensor) {
        this.storage = storage;
        this.orientationSensor = orientationSensor;
        this.autoRotateObserver = autoRotateObserver;
        this.tiltSensor = tiltSensor;
        this.stillnessDetector = stillnessDetector;
        this.shakeSensor = shakeSensor;
    }
}
