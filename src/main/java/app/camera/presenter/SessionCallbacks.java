/*
 * Declares only an empty nested Listener interface, which adds no methods.
 */
package app.camera.presenter;

public interface SessionCallbacks {

    public interface Listener {
    }
}
