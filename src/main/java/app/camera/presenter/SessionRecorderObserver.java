/*
 * Its nested Listener declares two callbacks, onStart and onStop, with no arguments.
 */
package app.camera.presenter;

public interface SessionRecorderObserver {

    public interface Listener {

        void onStart();

        void onStop();
    }
}
