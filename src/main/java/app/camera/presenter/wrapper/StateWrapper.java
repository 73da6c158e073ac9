/*
 * Holds a single mutable StateBase reference; no logic here acts on it.
 */
package app.camera.presenter.wrapper;

public final class StateWrapper {

    public StateBase state;
}
