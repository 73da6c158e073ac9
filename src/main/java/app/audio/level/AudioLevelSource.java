/*
 * Contract with a single start method, plus an empty nested Listener interface.
 */
package app.audio.level;

public interface AudioLevelSource {

    void start();

    public interface Listener {
    }
}
