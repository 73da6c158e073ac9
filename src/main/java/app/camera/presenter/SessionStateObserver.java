/*
 * Its nested Listener declares one callback, onStateChanged, with no arguments.
 */
package app.camera.presenter;

public interface SessionStateObserver {

    public interface Listener {

        void onStateChanged();
    }
}
