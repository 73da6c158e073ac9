/*
 * Declares only an empty nested Listener interface, which adds no methods.
 */
package app.camera.presenter;

public interface SessionEvents {

    public interface Listener {
    }
}
