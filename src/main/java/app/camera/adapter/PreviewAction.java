/*
 * Abstract unit of preview work; subclasses put the action in execute.
 */
package app.camera.adapter;

public abstract class PreviewAction {

    public abstract void execute();
}
