package app.motion.sensor;

/**
 * A source of still/moving events the presenter starts with the session.
 */
public interface StillnessSource {

    void start();
}
