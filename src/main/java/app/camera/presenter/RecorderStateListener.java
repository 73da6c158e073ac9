/*
 * Empty interface with an empty nested Listener; neither declares methods.
 */
package app.camera.presenter;

public interface RecorderStateListener {

    interface Listener {
    }
}
