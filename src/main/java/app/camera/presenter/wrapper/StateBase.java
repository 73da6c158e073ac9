/*
 * Base class whose start and finish hooks do nothing unless a subclass overrides them.
 */
package app.camera.presenter.wrapper;

public abstract class StateBase {

    public void start() {}

    public void finish() {}
}
