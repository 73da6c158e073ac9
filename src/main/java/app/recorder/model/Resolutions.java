/*
 * Lists the resolution choices, each enum constant carrying an integer value, e.g. FULL_HD gives
 * 1080.
 */
package app.recorder.model;

public interface Resolutions {
    enum Resolution {
        HD(720),
        FULL_HD(1080),
        ULTRA_HD(2160);

        public final int resolution;

        Resolution(int resolution) {
            this.resolution = resolution;
        }

        public int getResolution() {
            return resolution;
        }
    }
}
