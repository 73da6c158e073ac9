package app.util;

/**
 * The program's numeric helpers for meters and volume.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Moves from base towards current by factor: base + factor * (current - target). With target
     * equal to base this is the step base + factor * (current - base); factor 0 gives base and 1
     * gives current.
     */
    public static float approach(float current, float target, float factor, float base) {
        return base + factor * (current - target);
    }

    /**
     * The same linear step, read as a position between base (fraction 0) and current (fraction 1).
     */
    public static float interpolate(float current, float target, float fraction, float base) {
        return approach(current, target, fraction, base);
    }
}
