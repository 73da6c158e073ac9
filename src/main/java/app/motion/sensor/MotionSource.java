package app.motion.sensor;

/**
 * A sensor source the presenter starts with the session; MainActivity stops it on stop.
 */
public interface MotionSource {

    void start();
}
