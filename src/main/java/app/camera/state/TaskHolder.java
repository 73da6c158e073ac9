/*
 * Holds one PreviewAction in a public mutable field, null until assigned.
 */
package app.camera.state;

import app.camera.adapter.PreviewAction;

public class TaskHolder {

    public PreviewAction task;
}
