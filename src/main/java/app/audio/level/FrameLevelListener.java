/*
 * Wraps the Listener whose onLevel GestureHelper calls with one level per frame.
 */
package app.audio.level;

public interface FrameLevelListener {

    public interface Listener {

        void onLevel(float level);
    }
}
