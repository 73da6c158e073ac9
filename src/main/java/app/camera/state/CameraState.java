package app.camera.state;

/**
 * State of the camera adapter's capture session. Every call is a no-op here; a state with an open
 * session overrides the calls that reach it.
 */
public class CameraState {

    public void run() {}

    public void setExposureCompensation(int compensation) {}

    public void resumeRepeating() {}

    public void stopRepeating() {}

    public void startRepeating() {}
}
