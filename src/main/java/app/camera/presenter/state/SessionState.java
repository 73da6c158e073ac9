/*
 * Abstract state with a no-op enter hook and an update that subclasses must implement.
 */
package app.camera.presenter.state;

public abstract class SessionState {

    public void enter() {}

    public abstract void update();
}
