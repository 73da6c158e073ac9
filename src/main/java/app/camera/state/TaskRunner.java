/*
 * Runs the assigned CameraState's run; holder must be set first or run throws
 * NullPointerException.
 */
package app.camera.state;

public class TaskRunner {
    public CameraState holder;

    public void run() {
        holder.run();
    }
}
